/*
 * Process-wide registry of per-product OTA state. register decodes the certificate, reads CPU,
 * model and version from ISystemInfo, and stores the resulting OtaInfo by product id; getOtaInfo
 * is how the agent classes reach it. Options live in shared preferences under "opt" plus the key,
 * except key 16, which sets the application package directory instead. Concurrent collections let
 * agents on different threads register and read without extra locking.
 */
package ota.agent;

import android.text.TextUtils;
import android.util.Base64;

import com.baidu.commonlib.interfaces.ISystemInfo;
import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.splib.SPUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import common.util.ChecksumStore;

//升级信息缓存
public class OtaInfoCache {
    /**
     * getInstance creates this lazily with double-checked locking; volatile makes the fully built
     * object visible to other threads.
     */
    public static volatile OtaInfoCache instance;
    // 存储不同产品的OTA信息
    public final Map<String, OtaInfo> otaInfos;
    public final List<String> upgradeIds;
    // 存储已注册的产品ID列表
    public final List<String> registeredIds;

    public OtaInfoCache() {
        otaInfos = new ConcurrentHashMap<>();
        upgradeIds = new CopyOnWriteArrayList<>();
        // 使用 CopyOnWriteArrayList
        registeredIds = new CopyOnWriteArrayList<>();
        // 使用 CopyOnWriteArrayList
    }

    public static OtaInfoCache getInstance() {
        if (null == instance) {
            synchronized (OtaInfoCache.class) {
                if (null == instance) {
                    instance = new OtaInfoCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null for a product id that was never registered.
     */
    public OtaInfo getOtaInfo(String productId) {
        return otaInfos.get(productId);
    }

    public String getOpt(int key, String defVal) {
        // For example, key 0 reads the preference "opt0" and returns defVal when it is absent.
        String value = SPUtil.getString("opt" + key, defVal);
        LogUtils.i("getOpt:key=%d,val=%s", key, value);
        return value;
    }

    public void register(String appName, String productId, String cert, ISystemInfo info) {
        // Removing before adding keeps one entry per id, so re-registering moves the id to the end
        // of the list, and the put below replaces the earlier OtaInfo.
        registeredIds.remove(productId);
        // cert must be Base64 without line wrapping. Bad input throws here, after the id was
        // removed and before anything is stored.
        byte[] aesKey = Base64.decode(cert, Base64.NO_WRAP);
        String cpu = info.getCPU();
        String model = info.getModel();
        String vendor = info.getVersion();
        registeredIds.add(productId);
        OtaInfo otaInfo = new OtaInfo(appName, productId, aesKey, vendor, cpu, model);
        otaInfos.put(productId, otaInfo);
    }

    public void setOpt(int key, String newVal) {
        boolean handled = false;
        LogUtils.i("setOpt:key=%d,val=%s", key, newVal);
        // 16 为应用升级包的存放路径
        if (key == 16) {
            if (TextUtils.isEmpty(newVal)) {
                LogUtils.e("path is null");
                handled = true;
            } else {
                try {
                    File temp = new File(newVal);
                    if (!temp.exists() || !temp.isDirectory()) {
                        temp.mkdirs();
                    }
                    ChecksumStore.appPath = temp.getAbsolutePath();
                    SPUtil.setString("appPath", ChecksumStore.appPath);
                    LogUtils.d("setAppUpdatePath=%s", ChecksumStore.appPath);
                } catch (Exception e) {
                    LogUtils.e(e);
                }
                handled = true;
            }
        }

        if (!handled) {
            // Every other key is stored as a string; for example, setOpt(0, "0") writes "opt0",
            // which getOpt(0, "1") then returns.
            SPUtil.setString("opt" + key, newVal);
        }
    }
}
