// Stand-in for the BLE DFU library's helpers (com.baidu.iotdfu), which cannot be had.
package com.baidu.iotdfu.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.CRC32;

public class Utils {

    /** The file's CRC32 as 8 lowercase hex digits, or null when it can't be read. */
    public static String getFileCRC32(String path) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(path)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                crc.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return String.format(Locale.US, "%08x", crc.getValue());
    }

    /** A version packed as OTAUtils.versionToHex packs it (bits 12-13, 8-9, 0-3) as "a.b.c". */
    public static String formatOTAVersion(int version) {
        return ((version >> 12) & 3) + "." + ((version >> 8) & 3) + "." + (version & 15);
    }
}
