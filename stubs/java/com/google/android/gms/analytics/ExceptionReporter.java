// Stand-in for Google Analytics' com.google.android.gms.analytics.ExceptionReporter
// (play-services-analytics-impl is not served): an uncaught-exception handler that sends a fatal
// exception hit through the tracker and then hands the exception to the previous handler.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mPrevious;

    /**
     * The Context is ignored in this stub, while the library's reporter uses it to set up its
     * default exception parser.
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous,
            Context context) {
        mTracker = tracker;
        mPrevious = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "exception");
        hit.put("&exd", describe(thread, throwable));
        hit.put("&exf", "1");
        mTracker.send(hit);

        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }

    /** "ExceptionClass (@Class:method:line) {thread}", from the innermost cause. */
    private static String describe(Thread thread, Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) root = root.getCause();
        StringBuilder description = new StringBuilder(root.getClass().getSimpleName());
        StackTraceElement[] trace = root.getStackTrace();
        if (trace != null && trace.length > 0) {
            StackTraceElement top = trace[0];
            String className = top.getClassName();
            description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(top.getMethodName())
                    .append(':').append(top.getLineNumber()).append(')');
        }
        if (thread != null) description.append(" {").append(thread.getName()).append('}');
        return description.toString();
    }
}
