package com.baidu.loglib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 写入本地的日志打印器
 */
public final class LogUtils {
    public static final int POLL_TIMEOUT = 6;
    public static final int MAX_FILE_LEN = 1024 * 1024 * 6;
    public static final String TAG = "saturn_ota";
    public static boolean logEnable = true;
    public static int printLevel = Log.VERBOSE;
    public static final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from threadPool because the writer blocks for up to 6 seconds per poll; on one
     * shared thread, formatting tasks would wait behind it and could not feed it.
     */
    public static final ExecutorService writeThreadPool = Executors.newSingleThreadExecutor();
    public static File logFile;
    public static volatile boolean init = false;
    public static final BlockingDeque<String> msgQueue = new LinkedBlockingDeque<>();
    public static final AtomicBoolean writingBool = new AtomicBoolean(false);

    public static void debugPrint(String format, Object... args) {
    }

    /**
     * 输出VERBOSE级别的日志
     * Send a {@link Log#VERBOSE} log message.
     *
     * @param msg The message you would like logged.
     */
    public static void v(String msg) {
        println(Log.VERBOSE, msg);
    }


    /**
     * 输出VERBOSE级别的日志
     * Send a {@link Log#VERBOSE} log message.
     *
     * @param format The format of the message you would like logged
     * @param args   Format arguments to replace format specifiers in format
     */
    public static void v(String format, Object... args) {
        println(Log.VERBOSE, String.format(Locale.ROOT, format, args));
    }


    /**
     * 输出INFO级别的日志
     * Send an {@link Log#INFO} log message.
     *
     * @param msg The message you would like logged.
     */
    public static void i(String msg) {
        println(Log.INFO, msg);
    }


    /**
     * 输出INFO级别的日志
     * Send a {@link Log#INFO} log message.
     *
     * @param format The format of the message you would like logged
     * @param args   Format arguments to replace format specifiers in format
     */
    public static void i(String format, Object... args) {
        println(Log.INFO, String.format(Locale.ROOT, format, args));
    }


    /**
     * 调试日志，以INFO级别输出
     * Send an {@link Log#INFO} log message.
     *
     * @param msg The message you would like logged.
     */
    public static void d(String msg) {
        println(Log.INFO, msg);
    }

    /**
     * 调试日志，以INFO级别输出
     * Send an {@link Log#INFO} log message.
     *
     * @param format The format of the message you would like logged
     * @param args   Format arguments to replace format specifiers in format
     */
    public static void d(String format, Object... args) {
        println(Log.INFO, String.format(Locale.ROOT, format, args));
    }

    /**
     * 输出WARN级别的日志
     * Send a {@link Log#WARN} log message.
     *
     * @param msg The message you would like logged.
     */
    public static void w(String msg) {
        println(Log.WARN, msg);
    }

    /**
     * 输出WARN级别的日志
     * Send a {@link Log#WARN} log message.
     *
     * @param format The format of the message you would like logged
     * @param args   Format arguments to replace format specifiers in format
     */
    public static void w(String format, Object... args) {
        println(Log.WARN, String.format(Locale.ROOT, format, args));
    }

    /**
     * 输出ERROR级别的日志
     * Send an {@link Log#ERROR} log message.
     *
     * @param msg The message you would like logged.
     */
    public static void e(String msg) {
        println(Log.ERROR, msg);
    }

    /**
     * 输出ERROR级别的日志
     * Send a {@link Log#ERROR} log message.
     *
     * @param format The format of the message you would like logged
     * @param args   Format arguments to replace format specifiers in format
     */
    public static void e(String format, Object... args) {
        println(Log.ERROR, String.format(Locale.ROOT, format, args));
    }

    /**
     * 输出ERROR级别的日志
     * Send a {@link Log#ERROR} log message.
     *
     * @param e The exception whose stack trace you would like logged
     */
    public static void e(Exception e) {
        printlnException(e);
    }


    /**
     * 以ERROR级别打印异常堆栈信息
     */
    public static void printlnException(Exception ae) {
        println(Log.ERROR, Log.getStackTraceString(ae));
    }

    public static void print(final int level, final String format, final Object... args) {
        println(level, String.format(Locale.ROOT, format, args));
    }

    public static void println(final int level, final String msg) {
        if (!logEnable) {
            return;
        }
        // Taken on the caller's thread; inside the runnable myTid would report the executor
        // thread.
        final int pid = android.os.Process.myPid();
        final int tid = android.os.Process.myTid();
        // Logcat gets every message while logging is enabled; printLevel filters only the file
        // output.
        Log.println(level, TAG, msg);
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (level >= printLevel) {
                    writeLog(formatLog(level, msg, pid, tid));
                }
            }
        });
    }

    public static String formatLog(int level, String msg, int pid, int tid) {
        String dateTime = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                    Locale.ROOT);
            dateTime = sdf.format(new Date());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Example: pid 1234, tid 1240 and INFO give "<time> 1234-1240/I msg".
        return String.format(Locale.ROOT, "%s %d-%d/%s %s", dateTime,
                pid, tid, getLevelShortName(level), msg);
    }

    public static String getLevelShortName(int level) {
        String shortName;
        switch (level) {
            case Log.VERBOSE:
                shortName = "V";
                break;
            case Log.DEBUG:
                shortName = "D";
                break;
            case Log.INFO:
                shortName = "I";
                break;
            case Log.WARN:
                shortName = "W";
                break;
            case Log.ERROR:
                shortName = "E";
                break;
            case Log.ASSERT:
                shortName = "A";
                break;
            // An unknown level gives an empty letter, e.g. "1234-1240/ msg".
            default:
                shortName = "";
        }
        return shortName;
    }

    public static void setLevel(int level) {
        // Clamps to VERBOSE..ERROR (2..6): 0 becomes 2 and 9 becomes 6, so ASSERT cannot be chosen
        // as the threshold.
        printLevel = level < Log.VERBOSE ? Log.VERBOSE : Math.min(level, Log.ERROR);
    }

    public static void enable(boolean b) {
        logEnable = b;
    }

    public static File getLogFile() {
        return logFile;
    }

    /**
     * 初始化文件路径
     */
    public static void init(Context context, String name) {
        // Only the first call takes effect; later calls keep the first file.
        if (init) {
            Log.e(TAG, "logLib initialized");
            return;
        }
        init = true;
        String path = context.getFilesDir().getPath();
        // A null or empty name gives "ota.log" in the app's files directory.
        if (TextUtils.isEmpty(name)) {
            name = "ota";
        }
        initFile(path, name);
    }

    @Deprecated
    public static void setLogPath(String path) {
    }

    public static void initFile(String path, String name) {
        String fileName = name + ".log";
        logFile = new File(path, fileName);
        // Truncates an oversized file before the banner is queued, so the banner is not lost to a
        // later reset.
        measureFileLength();
        String program = String.format(Locale.ROOT, "pid=%d,uid=%d"
                , android.os.Process.myPid(), android.os.Process.myUid());
        // The dash line matches the banner's width, e.g. "pid=1234,uid=10050" is 18 characters, so
        // 18 dashes.
        int len = program.length();
        StringBuilder dashes = new StringBuilder();
        for (int ii = 0; ii < len; ii++) {
            dashes.append('-');
        }
        String prefix = dashes.toString();
        i("\n");
        i(prefix);
        i(program);
        i(prefix);
    }

    public static void write2File() {

        writeThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    long fileLen = measureFileLength();
                    // Mode "rws" makes every write reach the storage device, file content and
                    // metadata both, before the call returns.
                    RandomAccessFile record = new RandomAccessFile(logFile, "rws");
                    // Appends at the current end, or at 0 right after measureFileLength has
                    // truncated the file.
                    record.seek(fileLen);
                    String recordMsg = msgQueue.poll(POLL_TIMEOUT, TimeUnit.SECONDS);
                    // Drains the queue until a poll waits POLL_TIMEOUT seconds (6) with nothing
                    // arriving, or takes an empty string, so one task can write many messages
                    // before its thread goes idle.
                    while (!TextUtils.isEmpty(recordMsg)) {
                        record.write(recordMsg.getBytes(StandardCharsets.UTF_8));
                        record.writeBytes("\n");
                        recordMsg = msgQueue.poll(POLL_TIMEOUT, TimeUnit.SECONDS);
                    }
                    record.close();
                } catch (Exception re) {
                    re.printStackTrace();
                    Log.w(TAG, "writeLog fail:" + re.toString());
                } finally {
                    // Clearing the flag lets the next writeLog schedule a new writer task; the
                    // finally block clears it even when opening or writing throws.
                    writingBool.getAndSet(false);
                }
            }
        });
    }

    public static void writeLog(String msg) {
        // Before init or initFile has set the file, messages are dropped here; logcat has already
        // received them.
        if (logFile == null) {
            Log.e(TAG, "logLib did not init");
            return;
        }
        msgQueue.offer(msg);
        // write file
        if (writingBool.compareAndSet(false, true)) {
            write2File();
        }
    }


    public static long measureFileLength() {
        long fileLen = logFile.length();

        // At 6 MiB (6,291,456 bytes) or more, the file is emptied rather than rotated. The notice
        // below goes through the normal queue, so it lands at the start of the new file.
        if (fileLen >= MAX_FILE_LEN) {
            RandomAccessFile record;
            try {
                record = new RandomAccessFile(logFile, "rw");
                record.setLength(0);
                record.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            w("over file max length,reset");
            fileLen = 0;
        }
        return fileLen;
    }
}
