/*
 * Sends log calls to android.util.Log only while the static showLog switch is on, so all output
 * can be silenced at once.
 */
package cn.dravimex.apps;

import android.util.Log;

/**
 * 日志
 */
public class AppLog {
    private static boolean showLog = true;

    public static void d(String tag,String msg) {
        if (showLog) Log.d(tag, msg);
    }

    public static void e(String tag,String msg) {
        if (showLog) Log.e(tag, msg);
    }

    public static void e(String tag,String msg, Throwable tr) {
        if (showLog) Log.e(tag, msg, tr);
    }

    /**
     * The switch is static and process-wide, so disabling it silences every caller.
     */
    public static  void enableLogging(boolean log) {
        showLog = log;
    }

    public static  void i(String tag,String msg) {
        if (showLog) Log.i(tag, msg);
    }

    public static  void v(String tag,String msg) {
        if (showLog) Log.v(tag, msg);
    }

    public static  void w(String tag,String msg) {
        if (showLog) Log.w(tag, msg);
    }

    public static  void w(String tag,String msg, Throwable tr) {
        if (showLog) Log.w(tag, msg, tr);
    }
}
