// Stand-in for the Umeng update service behind util.AppConfig. The latest version is the installed one
// unless setLatestVersion names a newer one, which is then offered in a dialog. Updates go over wifi
// only: without a connection the check times out, on another network it answers NONE_WIFI.
package com.umeng.standin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class UpdateAgent {
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int NONE_WIFI = 2;
    public static final int TIMEOUT = 3;

    public interface UpdateListener {
        void onUpdateReturned(int status);
    }

    private static int latestCode;
    private static String latestName;
    private static String latestUrl;

    /** The version the update server offers. */
    public static void setLatestVersion(int versionCode, String versionName, String url) {
        latestCode = versionCode;
        latestName = versionName;
        latestUrl = url;
    }

    public static void update(final Context context, UpdateListener listener) {
        int status;
        NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (net == null || !net.isConnected()) {
            status = TIMEOUT;
        } else if (net.getType() != ConnectivityManager.TYPE_WIFI) {
            status = NONE_WIFI;
        } else {
            int installed = 0;
            try {
                installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                // not installed: any version is newer
            }
            status = latestUrl != null && latestCode > installed ? YES : NO;
        }
        if (status == YES) {
            new AlertDialog.Builder(context).setTitle("发现新版本")
                    .setMessage("最新版本：" + latestName + "，是否更新？")
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latestUrl)));
                        }
                    })
                    .setNegativeButton("以后再说", null).show();
        }
        if (listener != null) listener.onUpdateReturned(status);
    }
}
