/*
 * Callbacks for binding: bind success, QR code upload success, and errors.
 */
package com.baidu.dueros.tob.deployment.view;

public interface ActivationBindView extends BaseView {
    void setErrorMessage(int errorCode, String errorMessage);

    void setBindSuccess();

    void setUploadQrcodeSuccess();
}
