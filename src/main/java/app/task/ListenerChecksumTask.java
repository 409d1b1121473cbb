package app.task;

import app.download.ChecksumListener;
import common.util.ChecksumStore;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Reads the whole file, telling the listener how far it got; a read error is written to errors.
 */
public class ListenerChecksumTask implements Runnable {
    public final CountDownLatch latch;
    public final StringBuffer errors;
    public final File file;
    public final ChecksumListener listener;

    public ListenerChecksumTask(CountDownLatch latch, StringBuffer errors, File file, ChecksumListener listener) {
        this.latch = latch;
        this.errors = errors;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            ChecksumStore.hashFile(file, "SHA-256", listener);
        } catch (Exception e) {
            errors.append(e.toString());
        } finally {
            latch.countDown();
        }
    }
}
