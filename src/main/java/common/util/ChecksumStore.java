/*
 * Static helpers for where OTA package files live, their checksums and the saved records, plus
 * upgrade reports. A file path comes from a localPaths override first, otherwise from a folder
 * plus pid_pkg. Records are strings in SPUtil under "rec_" + key + "_" + pid + "_" + type. SHA-256
 * and TASK_DOWN hold JSON arrays of objects with a "package" field, while TASK_IDS holds ids
 * joined by ";". Hashing streams a file through MessageDigest into lowercase hex. Reports go out
 * through ReportClient as event 1004.
 */
package common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;

import app.config.SdkConfig;
import app.env.AppConstants;
import app.report.CacheMigrator;
import app.util.HashProgressListener;
import app.util.ReportClient;

import com.baidu.loglib.LogUtils;
import com.baidu.sharememory.ShareQueue;
import com.baidu.splib.SPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OTA SDK's files and records: where a package's file is kept, its checksums, the records kept per
 * device id and product ("SHA-256", "TASK_DOWN", "TASK_IDS"), the upgrade result report, and the report
 * settings.
 */
public class ChecksumStore {
    /** Folder for package files (option 16); the files dir's "ota" folder when empty. */
    public static String appPath = "";
    /** Files a local upgrade installs from, by product id + "/" + package. */
    public static final Map<String, String> localPaths = new ConcurrentHashMap<>();
    /** Report server: 0 the one SdkConfig names. */
    public static int env = 0;
    public static boolean debug = false;
    public static String hostHeader = "";

    /**
     * Example: pid "p1", pkg "app" with an empty appPath gives filesDir/ota/p1_app; the folder is
     * created on each call and the mkdirs result is ignored.
     */
    public static String getFilePath(String pid, String pkg) {
        String local = localPaths.get(pid + "/" + pkg);
        if (local != null) {
            return local;
        }
        File dir = TextUtils.isEmpty(appPath) ? new File(AppConstants.context.getFilesDir(), "ota") : new File(appPath);
        dir.mkdirs();
        return new File(dir, pid + "_" + pkg).getAbsolutePath();
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static String read(String key, String pid, String type) {
        // Example: read("k", "p", "TASK_IDS") reads SPUtil key "rec_k_p_TASK_IDS", and returns ""
        // when it is absent.
        return SPUtil.getString("rec_" + key + "_" + pid + "_" + type, "");
    }

    public static void write(String key, String pid, String type, String content) {
        SPUtil.setString("rec_" + key + "_" + pid + "_" + type, content);
    }

    /** Drops a package's entries from the SHA-256 and TASK_DOWN records. */
    public static void removeRecord(String key, String pid, String pkg) {
        // Each record is rewritten with only the objects whose package differs, so items that are
        // not objects are dropped too. Empty records are left unwritten, and records that fail to
        // parse are logged and left as they are.
        for (String type : new String[]{"SHA-256", "TASK_DOWN"}) {
            String stored = read(key, pid, type);
            if (TextUtils.isEmpty(stored)) {
                continue;
            }
            try {
                JSONArray all = new JSONArray(stored);
                JSONArray left = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject node = all.optJSONObject(i);
                    if (node != null && !pkg.equals(node.optString("package"))) {
                        left.put(node);
                    }
                }
                write(key, pid, type, left.toString());
            } catch (JSONException e) {
                LogUtils.e(e);
            }
        }
    }

    public static void saveTaskIds(String key, String pid, String[] taskIds) {
        // Example: ["t1", "t2"] is stored as "t1;t2".
        write(key, pid, "TASK_IDS", TextUtils.join(";", taskIds));
    }

    public static void clearTaskRecords(String key, String pid, String[] taskIds) {
        // Example: stored "t1;t2;t3" with taskIds ["t2"] becomes "t1;t3". removeAll drops every
        // copy of an id, and an empty record splits to [""], which is written back as "".
        List<String> left = new ArrayList<>(Arrays.asList(read(key, pid, "TASK_IDS").split(";")));
        left.removeAll(Arrays.asList(taskIds));
        write(key, pid, "TASK_IDS", TextUtils.join(";", left));
    }

    /** The SHA-256 stored for file filePkg of package pkg, or "". */
    public static String getExpectedChecksum(String key, String pid, String pkg, String filePkg) {
        try {
            // The first object whose package matches decides the result, even when it lacks
            // filePkg (then ""); a record that is not a JSON array is logged and gives "".
            JSONArray all = new JSONArray(read(key, pid, "SHA-256"));
            for (int i = 0; i < all.length(); i++) {
                JSONObject node = all.optJSONObject(i);
                if (node != null && pkg.equals(node.optString("package"))) {
                    JSONObject file = node.optJSONObject(filePkg);
                    return file == null ? "" : file.optString("sha256");
                }
            }
        } catch (JSONException e) {
            LogUtils.w(e.toString());
        }
        return "";
    }

    /** Hex digest of the file, telling the listener the share read (0 to 100). */
    public static String hashFile(File file, String algorithm, HashProgressListener listener) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        long total = file.length();
        long done = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Stops when read returns -1 at end of file, so an empty file reports no progress.
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
                done += count;
                if (listener != null) {
                    // Example: 8192 of 16384 bytes read reports 50.0.
                    listener.onProgress(done * 100.0 / total);
                }
            }
        }
        return toHex(digest.digest());
    }

    /** As hashFile, "" when the file can't be read. */
    public static String computeChecksum(File file, String algorithm, HashProgressListener listener) {
        try {
            return hashFile(file, algorithm, listener);
        } catch (Exception e) {
            LogUtils.w(e.toString());
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff"; each byte gives
            // two digits, so a 32-byte SHA-256 digest gives 64 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Reports the upgrade of a saved record as done (1004), with its result details. */
    public static void markRecord(JSONObject record, String pid, String details) {
        // Always reports success.
        report1004(record, pid, true, details);
    }

    public static void reportUpgradeRecord(JSONObject record, String pid, boolean success) {
        report1004(record, pid, success, "");
    }

    private static void report1004(JSONObject record, String pid, boolean success, String details) {
        ReportClient.ReportParams params = new ReportClient.ReportParams(1004, pid);
        params.put("taskid", record.optString("taskid"));
        // Success sends "0" and failure "1"; fields missing from record are sent as "", and
        // pkg_result_detail is added only when details is non-empty.
        params.put("result", success ? "0" : "1");
        params.put("oldver", record.optString("oldver"));
        params.put("newver", record.optString("newver"));
        params.put("package", record.optString("package"));
        params.put("sessionid", record.optString("sessionid"));
        if (!TextUtils.isEmpty(details)) {
            params.put("pkg_result_detail", details);
        }
        ReportClient.send(params);
    }

    public static String getFilePrefix(Context context) {
        return context.getPackageName();
    }

    public static PackageInfo getPackageInfo(Context context, String pkg) {
        try {
            // Returns null when the package is not installed or the lookup throws.
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String formatVersion(String versionName) {
        return versionName == null ? "" : versionName.trim();
    }

    /** SHA-1 of an installed package's file. */
    public static String getSha(PackageInfo info) {
        // Returns "" when there is no source file path; otherwise it returns the SHA-1 hex, or ""
        // when the file can't be read.
        if (info.applicationInfo == null || info.applicationInfo.sourceDir == null) {
            return "";
        }
        return computeChecksum(new File(info.applicationInfo.sourceDir), "SHA-1", null);
    }

    public static Context getContext() {
        return AppConstants.context;
    }

    public static String getEncodedReportUrl() {
        // NO_WRAP keeps the Base64 text on one line.
        return Base64.encodeToString((SdkConfig.securePrefix + SdkConfig.reportPath).getBytes(), Base64.NO_WRAP);
    }

    /** Moves the reports an older version cached in file into the report queue. */
    public static void migrateCache(File file, ShareQueue queue) {
        if (!file.exists()) {
            return;
        }
        CacheMigrator migrator = new CacheMigrator(queue);
        // The text is read in 4096-char chunks and each chunk goes to loadCache in order; flush
        // and delete still run after a read error.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) > 0) {
                migrator.loadCache(new String(buffer, 0, count));
            }
        } catch (IOException e) {
            LogUtils.e(e);
        }
        migrator.flush();
        file.delete();
    }
}
