package app.util;

public interface HashProgressListener {
    /** The share of the file hashed so far, 0 to 100. */
    void onProgress(double progress);
}
