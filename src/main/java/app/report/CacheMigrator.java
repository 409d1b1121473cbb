/*
 * Turns a stream of '|'-separated encrypted cache entries into JSON batches on a shared queue.
 * loadCache splits each input, holds an unterminated last piece in remainder for the next call,
 * decrypts each complete piece and groups messages by the productid of their first JSON object. A
 * group is pushed through pushBatch whenever it would pass 32768 characters. flush should follow
 * the last loadCache: it pushes every open group, trims the queue below 1024 entries and clears
 * both maps, but leaves remainder alone.
 */
package app.report;

import android.text.TextUtils;

import com.baidu.loglib.LogUtils;
import com.baidu.otaso.lib.AESLib;
import com.baidu.sharememory.ShareQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Decrypt the cached items, collect them in batches according to key, then write the batches to a queue
 */
public class CacheMigrator {

    public final ShareQueue queue;
    /**
     * Running character total of the messages in each key's open group. It is reset to 0 whenever
     * that group is pushed.
     */
    public final Map<String, Integer> sizeByKey;
    /**
     * Open group of decrypted messages for each key. LinkedHashMap keeps keys in first-seen order,
     * so flush pushes the groups in that order.
     */
    public final Map<String, List<String>> itemsByKey;
    /**
     * Tail of an earlier input that no '|' has closed yet. It is prepended to the next input.
     */
    public String remainder = "";

    public CacheMigrator(ShareQueue queue) {
        this.sizeByKey = new LinkedHashMap<>();
        this.itemsByKey = new LinkedHashMap<>();
        this.queue = queue;
    }

    public final void loadCache(String s) {
        final String cache = remainder + s;
        final String[] lines = cache.split("\\|");
        // This tests s, not cache. split drops trailing empty strings, so a trailing '|' means
        // every piece is complete. For an empty s, lastIndexOf gives -1, which equals length - 1,
        // so a pending remainder is then handled as a full item.
        final boolean endsWithDelimiter = s.lastIndexOf("|") == s.length() - 1;
        if (endsWithDelimiter) {
            remainder = "";
        }
        final int len = lines.length;
        for (int i = 0; i < len; i++) {
            String line = lines[i];
            // Example: with remainder "" and s "a|b|c", the pieces are a, b and c. a and b are
            // handled and "c" waits. A later s of "d|" gives cache "cd|" and the single item "cd".
            if (!endsWithDelimiter && i == len - 1) {
                // keep the remaining message
                remainder = line;
                break;
            }
            String message = AESLib.decrypt(line);
            if (TextUtils.isEmpty(message)) {
                LogUtils.e("encrypt cache item error");
                continue;
            }
            int msgLength = message.length();
            // An oversized message is dropped rather than batched, so no single message can break
            // the batch limit below.
            if (msgLength > 32768) {
                LogUtils.w("cache is too large[%d], continued", msgLength);
                continue;
            }
            String key = null;
            try {
                final JSONArray array = new JSONArray(message);
                // key stays null on a parse error and is "" for an empty array. Either way the
                // message joins no batch and is only logged.
                key = array.length() > 0 ? array.getJSONObject(0).getString("productid") : "";
            } catch (JSONException e) {
                LogUtils.w(e.toString());
            }
            boolean pushed = false;
            if (!TextUtils.isEmpty(key)) {
                int size = sizeByKey.get(key) == null ? 0 : sizeByKey.get(key);
                List<String> items = itemsByKey.get(key);
                if (items == null) {
                    items = new ArrayList<>();
                    itemsByKey.put(key, items);
                }

                // check the real length
                final long total = size + message.length();
                // The check runs before adding, so a group's total never passes 32768. Example:
                // size 30000 plus a 5000-character message gives 35000, so the 30000 are pushed
                // and the new group starts at 5000.
                if (total > 32768L) {
                    // pushBatch leaves the list intact; the clear below is what empties it.
                    pushBatch(items);
                    size = 0;
                    items.clear();
                }
                size += message.length();
                items.add(message);
                pushed = true;
                sizeByKey.put(key, size);
            }
            LogUtils.d("pushCache:[%b]%s", pushed, message);
        }
    }

    public final void flush() {
        // push all batches to share queue
        for (String key : itemsByKey.keySet()) {
            // Pushes each key's still-open group. pushBatch ignores empty lists.
            pushBatch(itemsByKey.get(key));
        }

        // trim the queue below its size limit
        while (queue.size() >= 1024) {
            LogUtils.w("over max size,do pop");
            queue.pop();
        }

        // print the migrated items
        LogUtils.w("immigrate from old file,list=%d", itemsByKey.size());
        // Pushing leaves the lists intact, so this logs the groups that were just pushed.
        for (String key : itemsByKey.keySet()) {
            final List<String> items = itemsByKey.get(key);
            Iterator<String> it = items.iterator();
            while (it.hasNext()) {
                String item = it.next();
                LogUtils.w("\t[%s]->%s", key, item);
            }
        }

        // clean the data
        itemsByKey.clear();
        // remainder is not reset here, so an unterminated tail carries over into the next
        // loadCache.
        sizeByKey.clear();
    }

    /**
     * COMBINE ALL BATCH TO ONE STR
     *
     * @param items the list of batch strings
     */
    public final void pushBatch(List<String> items) {
        // A null or empty list pushes nothing.
        if (items == null || items.isEmpty()) {
            return;
        }
        // concatenate all batches
        JSONArray jArray = new JSONArray();
        // Each item is itself a JSON array, and their objects are merged into one array. A parse
        // error ends the loop, but the objects merged up to that point are still pushed.
        try {
            for (String batch : items) {
                JSONArray array = new JSONArray(batch);
                for (int i = 0; i < array.length(); i++) {
                    jArray.put(array.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        queue.push(jArray.toString());
    }
}
