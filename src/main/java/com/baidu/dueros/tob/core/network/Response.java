package com.baidu.dueros.tob.core.network;

/**
 * A successful answer: its HTTP code and its decoded body.
 */
public class Response<T> {
    public final int code;
    public final T entity;

    public Response(int code, T entity) {
        this.code = code;
        this.entity = entity;
    }
}
