/*
 * Gives the rest of the app one static entry point to the analytics, online-parameter, update and
 * feedback agents, so callers never use those agents directly. onResume and onPause pass activity
 * lifecycle calls on to UmengAgent. updateOnlineConfig fetches the parameters that getConfigParams
 * and getJsonParam later read; until it has run, those readers may fall back to their defaults.
 */
package cn.jalmevex.qingdaofu.util;

import android.content.Context;
import android.widget.Toast;

import cn.jalmevex.qingdaofu.R;

import com.umeng.standin.FeedbackAgent;
import com.umeng.standin.UmengAgent;
import com.umeng.standin.UpdateAgent;

import org.json.JSONObject;

/**
 * 统计、在线参数、自动更新和用户反馈
 */
public class AppConfig {

    public static void onResume(Context context) {
        UmengAgent.onResume(context);
    }

    public static void onPause(Context context) {
        UmengAgent.onPause(context);
    }

    public static void onError(Context context) {
        UmengAgent.onError(context);
    }

    /** 静默检测更新：有新版本时才提示 */
    public static void update(Context context) {
        // A null listener leaves any prompt and result handling to the agent itself.
        UpdateAgent.update(context, null);
    }

    /** 用户手动检测更新：总是提示结果 */
    public static void updateByUser(final Context context) {
        // context is final so the anonymous listener can still use it for toasts when the result
        // arrives later.
        UpdateAgent.update(context, new UpdateAgent.UpdateListener() {
            public void onUpdateReturned(int status) {
                // Only these three statuses produce a toast; any other status shows nothing here.
                switch (status) {
                    case UpdateAgent.NO:
                        Toast.makeText(context, R.string.update_latest_version, Toast.LENGTH_SHORT).show();
                        break;
                    case UpdateAgent.NONE_WIFI:
                        Toast.makeText(context, R.string.update_no_wifi, Toast.LENGTH_SHORT).show();
                        break;
                    case UpdateAgent.TIMEOUT:
                        Toast.makeText(context, R.string.update_timeout, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    public static void updateOnlineConfig(Context context) {
        UmengAgent.updateOnlineConfig(context);
    }

    /** 在线参数，没有时取默认值 */
    public static String getConfigParams(Context context, String key, String defaultValue) {
        String value = UmengAgent.getConfigParams(context, key);
        // Only the empty string falls back to defaultValue; a null from the agent is returned as
        // null.
        return "".equals(value) ? defaultValue : value;
    }

    /** 在线参数是按渠道的 JSON 对象时，取该渠道的值，没有时取默认值 */
    public static String getJsonParam(Context context, String key, String channel, String defaultValue) {
        try {
            // The parameter must be a JSON object keyed by channel: {"c1":"off","c2":"on"} with
            // channel "c2" gives "on". A missing channel, a null or unparsable value, or any other
            // exception gives defaultValue.
            JSONObject json = new JSONObject(UmengAgent.getConfigParams(context, key));
            return json.has(channel) ? json.getString(channel) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void enableNewReplyNotification(Context context, int type) {
        // type is passed through unchanged; its meaning is defined by FeedbackAgent.
        FeedbackAgent.enableNewReplyNotification(context, type);
    }

    public static void openUmengFeedbackSDK(Context context) {
        FeedbackAgent.startFeedbackActivity(context);
    }
}
