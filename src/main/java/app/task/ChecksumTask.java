/*
 * Hashes one file and records a mismatch in a shared buffer. It counts down an optional latch when
 * done, so a caller can wait for several checks and then inspect errors.
 */
package app.task;

import common.util.ChecksumStore;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Compares a file's digest with the expected one; a mismatch is written to errors.
 */
public class ChecksumTask implements Runnable {
    public final CountDownLatch latch;
    public final StringBuffer errors;
    public final File file;
    public final String expected;
    public final String algorithm;

    public ChecksumTask(CountDownLatch latch, StringBuffer errors, File file, String expected, String algorithm) {
        this.latch = latch;
        this.errors = errors;
        this.file = file;
        this.expected = expected;
        this.algorithm = algorithm;
    }

    @Override
    public void run() {
        try {
            String actual = ChecksumStore.computeChecksum(file, algorithm, null);
            // An empty digest counts as a mismatch, and case is ignored, so "AB12" matches "ab12".
            if (actual.isEmpty() || !actual.equalsIgnoreCase(expected)) {
                errors.append("sha is not equal");
            }
        } finally {
            // The latch is counted down in finally, so a waiting caller is released even if
            // hashing throws.
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}
