/*
 * View of a download job: its size and progress figures, identity and integrity data, priority,
 * paused flag, and the listener that receives its events.
 */
package app.download.model;

/**
 * 下载接口
 */
public interface DownloadJob {


    int getCount();

    int getTotalCount();

    long getSize();

    void setSize(long size);

    int getProgress();

    int getType();

    String getVersion();

    int getPriority();

    void setListener(DownloadListener listener);

    DownloadListener getListener();

    boolean isPaused();

    String getFileName();

    String getHash();

    byte[] getData();

    long getOffset();




}
