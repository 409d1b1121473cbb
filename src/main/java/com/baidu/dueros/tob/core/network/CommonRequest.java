package com.baidu.dueros.tob.core.network;

/**
 * A request whose answer is decoded into valueClass (a String answer is passed as it is) for callback.
 */
public class CommonRequest<T> extends BaseRequest {
    private final Class<T> valueClass;
    private final ICallback<T> callback;

    public CommonRequest(Class<T> valueClass, String url, ICallback<T> callback) {
        super(url);
        this.valueClass = valueClass;
        this.callback = callback;
    }

    @Override
    void deliver(int code, String body, NetworkDecoder decoder) {
        T entity;
        try {
            entity = valueClass == String.class ? valueClass.cast(body) : decoder.decode(body, valueClass);
        } catch (RuntimeException e) {
            callback.onFail(code, e);
            return;
        }
        callback.onSuccess(new Response<>(code, entity));
    }

    @Override
    void fail(int code, Throwable throwable) {
        callback.onFail(code, throwable);
    }
}
