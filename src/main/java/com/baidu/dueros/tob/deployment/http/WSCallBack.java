package com.baidu.dueros.tob.deployment.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;

/**
 * The answer to an OkHttp3Manager call, on the main thread: the JSON body read into T, or the failure.
 */
public abstract class WSCallBack<T> {

    public abstract void onFailure(Call call, Exception e);

    public abstract void onSuccess(T t);

    /** T as the subclass gives it, e.g. {@code new WSCallBack<WrapHotelIntroBean>() {…}}. */
    Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
