/*
 * Keeps one product's OTA state: the fixed identity and device id, the packages and tasks of the
 * last update check, and the installed versions. The constructor reads or creates a device id in
 * SPUtil and builds the store that all package data goes through. loadResult turns JSON package
 * entries into store.infoList items plus in-memory PackageState entries, and fillDownloadTask and
 * getResponse write them back in the same entry shape, so saved records can be loaded again.
 * updateVersion and updateApkVersion record what got installed, and toAppInfoJson reports it. The
 * static helpers sort tasks by content type or URL suffix.
 */
package com.baidu.otaplugin.infos;

import android.text.TextUtils;

import app.env.AppConstants;
import app.update.info.PackageInfoCache;
import app.update.info.UpdateInfoList;

import com.baidu.loglib.LogUtils;
import com.baidu.otasdk.ota.Constants;
import com.baidu.splib.SPUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One registered product: its device, the request metadata, and the packages of its last update check.
 * A package entry (check answer, TASK_DOWN record, update info) is a JSON object with package, taskid,
 * version, label, content_type, sessionid, rollback, force, silent and list, its files.
 */
public class OtaInfo {
    /**
     * Key for per-package boolean flags kept in store; loadResult writes FORCE_UPGRADE from an
     * entry's "force", and fillDownloadTask and getFlag read it back.
     */
    public enum KeyType {
        FORCE_UPGRADE,
    }

    /**
     * In-memory result of the last check for one package; the defaults mean a state created on
     * demand reads as "" and false.
     */
    public static class PackageState {
        public String newVersion = "";
        public String sessionId = "";
        public boolean rollback = false;
        public boolean fromCache = false;
    }

    /** State of each package of the last check. */
    public class PackageStates {
        /**
         * Keyed by package name; nothing in this class removes entries, so a package missing from
         * a later check keeps its old state.
         */
        public final Map<String, PackageState> states = new ConcurrentHashMap<>();

        /**
         * For an unknown pkg, returns null unless create is set; with create, a default state is
         * stored and returned.
         */
        public PackageState get(String pkg, boolean create) {
            PackageState state = states.get(pkg);
            if (state == null && create) {
                state = new PackageState();
                states.put(pkg, state);
            }
            return state;
        }

        /**
         * Reads the flag from store, not from states.
         */
        public boolean getFlag(String pkg, KeyType key, boolean def) {
            return store.getBoolValue(pkg, key, def);
        }
    }

    public class UpdateInfo {
        /**
         * Holds the list object store.infoList refers to when this is built, so changes made
         * through loadResult and setUpdateTasks show up in items.
         */
        public final List<UpdateInfoList> items = store.infoList;
    }

    public final String productName;
    public final String productId;
    public final String deviceId;
    public final byte[] aesKey;
    public final String cpu;
    public final String model;
    public final String version;
    /**
     * Starts equal to version; updateVersion changes only this one for the system package, while
     * version keeps the value given at construction.
     */
    public String vendorVersion;
    public final Map<String, String> reqMeta = new HashMap<>();
    public final Map<String, JSONObject> extMetaData = new HashMap<>();
    /**
     * Filled from the answer's "delivery" object by loadResult and never cleared there, so keys
     * from earlier answers stay until the same key is overwritten.
     */
    public final Map<String, String> delivery = new HashMap<>();
    public long resumeOffset = 0;
    public final PackageInfoCache store;
    public final UpdateInfo updateInfo;
    public final PackageStates packageStates = new PackageStates();

    public OtaInfo(String appName, String pid, byte[] key, String vendor, String cpu, String model) {
        productName = appName;
        productId = pid;
        aesKey = key;
        vendorVersion = vendor;
        version = vendor;
        this.cpu = cpu;
        this.model = model;
        // The device id comes from SPUtil key "did"; when it is empty, a random one is generated
        // and saved, so later instances and launches reuse it.
        String did = SPUtil.getString("did", "");
        if (TextUtils.isEmpty(did)) {
            // A UUID string has 36 characters including 4 dashes; removing the dashes leaves 32
            // hex characters.
            did = UUID.randomUUID().toString().replace("-", "");
            SPUtil.setString("did", did);
        }
        deviceId = did;
        store = new PackageInfoCache(AppConstants.context, appName, pid, key);
        // Must follow the store assignment, because UpdateInfo's field initializer reads
        // store.infoList.
        updateInfo = new UpdateInfo();
    }

    public String getPid() {
        return productId;
    }

    public String getPrefix() {
        return productName;
    }

    public String getTaskId(String pkg) {
        return store.findInfo(pkg, true).taskId;
    }

    public String getCurrentVersion(String pkg) {
        // The system package's version comes from the in-memory vendorVersion; any other package's
        // comes from store.packageMap, or "" when none is recorded.
        return Constants.SYSTEM_PACKAGE.equals(pkg) ? vendorVersion : store.packageMap.getString(pkg, "");
    }

    public String getNewVersion(String pkg) {
        // Uses create=true, so an unknown package returns "" and gains an empty state entry.
        return packageStates.get(pkg, true).newVersion;
    }

    public String getSessionId(String pkg) {
        return packageStates.get(pkg, true).sessionId;
    }

    public List<UpdateInfoList.UpdateTaskInfo> getTasks(String pkg, boolean create) {
        UpdateInfoList info = store.findInfo(pkg, create);
        // Returns null only when create is false and the package has no info.
        return info == null ? null : info.updateTasks;
    }

    /** Sets a package's tasks; null drops the package. */
    public void setUpdateTasks(String pkg, List<UpdateInfoList.UpdateTaskInfo> tasks) {
        // The lookup does not create anything, so a null tasks call never adds the package.
        UpdateInfoList info = store.findInfo(pkg, false);
        if (tasks == null) {
            if (info != null) {
                store.infoList.remove(info);
            }
            return;
        }
        if (info == null) {
            info = store.findInfo(pkg, true);
            // The newly created info is added to infoList here, so getResponse and
            // UpdateInfo.items see it.
            store.infoList.add(info);
        }
        // Skipped when tasks is the list already held; clearing it first would empty the source
        // before addAll copies from it.
        if (info.updateTasks != tasks) {
            info.updateTasks.clear();
            info.updateTasks.addAll(tasks);
        }
    }

    /**
     * Takes the package entries of a check answer (response) or of saved records (response null) as
     * the packages of the last check, adding their names to packages.
     */
    public void loadResult(JSONObject response, JSONArray entries, List<String> packages) {
        // Only infoList is reset; packageStates and delivery keep entries from earlier calls.
        store.infoList.clear();
        // Saved records have no top-level object, so no delivery channels are read for them.
        JSONObject channels = response == null ? null : response.optJSONObject("delivery");
        if (channels != null) {
            for (java.util.Iterator<String> it = channels.keys(); it.hasNext(); ) {
                String key = it.next();
                delivery.put(key, channels.optString(key));
            }
        }
        // A null entries array counts as empty, and any item that is not a JSON object is skipped.
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            UpdateInfoList info = new UpdateInfoList();
            // An entry without "package" is taken as the system package.
            info.packageName = entry.optString("package", Constants.SYSTEM_PACKAGE);
            info.taskId = entry.optString("taskid");
            info.version = entry.optString("version");
            info.label = entry.optString("label");
            info.contentType = entry.optString("content_type");
            info.forceUpdate = entry.optBoolean("silent");
            if (entry.has("list")) {
                info.parseList(entry);
            } else {
                info.parseSingle(entry);
            }
            // An entry that yields no tasks is dropped completely: it is not put in infoList, it
            // gets no state, and it is not added to packages.
            if (info.updateTasks.isEmpty()) {
                continue;
            }
            store.infoList.add(info);
            PackageState state = packageStates.get(info.packageName, true);
            state.newVersion = info.version;
            // A check answer carries one top-level session id; saved records carry one per entry,
            // as fillDownloadTask wrote them.
            state.sessionId = response != null ? response.optString("sessionid") : entry.optString("sessionid");
            state.rollback = entry.optBoolean("rollback");
            state.fromCache = response == null;
            store.putBoolValue(info.packageName, KeyType.FORCE_UPGRADE, entry.optBoolean("force"));
            packages.add(info.packageName);
        }
    }

    /** Writes the package entry of pkg into node. */
    public void fillDownloadTask(String pkg, JSONObject node) throws JSONException {
        UpdateInfoList info = store.findInfo(pkg, true);
        // create is true, so a package absent from the last check still gets a state entry and
        // default fields.
        PackageState state = packageStates.get(pkg, true);
        node.put("package", pkg);
        node.put("taskid", info.taskId);
        node.put("version", info.version);
        node.put("label", info.label);
        node.put("content_type", info.contentType);
        node.put("sessionid", state.sessionId);
        node.put("rollback", state.rollback);
        node.put("force", store.getBoolValue(pkg, KeyType.FORCE_UPGRADE, false));
        node.put("silent", info.forceUpdate);
        node.put("list", info.toJsonArray());
    }

    /** The entries of the given packages of the last check as a JSON array, "" when there are none. */
    public String getResponse(List<String> packages) {
        JSONArray entries = new JSONArray();
        try {
            for (UpdateInfoList info : store.infoList) {
                // A null packages list means every package of the last check.
                if (packages == null || packages.contains(info.packageName)) {
                    JSONObject node = new JSONObject();
                    fillDownloadTask(info.packageName, node);
                    entries.put(node);
                }
            }
        } catch (JSONException e) {
            // On a JSONException the entries built before the failure are still returned.
            LogUtils.e(e);
        }
        // Returns "" rather than "[]" when nothing matched.
        return entries.length() == 0 ? "" : entries.toString();
    }

    /** All entries of the last check. */
    public String getUpdateInfo() {
        return getResponse(null);
    }

    /** Records the version a package has after an install; removed drops it. */
    public void updateVersion(String pkg, String newVersion, boolean removed) {
        // The system package's version is kept only in vendorVersion and is never written to
        // packageMap.
        if (Constants.SYSTEM_PACKAGE.equals(pkg)) {
            vendorVersion = newVersion;
        } else if (removed) {
            store.packageMap.editor().remove(pkg);
        } else {
            store.packageMap.editor().putString(pkg, newVersion);
        }
    }

    public void updateApkVersion(String pkg, String newVersion, String sha, boolean removed) {
        updateVersion(pkg, newVersion, removed);
        // An empty sha leaves any earlier sha in place, and removing a package does not clear its
        // sha.
        if (!TextUtils.isEmpty(sha)) {
            store.shaMap.editor().putString(pkg, sha);
        }
    }

    public boolean isMultiApp(String pkg) {
        // More than one task counts as multi-app; for example 2 tasks gives true and 1 gives
        // false.
        return store.findInfo(pkg, true).updateTasks.size() > 1;
    }

    /** The installed packages the SDK follows, with their versions (and shas). */
    public JSONArray toAppInfoJson(boolean withSha) {
        JSONArray apps = new JSONArray();
        try {
            // Lists only packages in packageMap, so the system package is never included; a
            // package with no recorded sha gets "".
            for (String pkg : store.packageMap.keys()) {
                JSONObject app = new JSONObject();
                app.put("package", pkg);
                app.put("version", store.packageMap.getString(pkg, ""));
                if (withSha) {
                    app.put("sha", store.shaMap.getString(pkg, ""));
                }
                apps.put(app);
            }
        } catch (JSONException e) {
            LogUtils.e(e);
        }
        return apps;
    }

    public static boolean isApk(UpdateInfoList.UpdateTaskInfo task) {
        // The content type is compared ignoring case, so "APK" matches; failing that, the URL
        // suffix decides.
        return "apk".equalsIgnoreCase(task.contentType) || task.url.endsWith(".apk");
    }

    public static boolean isZip(UpdateInfoList.UpdateTaskInfo task) {
        return "zip".equalsIgnoreCase(task.contentType) || task.url.endsWith(".zip");
    }

    /** A task that installs an app (an apk other than the system and factory packages). */
    public static boolean isAppTask(UpdateInfoList.UpdateTaskInfo task) {
        return isApk(task) && !Constants.SYSTEM_PACKAGE.equals(task.packageName) && !Constants.FACTORY_PACKAGE.equals(task.packageName);
    }
}
