package com.baidu.blemeshota.xbu;

import android.content.Context;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.commonlib.interfaces.IDownloadListener;
import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.otasdk.ota.OtaApplicationInit;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import common.util.ChecksumStore;
import ota.agent.OtaAgentImpl;

/**
 * The app's glue to the OTA SDK (XBU) for BLE-mesh devices: the SDK starts with the app, and each device the
 * page works on is registered as the product it belongs to (its pid and secret, its id and firmware version),
 * whose system package is the device's firmware.
 */
public class XbuSdkHelper {
    private static final String PRODUCT_NAME = "xbu";
    private static final String SYSTEM_PACKAGE = "com.android.system";
    private static final XbuSdkHelper INSTANCE = new XbuSdkHelper();

    private OtaAgentImpl agent;
    private String productId;
    private String deviceId;

    public interface IXBUCheckUpdateListener {
        /** A newer firmware: its version, its check entry as JSON, its description and its download address. */
        void onSuccess(String version, String detail, String info, String url);

        /** The check failed; code 3: no newer firmware. */
        void onFail(int code, String reason);
    }

    public static XbuSdkHelper getInstance() {
        return INSTANCE;
    }

    /** From Application.attachBaseContext: hands the SDK the app's context. */
    public void initOtaSdk(Context base) {
        OtaApplicationInit.attachBaseContext(base, null);
    }

    /** From the app's start, once initOtaSdk has run: starts the SDK. */
    public void onCreate() {
        OtaApplicationInit.onCreate();
    }

    public String getProductId() {
        return productId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** Registers the device's product with the SDK, unless it is registered already and force is false. */
    public synchronized void onDeviceConnected(Context context, String deviceId, String firmwareVersion, String pid,
                                               String secret, boolean force) {
        if (force || agent == null || !pid.equals(productId) || !deviceId.equals(this.deviceId)) {
            agent = new OtaAgentImpl(PRODUCT_NAME, pid, secret, new BesDeviceInfo(deviceId, firmwareVersion));
            productId = pid;
            this.deviceId = deviceId;
        }
    }

    /** Checks the registered device's product for a newer firmware. */
    public void checkUpdate(boolean clearCache, IXBUCheckUpdateListener listener) {
        OtaAgentImpl agent = this.agent;
        if (agent == null) {
            listener.onFail(1, "no device registered");
            return;
        }
        agent.checkUpdate(clearCache, new ICheckUpdateListener() {
            @Override
            public void onSuccess(String updateInfo) {
                try {
                    JSONArray entries = new JSONArray(updateInfo);
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        if (SYSTEM_PACKAGE.equals(entry.optString("package"))) {
                            JSONArray files = entry.optJSONArray("list");
                            listener.onSuccess(entry.optString("version"), entry.toString(), entry.optString("label"),
                                    files == null || files.length() == 0 ? null : files.getJSONObject(0).optString("url"));
                            return;
                        }
                    }
                    listener.onFail(3, "no firmware update");
                } catch (Exception e) {
                    listener.onFail(-1, e.toString());
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                listener.onFail(errCode, errMsg);
            }
        });
    }

    /** Checks, then downloads the registered device's newer firmware; the listener gets the file. */
    public void download(Context context, LoadSmallFileListener listener, OperatorParams params) {
        OtaAgentImpl agent = this.agent;
        if (agent == null || !params.getProductId().equals(agent.getProductId())) {
            if (listener != null) {
                listener.onError(new IllegalStateException("product " + params.getProductId() + " is not registered"));
            }
            return;
        }
        agent.checkUpdate(true, new ICheckUpdateListener() {
            @Override
            public void onSuccess(String updateInfo) {
                agent.downLoad(SYSTEM_PACKAGE, new IDownloadListener() {
                    @Override
                    public void onPending(String packageName) {
                    }

                    @Override
                    public void onPrepare(String packageName) {
                        if (listener != null) {
                            listener.onStart();
                        }
                    }

                    @Override
                    public void onProgress(String packageName, long downloadedBytes, long totalBytes) {
                        if (listener != null) {
                            listener.onProgress(downloadedBytes, totalBytes);
                        }
                    }

                    @Override
                    public void onFinished(String packageName) {
                        if (listener != null) {
                            listener.onCompleted(new File(ChecksumStore.getFilePath(agent.getProductId(), packageName)));
                        }
                    }

                    @Override
                    public void onPaused(String packageName) {
                        if (listener != null) {
                            listener.onStop(0);
                        }
                    }

                    @Override
                    public void onFailed(String packageName, int errCode, String errMsg) {
                        if (listener != null) {
                            listener.onError(new IOException("download failed (" + errCode + "): " + errMsg));
                        }
                    }
                });
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                if (listener != null) {
                    listener.onError(new IOException("no firmware to download (" + errCode + "): " + errMsg));
                }
            }
        });
    }

    /** Tells the SDK the version the device runs after an upgrade. */
    public void reportUpgrade(String packageName, String version) {
        if (agent != null) {
            agent.reportUpgrade(packageName, version);
        }
    }

    /** The installer the SDK hands the downloaded firmware to. */
    public void setCustomUpgrade(IUpgradeInterface upgrade) {
        if (agent != null) {
            agent.setCustomUpgrade(upgrade);
        }
    }

    /** Installs the downloaded firmware through the installer set by setCustomUpgrade. */
    public void upgrade(IUpgradeCallback callback) {
        if (agent == null) {
            callback.onFail("no device registered");
            return;
        }
        agent.upgrade(SYSTEM_PACKAGE, new IUpgradeListener() {
            @Override
            public void onProgress(String packageName, String stage, int percent) {
            }

            @Override
            public void onFailed(String packageName, int errCode, String errMsg) {
                callback.onFail(errCode + ": " + errMsg);
            }

            @Override
            public void onWriteDone(String packageName) {
            }

            @Override
            public void onSuccess(String packageName) {
                callback.onSuccess();
            }
        });
    }
}
