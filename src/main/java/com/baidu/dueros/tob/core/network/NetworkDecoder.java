package com.baidu.dueros.tob.core.network;

/**
 * Turns a response body into the class a request asks for.
 */
public interface NetworkDecoder {
    <T> T decode(String body, Class<T> valueClass);
}
