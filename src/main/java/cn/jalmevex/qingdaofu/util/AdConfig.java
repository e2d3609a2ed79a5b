/*
 * Groups the app's ad, points, recommendation and sharing actions as static helpers, most of which
 * delegate to the ad SDK's AppConnect instance. initAd creates that instance and destroy releases
 * it through AppConnect.close, ignoring its context. showAdBar reads block_ad from the private
 * "data" preferences, the same file SpecialService writes to, and getChannel reads manifest
 * meta-data.
 */
package cn.jalmevex.qingdaofu.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;

import cn.dravimex.apps.AdView;
import cn.dravimex.apps.AppConnect;
import cn.dravimex.apps.UpdatePointsNotifier;
import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.appmgr.AppRecommendActivity;

/**
 * 广告、积分和推荐
 */
public class AdConfig {

    public static void initAd(Context context) {
        AppConnect.getInstance(context);
    }

    public static void destroy(Context context) {
        AppConnect.close();
    }

    /** 在 layout 中显示广告条，已屏蔽广告（设置中的 block_ad）时不显示 */
    public static void showAdBar(Activity activity, LinearLayout layout) {
        // Only the exact value 1 blocks the bar; a missing key reads as 0 and the bar is shown.
        if (activity.getSharedPreferences("data", 0).getInt("block_ad", 0) == 1) {
            return;
        }
        new AdView(activity, layout).DisplayAd();
    }

    /** 清单中 meta-data 的值，没有时为 "" */
    public static String getChannel(Context context, String key) {
        try {
            // Any failure, including an app without meta-data where metaData is null, is caught
            // below and gives "".
            Object value = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get(key);
            // Non-string meta-data, such as a number, is returned through toString.
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void showOfferWall(Context context) {
        AppConnect.getInstance(context).showOffers(context);
    }

    public static void getPoints(Context context, UpdatePointsNotifier notifier) {
        AppConnect.getInstance(context).getPoints(notifier);
    }

    public static void showRecommendWall(Activity activity) {
        activity.startActivity(new Intent(activity, AppRecommendActivity.class));
    }

    /** 推荐本软件给朋友 */
    public static void recommendApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "我正在使用「" + context.getString(R.string.app_name)
                + "」，清理手机、管理应用都很方便，推荐你也试试！");
        // createChooser always shows the picker instead of using a remembered default app.
        context.startActivity(Intent.createChooser(intent, "推荐给朋友"));
    }
}
