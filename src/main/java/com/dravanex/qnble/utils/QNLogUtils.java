package com.dravanex.qnble.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK logging: every line goes to logcat; logAndWrite also appends it to a log file in the
 * temporary directory.
 */
public class QNLogUtils {
    private static final String TAG = "QNBle";
    private static final String COMPANY_TAG = "Dravanex";
    /**
     * The file only grows; nothing in this class trims or rotates it.
     */
    private static final File LOG_FILE = new File(System.getProperty("java.io.tmpdir"), "dravanex_scale.log");

    private QNLogUtils() {
    }

    public static void log(String tag, String msg) {
        // A null message is logged as "null" rather than throwing.
        Log.d(tag, String.valueOf(msg));
    }

    public static void logAndWrite(String msg) {
        logAndWrite(TAG, msg);
    }

    public static void logAndWrite(String tag, String msg) {
        log(tag, msg);
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Locking the shared File keeps lines from threads of this process from interleaving.
        synchronized (LOG_FILE) {
            // The file is opened per line in append mode. An I/O failure is only logged, never
            // thrown to the caller.
            try (FileWriter writer = new FileWriter(LOG_FILE, true)) {
                writer.write(time + " " + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.w(TAG, "log file not written: " + e.getMessage());
            }
        }
    }

    /**
     * Logs under the company tag, with the caller's tag in front of the message.
     */
    public static void companyLog(String tag, String msg) {
        log(COMPANY_TAG, tag + ": " + msg);
    }

    /**
     * Bytes as space-separated two-digit hex, e.g. "12 06 01"; empty for null.
     */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking keeps negative bytes to two digits: -1 prints as FF, not FFFFFFFF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
