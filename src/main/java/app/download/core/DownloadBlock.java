/*
 * Describes one byte range of a download and its progress, stored as a compact JSON record. One
 * constructor lays out a fresh range for DownloadWorker.createBlocks, and the other rebuilds a
 * block from an entry of the saved "ls" array, rewinding it when its file is gone. onProgress
 * advances the read and write cursors under the block's lock, and setJsonInfo writes the block
 * back into its slot. The record-interface getters return these fields by position, not by what
 * their names suggest.
 */
package app.download.core;

import android.text.TextUtils;

import com.baidu.loglib.LogUtils;

import java.io.File;

import app.download.core2.BlockCallback;
import app.download.core2.DownloadRecord;
import app.download.util.ChecksumStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadBlock implements DownloadRecord {
    //各字段含义，参照DownloadBlock(JSONObject obj)
    public boolean encrypted;
    /**
     * Set only by the JSON constructor when the saved file path does not exist; loadBlocks ORs it
     * into its need-to-save flag.
     */
    public boolean fileMissing = false;
    public int blockIndex = 0;
    public long startBound;
    public long endBound = 0L;
    public long contentLength = 0L;//总长度
    public long fromPosition = 0L;//起点
    public long endPosition = 0L;
    public long readPosition = 0L;
    public long writePosition = 0L;
    /**
     * Position the write cursor returns to on reset or on a lost file; a new block sets it to
     * fromPosition.
     */
    public long writeLength;
    public String filePath = "";
    public String initVector = "";
    public String patchDigest = "";
    public String signName;
    public String signVersion;
    public long downloadedBytes = 0L;


    /**
     * Missing keys give 0 or an empty string, and any exception is logged, leaving the values
     * already set.
     */
    public DownloadBlock(JSONObject obj) {
        signName = "";
        signVersion = "";
        writeLength = 0L;
        synchronized (this) {
            try {
                blockIndex = obj.optInt("i");
                fromPosition = obj.optLong("f");
                endPosition = obj.optLong("t");
                readPosition = obj.optLong("rp");
                writePosition = obj.optLong("wp");
                writeLength = obj.optLong("w");
                contentLength = obj.optLong("l");
                endBound = obj.optLong("bl");
                startBound = obj.optLong("obl");
                filePath = obj.optString("sf");
                signName = obj.optString("sn");
                signVersion = obj.optString("sv");
                initVector = obj.optString("iv");
                patchDigest = obj.optString("pd");
                encrypted = obj.optInt("e") == 1;
                // Without the file, the saved progress is worthless, so both cursors go back to
                // their starting points and the downloaded count below becomes 0.
                if (!(new File(filePath)).exists()) {
                    fileMissing = true;
                    readPosition = fromPosition;
                    writePosition = writeLength;
                    LogUtils.e("block[%d] file isn't exist, reset", new Object[]{blockIndex});
                }

                downloadedBytes = readPosition - fromPosition;
            } catch (Exception e) {
                LogUtils.e(e.toString());
            }

        }
    }

    /**
     * Example: fromPosition 22,500,000 with endBound 22,500,000 gives endPosition 44,999,999, the
     * last byte of the range; both cursors begin at fromPosition.
     */
    public DownloadBlock(int index, File file, long totalLength, long fromPosition,
                         long endBound, long startBound, boolean flag, BlockCallback callback) {
        signName = "";
        signVersion = "";
        writeLength = fromPosition;
        filePath = file.getAbsolutePath();
        encrypted = flag;
        this.startBound = startBound;
        this.endBound = endBound;
        endPosition = fromPosition + endBound - 1L;
        downloadedBytes = 0L;
        this.fromPosition = fromPosition;
        readPosition = fromPosition;
        writePosition = writeLength;
        blockIndex = index;
        contentLength = totalLength;
    }


    /**
     * Both cursors move together under the block lock, so setJsonInfo never saves one updated and
     * the other not.
     */
    @Override
    public void onProgress(int readLen, int writeLen) {
        synchronized (this) {
            readPosition += (long) readLen;
            this.writePosition += (long) writeLen;
        }
    }

    @Override
    public long getTotal() {
        return readPosition;
    }

    /**
     * Returns the block index, which is also the slot setJsonInfo writes to.
     */
    @Override
    public int getRetryCount() {
        return blockIndex;
    }

    @Override
    public long getStartTime() {
        return endPosition;
    }

    /**
     * Writes this block at index blockIndex of the "ls" array, creating the array on first use;
     * org.json fills lower unset slots with null, which loadBlocks skips. The optional strings are
     * written only when non-empty, so a reload reads them back as empty strings.
     */
    @Override
    public void setJsonInfo(JSONObject obj) {
        synchronized (this) {
            try {
                JSONArray array = obj.optJSONArray("ls");
                if (array == null) {
                    array = new JSONArray();
                    obj.put("ls", array);
                }

                JSONObject objectInfo = new JSONObject();
                objectInfo.put("i", blockIndex);
                objectInfo.put("f", fromPosition);
                objectInfo.put("t", endPosition);
                objectInfo.put("rp", readPosition);
                objectInfo.put("wp", writePosition);
                objectInfo.put("w", writeLength);
                objectInfo.put("l", contentLength);
                objectInfo.put("bl", endBound);
                objectInfo.put("obl", startBound);
                objectInfo.put("e", encrypted ? 1 : 0);
                objectInfo.put("sf", filePath);
                if (!TextUtils.isEmpty(signName)) {
                    objectInfo.put("sn", signName);
                }

                if (!TextUtils.isEmpty(signVersion)) {
                    objectInfo.put("sv", signVersion);
                }

                if (!TextUtils.isEmpty(initVector)) {
                    objectInfo.put("iv", initVector);
                }

                if (!TextUtils.isEmpty(patchDigest)) {
                    objectInfo.put("pd", patchDigest);
                }

                array.put(blockIndex, objectInfo);
            } catch (Exception e) {
                LogUtils.e(e.toString());
            }

        }
    }

    @Override
    public String getName() {
        return signVersion;
    }

    @Override
    public long getDownloaded() {
        return downloadedBytes;
    }

    @Override
    public long getLastModified() {
        return writePosition;
    }

    @Override
    public long getDuration() {
        return fromPosition;
    }

    @Override
    public String getTag() {
        return signName;
    }

    @Override
    public boolean isReady() {
        return this.encrypted;
    }

    @Override
    public String getUrl() {
        return this.filePath;
    }

    /**
     * An empty array keeps the previous digest.
     */
    @Override
    public void setPayload(byte[] bytes) {
        if (bytes.length > 0) {
            patchDigest = ChecksumStore.toHex(bytes);
        }

    }

    /**
     * Decodes patchDigest as two hex characters per byte, for example "ab0F" becomes 0xAB, 0x0F;
     * returns null when no digest is stored.
     */
    @Override
    public byte[] getBody() {
        byte[] out = null;
        String strIn = patchDigest;
        if (!TextUtils.isEmpty(strIn)) {
            //十六进制字符串转为字节数组
            strIn = strIn.toLowerCase();
            byte[] out2 = new byte[strIn.length() >> 1];//每两个字符对应一个字节
            int k = 0;
            for (int j = 0; k < strIn.length() && j <= strIn.length() - 1; j += 2, k++) {
                char ch1 = strIn.charAt(j);
                char ch2 = strIn.charAt(j + 1);
                int digit1 = Character.digit(ch1, 16);//转成int型的值
                int digit2 = Character.digit(ch2, 16);
                // The first digit fills the top four bits and the second the bottom four, e.g.
                // 'f','f' gives 240 | 15, stored as byte -1.
                out2[k] = (byte) ((byte) (digit1 & 255) << 4 | (byte) (digit2 & 255));
            }
            out = out2;
        }
        return out;
    }

    @Override
    public void setChecksum(byte[] bytes) {
        initVector = ChecksumStore.toHex(bytes);
    }

    /**
     * Rewinds both cursors to where the block began and clears the count, keeping the range and
     * file path.
     */
    @Override
    public void reset() {
        downloadedBytes = 0L;
        readPosition = fromPosition;
        writePosition = writeLength;
        LogUtils.w("block [%d] reset", new Object[]{blockIndex});
    }

    /**
     * For blocks made by createBlocks, which pass equal bounds, the result is -16.
     */
    @Override
    public int getStatus() {
        return (int) (endBound - startBound - 16L);
    }

    /**
     * Done when the read cursor sits one past endPosition, e.g. range 0..99 read up to 100, and
     * the file on disk holds exactly contentLength bytes.
     */
    public boolean isComplete() {
        boolean flag = readPosition - endPosition == 1L;
        if (flag) {
            File file = new File(filePath);
            flag = file.exists() && contentLength == file.length();
        }
        return flag;
    }
}
