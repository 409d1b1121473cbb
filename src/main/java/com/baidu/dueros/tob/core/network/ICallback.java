package com.baidu.dueros.tob.core.network;

/**
 * A request's outcome, on the main looper: the decoded answer, or the HTTP code (-1 when no answer came) with the
 * cause where there is one.
 */
public interface ICallback<T> {
    void onSuccess(Response<T> response);

    void onFail(int responseCode, Throwable throwable);
}
