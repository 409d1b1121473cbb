package com.baidu.commonlib.interfaces;

/**
 * Result of an update check: the update info as JSON, or an error code (3: no update).
 */
public interface ICheckUpdateListener {
    void onSuccess(String updateInfo);

    void onFail(int errCode, String errMsg);
}
