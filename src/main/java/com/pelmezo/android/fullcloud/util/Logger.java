/*
 * Static logging helpers that prefix each message with the calling class and method and send it to
 * logcat when debugEnabled is set. When fileLogEnabled is set, most helpers also build the message
 * and call flushLogFile. flushLogFile does its work only if debugEnabled is also set. It names one
 * log file per process and creates that file and its folder under external storage.
 */
package com.pelmezo.android.fullcloud.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Logger {
    private static String tag = "Mailtime";
    public static boolean debugEnabled;

    /** 是否写日志文件 **/
    public static boolean fileLogEnabled;

    private static boolean showStackTrace;
    private static String logFileName;

    /**
     * Adds an arrow before the message; unlike the other error helpers it has no file branch.
     */
    public static void logError(String string) {
        if (debugEnabled) {
            Log.e(tag, buildLogMessage("---------------->" + string));
        }
    }

    public static void logDebug(String string) {
        if (debugEnabled) {
            Log.d(tag, buildLogMessage(string));
        }

        /** 日志文件 **/
        if (fileLogEnabled) {
            String messageInfo = buildLogMessage(string);
            flushLogFile();
        }

    }

    public static void logDebugWithThrowable(String string, Throwable t) {
        if (debugEnabled) {
            Log.d(tag, buildLogMessage(string), t);
        }
    }

    public static void logErrorToFile(String string) {
        if (debugEnabled) {
            Log.e(tag, buildLogMessage(string));
        }

        /** 日志文件 **/
        if (fileLogEnabled) {
            String messageInfo = buildLogMessage(string);
            flushLogFile();
        }

    }

    public static void logErrorWithThrowable(String string, Throwable t) {
        if (debugEnabled) {
            Log.e(tag, buildLogMessage(string), t);
        }

        /** 日志文件 **/
        if (fileLogEnabled) {
            String messageInfo = buildLogMessage(string);
            flushLogFile();
        }

    }

    public static void logWarning(String string) {
        if (debugEnabled) {
            Log.w(tag, buildLogMessage(string));
        }

        /** 日志文件 **/
        if (fileLogEnabled) {
            String messageInfo = buildLogMessage(string);
            flushLogFile();
        }

    }

    /**
     * Returns early unless both flags are set, so file logging also needs debugEnabled.
     */
    private static void flushLogFile() {
        if(!fileLogEnabled || !debugEnabled){
            return;
        }
        // 日志文件
        if (logFileName == null) {
            Date date = new Date();
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy-HH-mm", loc);
            sdf.setTimeZone(TimeZone.getDefault());
            logFileName = sdf.format(date) + "_" + System.currentTimeMillis() + ".txt";
        }

        File logDir = new File(Environment.getExternalStorageDirectory(), "Mailtime/Log");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        File logFile = new File(logDir, logFileName);
        // A createNewFile failure is printed and ignored; the method still returns normally.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Index 0 is this method and index 1 is the public helper, so index 2 is the code that called
     * the logger. This holds only when buildLogMessage is called directly from one of those
     * helpers.
     */
    private static String buildLogMessage(String string) {
        StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
        StackTraceElement caller = stackTrace[2];

        StringBuilder builder = new StringBuilder();
        if (showStackTrace) {
            // With showStackTrace on, frames from the outermost down to index 3 are listed,
            // outermost first, before the caller line. For example, a 6-frame trace adds frames 5,
            // 4 and 3.
            for (int i = stackTrace.length - 1; i >= 3; i--) {
                builder.append(" | ");
                builder.append(stackTrace[i].getClassName().substring(stackTrace[i].getClassName().lastIndexOf(".") + 1));
                builder.append(".");
                builder.append(stackTrace[i].getMethodName());
                builder.append("\n");
            }
        }

        // Keeps only the simple class name after the last dot: com.a.Foo becomes Foo, giving
        // "Foo.bar(): message".
        builder.append(caller.getClassName().substring(caller.getClassName().lastIndexOf(".") + 1));
        builder.append(".");
        builder.append(caller.getMethodName());
        builder.append("(): ");
        builder.append(string);
        return builder.toString();
    }

}
