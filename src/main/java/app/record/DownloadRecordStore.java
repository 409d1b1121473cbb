/*
 * Lazily loads the saved task ids from preferences into a thread-safe set, once per process. save
 * writes the whole set back as one semicolon-joined string under the same key.
 */
package app.record;

import android.text.TextUtils;

import com.baidu.splib.SPUtil;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The task ids of packages downloaded by the SDK's downloader, kept across starts.
 */
public class DownloadRecordStore {
    public static volatile DownloadRecordStore instance;
    public final Set<String> cdnTasks = new CopyOnWriteArraySet<>();

    public static DownloadRecordStore getInstance() {
        // Double-checked locking: the volatile field is assigned only after the set is filled, so
        // other threads never see a half-loaded store.
        if (null == instance) {
            synchronized (DownloadRecordStore.class) {
                if (null == instance) {
                    DownloadRecordStore store = new DownloadRecordStore();
                    String saved = SPUtil.getString("download_records", "");
                    // An empty saved string yields an empty set rather than a set holding one
                    // empty id.
                    if (!TextUtils.isEmpty(saved)) {
                        store.cdnTasks.addAll(Arrays.asList(saved.split(";")));
                    }
                    instance = store;
                }
            }
        }
        return instance;
    }

    public void save() {
        SPUtil.setString("download_records", TextUtils.join(";", cdnTasks));
    }
}
