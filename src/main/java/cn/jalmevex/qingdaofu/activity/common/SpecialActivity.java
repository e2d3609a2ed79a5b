/*
 * Shows a blank full-screen activity that asks AppConnect to download the ad whose id arrives in
 * the ADID extra, then closes itself. It finishes on the first touch, on Back, Home or Menu, or
 * after a one-second sleep on a background thread, after which it also cancels all of this app's
 * notifications.
 */
package cn.jalmevex.qingdaofu.activity.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;

import cn.dravimex.apps.AppConnect;

public class SpecialActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout.LayoutParams layoutMargin=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		//新建一个全屏显示的LinearLayout(线性布局)
		LinearLayout all_LinearLayout = new LinearLayout(this);
		all_LinearLayout.setLayoutParams(layoutMargin);
		all_LinearLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:	
					//关闭自身Activity
					finish();
					break;
				}
				// Returns false, so the touch is not consumed; the activity finishes either way.
				return false;
			}
		});
		// The sleep runs on its own thread so onCreate is not blocked; finish() and cancelAll are
		// called from that thread.
		Thread delayThread = new Thread() {
			@Override
			public void run() {
				try {
					//休眠创建专题界面时间
					sleep(1000);
					finish();
					NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancelAll();
				} catch (InterruptedException e) {
					finish();
					e.printStackTrace();
				}
			}
		};
		delayThread.start();
		this.setContentView(all_LinearLayout);
		// The intent must carry extras with an ADID string, since getExtras() is dereferenced
		// directly.
		String ad_id=getIntent().getExtras().getString("ADID");
		AppConnect.getInstance(this).downloadAd(ad_id);		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back counts only on key-down, while Home and Menu are accepted for any action.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				|| keyCode == KeyEvent.KEYCODE_HOME//按home键前台退到后台
				|| keyCode == KeyEvent.KEYCODE_MENU) {//按MENU(菜单键)前台退到后台
			//关闭自身Activity
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
