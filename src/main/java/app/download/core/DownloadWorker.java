/*
 * Runs one download from length discovery to the start of block threads, and reports the outcome.
 * startDownload issues a HEAD request when the length is unknown, then loadBlocks either restores
 * saved blocks or deletes the old file, checks space and splits the length anew, saves the queue,
 * opens the target file and asks ThreadManager for a block thread. The volatile state holds 1
 * while running, 2 when complete, 3 when paused and 4 on error. handleState turns codes into
 * listener callbacks, and finishThread closes the file and stops the handler's looper.
 */
package app.download.core;

import android.os.Handler;

import com.baidu.loglib.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import app.download.core2.DownloadRecord;
import app.download.core2.DownloadSource;
import app.download.core2.TaskController;
import app.download.util.ChecksumStore;
import app.http.client.HttpClient;
import app.http.request.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadWorker implements TaskController, DownloadSource {
    public final String taskTag;
    public final DownloadTaskBase task;
    public final ThreadManager threadManager;
    public final File targetFile;

    /* Data */
    public int retryCount = 0;
    public long totalLength = 0L;
    public long downloadedLength = 0L;
    public long lastLength = 0L;
    public long readLength = 0L;
    public long bufferedLength = 0L;
    /**
     * -2 until loadBlocks sets 1; finishThread stores the final status here.
     */
    public volatile int state = -2;
    public final StringBuffer errorMessage = new StringBuffer();

    public final WorkerState blockState;
    public RandomAccessFile outputFile;
    public Handler handler;

    //构造函数
    public DownloadWorker(DownloadTaskBase task, String tag) {
        this.threadManager = new ThreadManager();
        this.taskTag = tag;
        this.task = task;
        this.totalLength = task.getTotalLength();
        // 6 matches the pool size in ThreadManager, and the thread limit comes from the job; the
        // worker then registers itself as the task's controller.
        this.blockState = new WorkerState(this, 6, task.getThreadLimit());
        task.setWorkerState(this.blockState);
        task.setListener(this);
        this.targetFile = new File(task.getSavePath());
    }


    /**
     * Reports progress 0 through the job listener; handleState calls this for status -1.
     */
    public void notifyResult() {
        this.task.config.getListener().onProgress(false, 0.0F);
    }

    //根据文件总长度，创建多个block分块（每20MB一块，1到10块）
    public void createBlocks() throws Exception {
        DownloadTaskBase thisTask = this.task;
        File fv = this.targetFile;
        long len = this.totalLength;
        thisTask.blocks.clear();
        if (len > 0) {
            int count;
            // 20971520 is 20 MiB. Example: 45,000,000 bytes gives 2, so two blocks of 22,500,000
            // bytes; 10 MiB gives 0, raised to 1; 300 MiB gives 15, capped at 10.
            long blockSize = len / 20971520L;
            if (blockSize < 1L) count = 1;
            else if (blockSize <= 10L) count = (int) blockSize;
            else count = 10;
            thisTask.threadCount = count;
            int num = thisTask.threadCount;
            long blockLen = len / (long) num;
            LogUtils.d("init:block_size=%d,block_len=%d,total_len=%d,thread=%d",
                    new Object[]{num, blockLen, len, Math.min(thisTask.threadCount, 6)});

            for (int countx = 0; countx < thisTask.threadCount; ++countx) {
                long start = (long) countx * blockLen;
                long end = (long) (countx + 1) * blockLen - 1L;
                // The last block absorbs the remainder of the integer division, so the ranges
                // cover every byte up to len - 1.
                if (countx == thisTask.threadCount - 1)
                    end = len - 1L;
                long j = end - start + 1L;
                thisTask.blocks.offer(new DownloadBlock(countx, fv, len, start, j, j, false, null));
            }
            return;
        }
        // Length 0 or less: a single empty block with no range.
        thisTask.blocks.offer(new DownloadBlock(0, fv, 0L, 0L, 0L, 0L, false, null));
    }

    /**
     * When flag is set and the length is known, trims the file to its exact size, dropping the
     * extra byte openFile reserved.
     */
    public void closeFile(boolean flag) throws IOException {
        if (this.outputFile != null) {
            if (flag) {
                long len = this.totalLength;
                if (len > 0L) {
                    RandomAccessFile ofile = this.outputFile;
                    ofile.setLength(len);
                }
            }

            this.outputFile.close();
            this.outputFile = null;
        }

    }

    /**
     * Only status 2 trims the file. The looper quits in finally even if closing fails, so handler
     * must be set before this is called.
     */
    public final void finishThread(int status) {
        boolean flag = false;
        this.state = status;
        if (status == 2) {
            flag = true;
        }

        try {
            this.closeFile(flag);
        } catch (Exception ex) {
            LogUtils.w(ex.toString());
        } finally {
            LogUtils.i("download quiting=%s", new Object[]{this.taskTag});
            this.handler.getLooper().quit();
        }
    }

    /**
     * flag true marks a retry, for which loadBlocks keeps lastLength from the first attempt.
     */
    public final void startDownload(boolean flag) {
        Object[] args = new Object[]{flag, taskTag};
        LogUtils.i("start download,try(%b)=%s", args);
        this.errorMessage.setLength(0);

        HttpClient client = null;
        try {
            // Length unknown, so a HEAD request with the job's timeouts learns it; any status
            // other than 200 or 206 aborts.
            if (this.totalLength == 0L) {
                client = HttpClient.create(this.task.config.getHash(), task.config.getVersion());
                client.connectTimeout = task.config.getCount();
                client.readTimeout = task.config.getPriority();
                int statusCode = client.execute(0, "HEAD");
                this.totalLength = ((HttpRequest) client.request).contentLength;
                LogUtils.i("http code=%d,fileLength:%d", new Object[]{statusCode, totalLength});
                if (statusCode != 200 && statusCode != 206) {
                    throw new Exception("code " + statusCode);
                }

                // Stored in the job so blockStore.load below receives the fetched size.
                this.task.config.setSize(this.totalLength);
            }

            loadBlocks(flag);
        } catch (Exception ex) {
            LogUtils.w("start error:%s", ex.toString());
            errorMessage.append(ex.toString());
            finishThread(4);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    public final void loadBlocks(boolean flag) throws Exception {
        // bl[0]: every restored block is complete; bl[1]: the queue must be saved, because a block
        // file was missing or the blocks are new.
        Boolean[] bl = new Boolean[2];
        Arrays.fill(bl, false);
        DownloadTaskBase ase = this.task;
        // After the synchronized section this is true only when a saved record with a non-empty
        // "ls" array was restored.
        boolean flagvalue = false;
        synchronized (ase) {
            label297:
            {
                boolean flagvalue1 = true;
                ase.blocks.clear();
                JSONObject data = this.task.blockStore.load(this.task.config.getSize());
                if (data != null) {
                    JSONArray array = data.optJSONArray("ls");
                    if (array != null && array.length() != 0) {
                        this.task.label = data.optString("fs");

                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject obj = array.optJSONObject(i);
                            if (obj != null) {
                                DownloadBlock block = new DownloadBlock(obj);
                                flagvalue |= block.fileMissing;
                                flagvalue1 &= block.isComplete();
                                task.blocks.offer(block);
                            }
                        }

                        DownloadTaskBase task = this.task;
                        // The thread count follows the number of restored blocks, not a fresh
                        // split.
                        task.threadCount = task.blocks.size();
                        bl[0] = flagvalue1;
                        bl[1] = flagvalue;
                        flagvalue = true;
                        break label297;
                    }
                }

                flagvalue = false;
            }
        }

        // Everything restored is already complete, so the download ends as finished without
        // onStart or new threads.
        if (flagvalue && bl[0]) {
            this.downloadedLength = 0L;
            this.lastLength = this.totalLength;
            LogUtils.w("file's already exist=%s", taskTag);
            this.finishThread(2);
        } else {
            this.handleState(0);
            if (!flagvalue) {
                // No usable record: any existing file is stale and is deleted before the blocks
                // are recreated.
                if (this.targetFile.exists()) {
                    //仅log 删除文件原，新建记录
                    long len = this.targetFile.length();
                    boolean del = this.targetFile.delete();
                    LogUtils.w("remote file's changed,len=%d,del=%b", new Object[]{len, del});
                }

                String filePath = this.targetFile.getAbsolutePath();
                // On failure the "No space left on device" text lets handleState flag a space
                // error to the listener.
                boolean collect = ChecksumStore.hasEnoughSpace(this.totalLength, this.task.config.getOffset(), filePath);
                if (!collect) {
                    this.errorMessage.append("No space left on device");
                    this.finishThread(4);
                    return;
                }

                this.createBlocks();
                bl[1] = true;
            }

            if (bl[1]) {
                this.task.addBlock((DownloadRecord) null);
            }

            this.openFile(flagvalue);
            long lastBytes = 0L;
            DownloadTaskBase ex = this.task;
            synchronized (ex) {
                // The sum of restored progress becomes readLength; on a first attempt it also
                // seeds lastLength, which onComplete and onError report.
                for (DownloadRecord next : ex.blocks) {
                    lastBytes += next.getDownloaded();
                }
            }

            this.readLength = lastBytes;
            if (!flag) {
                this.lastLength = lastBytes;
            }

            LogUtils.i("read last bytes:%d", new Object[]{lastBytes});
            this.state = 1;
            ThreadManager manager = this.threadManager;
            DownloadTaskBase startTask = this.task;
            // An executor shut down by an earlier shutdownAndWait cannot take work, so a new one
            // is made and its ids restart at 0.
            if (manager.executor.isShutdown()) {
                manager.executor = manager.createExecutor();
            }
            manager.startTask(startTask);
        }
    }

    /**
     * "rws" makes each write reach the storage device together with its metadata. One byte beyond
     * the length is reserved, and closeFile trims it on success.
     */
    public void openFile(boolean flag) throws IOException {
        RandomAccessFile file = new RandomAccessFile(this.targetFile, "rws");
        this.outputFile = file;
        long len = this.totalLength;
        if (len > 0L) {
            file.setLength(len + 1L);
        }

    }

    public final void handleState(int status) {
        Object[] ob = new Object[]{status, taskTag};
        LogUtils.i("notify state(%d)=%s", ob);
        switch (status) {
            case -1:
                this.notifyResult();
                return;
            case 0:
                this.task.config.getListener().onStart();
                return;
            case 2:
                //完成
                task.config.getListener().onComplete(this.downloadedLength, this.lastLength, this.task.label);
                break;
            case 3:
                //暂停
                this.task.config.getListener().onPause();
                return;
            case 4:
                //失败回调
                String message = errorMessage.toString();
                LogUtils.w("download error(%s)=%s", message, taskTag);
                // 1 when the message carries the no-space text appended by loadBlocks, else 0.
                int isSpaceError = message.contains("No space left on device") ? 1 : 0;
                task.config.getListener().onError(isSpaceError, message, downloadedLength, lastLength);
                break;
        }


    }

    public boolean isPaused() {
        synchronized (this) {
            int state = this.state;
            return state == 3;
        }
    }
}
