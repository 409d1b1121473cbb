// Stand-in for the sign-in SDK's account service (com.baidu.sapi2, a sign-in service not rebuilt here) together
// with the sign-in server it talks to, kept in memory: it signs accounts in (a bduss per session), issues QR login
// codes by channel id, OAuth tokens for a device's client id and tpl stokens, and recognises only what it issued.
// The phone app that scans a QR code (newestQrChannel is the newest issued) is played by confirmQrLogin; signIn
// registers a session directly, as a login page would.
package com.baidu.sapi2;

import com.baidu.sapi2.callback.GetTplStokenCallback;
import com.baidu.sapi2.callback.QrLoginStatusCheckCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.dto.GetQrCodeImageDTO;
import com.baidu.sapi2.dto.QrLoginStstusCheckDTO;
import com.baidu.sapi2.result.GetQrCodeImageResult;
import com.baidu.sapi2.result.GetTplStokenResult;
import com.baidu.sapi2.result.OAuthResult;
import com.baidu.sapi2.result.QrLoginStatusCheckResult;
import com.baidu.sapi2.result.SapiResult;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SapiAccountService {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, String> uids = new HashMap<>();
    /** Each bduss, OAuth access token and stoken issued, with the account it belongs to. */
    private final Map<String, SapiAccount> issued = new HashMap<>();
    /** QR channels not yet used for a login, with the account that confirmed them (null until then). */
    private final Map<String, SapiAccount> qrChannels = new HashMap<>();
    private QrLoginStatusCheckCallback qrCheck;
    private String qrCheckChannel;
    private String newestQrChannel;

    /** Starts a new session of username's account (the same uid each time) and returns it. */
    public synchronized SapiAccount signIn(String username) {
        SapiAccount account = new SapiAccount();
        account.uid = uids.computeIfAbsent(username, name -> String.valueOf(100000 + uids.size()));
        account.username = username;
        account.displayname = username;
        account.portrait = "portrait/" + account.uid;
        account.bduss = token(48);
        issued.put(account.bduss, account);
        return account;
    }

    /** The account a bduss, an access token or a stoken issued here belongs to, or null. */
    public synchronized SapiAccount findAccount(String credential) {
        return credential == null ? null : issued.get(credential);
    }

    /** Forgets every credential of the account (uid). */
    synchronized void destroy(SapiAccount account) {
        issued.values().removeIf(owner -> owner.uid.equals(account.uid));
    }

    /** OAuth tokens for the device whose client id is sign, on behalf of bduss's account. */
    public void oauth(SapiCallback<OAuthResult> callback, String bduss, String sign) {
        callback.onStart();
        OAuthResult result = new OAuthResult();
        if (checked(result, bduss)) {
            synchronized (this) {
                SapiAccount account = issued.get(bduss);
                result.accessToken = token(32);
                result.refreshToken = token(32);
                result.sessionKey = token(16);
                result.sessionSecret = token(16);
                result.scope = "basic";
                result.expiresIn = 2592000;
                issued.put(result.accessToken, account);
            }
        }
        reply(callback, result);
    }

    /** A new QR login code: its channel id and the content the code shows. */
    public void getQrCodeImage(SapiCallback<GetQrCodeImageResult> callback, GetQrCodeImageDTO dto) {
        callback.onStart();
        GetQrCodeImageResult result = new GetQrCodeImageResult();
        if (checked(result)) {
            synchronized (this) {
                result.channelId = token(16);
                result.contentUrl = "sapi2://qrlogin?channel_id=" + result.channelId;
                qrChannels.put(result.channelId, null);
                newestQrChannel = result.channelId;
            }
        }
        reply(callback, result);
    }

    /** Waits for the code of dto.channelId to be confirmed (one check at a time), then signs its account in. */
    public void qrLoginStatusCheck(QrLoginStatusCheckCallback callback, QrLoginStstusCheckDTO dto) {
        callback.onStart();
        QrLoginStatusCheckResult result = new QrLoginStatusCheckResult();
        if (checked(result)) {
            synchronized (this) {
                if (qrChannels.containsKey(dto.channelId)) {
                    qrCheck = callback;
                    qrCheckChannel = dto.channelId;
                    if (qrChannels.get(dto.channelId) != null) {
                        completeQrCheck();
                    }
                    return;
                }
            }
            result.setResult(SapiResult.ERROR_CODE_QR_CODE_INVALID, "qr code invalid");
        }
        result.status = result.getResultCode();
        reply(callback, result);
    }

    /** The channel id of the newest QR login code issued, or null. */
    public synchronized String newestQrChannel() {
        return newestQrChannel;
    }

    public synchronized void stopQrLoginStatusCheck() {
        qrCheck = null;
        qrCheckChannel = null;
    }

    /** The phone app scans the code of channelId and confirms the login as username; false for an unknown code. */
    public synchronized boolean confirmQrLogin(String channelId, String username) {
        if (!qrChannels.containsKey(channelId)) {
            return false;
        }
        qrChannels.put(channelId, signIn(username));
        if (channelId.equals(qrCheckChannel)) {
            completeQrCheck();
        }
        return true;
    }

    private void completeQrCheck() {
        QrLoginStatusCheckCallback callback = qrCheck;
        SapiAccount account = qrChannels.remove(qrCheckChannel);
        stopQrLoginStatusCheck();
        QrLoginStatusCheckResult scanned = new QrLoginStatusCheckResult();
        scanned.status = QrLoginStatusCheckResult.STATUS_SCANNED;
        QrLoginStatusCheckResult confirmed = new QrLoginStatusCheckResult();
        SapiAccountManager.deliver(() -> {
            callback.onScanQrCodeDone(scanned);
            SapiAccountManager.getInstance().login(account);
            callback.onSuccess(confirmed);
            callback.onFinish();
        });
    }

    /** One stoken for each product line in tpls, for bduss's account. */
    public void getTplStoken(GetTplStokenCallback callback, String bduss, List<String> tpls) {
        callback.onStart();
        GetTplStokenResult result = new GetTplStokenResult();
        if (checked(result, bduss)) {
            synchronized (this) {
                result.tplStokenMap = new HashMap<>();
                for (String tpl : tpls) {
                    String stoken = token(32);
                    result.tplStokenMap.put(tpl, stoken);
                    issued.put(stoken, issued.get(bduss));
                }
            }
        } else {
            result.failureType = result.getResultMsg();
        }
        reply(callback, result);
    }

    /** Whether the SDK is initialised; if not, result says so. */
    private boolean checked(SapiResult result) {
        if (!SapiAccountManager.getInstance().checkInit()) {
            result.setResult(SapiResult.ERROR_CODE_NOT_INIT, "pass sdk not init");
        }
        return result.getResultCode() == SapiResult.RESULT_CODE_SUCCESS;
    }

    /** Whether the SDK is initialised and bduss is a live session; if not, result says why. */
    private boolean checked(SapiResult result, String bduss) {
        if (checked(result) && findAccount(bduss) == null) {
            result.setResult(SapiResult.ERROR_CODE_BDUSS_INVALID, "bduss invalid");
        }
        return result.getResultCode() == SapiResult.RESULT_CODE_SUCCESS;
    }

    private static <T extends SapiResult> void reply(SapiCallback<T> callback, T result) {
        SapiAccountManager.deliver(() -> {
            if (result.getResultCode() == SapiResult.RESULT_CODE_SUCCESS) {
                callback.onSuccess(result);
            } else {
                callback.onFailure(result);
            }
            callback.onFinish();
        });
    }

    static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
