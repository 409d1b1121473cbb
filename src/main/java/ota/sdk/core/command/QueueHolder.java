/*
 * Keeps one shared holder per queue key. get looks the key up in the static map while holding the
 * map's lock, and creates and stores a holder the first time a key is seen. Every caller using the
 * same key therefore shares one command list and one callback.
 */
package ota.sdk.core.command;

import app.download.QueueCallback;

import com.baidu.otaplugin.commands.OtaCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The commands of one product that are queued or running, and the callback told when none are left.
 */
public class QueueHolder {
    public static final Map<String, QueueHolder> holders = new HashMap<>();
    public final String queueKey;
    /**
     * Copy-on-write, so the list can be iterated while commands are added or removed on other
     * threads.
     */
    public final List<OtaCommand> commands = new CopyOnWriteArrayList<>();
    public volatile QueueCallback callback;

    public QueueHolder(String queueKey) {
        this.queueKey = queueKey;
    }

    public static QueueHolder get(String queueKey) {
        synchronized (holders) {
            QueueHolder holder = holders.get(queueKey);
            if (holder == null) {
                holder = new QueueHolder(queueKey);
                holders.put(queueKey, holder);
            }
            return holder;
        }
    }
}
