/*
 * Keeps per-package update state for one namespace. It holds three ShareMemory maps for installed
 * versions, SHA values and files, in-memory Bundles of typed values, and parsed UpdateInfoList
 * entries. The constructor opens the maps, then hands one job to TaskScheduler. That job migrates
 * an encrypted legacy data file into the package map, reconciles every stored package with what
 * ChecksumStore reports as installed, and deletes old ignore files. The int and boolean accessors
 * share Bundles through getBundle, and findInfo looks up lists by package name.
 */
package app.update.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import common.util.ChecksumStore;

import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.otaso.lib.AESLib;
import com.baidu.sharememory.ShareMap;
import com.baidu.sharememory.ShareMemory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ota.agent.OtaInfoCache;
import ota.agent.TaskScheduler;

public class PackageInfoCache {
    /**
     * Maps package name to formatted version string. The map name is built from the encoded
     * appName, so a different appName in the same namespace opens a different map.
     */
    public final ShareMap packageMap;
    /**
     * Maps package name to the value ChecksumStore.getSha returned. It is filled only when empty,
     * except for upgradeIds entries, which are rewritten on each refresh.
     */
    public final ShareMap shaMap;
    public final ShareMap fileMap;
    public final List<UpdateInfoList>
            infoList = new CopyOnWriteArrayList<>();
    public final Map<String, Bundle> bundleCache =
            new ConcurrentHashMap<>();
    public final Map<String, List<UpdateInfoList.UpdateTaskInfo>> taskMap
            = new HashMap<>();
    public final byte[] aesKey;
    public final String appName;
    public final String namespace;

    public PackageInfoCache(final Context ctx,
                            final String appName, final String ns, final byte[] key) {
        aesKey = key;
        this.appName = appName;
        namespace = ns;
        // The old package.map file is deleted without being read, so only the .data file below is
        // migrated.
        File packageOldFile = new File(ctx.getFilesDir(),
                ChecksumStore.getFilePrefix(ctx) + "." + ns + "package.map");
        if (packageOldFile.exists()) {
            packageOldFile.delete();
        }
        String encodePath = Base64.encodeToString(appName.getBytes(), Base64.NO_WRAP);
        // Base64 output can contain +, / and =. Each is swapped for a two-character token so the
        // result can form part of a map name, for example a trailing = becomes 3C.
        encodePath = encodePath.replace("+", "1A").replace("/", "2B").replace("=", "3C");
        encodePath = encodePath + "package";
        packageMap = ShareMemory.createMap(ctx, ns + encodePath, "PACKAGE", false);
        shaMap = ShareMemory.createMap(ctx, ns + "sha", "SHA", false);
        fileMap = ShareMemory.createMap(ctx, ns + "file", "FILE", false);

        final File dataFile = new File(ctx.getFilesDir(), ns + ".data");
        TaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (dataFile.exists()) {
                    try {
                        FileInputStream input = new FileInputStream(dataFile);
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        byte[] burrer = new byte[5120];
                        int len = 0;
                        // The whole file is collected in 5 KB chunks first, because decryptByKey
                        // is given the entire contents as one string.
                        while ((len = input.read(burrer)) != -1) {
                            outStream.write(burrer, 0, len);
                        }
                        outStream.close();
                        input.close();
                        String dataStr = new String(outStream.toByteArray());
                        // The decrypted text must be a JSON array of objects with package and
                        // version keys. Each pair is copied into packageMap.
                        dataStr = AESLib.decryptByKey(dataStr, aesKey);
                        LogUtils.debugPrint("package info:%s", dataStr);
                        JSONArray jsonArray = new JSONArray(dataStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String pkg = jsonObject.getString("package");
                            String version = jsonObject.getString("version");
                            LogUtils.w("immigrate package(%s:%s)", pkg, version);
                            packageMap.editor().putString(pkg, version);
                        }
                    } catch (Exception e) {
                        // A read, decrypt or parse error is only logged. The finally block deletes
                        // the file either way, so migration is tried once, and pairs written
                        // before the error remain.
                        LogUtils.w(e.toString());
                    } finally {
                        dataFile.delete();
                    }
                }

                // This runs after the migration so migrated packages are checked too. A package
                // that getPackageInfo no longer finds loses its version and SHA entries. An
                // installed one gets its current formatted version, and its SHA is computed only
                // when none is stored.
                String[] packages = packageMap.keys();
                if (packages != null) {
                    for (String pkg : packages) {
                        PackageInfo info = ChecksumStore.getPackageInfo(ctx, pkg);
                        if (info == null) {
                            packageMap.editor().remove(pkg);
                            shaMap.editor().remove(pkg);
                            LogUtils.i("cache removed=%s", pkg);
                        } else {
                            String version = ChecksumStore.formatVersion(info.versionName);
                            packageMap.editor().putString(pkg, version);
                            if (TextUtils.isEmpty(shaMap.getString(pkg, ""))) {
                                version = ChecksumStore.getSha(info);
                                shaMap.editor().putString(pkg, version);
                                LogUtils.d("[%s]setSha=%s", pkg, version);
                            }
                        }
                    }
                }

                // Packages in upgradeIds are refreshed the same way, except that the SHA is
                // recomputed even when one is already stored.
                for (String pkg : OtaInfoCache.getInstance().upgradeIds) {
                    PackageInfo info = ChecksumStore.getPackageInfo(ctx, pkg);
                    if (info == null) {
                        packageMap.editor().remove(pkg);
                        shaMap.editor().remove(pkg);
                    } else {
                        packageMap.editor().putString(pkg, ChecksumStore.formatVersion(info.versionName));
                        shaMap.editor().putString(pkg, ChecksumStore.getSha(info));
                    }
                }

                // Both ignore files, one named by namespace and one by file prefix, are removed at
                // the end of the job.
                File ignoreFile = new File(ctx.getFilesDir(), ".ignore_" + namespace);
                if (ignoreFile.exists()) {
                    ignoreFile.delete();
                }
                ignoreFile = new File(ctx.getFilesDir(), ChecksumStore.getFilePrefix(ctx) + ".ignore.que");
                if (ignoreFile.exists()) {
                    ignoreFile.delete();
                }
            }
        });
    }

    /**
     * An empty or null pkg returns def without touching bundleCache. Otherwise the lookup goes
     * through getBundle, so reading an unknown package creates and caches an empty Bundle for it.
     * The Bundle key is key.toString().
     */
    public int getIntValue(String pkg,
                           OtaInfo.KeyType key,
                           int def) {
        if (TextUtils.isEmpty(pkg)) {
            return def;
        }
        return getBundle(pkg).getInt(key.toString(), def);
    }

    /**
     * Creates one Bundle per package on first use and returns that same instance afterwards, so a
     * value put through one accessor is seen by every other.
     */
    public final Bundle getBundle(String pkg) {
        Bundle bundle = bundleCache.get(pkg);
        if (bundle == null) {
            bundle = new Bundle();
            bundleCache.put(pkg, bundle);
        }
        return bundle;
    }

    /**
     * Matches names exactly. With create set, a miss returns a new list, but it is not added to
     * infoList.
     */
    public UpdateInfoList findInfo(String name, boolean create) {
        // This iterates a snapshot of infoList, so concurrent adds do not disturb it. If names
        // repeat, the first exact match wins.
        for (UpdateInfoList info : infoList) {
            if (info.packageName.compareTo(name) == 0) {
                return info;
            }
        }
        if (create) {
            UpdateInfoList info = new UpdateInfoList();
            info.packageName = name;
            return info;
        }
        return null;
    }

    public boolean getBoolValue(String pkg,
                                OtaInfo.KeyType key,
                                boolean def) {
        if (TextUtils.isEmpty(pkg)) {
            return def;
        }
        return getBundle(pkg).getBoolean(key.toString(), def);
    }

    /**
     * An empty pkg is ignored. Otherwise the value lives only in the in-memory Bundle, not in the
     * ShareMemory maps.
     */
    public void putBoolValue(String pkg,
                             OtaInfo.KeyType key,
                             boolean val) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        Bundle bundle = getBundle(pkg);
        bundle.putBoolean(key.toString(), val);
    }
}
