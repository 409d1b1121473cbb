/*
 * Callbacks delivering a ResultCode, or a retry's numeric code and message.
 */
package com.baidu.dueros.tob.deployment.view;

import com.baidu.dueros.tob.deployment.constants.ResultCode;

public interface ResultView extends BaseView {
    void setResult(ResultCode code);

    void setRetryResult(int code, String message);
}
