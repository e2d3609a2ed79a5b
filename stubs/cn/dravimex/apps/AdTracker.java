// Stand-in for the ad SDK's AdTracker (cn.dravimex.apps): reports ad clicks and downloads to the ad
// server (ServerConfig) in the background; an unreachable server only loses the report.
package cn.dravimex.apps;

import android.content.Context;
import android.net.Uri;

public class AdTracker {
    private final String appId;

    public AdTracker(Context context) {
        appId = new AppConnect().getAppId(context);
    }

    void track(String event, String adId) {
        final String url = ServerConfig.getBaseUrl() + "track?app=" + Uri.encode(appId) + "&event=" + event
                + "&id=" + Uri.encode(adId);
        AppLog.d("AdTracker", url);
        new Thread() {
            public void run() {
                DownloadHelper.get(url);
            }
        }.start();
    }
}
