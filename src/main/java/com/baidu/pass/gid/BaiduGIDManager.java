/*
 * Keeps one process-wide configuration and serves the GID stored in GidStorage, along with cookie
 * forms of it. Every public instance method reaches checkInitialized, directly or through getGID,
 * so setConfig must succeed first or IllegalStateException is thrown. Setup checks and stores the
 * config, then posts startup work to the main thread and schedules a second startup task three
 * seconds later, and both move their heavier part onto the shared thread pool. Reads return the
 * stored GID at once and leave any refresh to a background GidUpdater check.
 */
package com.baidu.pass.gid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.pass.gid.base.utils.StartupUtils;
import com.baidu.pass.gid.service.ServiceManager;
import com.baidu.pass.gid.utils.Event;
import com.baidu.pass.gid.utils.GIDEvent;
import com.baidu.pass.ndid.BaiduNDIDManager;
import com.baidu.pass.ndid.base.utils.BaiduPassDomain;
import com.baidu.pass.ndid.base.utils.CookieUtils;
import com.baidu.pass.ndid.base.utils.LogUtil;
import com.baidu.pass.ndid.base.utils.RunnableTask;
import com.baidu.pass.ndid.base.utils.ThreadPoolService;

import java.util.Calendar;
import java.util.Date;

import org.apache.http.impl.cookie.BasicClientCookie;

public final class BaiduGIDManager {

    public static String TAG = "BaiduGIDManager";

    public static final String VERSION_NAME = "1.0.8";

    public static final String KEY_GID_COOKIE_NAME_BDPP_GID = "BDPP_GID";

    public static final String KEY_GID_COOKIE_DEFAULT_NAME = "GID";

    public static final String KEY_GID_COOKIE_DEFAULT_DOMAIN = ".baidu.com";

    private static BaiduGIDConfig config;

    private BaiduGIDManager() {
    }

    private static BaiduGIDManager instance;

    /**
     * Waits 3000 ms on the main looper, then runs the delayed startup task on the thread pool
     * rather than on the main thread.
     */
    private static void scheduleDelayedWork(final Context context) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ThreadPoolService.getInstance().execute(new RunnableTask(new Runnable() {
                    @Override
                    public void run() {
                        StartupUtils.runDelayedStartupTask(context);
                    }
                }));
            }
        }, 3000);
    }

    /**
     * Checks the config, then stores it in the static field. It throws IllegalArgumentException,
     * storing nothing, when the config is null, appId or tpl is empty, or application is null.
     */
    private static void applyConfig(BaiduGIDConfig _config) {
        if (_config == null || TextUtils.isEmpty(_config.getAppId()) || TextUtils.isEmpty(_config.getTpl()) || _config.getApplication() == null) {
            throw new IllegalArgumentException("tpl, appId, application can not be null, please use BaiduGIDConfig(Application application, String tpl, String appId)to initialize them.");
        }
        config = _config;
        BaiduNDIDManager.getInstance().getConfiguration();

        // Because the default is written into the caller's own config object, a later
        // setRuntimeEnvironment call on that object still changes the environment that is read
        // afterwards.
        if (config.getEnvironment() == null) {
            config.setRuntimeEnvironment(BaiduPassDomain.DOMAIN_ONLINE);
        }
        LogUtil.setDebug(_config.isDebug());
    }

    private void checkInitialized() {
        if (config == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " have not been initialized");
        }
    }

    public static synchronized BaiduGIDManager getInstance() {
        if (instance == null) {
            instance = new BaiduGIDManager();
        }
        return instance;
    }

    /**
     * Only the first config that passes applyConfig takes effect, and later calls return silently.
     * If validation throws, config stays null and a later call can try again. The main-thread post
     * runs runStartupTask first and then queues the GidUpdater init and the process-start event on
     * the pool.
     */
    public static synchronized void setConfig(final BaiduGIDConfig _config){
        if (config == null) {
            applyConfig(_config);
            ServiceManager.getInstance(_config.getApplication());
            scheduleDelayedWork(_config.getApplication());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    StartupUtils.runStartupTask(_config.getApplication());
                    ThreadPoolService.getInstance().execute(new RunnableTask(new Runnable() {
                        @Override
                        public void run() {
                            new GidUpdater(_config).init();
                            ServiceManager.getInstance(_config.getApplication()).onEvent(GIDEvent.BUSINESS_APP_PROCESS_START);
                        }
                    }));
                }
            });
        }
    }

    /**
     * Rejects a missing setup or a null event on the caller's thread, then runs the check on the
     * pool, so the call returns before any update happens.
     */
    public void check(final Event event){
        checkInitialized();
        if(event == null){
            throw new IllegalArgumentException(Event.class.getSimpleName() + " can't be null");
        }

        ThreadPoolService.getInstance().execute(new RunnableTask(new Runnable() {
            @Override
            public void run() {
                new GidUpdater(config).check(event);
            }
        }));
    }

    /**
     * Returns null when no GID is stored; otherwise it builds a cookie with the default name and
     * domain that expires thirty years from now, so a call made in year Y expires in year Y+30.
     */
    public BasicClientCookie getBasicGIDCookie() {
        String GID = getGID();
        if (TextUtils.isEmpty(GID)) {
            return null;
        }
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(new Date());
        expiry.add(Calendar.YEAR, (TextUtils.isEmpty(GID)) ? -30 : 30);
        return CookieUtils.buildBasicClientCookie(KEY_GID_COOKIE_DEFAULT_NAME, GID,
                KEY_GID_COOKIE_DEFAULT_DOMAIN,
                expiry.getTime());

    }

    public BasicClientCookie getBasicGIDCookie(String cookieName, String domain) {
        String GID = getGID();
        if (TextUtils.isEmpty(GID)) {
            return null;
        }
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(new Date());
        expiry.add(Calendar.YEAR, (TextUtils.isEmpty(GID)) ? -30 : 30);
        return CookieUtils.buildBasicClientCookie(cookieName, GID,
                domain,
                expiry.getTime());

    }

    public BaiduGIDConfig getConfig() {
        checkInitialized();
        return config;
    }

    /**
     * Returns the stored GID at once, which may be empty. Meanwhile a pool task compares the GID's
     * age with the strategy's refresh interval converted from minutes to milliseconds: for 30
     * minutes the limit is 30 × 60 × 1000 = 1,800,000 ms, and an older value triggers a
     * BUSINESS_GET_GID check. A refreshed value shows up only on a later call.
     */
    public String getGID() {
        checkInitialized();
        ThreadPoolService.getInstance().execute(new RunnableTask(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - GidStorage.getInstance(config.getApplication()).getLastUpdateTime()
                        > GidStorage.getInstance(config.getApplication()).getStrategy().getRefreshIntervalMinutes() * 60 * 1000) {
                    new GidUpdater(config).check(GIDEvent.BUSINESS_GET_GID);
                }
            }
        }));

        return GidStorage.getInstance(config.getApplication()).getGid();
    }

    public String getGIDCookie() {
        return getGIDCookie(KEY_GID_COOKIE_DEFAULT_NAME, KEY_GID_COOKIE_DEFAULT_DOMAIN);
    }

    /**
     * Returns the empty string rather than null when no GID is stored.
     */
    public String getGIDCookie(String cookieName, String domain) {
        String GID = getGID();
        if (TextUtils.isEmpty(GID)) {
            return "";
        }
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(new Date());
        expiry.add(Calendar.YEAR, (TextUtils.isEmpty(GID)) ? -30 : 30);
        return CookieUtils.buildCookieString(cookieName, GID,
                domain,
                expiry.getTime());
    }


}
