package cn.jalmevex.qingdaofu.activity.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.util.AppConfig;

public class AboutActivity extends Activity{
	private TextView about_version, about_email, about_copyright;
	private Button back_btn;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		
		//设置返回按钮事件
		CommonService.goBack(this, R.string.menu_about);
		
		// Stays empty if the package lookup fails, so the label then shows only its resource
		// prefix.
		String appVersion = "";
		PackageManager manager = this.getPackageManager();
        try {
			// Flags 0 asks for no optional package data, since only versionName is read.
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			appVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		about_version = (TextView) findViewById(R.id.about_version);
		about_version.setText(getString(R.string.about_version)+appVersion);
		
		about_email = (TextView) findViewById(R.id.about_email);
		about_email.setText(getString(R.string.about_email));
		
		about_copyright = (TextView) findViewById(R.id.about_copyright);
		about_copyright.setText(getString(R.string.about_copyright));
		
		back_btn = (Button)this.findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		AppConfig.onPause(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		AppConfig.onResume(this);
	}
}
