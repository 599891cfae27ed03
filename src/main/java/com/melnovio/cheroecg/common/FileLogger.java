/*
 * Logs a message through android.util.Log under a fixed tag, prefixed with the file name and
 * source line of the code that called the public entry point, and can also append it to a text
 * file on external storage. error passes its message to logInternal, which reads the caller from a
 * fresh stack trace, formats it, dispatches by LogLevel and, while fileLogging is true, hands the
 * same text to appendToFile. The file stream is a static field opened on first use and kept open
 * across calls.
 */
package com.melnovio.cheroecg.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public final class FileLogger {
    private static boolean enabled = true;
    private static boolean fileLogging = false;

    private static FileOutputStream fileStream;

    private static String logDir = Environment.getExternalStorageDirectory() + File.separator + "color" + File.separator + "common" + File.separator + "log" + File.separator;
    private static String logFile = logDir + "color_common_log.txt";
    private static String lastTimeLogFile = logDir + "color_common_lasttime_log.txt";

    private static void logInternal(LogLevel level, String defaultTag, String msg, int stackOffset, boolean needMethod, Throwable throwable) {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // stackOffset counts frames from logInternal itself: 0 is logInternal, 1 is the public
        // method such as error, and 2 is that method's caller, which is why error passes 2.
        StackTraceElement caller = stackTrace[stackOffset];
        String callerFileName = caller.getFileName();
        String callerMethodName = caller.getMethodName();
        int callerLineNumber = caller.getLineNumber();
        if (callerFileName != null && callerFileName.contains(".java")) {
            callerFileName = callerFileName.replace(".java", "");
        }

        String cpsMsg;
        // Example: error called from onCreate in MainActivity.java with callerLineNumber 42 gives
        // [MainActivity: onCreate: 42] followed directly by msg, and without needMethod the method
        // name is left out.
        if (needMethod) {
            cpsMsg = String.format("[%s: %s: %d]%s", callerFileName, callerMethodName, callerLineNumber, msg);
        } else {
            cpsMsg = String.format("[%s: %d]%s", callerFileName, callerLineNumber, msg);
        }

        switch (level) {
            case DEBUG:
                if (throwable == null) {
                    Log.d(defaultTag, cpsMsg);
                } else {
                    Log.d(defaultTag, cpsMsg, throwable);
                }
                break;
            case ERROR:
                if (throwable == null) {
                    Log.e(defaultTag, cpsMsg);
                } else {
                    Log.e(defaultTag, cpsMsg, throwable);
                }
                break;
            case INFO:
                if (throwable == null) {
                    Log.i(defaultTag, cpsMsg);
                } else {
                    Log.i(defaultTag, cpsMsg, throwable);
                }
                break;
            case VERBOSE:
                if (throwable == null) {
                    Log.v(defaultTag, cpsMsg);
                } else {
                    Log.v(defaultTag, cpsMsg, throwable);
                }
                break;
            case WARN:
                if (throwable == null) {
                    Log.w(defaultTag, cpsMsg);
                } else {
                    Log.w(defaultTag, cpsMsg, throwable);
                }
                break;
        }

        // fileLogging starts false, so by default only logcat receives the message.
        if (fileLogging) {
            appendToFile(defaultTag, cpsMsg);
        }
    }

    public static void checkEnabled(String defaultTag) {
        if (enabled) {
        }
    }

    private static void appendToFile(String tag, String msg) {
        // If external storage is not mounted, the text is dropped without any report.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File file = new File(logDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (fileStream == null) {
                    // The stream is opened once without append mode, so the first write truncates
                    // any earlier log file, and later writes reuse this stream.
                    fileStream = new FileOutputStream(logFile);
                }
                msg = tag + " : " + msg;
                fileStream.write(msg.getBytes("UTF-8"));
                fileStream.write("\n".getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void error(String msg) {
        logInternal(LogLevel.ERROR,"VitalMonitor", msg, 2, true, null);
    }

    private enum LogLevel {
        DEBUG,
        ERROR,
        INFO,
        VERBOSE,
        WARN
    }
}
