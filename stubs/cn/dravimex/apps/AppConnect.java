// Stand-in for the ad SDK's AppConnect (cn.dravimex.apps): the connection to the ad service. Its ad
// list is what the ad server (ServerConfig) lists at connect time plus what addAdInfo adds; it is
// empty when the server can't be reached. Points are unpaid (0) until awardPoints is called.
package cn.dravimex.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConnect {
    public static String appId;
    private static AppConnect instance;
    private static AdTracker tracker;
    private Context context;
    private final List<AdInfo> ads = new ArrayList<AdInfo>();
    private int nextAd = 0;
    private int points = 0;

    public AppConnect() {
    }

    private AppConnect(Context context) {
        this.context = context.getApplicationContext();
        getAppId(context);
        new Thread() {
            public void run() {
                loadAds();
            }
        }.start();
    }

    public String getAppId(Context context) {
        if (DownloadHelper.isEmpty(appId)) {
            appId = context.getPackageName();
        }
        return appId;
    }

    public static synchronized AppConnect getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppConnect(context);
        }
        return instance;
    }

    public static void setAdTracker(Context context, AdTracker adTracker) {
        tracker = adTracker;
    }

    public static Map loadMessages(Context context) {
        Map<String, String> messages = new HashMap<String, String>();
        messages.put("prepare_to_download", "正在准备下载……");
        return messages;
    }

    /** The app's own offers screen: the activity of its manifest that extends OffersWebView. */
    public static Class getOffersActivityClass(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                Class<?> c = Class.forName(info.name);
                if (OffersWebView.class.isAssignableFrom(c)) return c;
            }
        } catch (Exception e) {
            AppLog.e("AppConnect", "offers activity", e);
        }
        return OffersWebView.class;
    }

    /** Reads the server's ad list, one ad a line: id|name|text|icon url. */
    private void loadAds() {
        String page = DownloadHelper.get(ServerConfig.getBaseUrl() + "ad/list?" + appId);
        if (page == null) return;
        for (String line : page.split("\n")) {
            String[] f = line.trim().split("\\|");
            if (f.length < 3) continue;
            android.graphics.Bitmap icon = null;
            try {
                InputStream in = new URL(f[3]).openStream();
                icon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // the ad shows without an icon
            }
            addAdInfo(new AdInfo(f[0], f[1], f[2], icon));
        }
    }

    public synchronized void addAdInfo(AdInfo adInfo) {
        ads.add(adInfo);
    }

    public synchronized List<AdInfo> getAdInfoList() {
        return new ArrayList<AdInfo>(ads);
    }

    /** The ads in turn, or null when there are none. */
    public synchronized AdInfo getAdInfo() {
        if (ads.isEmpty()) return null;
        return ads.get(nextAd++ % ads.size());
    }

    private synchronized AdInfo findAd(String adId) {
        for (AdInfo ad : ads) {
            if (ad.getAdId().equals(adId)) return ad;
        }
        return null;
    }

    private void track(String event, String adId) {
        if (tracker == null) tracker = new AdTracker(context);
        tracker.track(event, adId);
    }

    /** Opens the ad's page on the offers screen. */
    public void clickAd(String adId) {
        track("click", adId);
        openOffers(context, ServerConfig.getBaseUrl() + "ad/detail?id=" + Uri.encode(adId));
    }

    public void downloadAd(String adId) {
        AdInfo ad = findAd(adId);
        String name = ad != null ? ad.getAdName() : "App" + System.currentTimeMillis();
        track("download", adId);
        new DownloadHelper(context).download(context,
                ServerConfig.getBaseUrl() + "down?id=" + Uri.encode(adId) + "&name=" + Uri.encode(name), name);
    }

    public void showOffers(Context ctx) {
        openOffers(ctx, ServerConfig.getBaseUrl() + "offers?" + appId);
    }

    private static void openOffers(Context from, String url) {
        Intent intent = new Intent(from, getOffersActivityClass(from));
        intent.putExtra("URL", url);
        intent.putExtra("offers_webview_tag", "OffersWebView");
        if (!(from instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    public void getPoints(UpdatePointsNotifier notifier) {
        notifier.getUpdatePoints("积分", points);
    }

    /** Adds earned points; nothing in the app calls it. */
    public synchronized void awardPoints(int amount) {
        points += amount;
    }

    public static synchronized void close() {
        instance = null;
        tracker = null;
    }
}
