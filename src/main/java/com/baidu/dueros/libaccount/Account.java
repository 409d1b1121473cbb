package com.baidu.dueros.libaccount;

import com.baidu.dueros.tob.deployment.utils.Constants;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.QrLoginStatusCheckCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.dto.GetQrCodeImageDTO;
import com.baidu.sapi2.dto.QrLoginStstusCheckDTO;
import com.baidu.sapi2.result.GetQrCodeImageResult;
import com.baidu.sapi2.result.QrLoginStatusCheckResult;

/**
 * The signed-in account. The user's BDUSS and name are kept from the sign-in of LoginActivity until
 * they are cleared. A device's account signs in by QR login through the account SDK: its BDUSS and
 * name are kept from the confirmed login until removeBduss.
 */
public class Account {
    private static final Account INSTANCE = new Account();

    private volatile String userBduss;
    private volatile String userName;
    private volatile String bduss;
    private volatile String deviceUname;
    private volatile String currentLoginUrl;
    private volatile String channelId;

    public static Account getInstance() {
        return INSTANCE;
    }

    public void setUserBduss(String bduss, String name) {
        userBduss = bduss;
        userName = name;
    }

    /** The signed-in user's BDUSS, or null when nobody is signed in. */
    public String getUserBduss() {
        return userBduss;
    }

    public String getUserName() {
        return userName;
    }

    public void clearUserBduss() {
        userBduss = null;
        userName = null;
    }

    /** The BDUSS of the device account the last QR login signed in, or null. */
    public String getBduss() {
        return bduss;
    }

    public String getDeviceUname() {
        return deviceUname;
    }

    public void removeBduss() {
        bduss = null;
        deviceUname = null;
    }

    public void setCurrentLoginUrl(String currentLoginUrl) {
        this.currentLoginUrl = currentLoginUrl;
    }

    public String getCurrentLoginUrl() {
        return currentLoginUrl;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /** Asks the account SDK for a new QR login code. */
    public void getQRCodeContent(final GetQRCodeListener listener) {
        GetQrCodeImageDTO dto = new GetQrCodeImageDTO();
        dto.needQrCodeContent = true;
        SapiAccountManager.getInstance().getAccountService().getQrCodeImage(new SapiCallback<GetQrCodeImageResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(GetQrCodeImageResult result) {
                listener.onSuccess(result.contentUrl, result.channelId, Constants.tpl, result.contentUrl);
            }

            @Override
            public void onFailure(GetQrCodeImageResult result) {
                listener.onFailed(result.getResultCode(), 0);
            }
        }, dto);
    }

    /** Waits until the code of channelId is confirmed, then keeps the BDUSS of the account it signed in. */
    public void qrLoginStatusCheck(String channelId, final GetQRCodeStatusListener listener) {
        QrLoginStstusCheckDTO dto = new QrLoginStstusCheckDTO();
        dto.channelId = channelId;
        SapiAccountManager.getInstance().getAccountService().qrLoginStatusCheck(new QrLoginStatusCheckCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onScanQrCodeDone(QrLoginStatusCheckResult result) {
            }

            @Override
            public void onSuccess(QrLoginStatusCheckResult result) {
                SapiAccount session = SapiAccountManager.getInstance().getSession();
                bduss = session.bduss;
                deviceUname = session.username;
                listener.onSuccess();
            }

            @Override
            public void onFailure(QrLoginStatusCheckResult result) {
                listener.onFailed(result.getResultCode(), result.getResultMsg());
            }
        }, dto);
    }

    public void stopQrLoginStatusCheck() {
        SapiAccountManager.getInstance().getAccountService().stopQrLoginStatusCheck();
    }

    public interface GetQRCodeListener {
        void onSuccess(String qrcodeInfo, String channelId, String qrcodeExtra, String contentUrl);

        void onFailed(int errorCode, int extraCode);
    }

    public interface GetQRCodeStatusListener {
        void onSuccess();

        void onFailed(int errorCode, String errorMessage);
    }
}
