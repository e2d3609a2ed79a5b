// Stand-in for the ad SDK's DownloadHelper (cn.dravimex.apps): reads pages from and downloads apps off
// the ad server (ServerConfig), then hands the downloaded APK to the installer.
package cn.dravimex.apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {
    private final Context context;

    public DownloadHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The body of a page, or null when the server can't be reached or answers with an error. */
    static String get(String url) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return fetch(url, out) ? out.toString("UTF-8") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean fetch(String url, OutputStream out) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return true;
        } finally {
            conn.disconnect();
        }
    }

    /** Downloads url in the background to name.apk in the app's download folder and opens the installer. */
    public void download(Context ctx, final String url, final String name) {
        new Thread() {
            public void run() {
                File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                final File apk = new File(dir == null ? context.getFilesDir() : dir, name + ".apk");
                boolean ok = false;
                try {
                    apk.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(apk);
                    ok = fetch(url, out);
                    out.close();
                } catch (Exception e) {
                    AppLog.e("DownloadHelper", "download failed: " + url, e);
                }
                if (!ok) {
                    apk.delete();
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            }
        }.start();
    }
}
