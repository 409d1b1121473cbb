// Stand-in for the sign-in SDK's PassportSDK (com.baidu.sapi2, a sign-in service not rebuilt here): its pages
// without their web views. The login page signs in the local account LOCAL_USERNAME; the account center opens for
// a live bduss and stays open until the user, played by destroyAccount, destroys the account there.
package com.baidu.sapi2;

import android.app.Activity;

import com.baidu.sapi2.callback.AccountCenterCallback;
import com.baidu.sapi2.dto.AccountCenterDTO;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.result.AccountCenterResult;
import com.baidu.sapi2.result.SapiResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

public class PassportSDK {
    public static final String LOCAL_USERNAME = "local";
    private static final PassportSDK INSTANCE = new PassportSDK();
    private AccountCenterCallback accountCenter;
    private SapiAccount accountCenterAccount;

    public static PassportSDK getInstance() {
        return INSTANCE;
    }

    /** Signs the local account in: the session is set, then beforeSuccess and onSuccess. */
    public void startLogin(Activity activity, WebAuthListener listener, WebLoginDTO dto) {
        SapiAccountManager manager = SapiAccountManager.getInstance();
        WebAuthResult result = new WebAuthResult();
        if (!manager.checkInit()) {
            result.setResult(SapiResult.ERROR_CODE_NOT_INIT, "pass sdk not init");
            SapiAccountManager.deliver(() -> listener.onFailure(result));
            return;
        }
        SapiAccount account = manager.getAccountService().signIn(LOCAL_USERNAME);
        SapiAccountManager.deliver(() -> {
            manager.login(account);
            listener.beforeSuccess(account);
            listener.onSuccess(result);
        });
    }

    /** Opens the account center of dto.bduss's account; an unknown bduss closes it at once. */
    public synchronized void loadAccountCenter(AccountCenterCallback callback, AccountCenterDTO dto) {
        SapiAccount account = SapiAccountManager.getInstance().getAccountService().findAccount(dto.bduss);
        if (account == null) {
            AccountCenterResult result = new AccountCenterResult();
            result.setResult(SapiResult.ERROR_CODE_BDUSS_INVALID, "bduss invalid");
            SapiAccountManager.deliver(() -> callback.onFinish(result));
            return;
        }
        accountCenter = callback;
        accountCenterAccount = account;
    }

    /** The user destroys the account in the open account center, which then closes; false if none is open. */
    public synchronized boolean destroyAccount() {
        AccountCenterCallback callback = accountCenter;
        if (callback == null) {
            return false;
        }
        SapiAccountManager manager = SapiAccountManager.getInstance();
        manager.getAccountService().destroy(accountCenterAccount);
        SapiAccount session = manager.getSession();
        if (session != null && session.uid.equals(accountCenterAccount.uid)) {
            manager.logout();
        }
        accountCenter = null;
        accountCenterAccount = null;
        AccountCenterResult result = new AccountCenterResult();
        result.isAccountDestory = true;
        SapiAccountManager.deliver(() -> callback.onFinish(result));
        return true;
    }
}
