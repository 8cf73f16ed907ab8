package com.zenvira.library;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Locale;

/**
 * Mirrors each message to logcat and, when enabled at init, appends it to log.txt in the app's
 * files directory. The first argument of i, d, e, w and v is the logcat tag.
 */
public class Log {

    static private boolean mUseLogFile = false;
    static private boolean mInitialized = false;
    static private String mAppDataPath;
    static private String mAppPackageName;

    static public void init(Context context, boolean logToFile) {
        // Only the first call takes effect. Later calls are ignored, even with a different
        // logToFile.
        if (mInitialized) {
            return;
        }
        mUseLogFile = logToFile;
        mAppPackageName = context.getPackageName();
        if (mUseLogFile) {
            File appDataRoot = context.getFilesDir();
            mAppDataPath = appDataRoot.getAbsolutePath();
            if (!appDataRoot.exists()) {
                // A mkdirs failure is only reported. Later writes then fail and are caught in
                // appendLog.
                if (!appDataRoot.mkdirs()) {
                    android.util.Log.e("Log", "Failed to create logging directory: " + mAppDataPath);
                }
            }
        }
        mInitialized = true;
    }

    static public void i(String message, String optional) {
        android.util.Log.i(message, optional);
        writeI(message, optional);
    }

    static public void d(String message, String optional) {
        android.util.Log.d(message, optional);
        writeD(message, optional);
    }

    static public void e(String message, String optional) {
        android.util.Log.e(message, optional);
        writeE(message, optional);
    }

    static public void w(String message, String optional) {
        android.util.Log.w(message, optional);
        writeW(message, optional);
    }

    static public void v(String message, String optional) {
        android.util.Log.v(message, optional);
        writeV(message, optional);
    }

    static public void writeI(String message, String optional) {
        writeMessage("I", message, optional, null);
    }

    static public void writeD(String message, String optional) {
        writeMessage("D", message, optional, null);
    }

    static public void writeE(String message, String optional) {
        // Errors and warnings carry "*" so they stand out in the file.
        writeMessage("E*", message, optional, null);
    }

    static public void writeW(String message, String optional) {
        writeMessage("W*", message, optional, null);
    }

    static public void writeV(String message, String optional) {
        writeMessage("V", message, optional, null);
    }

    static private void writeMessage(String type, String message, String optional, Throwable throwable) {
        StringBuilder log = new StringBuilder();
        log.append(buildLogMessage(type, message, optional));
        if (throwable != null) {
            log.append("\n");
            log.append(throwable.getMessage());
        }
        appendLog(log.toString());
    }

    static private void appendLog(String text) {
        // Does nothing unless file logging was enabled in init.
        if (!mUseLogFile) {
            return;
        }
        if (mAppDataPath == null || mAppDataPath.length() <= 0) {
            android.util.Log.e("Log", "Failed to append log message: No data path specified");
            return;
        }

        try
        {
            File logFile = new File(mAppDataPath + File.separatorChar + "log.txt");
            File duplicateFile = new File(mAppDataPath + File.separatorChar + "log2.txt");

            if (logFile.exists()) {
                // Rotates once the size passes 1024 whole kilobytes: 1,049,599 bytes gives 1024
                // and is kept, while 1,049,600 gives 1025 and rotates. Only one old file is kept,
                // because the previous log2.txt is deleted first.
                if (logFile.length()  / 1024 > 1024) {
                    // Too big - delete and rotate
                    android.util.Log.d("Log", "Rotating logs");
                    duplicateFile.delete();
                    logFile.renameTo(duplicateFile);
                }
            }

            // Opened in append mode and flushed and closed for each message, so every line is
            // written out before this returns. Errors go to logcat only.
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write(text);
                writer.flush();
            }
        }
        catch (Exception e)
        {
            android.util.Log.e("Log", "Error appending log message: " + e.getMessage());
        }
    }

    /**
     * Line format is the type, MM-dd HH:mm:ss:SSS, pid, tid, package, tag, a tab, then the
     * message. Locale.US keeps the digits ASCII whatever the device locale.
     */
    static private String buildLogMessage(String type, String message, String optional) {
        StringBuilder msg = new StringBuilder();
        Calendar c = Calendar.getInstance();

        // Calendar.MONTH is zero-based, so 1 is added.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        int millis = c.get(Calendar.MILLISECOND);

        msg.append(type);
        msg.append("  ");
        msg.append(String.format(Locale.US, "%02d", month));
        msg.append("-");
        msg.append(String.format(Locale.US, "%02d", day));
        msg.append(" ");
        msg.append(String.format(Locale.US, "%02d", hour));
        msg.append(":");
        msg.append(String.format(Locale.US, "%02d", min));
        msg.append(":");
        msg.append(String.format(Locale.US, "%02d", sec));
        msg.append(":");
        msg.append(String.format(Locale.US, "%03d", millis));
        msg.append("  ");
        msg.append(Process.myPid());
        msg.append("  ");
        msg.append(Process.myTid());
        msg.append("  ");
        msg.append(mAppPackageName);
        msg.append("  ");
        msg.append(message);
        msg.append("\t");
        msg.append(optional);
        msg.append("\n");

        return msg.toString();
    }
}
