/*
 * Appends timestamped lines to a text file in a ConfigTest folder under the external storage work
 * directory, creating the folder and the file first when needed. Errors are printed or logged and
 * are never thrown to the caller.
 */
package com.baidu.dueros.wifi.utils;

import android.os.Environment;

import com.baidu.dueros.common.Logger;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileUtil {
    private static final String WORK_DIR = "/baidu_speaker";

    private static String getNowDate() {
        // Gives month, day and time, with no year, and builds a new formatter on each call.
        return new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date());
    }

    private static void makeFilePath(String filePath, String fileName) {
        makeRootDirectory(filePath);
        try {
            File file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void makeRootDirectory(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates only the last level, so it returns false when the work directory
                // above it does not exist yet.
                file.mkdir();
            }
        } catch (Exception e) {
            Logger.i("error:", e + "");
        }
    }

    public static void writeLogWithString(String str) {
        String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        String saveDirectory = sdCard + WORK_DIR;

        String dirFileName = saveDirectory + "/ConfigTest/";
        String logName = "logHexData.txt";
        makeFilePath(dirFileName, logName);
        String path = dirFileName + logName;

        // Each entry is the timestamp, three colons, the text, and a CRLF line ending.
        String line = getNowDate() + ":::" + str + "\r\n";

        try {
            File file = new File(path);
            // Covers the case where the folder could not be made earlier because its parent was
            // missing; mkdirs creates the whole chain.
            if (!file.exists()) {
                File dir = new File(file.getParent());
                dir.mkdirs();
                file.createNewFile();
            }

            // rwd mode writes content to the device on each write. Seeking to the current length
            // turns the write into an append, and try-with-resources closes the file.
            try (RandomAccessFile randomFile = new RandomAccessFile(file, "rwd")) {
                randomFile.seek(file.length());
                randomFile.write(line.getBytes());
            }
        } catch (Exception e) {
            Logger.e("TestFile", "Error on write File:" + e);
        }
    }
}
