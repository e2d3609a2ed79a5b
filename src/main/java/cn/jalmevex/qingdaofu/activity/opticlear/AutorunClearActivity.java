/*
 * Shows the receiver entries that OptiSystemUtil reports for user apps and lets the user disable
 * or re-enable them, one row at a time or all at once. Loading runs on a worker thread, which
 * sorts the list and posts message 0; each change runs on a worker thread that posts message 2,
 * and the handler then re-sorts and redraws. Statuses "0" and "1" count as enabled and "2" as
 * disabled. Entries whose safe status is set are skipped by the bulk action and cannot be toggled
 * in their row; the lock button sets and clears that status through a filter list of type "2".
 * Changes are allowed only when RootUtil reports root.
 */
package cn.jalmevex.qingdaofu.activity.opticlear;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.OptiClearSystemService;
import cn.jalmevex.qingdaofu.service.OptiSystemUtil;
import cn.jalmevex.qingdaofu.service.info.BroadcatAppInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ListComparator;
import cn.jalmevex.qingdaofu.util.RootUtil;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.util.Collections;
import java.util.List;

/**
 * @ClassName: AutorunClearActivity.java
 * @Description：管理开机自动启动软件
 */
public class AutorunClearActivity extends Activity{
	/**
	 * 自启动应用列表
	 */
	private ListView autorun_clear_listview;
	/**
	 * 一键立即禁止所有自动启动软件
	 */
	private Button clear_autorun_bottom_btn;
	/**
	 * 自启动应用个数说明
	 */
	private TextView opti_autorun_info;
	/**
	 * 存在自启动应用时显示信息的页面
	 */
	private RelativeLayout autorun_app_info_layout;
	/**
	 * 没有自启动应用时的页面
	 */
	private RelativeLayout no_autorun_app_layout;
	
	private PackageManager mPackageManager = null;
	
	/**
	 * Filled by the loading thread, then read and changed both by worker threads and by the UI
	 * thread through the adapter and handler; getView reads rows from it by position.
	 */
	private List<BroadcatAppInfo> broadcatAppInfoList;
	
	private AppAutorunAdapter adapter;
	
	/**
	 * Holds the progress dialog now in use; setAllComponentEnabled replaces it, row clicks reuse
	 * it, and the handler dismisses it after every message.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Read once in onCreate; every change path checks it first and only shows a message when it is
	 * false.
	 */
	private boolean haveRoot = false;		//判断手机是否已经root
	
	private OptiSystemUtil optiSystemUtil;
	
	private OptiClearSystemService optiClearSystemService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.opti_autorun_clear);
        haveRoot = RootUtil.haveRoot();
        CommonService.goBack(this, R.string.opti_autorun_clear);
        
        optiClearSystemService = new OptiClearSystemService();
        
        autorun_clear_listview = (ListView) findViewById(R.id.autorun_clear_listview);
        ViewUtil.addFooterView(this, autorun_clear_listview);
        						
        clear_autorun_bottom_btn = (Button) findViewById(R.id.clear_autorun_bottom_btn);
        clear_autorun_bottom_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!haveRoot){
					ViewUtil.showMessage(AutorunClearActivity.this, getString(R.string.no_haveroot_info));
				}else{
					setAllComponentEnabled();
				}
			}
		});
        
        opti_autorun_info = (TextView) findViewById(R.id.opti_autorun_info);
        autorun_app_info_layout = (RelativeLayout) findViewById(R.id.autorun_app_info_layout);
        no_autorun_app_layout = (RelativeLayout) findViewById(R.id.no_autorun_app_layout);
        
        mPackageManager = getPackageManager();
    	optiSystemUtil = new OptiSystemUtil(this);
    	// The dialog cannot be cancelled, so it blocks the screen until the handler dismisses it
    	// on message 0.
    	dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
        // Querying and sorting run off the UI thread; message 0 hands the finished list to the
        // handler, which touches the views.
        new Thread(){
			@Override
			public void run() {
				broadcatAppInfoList = optiSystemUtil.getUserBroadcatList();
				ListComparator cmp = new ListComparator("status");
		        Collections.sort(broadcatAppInfoList,cmp);
				handler.sendEmptyMessage(0);
			}
		}.start();
        
    }
	
	/**
	 * Disables every entry that is still enabled and not protected, then posts message 2 to
	 * re-sort and redraw, which also dismisses the new dialog.
	 */
	public void setAllComponentEnabled(){
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_text));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread(){
			@Override
			public void run() {
				for(final BroadcatAppInfo broadcatAppInfo : broadcatAppInfoList){
					final ResolveInfo resolveInfo = broadcatAppInfo.getResolveInfo();
					String status = broadcatAppInfo.getStatus();
					boolean safeStatus = broadcatAppInfo.isSafeStatus();
					// Protected entries are left alone. Of the others only statuses "0" and "1"
					// change, so "2" entries get no second disable call.
					if(!safeStatus){
						if("0".equals(status) || "1".equals(status)){
							optiSystemUtil.setUserEnableBroadcat(resolveInfo, false);
							broadcatAppInfo.setStatus("2");
						}
					}
				}
				handler.sendEmptyMessage(2);
			}
		}.start();
	}
	
	 
	/**
	 * Created as a field while the activity is built on the main thread, so its messages run on
	 * the main thread and may update views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// Without root the list still loads and is shown; the dialog only warns that
				// changes will be refused.
				if(!haveRoot){
					MyAlertDialog.Builder builder = new MyAlertDialog.Builder(AutorunClearActivity.this);
					builder.setMessage(getString(R.string.no_haveroot_info));
					builder.setTitle(getString(R.string.dialog_prompt_info));
		            builder.setPositiveButton(getString(R.string.dialog_confirm_btn), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            });
		            builder.create().show();
				}
				// Counts the enabled entries for the summary text. For statuses "0", "1", "2", "1"
				// the loop gives 3.
				int apps = 0;
				if(broadcatAppInfoList.size() > 0){
					for(BroadcatAppInfo broadcatAppInfo : broadcatAppInfoList){
						String status = broadcatAppInfo.getStatus();
						if("0".equals(status) || "1".equals(status)){
							apps++;
						}
					}
					adapter = new AppAutorunAdapter(AutorunClearActivity.this);
					autorun_clear_listview.setAdapter(adapter);
				}else{
					// An empty list swaps to the empty layout and never creates an adapter, and
					// the summary then shows 0.
					autorun_app_info_layout.setVisibility(View.GONE);
					no_autorun_app_layout.setVisibility(View.VISIBLE);
				}
				String info = getString(R.string.opti_autorun_info,apps);
				opti_autorun_info.setText(info);
			}
			// Sent after any enable or disable: the list is re-sorted on the "status" key so
			// changed rows move, and the adapter rebuilds every row.
			if(msg.what == 2){
				ListComparator cmp = new ListComparator("status");
		        Collections.sort(broadcatAppInfoList,cmp);
		        adapter.notifyDataSetChanged();
			}
			// Runs after either message, so each dialog shown before a worker thread starts is
			// closed here.
			if(dialog != null){
				dialog.dismiss();
			}
		};
	};
	
	
	/**
	 * Builds a row per entry from the shared list; getItem and getItemId are not used by getView,
	 * which reads the list by position.
	 */
	private class AppAutorunAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		public AppAutorunAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return broadcatAppInfoList.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		
		
		/**
		 * Inflates a new row on each call without reusing convertView. The listeners capture this
		 * row's views and its BroadcatAppInfo, so clicks change that entry directly.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final BroadcatAppInfo broadcatAppInfo = broadcatAppInfoList.get(position);
			boolean safeStatus = broadcatAppInfo.isSafeStatus();
			String status = broadcatAppInfo.getStatus();
			final ResolveInfo resolveInfo = broadcatAppInfo.getResolveInfo();
			ApplicationInfo appInfo = resolveInfo.activityInfo.applicationInfo;
			final String appName = appInfo.loadLabel(mPackageManager).toString();
			final String pkgName = appInfo.packageName;
			Drawable appIcon = appInfo.loadIcon(mPackageManager);
			View autorunRowView = mInflater.inflate(R.layout.opti_autorun_clear_item, null);
			ImageView app_icon_imageview = (ImageView) autorunRowView.findViewById(R.id.app_icon_autorun_imageview);
			app_icon_imageview.setImageDrawable(appIcon);
			TextView app_name_autorun_textview = (TextView) autorunRowView.findViewById(R.id.app_name_autorun_textview);
			app_name_autorun_textview.setText(appName);
			final TextView app_autorun_textview = (TextView) autorunRowView.findViewById(R.id.app_autorun_textview);
			app_autorun_textview.setText(getString(R.string.app_autorun_info));
			final ImageButton autorun_lock_imagebutton = (ImageButton) autorunRowView.findViewById(R.id.autorun_lock_imagebutton);
			
			final TextView app_autorun_status_textview = (TextView) autorunRowView.findViewById(R.id.app_autorun_status_textview);
			final Button item_clear_autorun_btn = (Button) autorunRowView.findViewById(R.id.item_clear_autorun_btn);
			//申请状态为自动启动时
			if("0".equals(status) || "1".equals(status)){
				item_clear_autorun_btn.setText(getString(R.string.item_clear_autorun_close));
				app_autorun_status_textview.setVisibility(View.GONE);
				autorun_lock_imagebutton.setVisibility(View.VISIBLE);
				// Setting the flags clears the strike-through that a disabled row draws, since the
				// Paint setting may carry over.
				app_autorun_textview.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			}
			//已经禁止了自动启动
			else if("2".equals(status)){
				item_clear_autorun_btn.setText(getString(R.string.item_clear_autorun_open));
				app_autorun_status_textview.setText(getString(R.string.autorun_closed));
				app_autorun_status_textview.setVisibility(View.VISIBLE);
				autorun_lock_imagebutton.setVisibility(View.GONE);
				app_autorun_textview.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 
			}
			
			item_clear_autorun_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(!haveRoot){
						ViewUtil.showMessage(AutorunClearActivity.this, getString(R.string.no_haveroot_info));
					}else{
						// Status is read at click time, not taken from the value captured when the
						// row was built, because a thread or an earlier click may have changed it.
						String currentStatus =  broadcatAppInfo.getStatus();
						if("0".equals(currentStatus) || "1".equals(currentStatus)){
							// Reuses the current dialog field; the handler dismisses it when the
							// worker thread posts message 2.
							dialog.setMessage(getString(R.string.opti_dialog_text));
							dialog.setIndeterminate(true);
							dialog.setCancelable(false);
							dialog.show();
							new Thread(){
								@Override
								public void run() {
									optiSystemUtil.setUserEnableBroadcat(resolveInfo, false);
									broadcatAppInfo.setStatus("2");
									handler.sendEmptyMessage(2);
								}
							}.start();
							// The row shows the new state at once, before the worker thread
							// finishes; the redraw on message 2 then rebuilds it from the stored
							// status.
							item_clear_autorun_btn.setText(getString(R.string.item_clear_autorun_open));
							app_autorun_status_textview.setText(getString(R.string.autorun_closed));
							app_autorun_status_textview.setVisibility(View.VISIBLE);
							autorun_lock_imagebutton.setVisibility(View.GONE);
							app_autorun_textview.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 
						}
						//点击重新开启
						else if("2".equals(currentStatus)){
							dialog.setMessage(getString(R.string.opti_dialog_text));
							dialog.setIndeterminate(true);
							dialog.setCancelable(false);
							dialog.show();
							new Thread(){
								@Override
								public void run() {
									optiSystemUtil.setUserEnableBroadcat(resolveInfo, true);
									// A re-enabled entry is stored as "1", so it counts as enabled
									// again and the bulk action may disable it later unless it is
									// protected.
									broadcatAppInfo.setStatus("1");
									handler.sendEmptyMessage(2);
								}
							}.start();
							item_clear_autorun_btn.setText(getString(R.string.item_clear_autorun_close));
							app_autorun_status_textview.setVisibility(View.GONE);
							autorun_lock_imagebutton.setVisibility(View.VISIBLE);
							// Re-enabling also tries to add the package to the type "2" filter
							// list; only when that returns true does the row lock, which marks the
							// entry safe and greys out the button.
							boolean flag = optiClearSystemService.addFilterApp(AutorunClearActivity.this, pkgName, "2");
							if(flag){
								autorun_lock_imagebutton.setImageResource(R.drawable.item_autorun_locked);
								broadcatAppInfo.setSafeStatus(true);
								item_clear_autorun_btn.setClickable(false);
								item_clear_autorun_btn.setTextColor(mContext.getResources().getColor(R.color.gray));
							}
							app_autorun_textview.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); 
						}
					}
				}
			});
			
			// Applied after the status branches, so a protected row always shows the locked icon
			// with a grey, unclickable button, whatever its status.
			if(safeStatus){
				autorun_lock_imagebutton.setImageResource(R.drawable.item_autorun_locked);
				item_clear_autorun_btn.setClickable(false);
				item_clear_autorun_btn.setTextColor(mContext.getResources().getColor(R.color.gray));
			}else{
				autorun_lock_imagebutton.setImageResource(R.drawable.item_autorun_lock);
				item_clear_autorun_btn.setClickable(true);
				item_clear_autorun_btn.setTextColor(mContext.getResources().getColor(R.color.grid_text_color));
			}
			
			// Toggles protection. In-memory state and the row change only when the filter list
			// call returns true, so a failed call leaves the row as it was.
			autorun_lock_imagebutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean safeStatus =  broadcatAppInfo.isSafeStatus();
					System.out.println("保护锁状态---safeStatus=" + safeStatus);
					if(safeStatus){
						boolean flag = optiClearSystemService.deleteFilterApp(AutorunClearActivity.this, pkgName, "2");
						if(flag){
							broadcatAppInfo.setSafeStatus(false);
							autorun_lock_imagebutton.setImageResource(R.drawable.item_autorun_lock);
							item_clear_autorun_btn.setClickable(true);
							item_clear_autorun_btn.setTextColor(mContext.getResources().getColor(R.color.grid_text_color));
							ViewUtil.showMessage(AutorunClearActivity.this, getString(R.string.app_lock_info,appName));
						}
					}else{
						boolean flag = optiClearSystemService.addFilterApp(AutorunClearActivity.this, pkgName , "2");
						if(flag){
							autorun_lock_imagebutton.setImageResource(R.drawable.item_autorun_locked);
							broadcatAppInfo.setSafeStatus(true);
							item_clear_autorun_btn.setClickable(false);
							item_clear_autorun_btn.setTextColor(mContext.getResources().getColor(R.color.gray));
							ViewUtil.showMessage(AutorunClearActivity.this, getString(R.string.app_locked_info,appName));
						}
					}
				}
			});
			
			return autorunRowView;
		}
	}
	
	/**
	 * AppConfig is told of each pause and resume of this screen.
	 */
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
