/*
 * Lists the user's installed apps with their sizes, lets the user tick some of them, and copies
 * the ticked apps' APK files to a backup folder. getAllApp loads the package list and every app's
 * size on a worker thread, then posts message 0 so the handler builds the adapter on the UI
 * thread. Row taps flip a position-keyed tick map and add or remove the matching PackageInfo in
 * backupApp. The confirm dialog starts backup(), which copies each selected APK on another thread,
 * empties backupApp and posts message 1 so the ticks are cleared and the rows redrawn.
 */
package cn.jalmevex.qingdaofu.activity.appmgr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.AppMgrUtil;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.Constants;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppBackUpActivity extends Activity {
	private TextView appmgr_backup_info;
	private Button backup_app_bottom_btn;
	private ListView app_listview;
	private LinearLayout nothing_app_layout;
	private LinearLayout appmgr_backup_bottom_layout;
	/**
	 * Apps returned by getAllUserApps; list positions, tick-map keys and adapter rows all index
	 * into this same list.
	 */
	private List<PackageInfo> appList;
	/**
	 * Apps ticked by the user, in tap order; holds the same PackageInfo objects taken from
	 * appList, so remove() finds the one added earlier.
	 */
	private List<PackageInfo> backupApp;
	/**
	 * Position to ticked state; after the first tap the adapter holds this same map and reads its
	 * ticks from it.
	 */
	private Map<Integer, Boolean> isSelected_tmp;
	/** Each app's size by package name, filled by the loading thread before message 0. */
	private Map<String, Long> appSizes = new HashMap<String, Long>();
	private AppBackupAdapter adapter;
	private AppMgrUtil appMgrUtil;
	private Button submit_bottom_btn;
	private ProgressDialog dialog;
	/**
	 * Built while the activity is constructed on the main thread, so messages sent from the worker
	 * threads are handled on the UI thread.
	 */
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	// Message 0 comes from getAllApp once appList and appSizes are complete.
        	if(msg.what == 0){
            	adapter = new AppBackupAdapter(AppBackUpActivity.this, appList);
        		app_listview.setAdapter(adapter);
        		// Every position gets a key because the click listener unboxes
        		// isSelected_tmp.get(position); a missing key would make that comparison throw.
        		for(int i = 0; i < appList.size(); i ++) {
        			isSelected_tmp.put(i, false);            
        		}
        		// The count banner and bottom bar appear only when at least one app was found;
        		// otherwise the empty-state layout is shown instead.
        		if(appList.size() > 0){
    				appmgr_backup_bottom_layout.setVisibility(View.VISIBLE);
					appmgr_backup_info.setText(getString(R.string.appmgr_backup_cnt_text, appList.size()));
        		} else {
        			nothing_app_layout.setVisibility(View.VISIBLE);
    				appmgr_backup_bottom_layout.setVisibility(View.GONE);
        		}
        	}
        	if(msg.what == 1){
       			ViewUtil.showMessage(AppBackUpActivity.this, getString(R.string.appmgr_backup_finish));
       			// backup() emptied backupApp, so the ticks are cleared with it.
       			for(int i = 0; i < appList.size(); i ++) {
       				isSelected_tmp.put(i, false);
       			}
       			adapter.notifyDataSetChanged();
        	}
        	// Closes whichever progress dialog getAllApp or backup opened before posting.
        	if(dialog != null){
        		dialog.dismiss();
        	}
        }
	};
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appmgr_backup);
        CommonService.goBack(this, R.string.app_backup);
        appMgrUtil = new AppMgrUtil(this);
        backup_app_bottom_btn = (Button)findViewById(R.id.backup_app_bottom_btn);
        backup_app_bottom_btn.setText(getString(R.string.backup_app_btn_text));
        // Opens ApkMgrActivity with the extra path_flag set to "1".
        backup_app_bottom_btn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AppBackUpActivity.this, ApkMgrActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("path_flag", "1");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
        
        submit_bottom_btn = (Button)findViewById(R.id.submit_bottom_btn);
        submit_bottom_btn.setText(getString(R.string.onekey_backup));
        submit_bottom_btn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
		    	// The confirmation appears only with a selection, and its message includes the
		    	// count, e.g. three ticked apps give a count of 3.
		    	if(backupApp.size() > 0){
		    		MyAlertDialog.Builder builder = new MyAlertDialog.Builder(AppBackUpActivity.this);
		    		builder.setTitle(getString(R.string.dialog_prompt_info));
		    		builder.setMessage(getString(R.string.appmgr_backup_dialog_text, backupApp.size()));
		    		builder.setPositiveButton(getString(R.string.dialog_confirm_btn), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				backup();
		    			}
		        	});    			
		            builder.setNegativeButton(getString(R.string.dialog_cancel_btn), null);
		            builder.show();
		    	} else {
		    		ViewUtil.showMessage(AppBackUpActivity.this, getString(R.string.select_app));
		    	}
			}
		});
        
        appmgr_backup_info = (TextView)findViewById(R.id.appmgr_backup_info);
        nothing_app_layout = (LinearLayout)findViewById(R.id.nothing_app_layout);
        appmgr_backup_bottom_layout = (LinearLayout)findViewById(R.id.appmgr_backup_bottom_layout);
        // Hidden until message 0 reports at least one app.
        appmgr_backup_bottom_layout.setVisibility(View.GONE);
        
        app_listview = (ListView)findViewById(R.id.app_listview);
        ViewUtil.addFooterView(this, app_listview);
    	isSelected_tmp = new HashMap<Integer,Boolean>();
    	app_listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flips the tapped row: tapping row 2 once stores true and adds appList.get(2);
				// tapping it again stores false and removes that same object.
				if(isSelected_tmp.get(position) == true){
					isSelected_tmp.put(position, false);
					if(backupApp.size() > 0){
						backupApp.remove(appList.get(position));
					}
				} else {
					isSelected_tmp.put(position, true);
					backupApp.add(appList.get(position));
				}
				// From here on the adapter reads the activity's own tick map rather than the
				// all-false map built in its init().
				adapter.setIsSelected(isSelected_tmp);
				adapter.notifyDataSetChanged();
			}
		});
        // Must exist before any tap or confirm, since both read it.
        backupApp = new ArrayList<PackageInfo>();
        getAllApp(0);
    }

	/**
	 * Shows a non-cancelable progress dialog, then queries each app's size in turn on a worker
	 * thread before posting message 0.
	 */
	public void getAllApp(final int what) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			public void run() {
				appList = appMgrUtil.getAllUserApps();
				for (PackageInfo info : appList) {
					long appSize = 0;
					try {
						 // Starts a size query; the result arrives asynchronously in
						 // appMgrUtil.app_size, signalled by appMgrUtil.flag.
						 appMgrUtil.getPkgSize(info.applicationInfo.packageName);
						 // wait until the size query has delivered its result
						 while(!appMgrUtil.flag){
							 // Polls in 1 ms steps so the loop does not spin without pause.
							 Thread.sleep(1);
						 }
						 appSize = appMgrUtil.app_size;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Stored even when the query threw and the size stayed 0, so getView's
					// unboxing of appSizes.get finds an entry for every listed app.
					appSizes.put(info.applicationInfo.packageName, appSize);
				}
	            handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * Copies the selected apps on a worker thread behind a non-cancelable progress dialog, then
	 * posts message 1.
	 */
	public void backup() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_backup));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			public void run() {
				for (PackageInfo info : backupApp) {
					String package_name = info.applicationInfo.packageName;
					String apkfile = info.applicationInfo.sourceDir;
					String backupPath = Constants.BACKUP_APP_PATH;
					// The source is the installed APK path from sourceDir; every copy goes into
					// the same Constants.BACKUP_APP_PATH folder.
					CommonUtil.backup(apkfile, backupPath);
					Log.v("AppBackupActivity", "---" + package_name + "----");
				}
	            // Emptied so the next round starts with no selection, matching the ticks the
	            // handler resets.
	            backupApp.clear();
	            handler.sendEmptyMessage(1);
			}
		}.start();
	}

	/**
	 * Draws one row per PackageInfo, with a checkbox whose state comes from isSelected.
	 */
	public class AppBackupAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private List<PackageInfo> list;
		public Map<Integer, Boolean> isSelected;
		public AppBackupAdapter(Context context, List<PackageInfo> list) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
			// Starts with an all-false map sized to the list, so getView can unbox a tick for
			// every row before any tap hands over the activity's map.
			init();
		}

		public void setIsSelected(Map<Integer, Boolean> isSelected) {
			this.isSelected = isSelected;
		}

		public void init() {
			isSelected = new HashMap<Integer, Boolean>();
			for (int i = 0; i < list.size(); i++) {
				isSelected.put(i, false);
			}
		}

		private PackageInfo getPackageInfo(int i) {
			return list.get(i);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only when no recycled view is offered; its child views are cached
			// in a ViewHolder stored as the view's tag and reused on later binds.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.appmgr_backup_item,
						null);
				holder.app_icon_imageview = (ImageView) convertView
						.findViewById(R.id.app_icon_imageview);
				holder.app_name_textview = (TextView) convertView
						.findViewById(R.id.app_name_textview);
				holder.app_size_textview = (TextView) convertView
						.findViewById(R.id.app_size_textview);
				holder.app_version_textview = (TextView) convertView
						.findViewById(R.id.app_version_textview);
				holder.item_checkbox = (CheckBox) convertView
						.findViewById(R.id.item_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Icon and label are loaded from PackageManager on every bind, not cached.
			PackageManager pm = mContext.getPackageManager();
			PackageInfo packageInfo = getPackageInfo(position);
			final ApplicationInfo appInfo = packageInfo.applicationInfo;
			Drawable icon = appInfo.loadIcon(pm);
			String appName = appInfo.loadLabel(pm).toString();
			String packageName = appInfo.packageName;
			String versionCode = packageInfo.versionName;

			holder.app_icon_imageview.setImageDrawable(icon);
			holder.app_name_textview.setText(appName);
			String version = getString(R.string.app_version) + versionCode;
			holder.app_version_textview.setText(version);
			// Relies on getAllApp having stored a size for every package in the list.
			long appSize = appSizes.get(packageName);
			String size_text = getString(R.string.app_size) + CommonUtil.convertStorage(appSize);
			holder.app_size_textview.setText(size_text);
			
			holder.item_checkbox.setChecked(isSelected.get(position));
			// Not clickable, so taps go to the list's item-click listener, which alone changes the
			// tick.
			holder.item_checkbox.setClickable(false);
			return convertView;
		}
		
	}
	
	/**
	 * Caches one row's child views so getView need not look them up again on a recycled row.
	 */
	@SuppressWarnings("unused")
	public class ViewHolder {
		public ImageView app_icon_imageview;
		public TextView app_name_textview;
		public TextView app_size_textview;
		public TextView app_version_textview;
		public CheckBox item_checkbox;		
	}
	
	/**
	 * Reports the pause to AppConfig after the framework call.
	 */
	@Override
	public void onPause() {
		super.onPause();
		AppConfig.onPause(this);
	}

	/**
	 * Reports the resume to AppConfig after the framework call.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppConfig.onResume(this);
	}
}
