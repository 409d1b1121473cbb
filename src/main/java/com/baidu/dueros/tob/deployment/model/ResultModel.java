/*
 * Tracks a deployment for a shop and room by polling a status endpoint on a main-looper Handler,
 * and runs a second loop that polls a retry started by retryAuthorQQ. Each query reschedules
 * itself through ResultRunnable or RetryResultRunnable only while the server answers with an
 * in-progress code. A terminal code, an error or an unknown code ends the loop. One shared
 * OverTimeRunnable, armed by startOverTimeHandle, ends whichever loop its type selects. It reports
 * a failure to that loop's listener, clears the Handler and sets isOver, so late in-progress
 * answers stop rescheduling.
 */
package com.baidu.dueros.tob.deployment.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.bean.WrapResultBean;
import com.baidu.dueros.tob.deployment.bean.WrapRetryInfoBean;
import com.baidu.dueros.tob.deployment.constants.ResultCode;
import com.baidu.dueros.tob.deployment.http.OkHttp3Manager;
import com.baidu.dueros.tob.deployment.http.WSCallBack;

import okhttp3.Call;

public class ResultModel implements IModel {
    public static final String TAG = "ResultModel";

    /**
     * The retry listener receives these values as its status: 0 while in progress or accepted, 1
     * on success, 2 on failure; -1 and -2 mark network and unknown errors.
     */
    public static final int RETRY_AUTH_SUCCESS = 1;
    public static final int RETRY_AUTH_FAILED = 2;
    public static final int RETRY_QQ_SUCCESS = 4;
    public static final int RETRY_QQ_FAILED = 3;
    public static final int RETRY_AUTH_ING = 0;
    /**
     * Counted from each in-progress response, so both loops send the next query 5000 ms after the
     * previous answer.
     */
    private static int POLLTIME = 5000;// 隔五秒后轮询部署接口
    private static int OVERTIME = 2 * 60 * 1000;
    private static int RETRYOVERTIME = 30 * 1000;

    /**
     * These are showStatusCode values from the status query. Codes 1000–1003 are in progress and
     * keep polling, and 1004–1009 are terminal and stop it.
     */
    private static final int DEPLOY_SCAN_REPORT_CODE = 1000;
    private static final int PROXY_GET_LIST_CODE = 1001;
    private static final int DEPLOY_DEVICE_LOGINING_CODE = 1002;
    private static final int PROXY_LOGIN_SUS_CODE = 1003;
    private static final int PROXY_LOGIN_ERR_CODE = 1004;
    private static final int PROXY_AUTH_ERR = 1005;
    private static final int PROXY_QQ_ERR = 1006;
    private static final int PROXY_AUTH_AND_QQ_ERR = 1007;
    private static final int PROXY_AUTH_SUS = 1008;
    private static final int PROXY_OTHER_ERR = 1009;

    /**
     * The runnables read these fields when they run, so the latest listener passed in receives
     * every later poll and timeout report.
     */
    private GetResultListener mGetResultListener;
    private GetRetryResultListener mGetRetryResultListener;
    /**
     * Everything is posted to this one main-thread Handler, so removeCallbacksAndMessages(null)
     * clears both loops and the timeout at once.
     */
    private Handler mHandler;
    private ResultRunnable mResultCheck;
    private RetryResultRunnable mRetryResultCheck;
    /**
     * OverTimeRunnable sets this and startOverTimeHandle clears it. While it is set, an
     * in-progress response ends the loop instead of posting another poll.
     */
    private boolean isOver;

    private OverTimeRunnable mOverTimeHandle;


    private boolean isStartOverTime = false;

    public ResultModel() {
        mHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Each call sends one status query. An in-progress code posts mResultCheck, which calls this
     * method again after POLLTIME. A network failure, a server errno or an unknown code posts
     * nothing and so ends the loop, while an armed timeout stays pending.
     */
    public void getResult(final String shopId, final String roomId, final GetResultListener listener) {
        mGetResultListener = listener;
        // mHandler is always set in the constructor, so the first call creates the timeout
        // runnable and later calls reuse it.
        if (mHandler != null && mOverTimeHandle == null) {
            mOverTimeHandle = new OverTimeRunnable();
        }
        // The timeout is the status poll's again, also when a retry used it before.
        mOverTimeHandle.setOverTimeType(1);
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss()).addParam("shopId", shopId).addParam("roomId", roomId).get("https://dueros.baidu.com/business/emp/deploy/qrCodeSingleQuery", new WSCallBack<WrapResultBean>() {

            @Override
            public void onFailure(Call call, Exception e) {
                Log.i("onFailure", "onFailure");
                if (listener != null) {
                    // No poll is posted here, so one network failure ends the status loop.
                    listener.setResultInfo(ResultCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onSuccess(WrapResultBean bean) {
                Log.i("onSuccess", "onSuccess");
                if (bean.getErrno() == 0) {
                    Log.i("showresult", "getShowStatusMsg:" + bean.getData().getShowStatusMsg());
                    Log.i("showresult", "getShowStatusCode:" + bean.getData().getShowStatusCode());
                    int showStatusCode = bean.getData().getShowStatusCode();
                    String showStatusMsg = bean.getData().getShowStatusMsg();
                    if (listener != null) {
                        // Example: code 1002 before any timeout gives the listener
                        // ResultCode(1006, server message), stores 1002 for the timeout and
                        // queries again 5 s later.
                        switch (showStatusCode) {
                            // Unlike 1001–1003, this code reports progress before checking isOver.
                            // A reply that arrives after the timeout still reaches the listener
                            // once, but it posts no further poll.
                            case DEPLOY_SCAN_REPORT_CODE:
                                // Progress for every in-progress code is sent as a ResultCode
                                // built from PROXY_QQ_ERR and the server message, not from the
                                // status code itself.
                                listener.setResultInfo(new ResultCode(PROXY_QQ_ERR, showStatusMsg));
                                if (isOver) {
                                    return;
                                }
                                break;
                            case PROXY_GET_LIST_CODE:
                                if (isOver) {
                                    //超时并且请求发现还是请求代理列表阶段，就停止轮询
                                    return;
                                }
                                listener.setResultInfo(new ResultCode(PROXY_QQ_ERR, showStatusMsg));
                                break;
                            case DEPLOY_DEVICE_LOGINING_CODE:
                                if (isOver) {
                                    return;
                                }
                                listener.setResultInfo(new ResultCode(PROXY_QQ_ERR, showStatusMsg));

                                break;
                            case PROXY_LOGIN_SUS_CODE:
                                if (isOver) {
                                    return;
                                }
                                listener.setResultInfo(new ResultCode(PROXY_QQ_ERR, showStatusMsg));

                                break;
                            // Each terminal code reports its fixed ResultCode and then clears the
                            // Handler, so neither a queued poll nor the timeout can fire
                            // afterwards.
                            case PROXY_LOGIN_ERR_CODE:
                                listener.setResultInfo(ResultCode.FAILED_ALL);
                                if (mHandler != null) {
                                    mHandler.removeCallbacksAndMessages(null);
                                    mHandler.removeCallbacks(mOverTimeHandle);
                                }
                                return;
                            case PROXY_AUTH_SUS:
                                listener.setResultInfo(ResultCode.SUCCESS_ALL);
                                if (mHandler != null) {
                                    mHandler.removeCallbacksAndMessages(null);
                                    mHandler.removeCallbacks(mOverTimeHandle);
                                }
                                return;
                            case PROXY_QQ_ERR:
                                listener.setResultInfo(ResultCode.SUCCESS_QQFAILED);
                                if (mHandler != null) {
                                    mHandler.removeCallbacksAndMessages(null);
                                    mHandler.removeCallbacks(mOverTimeHandle);
                                }
                                return;
                            case PROXY_AUTH_ERR:
                                listener.setResultInfo(ResultCode.SUCCESS_AUTHFAILED);
                                if (mHandler != null) {
                                    mHandler.removeCallbacksAndMessages(null);
                                    mHandler.removeCallbacks(mOverTimeHandle);
                                }
                                return;
                            case PROXY_AUTH_AND_QQ_ERR:
                                listener.setResultInfo(ResultCode.SUCCESS_QQANDAUTHFAILED);
                                if (mHandler != null) {
                                    mHandler.removeCallbacksAndMessages(null);
                                    mHandler.removeCallbacks(mOverTimeHandle);
                                }
                                return;
                            case PROXY_OTHER_ERR:
                                listener.setResultInfo(ResultCode.UNKNOWNERROR);
                                if (mHandler != null) {
                                    mHandler.removeCallbacksAndMessages(null);
                                    mHandler.removeCallbacks(mOverTimeHandle);
                                }
                                return;
                            // An unknown code reports nothing and posts no poll; only a pending
                            // timeout can still report.
                            default:
                                return;
                        }

                        // Only codes 1000–1003 get here. Storing the code lets the timeout choose
                        // which failure to report.
                        if (mHandler != null) {
                            if (mResultCheck == null) {
                                mResultCheck = new ResultRunnable();
                            }
                            mResultCheck.setRoomId(roomId);
                            mResultCheck.setShopId(shopId);
                            mOverTimeHandle.setCurResultStatus(showStatusCode);
                            mHandler.postDelayed(mResultCheck, POLLTIME);
                        }


                    }

                } else {
                    if (listener != null) {
                        // A server errno gives UNKNOWNERROR and posts no poll, which ends the
                        // loop.
                        listener.setResultInfo(ResultCode.UNKNOWNERROR);
                    }

                }

            }
        }, TAG);

    }

    /**
     * Sends one query of the retry loop and switches the shared timeout to the retry type, so a
     * timeout reports to retryListener. A pending status poll is removed first so that the two
     * loops never poll together.
     */
    public void getRetryAuthorQQResult(String shopId, String roomId, final GetRetryResultListener retryListener) {
        mGetRetryResultListener = retryListener;
        if (mHandler != null) {
            mHandler.removeCallbacks(mResultCheck);
            if (mOverTimeHandle == null) {
                mOverTimeHandle = new OverTimeRunnable();
            }
            mOverTimeHandle.setOverTimeType(2);
            if (mRetryResultCheck == null) {
                mRetryResultCheck = new RetryResultRunnable();
            }
            mRetryResultCheck.setRoomId(roomId);
            mRetryResultCheck.setShopId(shopId);
        }
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss()).addParam("shopId", shopId).addParam("roomId", roomId).get("https://dueros.baidu.com/business/emp/deploy/authOrQqRetryLoop", new WSCallBack<WrapRetryInfoBean>() {

            @Override
            public void onFailure(Call call, Exception e) {
                retryListener.setRetryResultInfo(-1, "网络异常");
                // Only the timeout is removed here. No retry poll is pending, because one is
                // posted only after an in-progress answer.
                mHandler.removeCallbacks(mOverTimeHandle);

            }

            @Override
            public void onSuccess(WrapRetryInfoBean bean) {
                if (bean.getErrno() == 0) {
                    // Example: code 1 reports (0, in progress) and queries again 5 s later; code 2
                    // reports 1; code 3 reports 2 with the same message the retry timeout sends.
                    switch (bean.getData().getShowStatusCode()) {
                        case 1:
                            Log.i("retryAuthorQQ", "ing");
                            // Once the timeout has reported the failure, polling stops.
                            if (isOver) {
                                return;
                            }
                            if (mHandler != null) {
                                mHandler.postDelayed(mRetryResultCheck, POLLTIME);
                                retryListener.setRetryResultInfo(0, "授权中");
                            }

                            return;
                        case 2: //重试成功
                            // The timeout is removed before the report and the whole Handler is
                            // cleared after it, so nothing from either loop runs afterwards.
                            mHandler.removeCallbacks(mOverTimeHandle);
                            retryListener.setRetryResultInfo(1, "授权成功");
                            mHandler.removeCallbacksAndMessages(null);
                            return;
                        case 3:  //重试失败
                            mHandler.removeCallbacks(mOverTimeHandle);
                            retryListener.setRetryResultInfo(2, "授权失败");
                            Log.i("retryAuthorQQ", "failed");
                            mHandler.removeCallbacksAndMessages(null);

                            return;
                        // An unknown code posts no poll and leaves the timeout pending, so the
                        // timeout can still report failure later.
                        default:
                            return;
                    }

                } else {
                    mHandler.removeCallbacks(mOverTimeHandle);
                    // A server errno is reported as -2. Unlike retryAuthorQQ, the server's message
                    // is not passed on.
                    retryListener.setRetryResultInfo(-2, "未知错误");

                }

            }
        }, TAG);

    }


    /**
     * Removes only the three posted runnables. Requests already sent are cancelled separately by
     * removeAllTasks, which drops every request tagged TAG.
     */
    public void releaseAll() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mOverTimeHandle);
            mHandler.removeCallbacks(mResultCheck);
            mHandler.removeCallbacks(mRetryResultCheck);
        }
    }

    @Override
    public void removeAllTasks() {
        OkHttp3Manager.getInstance().cancelTag(TAG);
    }

    /**
     * Asks the server to start a retry of the kind given by reqType, which is sent as a decimal
     * string. Clearing the Handler first stops the status loop and any armed timeout. On errno 0
     * it reports (0, accepted) and starts the retry loop through getRetryAuthorQQResult, but only
     * when the listener is non-null.
     */
    public void retryAuthorQQ(int reqType, final String shopId, final String roomId, String botId, final GetRetryResultListener listener) {
        mHandler.removeCallbacksAndMessages(null);
        // The timeout the presenter posts next reports this retry's failure to its listener.
        mGetRetryResultListener = listener;
        if (mOverTimeHandle == null) {
            mOverTimeHandle = new OverTimeRunnable();
        }
        mOverTimeHandle.setOverTimeType(2);

        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss()).addParam("shopId", shopId).addParam("botId", botId).addParam("roomId", roomId).addParam("reqType", reqType + "").get("https://dueros.baidu.com/business/emp/deploy/authOrQqRetryReq", new WSCallBack<WrapResultBean>() {

            @Override
            public void onFailure(Call call, Exception e) {
                Log.i("retryAuthorQQ", "onFailure");
                if (listener != null) {
                    listener.setRetryResultInfo(-1, "网络异常");
                }
            }

            @Override
            public void onSuccess(WrapResultBean bean) {
                if (bean.getErrno() == 0) {
                    if (listener != null) {
                        listener.setRetryResultInfo(0, "请求成功");
                        getRetryAuthorQQResult(shopId, roomId, listener);
                    }


                } else {
                    if (listener != null) {
                        // The server's own errno is passed through, so status here can be any
                        // server value, not only the RETRY_AUTH_* codes.
                        listener.setRetryResultInfo(bean.getErrno(), bean.getErrmsg());
                    }

                }

            }
        }, TAG);

    }


    /**
     * mOverTimeHandle is created by getResult, retryAuthorQQ or getRetryAuthorQQResult, so call one of
     * them first. Clearing isOver lets in-progress codes resume rescheduling.
     */
    public void startOverTimeHandle(int delayMillis) {
        // Clearing everything first keeps at most one timeout pending. It also drops a poll that
        // was already posted, so that loop continues only if a reply already in flight posts the
        // next one.
        mHandler.removeCallbacksAndMessages(null);

        mHandler.postDelayed(mOverTimeHandle, delayMillis);
        isStartOverTime = true;
        isOver = false;
    }


    /**
     * A single instance serves both loops. overTimeType picks the loop it ends, and
     * curResultStatus holds the last in-progress status code for the status loop.
     */
    private class OverTimeRunnable implements Runnable {
        private int curResultStatus;
        private int overTimeType;// 1轮询获取部署状态的超时， 2，重试超时

        public int getCurResultStatus() {
            return curResultStatus;
        }

        public int getOverTimeType() {
            return overTimeType;
        }

        public void setCurResultStatus(int curResultStatus) {
            this.curResultStatus = curResultStatus;
        }

        public void setOverTimeType(int overTimeType) {
            this.overTimeType = overTimeType;
        }

        @Override
        public void run() {
            // Example: a stored 1003 gives SUCCESS_QQANDAUTHFAILED. A stored 1000–1002, or 0 when
            // no in-progress answer has arrived yet, gives FAILED_ALL.
            if (overTimeType == 1) {
                Log.i(TAG, "normal over time over time");
                if (curResultStatus == PROXY_LOGIN_SUS_CODE) {
                    if (mGetResultListener != null) {
                        Log.i(TAG, "PROXY_LOGIN_SUS_CODE");

                        mGetResultListener.setResultInfo(ResultCode.SUCCESS_QQANDAUTHFAILED);
                    }
                } else {
                    if (mGetResultListener != null) {
                        if ((curResultStatus <= DEPLOY_DEVICE_LOGINING_CODE) || (curResultStatus ==
                                PROXY_LOGIN_ERR_CODE)) {
                            mGetResultListener.setResultInfo(ResultCode.FAILED_ALL);
                        }
                        Log.i(TAG, "PROXY_LOGIN_SUS_CODE");

                    }
                }
            } else {
                // Any type other than 1 is treated as the retry timeout. mGetRetryResultListener
                // is read without a null check, so it must already be set; both methods that set
                // type 2 also set this listener.
                Log.i(TAG, "retry over time over time");
                mGetRetryResultListener.setRetryResultInfo(2, "授权失败");

            }
            // Clearing the Handler drops any queued poll. isOver then stops a reply already in
            // flight from posting another.
            mHandler.removeCallbacksAndMessages(null);
            isStartOverTime = false;
            isOver = true;
        }
    }


    /**
     * Reruns getResult with the stored ids and whatever mGetResultListener holds at that moment.
     * getResult sets the ids before each post, so they always match the latest in-progress query.
     */
    private class ResultRunnable implements Runnable {
        private String shopId;
        private String roomId;

        public String getRoomId() {
            return roomId;
        }

        public String getShopId() {
            return shopId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public void setShopId(String shopId) {
            this.shopId = shopId;
        }

        @Override
        public void run() {
            getResult(shopId, roomId, mGetResultListener);
        }
    }

    /**
     * May be called many times during one loop: once per in-progress answer, then once for a
     * terminal code, an error or the timeout.
     */
    public interface GetResultListener {
        void setResultInfo(ResultCode resultCode);
    }

    /**
     * status is -1, -2, 0, 1 or 2, or a raw server errno passed through by retryAuthorQQ; info is
     * the message that goes with it.
     */
    public interface GetRetryResultListener {
        void setRetryResultInfo(int status, String info);
    }

    ///轮询重试结果
    private class RetryResultRunnable implements Runnable {
        /**
         * getRetryAuthorQQResult sets shopId and roomId before each retry poll is posted.
         */
        private String shopId;
        private String roomId;
        private int reqType;

        public int getReqType() {
            return reqType;
        }

        public String getRoomId() {
            return roomId;
        }

        public String getShopId() {
            return shopId;
        }

        public void setReqType(int reqType) {
            this.reqType = reqType;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public void setShopId(String shopId) {
            this.shopId = shopId;
        }

        @Override
        public void run() {
            // The listener is read from the field when this runs, so a later retry call's listener
            // receives this poll's results.
            getRetryAuthorQQResult(shopId, roomId, mGetRetryResultListener);
        }
    }


}
