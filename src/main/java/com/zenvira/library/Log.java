/*
 * Gives static logging that always goes to logcat. Each message can also be written as a
 * timestamped line to a file in the app's files directory. init must run before file output can
 * happen: until then mUseLogFile stays false and only logcat is used. Each level method writes to
 * logcat first, then builds the formatted line and appends it. The file is rotated to a single
 * backup once it grows past about a megabyte.
 */
package com.zenvira.library;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Locale;

/**
 * Mirrors each message to logcat and, when enabled at init, appends it to log.txt in the app's
 * files directory.
 */
public class Log {

    /**
     * Set only by init; while false, appendLog returns at once.
     */
    static private boolean mUseLogFile = false;
    /**
     * After the first init, later calls are ignored even if they ask for a different logToFile
     * value.
     */
    static private boolean mInitialized = false;
    /**
     * Assigned only when init is asked to log to a file; otherwise it stays null.
     */
    static private String mAppDataPath;
    static private String mAppPackageName;

    static public void init(Context context, boolean logToFile) {
        if (mInitialized) {
            return;
        }
        mUseLogFile = logToFile;
        mAppPackageName = context.getPackageName();
        if (mUseLogFile) {
            // The directory is made if it is missing. If that fails it is only reported to logcat,
            // and later appends will fail inside appendLog's catch.
            File appDataRoot = context.getFilesDir();
            mAppDataPath = appDataRoot.getAbsolutePath();
            if (!appDataRoot.exists()) {
                if (!appDataRoot.mkdirs()) {
                    android.util.Log.e("Log", "Failed to create logging directory: " + mAppDataPath);
                }
            }
        }
        mInitialized = true;
    }

    static public void i(String tag, String message) {
        android.util.Log.i(tag, message);
        writeI(tag, message);
    }

    static public void d(String tag, String message) {
        android.util.Log.d(tag, message);
        writeD(tag, message);
    }

    static public void e(String tag, String message) {
        android.util.Log.e(tag, message);
        writeE(tag, message);
    }

    static public void w(String tag, String message) {
        android.util.Log.w(tag, message);
        writeW(tag, message);
    }

    static public void v(String tag, String message) {
        android.util.Log.v(tag, message);
        writeV(tag, message);
    }

    static public void writeI(String tag, String message) {
        writeMessage("I", tag, message, null);
    }

    static public void writeD(String tag, String message) {
        writeMessage("D", tag, message, null);
    }

    static public void writeE(String tag, String message) {
        // Errors and warnings carry a trailing asterisk in the file, so they stand out from I, D
        // and V lines.
        writeMessage("E*", tag, message, null);
    }

    static public void writeW(String tag, String message) {
        writeMessage("W*", tag, message, null);
    }

    static public void writeV(String tag, String message) {
        writeMessage("V", tag, message, null);
    }

    /**
     * Every write method here passes a null throwable. The branch that adds the exception message
     * on a new line is only reached through this private method.
     */
    static private void writeMessage(String type, String tag, String message, Throwable throwable) {
        StringBuilder log = new StringBuilder();
        log.append(buildLogMessage(type, tag, message));
        if (throwable != null) {
            log.append("\n");
            log.append(throwable.getMessage());
        }
        appendLog(log.toString());
    }

    static private void appendLog(String text) {
        if (!mUseLogFile) {
            return;
        }
        // Guards the case where file logging is on but no path was stored, for example an empty
        // path from the files directory.
        if (mAppDataPath == null || mAppDataPath.length() <= 0) {
            android.util.Log.e("Log", "Failed to append log message: No data path specified");
            return;
        }

        try
        {
            File logFile = new File(mAppDataPath + File.separatorChar + "log.txt");
            File oldLogFile = new File(mAppDataPath + File.separatorChar + "log2.txt");

            if (logFile.exists()) {
                // Uses integer division, so rotation starts once the size is past 1025 KiB. For
                // example, 1,049,600 bytes gives 1025, which is over 1024, and rotates; 1,049,599
                // bytes gives 1024 and does not.
                if (logFile.length()  / 1024 > 1024) {
                    // Too big - delete and rotate
                    android.util.Log.d("Log", "Rotating logs");
                    // The old backup is deleted first so the rename can take its name. At most one
                    // backup, log2.txt, is kept.
                    oldLogFile.delete();
                    logFile.renameTo(oldLogFile);
                }
            }

            // Opens in append mode. try-with-resources closes the writer even when write throws.
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write(text);
                writer.flush();
            }
        }
        catch (Exception e)
        {
            // Failures here never reach the caller; they are only reported to logcat.
            android.util.Log.e("Log", "Error appending log message: " + e.getMessage());
        }
    }

    /**
     * Builds one line in the form: level, two spaces, MM-dd HH:mm:ss:SSS, pid, tid, package and
     * tag separated by two spaces, then a tab, the message and a newline.
     */
    static private String buildLogMessage(String type, String tag, String message) {
        StringBuilder msg = new StringBuilder();
        Calendar c = Calendar.getInstance();

        // Calendar months start at zero, so 1 is added to print 01 through 12.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        int millis = c.get(Calendar.MILLISECOND);

        msg.append(type);
        msg.append("  ");
        // Locale.US keeps the zero-padded fields in ASCII digits whatever the device's locale.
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
        msg.append(tag);
        msg.append("\t");
        msg.append(message);
        msg.append("\n");

        return msg.toString();
    }
}
