/*
 * Routes the SDK's log lines. Each level method builds its message once, then sends it to the ILog
 * set by setLog if there is one, or else to android.util.Log under the same tag. sLog is shared
 * static state that setLog may replace at any time, and every call reads it afresh.
 */
package com.yy.mobile.perf.log;

/**
 * The SDK's logger. A line is formatted only when args are given, then handed to the app's ILog,
 * or to android.util.Log when the app gave none.
 */
public class Log {

    /**
     * Null until setLog is given a logger; while it is null, each line goes to android.util.Log.
     */
    private static ILog sLog;

    public static void setLog(ILog log) {
        sLog = log;
    }

    public static void d(String tag, String format, Object... args) {
        String msg = format(format, args);
        if (sLog != null) {
            sLog.d(tag, msg);
        } else {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String format, Object... args) {
        String msg = format(format, args);
        if (sLog != null) {
            sLog.i(tag, msg);
        } else {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String format, Object... args) {
        String msg = format(format, args);
        if (sLog != null) {
            sLog.w(tag, msg);
        } else {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String format, Object... args) {
        // Passes a null Throwable, which ILog.e takes as a line with no error.
        e(tag, null, format, args);
    }

    public static void e(String tag, Throwable t, String format, Object... args) {
        String msg = format(format, args);
        if (sLog != null) {
            sLog.e(tag, msg, t);
        } else {
            android.util.Log.e(tag, msg, t);
        }
    }

    /**
     * With no args the format is returned untouched, so a stray % is never parsed: format("50%")
     * returns "50%", while format("%d ms", 5) gives "5 ms".
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
