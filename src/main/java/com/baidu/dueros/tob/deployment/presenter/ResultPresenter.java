/*
 * Requests an activation result, or a retry of QQ authorization, from ResultModel and starts the
 * model's timeout handling after each request. It maps the callback into ResultView calls. There
 * is no busy flag, so every call starts a new request, and removeAllTasks always asks the model to
 * cancel.
 */
package com.baidu.dueros.tob.deployment.presenter;

import android.content.Context;

import com.baidu.dueros.tob.deployment.constants.ResultCode;
import com.baidu.dueros.tob.deployment.model.ResultModel;
import com.baidu.dueros.tob.deployment.view.ResultView;

/**
 * 结果业务逻辑实现
 *
 */

public class ResultPresenter extends BasePresenter<ResultView, ResultModel> {

    public ResultPresenter(Context context) {
        super(context);
    }

    /**
     * 获取激活结果
     * @param auditId auditId
     * @param accessToken accessToken
     */
    public void getResultInfo(String auditId, String accessToken) {
        model.getResult(
                auditId,
                accessToken,
                new ResultModel.GetResultListener() {
                    @Override
                    public void setResultInfo(ResultCode code) {
                        if (isViewAttached()) {
                            getView().setResult(code);
                        }
                    }
                });
        // Timeout handling starts after getResult is issued, with 120 * 1000 = 120000 as the
        // model's argument. getResult's listener reports only a ResultCode, which is passed to the
        // view unchanged.
        model.startOverTimeHandle(120 * 1000);
    }

    /**
     * 重新尝试激活
     * @param clientType clientType
     * @param audit audit
     * @param tokenType tokenType
     * @param accessToken accessToken
     */
    public void retryAuthorQQ(
            int clientType,
            String audit,
            String tokenType,
            String accessToken) {
        model.retryAuthorQQ(
                clientType,
                audit,
                tokenType,
                accessToken,
                new ResultModel.GetRetryResultListener() {
                    @Override
                    public void setRetryResultInfo(int code, String message) {
                        if (isViewAttached()) {
                            // Code 0 shows AUTHORQQING and does not call releaseAll. Codes 1 and 2
                            // are success and failure, mapped by clientType: code 1 with
                            // clientType 2 gives setRetryResult(4, ...), and code 2 with
                            // clientType 1 gives setRetryResult(2, ...).
                            switch (code) {
                                case 0:
                                    getView().setResult(ResultCode.AUTHORQQING);
                                    break;
                                case 1:
                                    // A clientType other than 1 or 2 makes no view call and leaves
                                    // releaseAll uncalled for codes 1 and 2.
                                    if (clientType == 1) {
                                        getView().setRetryResult(1, "客控授权成功");
                                        model.releaseAll();
                                    } else if (clientType == 2) {
                                        getView().setRetryResult(4, "qq音乐授权成功");
                                        model.releaseAll();
                                    }
                                    break;
                                case 2:
                                    if (clientType == 1) {
                                        getView().setRetryResult(2, "客控授权失败");
                                        model.releaseAll();
                                    } else if (clientType == 2) {
                                        getView().setRetryResult(3, "qq音乐授权失败");
                                        model.releaseAll();
                                    }
                                    break;
                                // Any other code shows UNKNOWNERROR and releases the model.
                                default:
                                    getView().setResult(ResultCode.UNKNOWNERROR);
                                    model.releaseAll();
                                    break;
                            }
                        }
                    }
                });
        // This is the same timeout start as in getResultInfo, issued after the retry request.
        model.startOverTimeHandle(120 * 1000);
    }

    /**
     * 设置加载框状态
     * @param visibility visibility
     */
    public void setProgressBarVisiblity(int visibility) {
        if (isViewAttached()) {
            getView().setProgressBarVisiblity(visibility);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void removeAllTasks() {
        // Runs unconditionally, unlike the other presenters, because there is no flag to check.
        model.removeAllTasks();
    }

    @Override
    public ResultModel initModel() {
        return new ResultModel();
    }
}
