// Stand-in for the sign-in SDK's SapiAccountManager (com.baidu.sapi2, a sign-in service not rebuilt here): a plain
// local account manager. It must be initialised before any account call; it holds the signed-in session, and its
// account service plays the sign-in server in memory. Callbacks arrive on the main looper.
package com.baidu.sapi2;

import android.os.Handler;
import android.os.Looper;

import com.baidu.sapi2.callback.GlobalCallback;

public class SapiAccountManager {
    private static final SapiAccountManager INSTANCE = new SapiAccountManager();
    private static GlobalCallback globalCallback;
    private final SapiAccountService accountService = new SapiAccountService();
    private volatile SapiConfiguration configuration;
    private volatile SapiAccount session;

    public static SapiAccountManager getInstance() {
        return INSTANCE;
    }

    public static void setGlobalCallback(GlobalCallback callback) {
        globalCallback = callback;
    }

    /** Starts the SDK with config; no one is signed in yet. */
    public void init(SapiConfiguration config) {
        configuration = config;
        session = null;
    }

    public SapiConfiguration getSapiConfiguration() {
        return configuration;
    }

    public SapiAccountService getAccountService() {
        return accountService;
    }

    /** The signed-in account, or null. */
    public SapiAccount getSession() {
        return session;
    }

    /** Ends the local session; the account's bduss stays valid on the server. */
    public void logout() {
        SapiAccount account = session;
        session = null;
        if (account != null && globalCallback != null) {
            globalCallback.onLogoutSuccess(account);
            globalCallback.onLoginStatusChange();
        }
    }

    void login(SapiAccount account) {
        session = account;
        if (globalCallback != null) {
            globalCallback.onLoginStatusChange();
        }
    }

    /** Whether init has run; if not, the global callback hears onNeedInitPassSdk. */
    boolean checkInit() {
        if (configuration == null && globalCallback != null) {
            globalCallback.onNeedInitPassSdk();
        }
        return configuration != null;
    }

    static void deliver(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
