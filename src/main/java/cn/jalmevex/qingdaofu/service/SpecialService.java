/*
 * Does one short job per start: ask the ad SDK for an ad, post it as a notification whose tap
 * opens SpecialActivity with the ad id, count the post in shared preferences, then stop. It cannot
 * be bound and asks not to be restarted if killed, so a start the system drops is lost.
 */
package cn.jalmevex.qingdaofu.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import cn.dravimex.apps.AdInfo;
import cn.dravimex.apps.AppConnect;
import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.common.SpecialActivity;

/**
 * 专题推送：由 MainActivity 的定时器启动，取一条广告发通知，点击通知打开 SpecialActivity 下载该广告；
 * 每发一条通知 down_num 加一，到 3 时 MainActivity 不再定时推送
 */
public class SpecialService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AdInfo adInfo = AppConnect.getInstance(this).getAdInfo();
        // With no ad available nothing is posted and the counter stays unchanged.
        if (adInfo != null) {
            Intent special = new Intent(this, SpecialActivity.class);
            special.putExtra("ADID", adInfo.getAdId());
            special.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each post
            // replaces the ADID extra of the previous one.
            PendingIntent pi = PendingIntent.getActivity(this, 0, special, PendingIntent.FLAG_UPDATE_CURRENT);
            // The fixed notification id 1 makes each post replace the previous notification
            // instead of adding another.
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(adInfo.getAdName())
                    .setContentText(adInfo.getAdText())
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
            SharedPreferences data = getSharedPreferences("data", 0);
            // down_num lives in the private "data" preferences; commit writes synchronously before
            // the service stops.
            data.edit().putInt("down_num", data.getInt("down_num", 0) + 1).commit();
        }
        // stopSelf(startId) stops the service only if no newer start arrived after this one.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
