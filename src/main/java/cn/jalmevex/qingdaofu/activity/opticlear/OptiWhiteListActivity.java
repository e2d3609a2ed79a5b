/*
 * Shows the apps saved in one whitelist and lets the user take each out or put it back. onCreate
 * reads the "white_type" extra, then a worker thread builds appWhite through getAppWhite and sends
 * message 0, on which the handler shows either the empty text or the adapter. Entries are
 * "name;package" strings; each row splits one to get the label and the package used for the icon
 * and for CommonService's add and delete calls.
 */
package cn.jalmevex.qingdaofu.activity.opticlear;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OptiWhiteListActivity extends Activity {
	
	private PackageManager pm;
	private List<String> appWhite;
	private ListView whitelist_listview;
	private TextView no_whitelist_info;
	private AppProcessAdapter appProcessAdapter;
	private ProgressDialog dialog;
	
	private String white_type = "";

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (appWhite.size() <= 0) {
					no_whitelist_info.setVisibility(View.VISIBLE);
					whitelist_listview.setVisibility(View.GONE);
				} else {
					// Created once and reused if message 0 arrives again.
					if(appProcessAdapter == null){
						appProcessAdapter = new AppProcessAdapter(
								OptiWhiteListActivity.this);
					}
					whitelist_listview.setAdapter(appProcessAdapter);
				}
			}
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opti_white_list);
		pm = getPackageManager();
		// Requires extras carrying "white_type"; getExtras returns null when the intent has none,
		// and this call would then throw.
		white_type = this.getIntent().getExtras().getString("white_type");
		// The back handler is wired only for type "0".
		if("0".equals(white_type)){
			CommonService.goBack(this, R.string.white_list_mgr);// 添加返回事件
		}
		
		whitelist_listview = (ListView) findViewById(R.id.whitelist_listview);
		ViewUtil.addFooterView(this,whitelist_listview);
		no_whitelist_info = (TextView) findViewById(R.id.whitelist_info_textview);

		dialog = new ProgressDialog(this);
		dialog.setMessage(this.getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				//获得白名单列表
				appWhite = getAppWhite();
				System.out.println("appWhite-----"+appWhite.size());
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	// 获取用户保存的白名单
	public List<String> getAppWhite() {
		List<String> appWhite = new ArrayList<String>();
		
		List<String> appWhite_tmp = CommonService.getAppWhite(this,white_type);
		
		List<ApplicationInfo> listAppcations = pm
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);  
		Collections.sort(listAppcations,
				new ApplicationInfo.DisplayNameComparator(pm));
		for (ApplicationInfo app : listAppcations) {
			String packageName = app.packageName;
			for (String appInfo : appWhite_tmp) {
				if (packageName.equals(appInfo.split(";")[1])) {
					appWhite.add(appInfo);
				}
			}
		}
		return appWhite;
	}

	private class AppProcessAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;
		public AppProcessAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return appWhite.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.opti_white_list_item, null);

			String[] appArr = appWhite.get(position).split(";");
			final String app_name = appArr[0];
			final String package_name = appArr[1];
			// app_info stays null if the package is gone since the list was built; the row then
			// shows no icon.
			ApplicationInfo app_info = null;
			try {
				app_info = pm.getApplicationInfo(package_name, 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			Drawable app_icon = app_info != null ? app_info.loadIcon(pm) : null;
			ImageView app_icon_imageview = (ImageView) view
					.findViewById(R.id.white_app_icon_imageview);
			app_icon_imageview.setImageDrawable(app_icon);
			TextView app_name_textview = (TextView) view
					.findViewById(R.id.white_app_name_textview);
			app_name_textview.setText(app_name);

			CheckBox item_checkbox = (CheckBox) view
					.findViewById(R.id.white_item_checkbox);
			// Every listed entry is already whitelisted, so rows start checked; toggling changes
			// only the stored whitelist, not appWhite, so the row stays in place.
			item_checkbox.setChecked(true);
			item_checkbox
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// Both branches write under type "0" regardless of white_type, and the
							// toast appears only when CommonService reports success.
							if (isChecked) {
								boolean flag = CommonService.addAppWhite(
										OptiWhiteListActivity.this,
										app_name, package_name,"0");
								if (flag) {
									Toast.makeText(
											OptiWhiteListActivity.this,
											app_name+OptiWhiteListActivity.this.getString(R.string.app_white_in),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								boolean flag = CommonService.deleteAppWhite(
										OptiWhiteListActivity.this,
										package_name,"0");
								if (flag) {
									Toast.makeText(
											OptiWhiteListActivity.this,
											app_name+OptiWhiteListActivity.this.getString(R.string.app_white_out),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
			return view;
		}
	}
	
	
	 @Override
		public void onPause() {
			super.onPause();
			AppConfig.onPause(this);
		}
		
	 @Override
		public void onResume() {
			super.onResume();
			AppConfig.onResume(this);
		}
	 
	 
}
