// Stand-in for the Umeng analytics and online-configuration service behind util.AppConfig. Sessions
// and crash reports are kept in the "umeng_analytics" preferences; online values in "umeng_online_config",
// refreshed from the JSON object the config server answers with. The server's address is the system
// property "qingdaofu.umeng.server", by default http://127.0.0.1:8788/ on this machine.
package com.umeng.standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

public class UmengAgent {
    private static Thread.UncaughtExceptionHandler errorHandler;
    private static Context errorContext;

    private static SharedPreferences analytics(Context context) {
        return context.getSharedPreferences("umeng_analytics", Context.MODE_PRIVATE);
    }

    private static SharedPreferences onlineConfig(Context context) {
        return context.getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE);
    }

    public static String getServer() {
        String url = System.getProperty("qingdaofu.umeng.server", "http://127.0.0.1:8788/");
        return url.endsWith("/") ? url : url + "/";
    }

    /** Starts a session of the screen. */
    public static void onResume(Context context) {
        SharedPreferences sp = analytics(context);
        sp.edit().putInt("sessions", sp.getInt("sessions", 0) + 1)
                .putString("page", context.getClass().getName())
                .putLong("resumed_at", System.currentTimeMillis()).commit();
    }

    /** Ends the session of the screen and adds its length to the total. */
    public static void onPause(Context context) {
        SharedPreferences sp = analytics(context);
        long resumedAt = sp.getLong("resumed_at", 0);
        if (resumedAt == 0) return;
        sp.edit().putLong("duration", sp.getLong("duration", 0) + System.currentTimeMillis() - resumedAt)
                .remove("resumed_at").commit();
    }

    /** From now on a crash is recorded before the previous handler gets it. */
    public static synchronized void onError(Context context) {
        errorContext = context.getApplicationContext();
        if (errorHandler != null && Thread.getDefaultUncaughtExceptionHandler() == errorHandler) return;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        errorHandler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                analytics(errorContext).edit().putString("error", trace.toString()).commit();
                if (previous != null) previous.uncaughtException(thread, e);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(errorHandler);
    }

    /** Asks the config server for the values in the background; without an answer the old values stay. */
    public static void updateOnlineConfig(Context context) {
        final Context app = context.getApplicationContext();
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getServer() + "config?app="
                            + app.getPackageName()).openConnection();
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    in.close();
                    putConfigParams(app, new JSONObject(out.toString("UTF-8")));
                } catch (Exception e) {
                    Log.w("UmengAgent", "online config not refreshed: " + e);
                }
            }
        }.start();
    }

    /** Stores online values; each value is kept as its text. */
    public static void putConfigParams(Context context, JSONObject values) {
        SharedPreferences.Editor editor = onlineConfig(context).edit();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString(key, values.optString(key));
        }
        editor.commit();
    }

    /** The online value of key, "" when there is none. */
    public static String getConfigParams(Context context, String key) {
        return onlineConfig(context).getString(key, "");
    }
}
