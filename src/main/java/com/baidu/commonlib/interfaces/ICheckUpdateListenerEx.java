package com.baidu.commonlib.interfaces;

/**
 * Result of a one-package check; filesExist tells whether its files are already downloaded and valid.
 */
public interface ICheckUpdateListenerEx {
    void onSuccess(String packageName, String updateInfo, boolean filesExist);

    void onFail(String packageName, int errCode, String errMsg);
}
