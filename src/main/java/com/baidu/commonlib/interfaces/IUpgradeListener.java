/*
 * Reports an upgrade per package: its stage and percent, a failure, the written-done point, and
 * success.
 */
package com.baidu.commonlib.interfaces;

public interface IUpgradeListener {
    void onProgress(String packageName, String stage, int percent);

    void onFailed(String packageName, int errCode, String errMsg);

    void onWriteDone(String packageName);

    void onSuccess(String packageName);
}
