/*
 * Lists user apps that can be moved between internal storage and external media, each with its
 * size and a move button. getAllApp keeps only apps for which checkMove returns 0 or more, wraps
 * each with that flag in a MoveAppInfo, loads their sizes on a worker thread and posts message 0.
 * With root, the row button calls moveApp, which runs movePackage on a worker thread, updates the
 * moved app's flag on success and posts message 1 so the result is shown and the rows redrawn.
 * Without root, or for any other flag, the button opens the app's system details screen.
 */
package cn.jalmevex.qingdaofu.activity.appmgr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.AppMgrUtil;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.info.MoveAppInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.RootUtil;
import cn.jalmevex.qingdaofu.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppMoveActivity extends Activity {
    /**
     * Passed to movePackage as the target; after a successful move to MOVE_INTERNAL the app's flag
     * becomes 0, after any other target it becomes 1.
     */
    public static final int MOVE_INTERNAL = 0x0001;
    public static final int MOVE_EXTERNAL_MEDIA = 0x0002;
    private ListView app_listview;
	private TextView appmgr_move_info;
	private LinearLayout nothing_app_layout;
	private List<PackageInfo> appList;
	/**
	 * Only the apps checkMove accepted, each with its current move flag.
	 */
	private List<MoveAppInfo> moveAppList;
	/** Each listed app's size by package name, filled by the loading thread before message 0. */
	private Map<String, Long> appSizes = new HashMap<String, Long>();
	private AppMoveAdapter adapter;
	private AppMgrUtil appMgrUtil;
	private ProgressDialog dialog;
	/**
	 * Read once in onCreate; decides whether a button moves the app directly or opens its details
	 * screen.
	 */
	private boolean haveRoot = false;
	/**
	 * Written by the move thread before it posts message 1; the handler treats 0 as success.
	 */
	private int moveRes = -1;
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == 0){
        		// With no movable apps no adapter is set, and the list is hidden in favour of the
        		// empty-state layout.
        		if(moveAppList.size() > 0){
                	adapter = new AppMoveAdapter(AppMoveActivity.this, moveAppList);
            		app_listview.setAdapter(adapter);
            		String moveInfo = getString(R.string.app_move_info, moveAppList.size());
            		appmgr_move_info.setText(moveInfo);
        		} else {
        			app_listview.setVisibility(View.GONE);
            		nothing_app_layout.setVisibility(View.VISIBLE);
        		}
        	}
        	if(msg.what == 1){
        		if(moveRes == 0) {
            		ViewUtil.showMessage(AppMoveActivity.this, getString(R.string.dialog_app_move_success));        			
        		} else {
            		ViewUtil.showMessage(AppMoveActivity.this, getString(R.string.dialog_app_move_fail));        			
        		}
            	// Redraws the rows so a changed flag shows the opposite button label.
            	adapter.notifyDataSetChanged();
        	}
        	if(dialog != null){
        		dialog.dismiss();
        	}
        }
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appmgr_move);
        CommonService.goBack(this, R.string.app_move);
        haveRoot = RootUtil.haveRoot();
        // Must run before getAllApp, whose thread adds to the moveAppList created here.
        init();
        getAllApp();
    }
	
	public void init() {
        appMgrUtil = new AppMgrUtil(this);
        appList = new ArrayList<PackageInfo>();
        moveAppList = new ArrayList<MoveAppInfo>();
        app_listview = (ListView)findViewById(R.id.app_listview);
        ViewUtil.addFooterView(this, app_listview);
        appmgr_move_info = (TextView)findViewById(R.id.appmgr_move_info);
        nothing_app_layout = (LinearLayout)findViewById(R.id.nothing_app_layout);
	}
	
	public void getAllApp() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			public void run() {
				appList = appMgrUtil.getAllUserApps();
				for (PackageInfo info : appList) {
					ApplicationInfo appInfo = info.applicationInfo;
					// A result below 0 drops the app: -1 leaves it out, while 0 or 1 lists it with
					// that flag.
					int falg = appMgrUtil.checkMove(appInfo);
		       		if(falg > -1){
		       			MoveAppInfo moveAppInfo = new MoveAppInfo();
		       			moveAppInfo.setMoveFlag(falg);
		       			moveAppInfo.setPackageInfo(info);
		       			moveAppList.add(moveAppInfo);
		       			long appSize = 0;
		       			try {
		       				// Sizes are queried only for listed apps, which are the only ones the
		       				// adapter looks up.
		       				appMgrUtil.getPkgSize(appInfo.packageName);
		       				// wait until the size query has delivered its result
		       				while(!appMgrUtil.flag){
		       					// Waits in 1 ms steps for appMgrUtil.flag before reading app_size.
		       					Thread.sleep(1);
		       				}
		       				appSize = appMgrUtil.app_size;
		       			} catch (Exception e) {
		       				e.printStackTrace();
		       			}
		       			// Stored even when the query threw and the size stayed 0, so getView's
		       			// unboxing finds an entry.
		       			appSizes.put(appInfo.packageName, appSize);
		       		}
				}
	            handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * Shows a non-cancelable progress dialog and performs the move off the UI thread.
	 */
	public void moveApp(final String sPackageName, final int flag) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.dialog_app_move));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			public void run() {
                moveRes = appMgrUtil.movePackage(sPackageName, flag);
                if(moveRes == 0){
    				// Matches by package name: after a successful move to MOVE_EXTERNAL_MEDIA the
    				// entry's flag becomes 1, so its button then offers the move back.
    				for (MoveAppInfo moveAppInfo : moveAppList) {
    					PackageInfo info = moveAppInfo.getPackageInfo();
    					String pkgName_tmp = info.applicationInfo.packageName;
    					if(pkgName_tmp.equals(sPackageName)){
    						if(flag == MOVE_INTERNAL){
    							moveAppInfo.setMoveFlag(0);
    						} else {
    							moveAppInfo.setMoveFlag(1);	    						
    						}
    					}
    				}
                }
	            handler.sendEmptyMessage(1);
			}
		}.start();
	}
	
	/**
	 * Draws one row per MoveAppInfo, choosing the button's label and action from its flag.
	 */
	public class AppMoveAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private List<MoveAppInfo> list;
		public AppMoveAdapter(Context context, List<MoveAppInfo> list){
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
		}
		
		private MoveAppInfo getMoveAppInfo(int i) {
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.appmgr_move_item,
						null);
				holder.app_icon_imageview = (ImageView) convertView
						.findViewById(R.id.app_icon_imageview);
				holder.app_name_textview = (TextView) convertView
						.findViewById(R.id.app_name_textview);
				holder.app_size_textview = (TextView) convertView
						.findViewById(R.id.app_size_textview);
				holder.app_version_textview = (TextView) convertView
						.findViewById(R.id.app_version_textview);
				holder.item_move_btn = (Button) convertView.findViewById(R.id.item_move_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PackageManager pm = mContext.getPackageManager();
			MoveAppInfo moveAppInfo = getMoveAppInfo(position);
			final int moveFlag = moveAppInfo.getMoveFlag();
			PackageInfo packageInfo = moveAppInfo.getPackageInfo();
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			Drawable icon = appInfo.loadIcon(pm);
			String appName = appInfo.loadLabel(pm).toString();
			final String packageName = appInfo.packageName;
			String versionCode = packageInfo.versionName;

			holder.app_icon_imageview.setImageDrawable(icon);
			holder.app_name_textview.setText(appName);
			String version = getString(R.string.app_version) + versionCode;
			holder.app_version_textview.setText(version);
			long appSize = appSizes.get(packageName);
			String size_text = getString(R.string.app_size) + CommonUtil.convertStorage(appSize);
			holder.app_size_textview.setText(size_text);
			// Flag 0 gets the move-to-sdcard label, flag 1 the move-to-internal label, and any
			// other flag hides the button.
			if(moveFlag == 0){
				holder.item_move_btn.setText(getString(R.string.app_move_to_sdcard));
			} else if(moveFlag == 1){
				holder.item_move_btn.setText(getString(R.string.app_move_to_internal));				
			} else {
				holder.item_move_btn.setVisibility(View.GONE);
			}
			// Set on every bind so the listener captures this row's current flag and package name.
			holder.item_move_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(moveFlag == 0){
		    			if (haveRoot) {
		        			moveApp(packageName, MOVE_EXTERNAL_MEDIA);                   			
		        		} else {
		    				CommonUtil.showInstalledAppDetails(AppMoveActivity.this, packageName);
		        		}
					}else if(moveFlag == 1){
		    			if (haveRoot) {
		        			moveApp(packageName, MOVE_INTERNAL);                   			
		        		} else {
		    				CommonUtil.showInstalledAppDetails(AppMoveActivity.this, packageName);
		        		}
					} else {
	    				CommonUtil.showInstalledAppDetails(AppMoveActivity.this, packageName);
					}
				}
			}); 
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
		public Button item_move_btn;		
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
