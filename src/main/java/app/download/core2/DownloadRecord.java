/*
 * Contract for a single download's record: its identity, byte totals, status, retries and timing,
 * plus setters for payload, checksum, progress and JSON details.
 */
package app.download.core2;

import org.json.JSONObject;

public interface DownloadRecord {
    void setPayload(byte[] msg);
    byte[] getBody();
    String getUrl();
    long getTotal();
    long getDownloaded();
    String getName();
    void setChecksum(byte[] checkSum);
    boolean isReady();
    int getRetryCount();
    int getStatus();
    void reset();
    long getStartTime();
    void onProgress(int max, int progress);
    void setJsonInfo(JSONObject data);
    long getLastModified();
    String getTag();
    long getDuration();

}
