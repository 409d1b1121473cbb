package app.download;

import com.baidu.otaplugin.commands.OtaCommand;

import ota.agent.TaskScheduler;
import ota.sdk.core.command.QueueHolder;

/**
 * Runs the SDK's commands. A command joins its product's queue and runs on its own thread: execute if
 * it can start, then complete if it is ready; a command still busy (a download, an upgrade waiting for
 * its installer) ends itself later through complete, which takes it off the queue.
 */
public class QueueCallback {
    public static final QueueCallback instance = new QueueCallback();

    public static QueueCallback getInstance() {
        return instance;
    }

    public void submit(final OtaCommand command) {
        QueueHolder holder = QueueHolder.get(command.cacheKey);
        holder.callback = this;
        command.queued = true;
        holder.commands.add(command);
        TaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (command.canStart()) {
                    command.execute();
                }
                if (command.isReady()) {
                    command.complete();
                }
            }
        });
    }
}
