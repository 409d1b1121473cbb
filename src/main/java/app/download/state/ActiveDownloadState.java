/*
 * Active state of a download, driving a TaskController through codes seen here: -2 pending, -1
 * preparing, 3 paused. start2 runs a thread named download. While the task is pending, that thread
 * gets its own Looper and Handler, starts the download and loops until the looper quits.
 * Afterwards it removes the job from its DownloadManager, clears the busy flag and switches the
 * manager to IdleState. markPending and pause change the code under the controller's lock, the
 * same lock start2 takes to leave pending.
 */
package app.download.state;

import android.os.Handler;
import android.os.Looper;

import app.download.core.DownloadManager;
import app.download.core2.TaskController;
import app.download.core.ThreadManager;
import app.download.core2.DownloadHandle;
import app.download.core2.DownloadTask;

import com.baidu.loglib.LogUtils;

import java.util.concurrent.ThreadPoolExecutor;

public class ActiveDownloadState extends AbstractDownloadState {

    /**
     * Must be a TaskController, since every method casts it and would otherwise throw
     * ClassCastException.
     */
    public final DownloadHandle task;

    public ActiveDownloadState(DownloadHandle task) {
        this.task = task;
    }

    @Override
    public void markPending() {
        TaskController controller = (TaskController) task;
        synchronized (controller) {
            controller.state = -2;
            LogUtils.d("download pending=%s", controller.taskTag);
            controller.task.job.getListener().onPause();

        }
    }

    @Override
    public void start2(final DownloadTask downloadTask) {
        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                TaskController controller = (TaskController) task;
                boolean started = false;
                // Only a pending task starts. Any other code, e.g. 3 after a pause while pending,
                // is logged and skipped, and the cleanup below still runs.
                synchronized (controller) {
                    if (controller.state == -2) {
                        controller.state = -1;
                        // The Looper is prepared before the Handler is created, so the handler
                        // belongs to this new thread.
                        Looper.prepare();
                        controller.handler = new Handler(Looper.myLooper());
                        LogUtils.v("download starting=%s", controller.taskTag);
                        controller.handleState(controller.state);
                        controller.startDownload(false);
                        started = true;
                    } else {
                        LogUtils.w("start with state(%d)=%s", controller.state, controller.taskTag);
                    }
                }
                // The loop runs outside the controller lock, so pause can take that lock while the
                // download is active.
                if (started) {
                    // 阻塞，除非调用looper.quit
                    Looper.loop();
                    LogUtils.i("download quited=%s", controller.taskTag);
                    ThreadManager threadManager = controller.threadManager;
                    ThreadPoolExecutor executor = threadManager.executor;
                    if (executor != null && !executor.isShutdown()) {
                        threadManager.executor.shutdown();
                    }
                    controller.handleState(controller.state);
                }
                // 结束任务并切换为空闲状态
                String key = getKey();
                DownloadManager manager = ((DownloadManager.ManagedTask) downloadTask).manager;
                // Cleanup runs under the manager's lock whether or not the download started, so
                // the manager is freed either way.
                synchronized (manager) {
                    manager.jobs.remove(key);
                    manager.log("DownloadManager:finishJob[%s]", key);
                    manager.busy.set(false);
                    manager.changeState(new IdleState());
                }
            }

        }, "download");
        thread.start();
    }

    @Override
    public void pause() {
        TaskController controller = (TaskController) task;
        synchronized (controller) {
            // Pause depends on the code. -1 is refused. -2 becomes 3 without touching any thread.
            // A missing handler only logs. Otherwise worker threads are stopped and awaited, and
            // the download thread is finished with 3.
            if (controller.state == -1) {
                // 初始化时是不可暂停的
                LogUtils.e("pause download(preparing)=%s", controller.taskTag);
            } else if (controller.state == -2) {
                controller.state = 3;
                LogUtils.i("pause download(pending)=%s", controller.taskTag);
                controller.handleState(controller.state);
            } else if (controller.handler == null) {
                LogUtils.w("unexpected state(%d)=%s", controller.state, controller.taskTag);
            } else {
                controller.state = 3;
                LogUtils.i("pause download(running)=%s", controller.taskTag);
                controller.threadManager.shutdownAndWait();
                controller.finishThread(3);
            }
        }
    }

    @Override
    public String getKey() {
        return ((TaskController) task).taskTag;
    }

    @Override
    public boolean isDone() {
        return ((TaskController) task).isPaused();
    }
}
