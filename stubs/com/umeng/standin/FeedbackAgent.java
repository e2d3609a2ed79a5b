// Stand-in for the Umeng feedback service behind util.AppConfig: opens the feedback screen, and keeps
// how new replies are to be announced (in the "umeng_feedback" preferences).
package com.umeng.standin;

import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
    public static void enableNewReplyNotification(Context context, int type) {
        context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE).edit().putInt("reply_notification", type).commit();
    }

    public static void startFeedbackActivity(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }
}
