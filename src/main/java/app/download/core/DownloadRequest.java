/*
 * Carries one download's settings and live state for the downloader. The constructor fixes url,
 * the resume flag and the target path, and the other fields are tunable defaults. downloaded and
 * paused are volatile, so another thread can update or read them while the transfer runs.
 */
package app.download.core;

import app.download.model.DownloadJob;
import app.download.model.DownloadListener;

/**
 * One file to download from url to path; with resume, a part already in the file is kept and the rest
 * asked for.
 */
public class DownloadRequest implements DownloadJob {
    public final String url;
    public final boolean resume;
    public final String path;
    public String sdkVersion = "";
    public long resumeOffset = 0;
    public volatile DownloadListener listener;
    public int speedLimit = 0;
    public int progressInterval = 500;
    public int connectTimeout = 4000;
    public int readTimeout = 8000;
    public int retryCount = 3;
    public long expectedSize = 0;
    public long bandwidthLimit = 0;
    public volatile long downloaded = 0;
    public volatile boolean paused = false;

    public DownloadRequest(String url, boolean resume, String path) {
        this.url = url;
        this.resume = resume;
        this.path = path;
    }

    /**
     * There is always a single file, so the count and the total count are both 1.
     */
    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public int getTotalCount() {
        return 1;
    }

    @Override
    public long getSize() {
        return expectedSize;
    }

    @Override
    public void setSize(long size) {
        expectedSize = size;
    }

    @Override
    public int getProgress() {
        // Percent done from downloaded and expectedSize: 300 of 1200 bytes gives 25. It stays 0
        // until a size is set, which avoids dividing by zero.
        return expectedSize > 0 ? (int) (downloaded * 100 / expectedSize) : 0;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getVersion() {
        return sdkVersion;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public DownloadListener getListener() {
        return listener;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public String getFileName() {
        return path;
    }

    /**
     * No expected hash is carried here, so callers get an empty string.
     */
    @Override
    public String getHash() {
        return "";
    }

    @Override
    public byte[] getData() {
        return null;
    }

    /**
     * The resume point is resumeOffset, which is 0 unless set, whatever the resume flag says.
     */
    @Override
    public long getOffset() {
        return resumeOffset;
    }
}
