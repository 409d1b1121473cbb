// Stands in for com.baidu.sharememory (shared queues and maps between processes): a queue kept in a
// file and a map kept in SharedPreferences, within one process.
package com.baidu.sharememory;

import android.content.Context;

public class ShareMemory {
    public static ShareQueue createQueue(Context context, String name, String tag, boolean multiProcess) {
        return new ShareQueue(new java.io.File(context.getFilesDir(), name + ".que"));
    }

    public static ShareMap createMap(Context context, String name, String tag, boolean multiProcess) {
        return new ShareMap(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }
}
