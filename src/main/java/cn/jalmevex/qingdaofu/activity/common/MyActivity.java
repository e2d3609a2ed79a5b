/*
 * Shows a full-screen empty layout that closes on the first touch or tap, and on creation asks
 * AppConnect to download the ad whose id arrives in the "ADID" intent extra. The back, home and
 * menu keys close it too.
 */
package cn.jalmevex.qingdaofu.activity.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.dravimex.apps.AppConnect;

public class MyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("---------------MyActivity------------------");
		LinearLayout.LayoutParams layoutMargin = 
				  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				    LinearLayout.LayoutParams.FILL_PARENT);///这个是LinearLayout所在的画面里的控件的布局的大小 
		LinearLayout all_LinearLayout= new LinearLayout(this);
		all_LinearLayout.setLayoutParams(layoutMargin);
		
		
		//监听点击事件，点击即关闭
		all_LinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Finishes on ACTION_DOWN but returns false, so the event still reaches the click
		// listener; either path closes the activity.
		all_LinearLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					finish();
					break;
				}
				return false;
			}
		});
		
		setContentView(all_LinearLayout);
		
		// getExtras() returns null when the intent has no extras, so the launching intent must
		// carry "ADID".
		String ad_id = this.getIntent().getExtras().getString("ADID");
		AppConnect.getInstance(this).downloadAd(ad_id);
		System.out.println("---------------ad_id------------------"+ad_id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// Back counts only on ACTION_DOWN. Home and menu close the activity on any action, and
		// the key is consumed.
		if((keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) ||
				keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU){
			finish();
			return true;
		}
		
		// Any other key gets the default Activity handling.
		result = super.onKeyDown(keyCode, event);
		return result;
	}
	
}
