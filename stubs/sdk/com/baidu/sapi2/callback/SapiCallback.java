// Stand-in for the sign-in SDK's SapiCallback (com.baidu.sapi2, a sign-in service not rebuilt here): onStart when a request starts, then
// onSuccess or onFailure and onFinish on the main looper.
package com.baidu.sapi2.callback;

public interface SapiCallback<T> {
    void onStart();

    void onFinish();

    void onSuccess(T result);

    void onFailure(T result);
}
