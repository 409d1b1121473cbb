/*
 * Runs a download on whatever thread executes it, and the task removes itself from its Downloader
 * when done. Each attempt of the retry loop opens a GET, asking for a Range from the hidden
 * partial file's length when it has data. It appends to that file, checks request.paused after
 * every chunk and limits progress calls to one per interval. On success the partial file is
 * renamed over the target. An IOException retries until retryCount is passed, while a bad HTTP
 * code ends the task at once.
 */
package downloader.core.task;

import app.download.model.DownloadListener;
import app.http.client.HttpClient;
import app.http.request.HttpRequest;
import app.download.core.DownloadRequest;
import app.download.core.Downloader;

import com.baidu.loglib.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fetches one request's file, into a "." file beside it until complete (a later run goes on from
 * there when the request resumes). Its listener hears: onStart pending, onSpeed(false, 0) preparing,
 * onPause transfer begun, onProgress, then onFinish(bytes fetched now, size, "") or onResume when
 * stopped, or onError (code 1: no space left, else 0).
 */
public class DownloadTaskImpl implements DownloadTask, Runnable {
    public final Downloader downloader;
    public final DownloadRequest request;
    public final String id;

    public interface Call {
        void on(DownloadListener listener);
    }

    public DownloadTaskImpl(Downloader downloader, DownloadRequest request, String id) {
        this.downloader = downloader;
        this.request = request;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Calls the request's listener, if it still has one. */
    public void notify(Call call) {
        // The listener is fetched on every call, so one removed mid-download simply stops getting
        // calls.
        DownloadListener listener = request.getListener();
        if (listener != null) {
            call.on(listener);
        }
    }

    @Override
    public void run() {
        try {
            download();
        } finally {
            // Runs in finally, so the task leaves the downloader even when download throws.
            downloader.remove(this);
        }
    }

    public void download() {
        File file = new File(request.path);
        // Example: path /d/a.zip gives the partial file /d/.a.zip.
        File part = new File(file.getParentFile(), "." + file.getName());
        if (!request.resume) {
            part.delete();
        }
        notify(listener -> listener.onSpeed(false, 0f));
        // A target that already has the expected size finishes as onFinish(0, size, "") without
        // any network; an expectedSize of 0 or less turns this check off.
        if (request.expectedSize > 0 && file.length() == request.expectedSize) {
            notify(listener -> listener.onFinish(0, request.expectedSize, ""));
            return;
        }
        boolean begun = false;
        // With retryCount 2 there are up to 3 tries (attempts 0, 1, 2); only an IOException leads
        // to another try.
        for (int attempt = 0; ; attempt++) {
            if (request.paused) {
                notify(listener -> listener.onResume());
                return;
            }
            // Re-read on every attempt, so a retry continues from whatever the failed attempt
            // wrote.
            long have = part.exists() ? part.length() : 0;
            long fetched = 0;
            HttpClient client = null;
            try {
                client = HttpClient.create(request.url, request.sdkVersion);
                client.connectTimeout = request.connectTimeout;
                client.readTimeout = request.readTimeout;
                if (have > 0) {
                    // Example: 1000 bytes already saved sends "bytes=1000-".
                    client.headers.put("Range", "bytes=" + have + "-");
                }
                int code = client.execute(0, "GET");
                if (code != 200 && code != 206) {
                    String message = "http code:" + code;
                    long total = have;
                    notify(listener -> listener.onError(0, message, total, total));
                    return;
                }
                HttpRequest response = (HttpRequest) client.request;
                if (code == 200) {
                    // A 200 reply is the whole file, so have is reset to 0; the stream then opens
                    // without append and overwrites the partial file.
                    have = 0;
                }
                // Example: a 206 reply with have 1000 and contentLength 4000 gives a total of
                // 5000.
                long total = have + response.contentLength;
                if (!begun) {
                    begun = true;
                    // The begun flag makes onPause fire once, not on every retry.
                    notify(listener -> listener.onPause());
                }
                long lastProgress = 0;
                try (InputStream in = response.inputStream; OutputStream out = new FileOutputStream(part, have > 0)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        fetched += count;
                        request.downloaded = have + fetched;
                        // Checked after each write, so the bytes received so far stay in the
                        // partial file for a resumed run.
                        if (request.paused) {
                            notify(listener -> listener.onResume());
                            return;
                        }
                        // lastProgress starts at 0, so the first chunk always reports; after that,
                        // reports come at most once per progressInterval milliseconds.
                        if (System.currentTimeMillis() - lastProgress >= request.progressInterval) {
                            lastProgress = System.currentTimeMillis();
                            long done = request.downloaded;
                            notify(listener -> listener.onProgress(done, total));
                        }
                    }
                }
                // The old target is deleted first so the rename is not blocked by an existing
                // file.
                file.delete();
                part.renameTo(file);
                long bytes = fetched;
                notify(listener -> listener.onFinish(bytes, total, ""));
                return;
            } catch (IOException e) {
                LogUtils.w("download[%s] try %d:%s", id, attempt, e.toString());
                if (attempt >= request.retryCount) {
                    String message = e.toString();
                    long done = request.downloaded;
                    // The error code is 1 only when the exception text contains "No space left on
                    // device".
                    notify(listener -> listener.onError(message.contains("No space left on device") ? 1 : 0, message, done, done));
                    return;
                }
            } finally {
                if (client != null) {
                    // The client is closed after every attempt, including ones that return early.
                    client.close();
                }
            }
        }
    }
}
