package app.download;

import ota.sdk.core.command.QueueHolder;

/**
 * Runs a while after a product's queue emptied: if it is still empty, queues the idle command.
 */
public class DelayedCommandTask implements Runnable {
    public final QueueCallback callback;
    public final String queueKey;

    public DelayedCommandTask(QueueCallback callback, String queueKey) {
        this.callback = callback;
        this.queueKey = queueKey;
    }

    @Override
    public void run() {
        if (QueueHolder.get(queueKey).commands.isEmpty()) {
            callback.submit(new IdleCommand(queueKey, "", true));
        }
    }
}
