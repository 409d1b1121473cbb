/*
 * Reports the result of an upgrade: success, or failure with an error message.
 */
package com.baidu.blemeshota.xbu;

public interface IUpgradeCallback {
    void onSuccess();
    void onFail(String errMsg);
}
