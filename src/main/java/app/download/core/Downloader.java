/*
 * Keeps one single-threaded downloader per key in a shared map, so downloads under one key run one
 * at a time in submission order while different keys run side by side. createTask numbers each
 * task and records it by id. enqueue then runs it on the executor, cancel flags its request as
 * paused by id, and remove forgets it.
 */
package app.download.core;

import downloader.core.task.DownloadTask;
import downloader.core.task.DownloadTaskImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads files over app.http one after another, one downloader per key.
 */
public class Downloader {
    public static final Map<String, Downloader> downloaders = new HashMap<>();
    public final Map<String, DownloadTaskImpl> tasks = new HashMap<>();
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    public int lastId = 0;

    public Downloader() {
        // Lets the only thread end after 30 idle seconds, so an unused downloader holds no thread.
        executor.allowCoreThreadTimeOut(true);
    }

    public static Downloader get(String key) {
        synchronized (downloaders) {
            Downloader downloader = downloaders.get(key);
            if (downloader == null) {
                downloader = new Downloader();
                downloaders.put(key, downloader);
            }
            return downloader;
        }
    }

    public synchronized DownloadTask createTask(DownloadRequest request) {
        // Ids count from 1 per downloader, so they are unique only within one key.
        DownloadTaskImpl task = new DownloadTaskImpl(this, request, String.valueOf(++lastId));
        tasks.put(task.getId(), task);
        return task;
    }

    /** Tells the listener the download is pending (onStart) and queues it. */
    public void enqueue(DownloadTask task) {
        DownloadTaskImpl impl = (DownloadTaskImpl) task;
        impl.notify(listener -> listener.onStart());
        executor.execute(impl);
    }

    /** Stops the download: its listener hears onResume (paused). */
    public synchronized void cancel(String id) {
        // A null or unknown id does nothing.
        DownloadTaskImpl task = id == null ? null : tasks.get(id);
        if (task != null) {
            task.request.paused = true;
        }
    }

    public synchronized void remove(DownloadTaskImpl task) {
        tasks.remove(task.getId());
    }
}
