/*
 * Scans a storage root for .apk files on a background thread and shows them in a selectable list
 * that can be installed or deleted. The root is either the backup directory or the external
 * storage root, chosen by the "path_flag" intent extra. Worker threads never touch views; they
 * post messages to the handler: 0 for the directory being scanned, 1 for each parsed apk, 2 when
 * the scan ends, 3 after deletion, 4 after installation. Installed status comes from package names
 * collected before the scan starts. Install and delete act only after message 2 has set
 * isScanFinish and at least one item is selected.
 */
package cn.jalmevex.qingdaofu.activity.appmgr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.ApkFileUtil;
import cn.jalmevex.qingdaofu.service.AppMgrUtil;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.info.ApkInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.Constants;
import cn.jalmevex.qingdaofu.util.RootUtil;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApkMgrActivity extends Activity {
	
	private Bundle bundle;
	private String sdcardPath;								//apk所在的根目录
	private TextView apkmgr_info;							//apk文件信息
	private LinearLayout none_apk_layout;					//未扫描到安装包时的空布局提示
	private ListView apk_listview;							//apk列表
	private Button install_bottom_btn, clear_bottom_btn;	//安装、删除按钮
	private ApkFileUtil apkFileUtil;						//获取应用的Info信息
	/**
	 * The adapter keeps this same list reference, so adding or removing entries and then calling
	 * notifyDataSetChanged is what refreshes the rows.
	 */
	private List<ApkInfo> apkList;							//获取的app列表
	/**
	 * Holds the same ApkInfo objects as apkList; the item click listener keeps membership here in
	 * step with each item's selected flag.
	 */
	private List<ApkInfo> selApkList;						//选中的app列表
	private List<String> filterDir;							//过滤的目录
	private List<String> filterMatches;						//过滤的正则表达式
	/**
	 * Filled on the scan thread before scanSdcard runs, so every found apk can be checked for
	 * installed status by package name.
	 */
	private List<String> installApps;						//手机中已安装的apk
	
	/**
	 * Sum of file lengths of the apks that parsed to a non-null ApkInfo during the scan.
	 */
	private long apkListSize = 0;							//获取到的文件总大小
	
	private AppMgrUtil appMgrUtil;
	private ApkMgrAdapter adapter;
	
	private boolean haveRoot = false;						//是否有root权限
	private SharedPreferences sharedata;
	/**
	 * Read from the "data" preferences with default 1; together with root it selects command-line
	 * installation in install().
	 */
	private int sys_confirm;
	private ProgressDialog dialog;
	
	private boolean isScanFinish = false;					//扫描是否完成
	
	/**
	 * Created as a field while the activity is constructed on the main thread, so messages posted
	 * from worker threads are handled there and may update views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				String path = (String)msg.obj;
				apkmgr_info.setText(getString(R.string.scanning) + path);
			}
			
			//获取到apk更新列表
			if(msg.what == 1){
				ApkInfo apkInfo = (ApkInfo)msg.obj;
				apkList.add(apkInfo);
				// The adapter is created when the first apk arrives, not in init; if nothing is
				// found, the list never gets an adapter.
				if(adapter == null){
					adapter = new ApkMgrAdapter(ApkMgrActivity.this, apkList);
					apk_listview.setAdapter(adapter);
				}else{
					apk_listview.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					apk_listview.setVisibility(View.VISIBLE);
				}
			}
			
			//扫描完成
			if(msg.what == 2){
				scanFinish();
				isScanFinish = true;
			}
			
			//删除apk后更新界面
			if(msg.what == 3){
				// Holds only entries whose files were actually removed; removeAll drops them from
				// both lists by equals.
				List<ApkInfo> deleted = (List<ApkInfo>)msg.obj;
				apkList.removeAll(deleted);
				selApkList.removeAll(deleted);
				adapter.notifyDataSetChanged();
			}
			
			//安装完成后更新界面
			if(msg.what == 4){
				adapter.notifyDataSetChanged();
			}
			
			// Runs for every message code, including 0 and 1; the dialog is only created by the
			// install and delete actions.
			if(dialog != null){
				dialog.dismiss();
			}
		}
	};
	
	/**
	 * 扫描完成后更新底部文件个数和大小
	 */
	public void scanFinish(){
		// Example: 3 apks totalling 5242880 bytes give a text built from 3 and
		// convertStorage(5242880); with 0 apks the list is hidden, the empty layout shown, and the
		// text still reports 0.
		int apkCnt = apkList.size();
		
		if(apkCnt <= 0){
			apk_listview.setVisibility(View.GONE);
			none_apk_layout.setVisibility(View.VISIBLE);
		}
		apkmgr_info.setText(getString(R.string.apk_file_cnt_text, apkCnt, 
				CommonUtil.convertStorage(apkListSize)));
	}
	
	/**
	 * 安装apk文件
	 */
	public void install(){
		// Runs on the worker thread started by the install button; the message 4 sent after it
		// returns refreshes the rows and dismisses the dialog.
		ApkFileUtil apkFileUtil = new ApkFileUtil(this);
		// With root and sys_confirm 1, installCmd returning 0 counts as success, and every apkList
		// entry with the same package name is marked installed, so several files of one package
		// all get the badge.
		if(haveRoot && sys_confirm == 1){
			for(int i=0; i<selApkList.size(); i++){
				ApkInfo info = selApkList.get(i);
				String name = info.getName();
				String filePath = info.getFilePath();
				
				int ret = apkFileUtil.installCmd(filePath);
				if(ret == 0){
					Log.v("ApkMgrActivity", getString(R.string.installed_apk, name));
					//更新扫描结果中上面信息
					for(ApkInfo apkInfo : apkList) {
						String packageName = apkInfo.getPackageName();
						if(packageName.equals(info.getPackageName())){
							apkInfo.setInstalled(true);
						}
					}
				}else{
					Log.v("ApkMgrActivity", getString(R.string.install_fail_apk, name));
				}
			}
		}else{
			// Otherwise each selected file is handed to the system installer through an
			// ACTION_VIEW intent with the apk MIME type; the result is not awaited, so installed
			// flags are not changed here.
			for(int i=0; i<selApkList.size(); i++){
				ApkInfo info = selApkList.get(i);
				String filePath = info.getFilePath();
				Uri uri = Uri.fromFile(new File(filePath));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
	}
	
	/**
	 * 删除apk文件
	 */
	public void deleteApkFile(){
		// Kept in the field so the handler can dismiss it when message 3 arrives.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.dialog_delete_text));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		
		new Thread(){
			public void run() {
				List<ApkInfo> deleted = new ArrayList<ApkInfo>();
				for(int i=0; i<selApkList.size(); i++){
					ApkInfo info = selApkList.get(i);
					String filePath = info.getFilePath();
					File file = new File(filePath);
					
					// Only files that still exist as regular files are deleted; message 3 drops
					// them from apkList and selApkList on the main thread. Other selected entries
					// stay listed.
					if(file!=null && file.exists() && file.isFile()){
						file.delete();
						deleted.add(info);
					}
				}
				// Sent even when nothing was deleted, so the progress dialog is always dismissed.
				handler.obtainMessage(3, deleted).sendToTarget(); 			
			}
		}.start();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.apk_file_list);
		
		haveRoot = RootUtil.haveRoot();
		bundle = getIntent().getExtras();
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		sys_confirm = sharedata.getInt("sys_confirm", 1);
		
		// init must run first: it assigns apk_listview for onItemClick and the lists, appMgrUtil
		// and sdcardPath used by the scan thread.
		init();
		onItemClick();
		
		// Without an SD card no scan starts, message 2 never arrives, and both buttons only show
		// the scan status message.
		if(CommonUtil.existSDcard()){
			new Thread(){
				public void run() {
					List<PackageInfo> allApps = appMgrUtil.getAppList();
					for (PackageInfo packageInfo : allApps) {
						String packageName = packageInfo.packageName;					
						installApps.add(packageName);
					}
					// Recurses synchronously on this thread; message 2 follows only after the
					// whole tree is done.
					scanSdcard(sdcardPath);
					handler.sendEmptyMessage(2);
				};
			}.start();		
		}
	}
	
	/**
	 * 初始化界面控件和获取扫描目录
	 */
	public void init(){
		// "1" selects the backup directory and its title; any other value or no value scans the
		// external storage root.
		String path_flag = bundle.getString("path_flag");
		if(path_flag!=null && "1".equals(path_flag)){
			CommonService.goBack(this, R.string.backup_app_btn_text);
			sdcardPath = Constants.BACKUP_APP_PATH;
		}else{
			CommonService.goBack(this, R.string.akp_mgr);
			sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		filterDir = filterAbsoluteDir();
		filterMatches = filterMatches();
		
		apkFileUtil = new ApkFileUtil(this);
		apkList = new ArrayList<ApkInfo>();
		selApkList = new ArrayList<ApkInfo>();
		installApps = new ArrayList<String>();
		appMgrUtil = new AppMgrUtil(this);
		
		apkmgr_info = (TextView) this.findViewById(R.id.apkmgr_info);
		none_apk_layout = (LinearLayout) this.findViewById(R.id.none_apk_layout);
		apk_listview = (ListView) this.findViewById(R.id.apk_listview);
		ViewUtil.addFooterView(this, apk_listview);
		
		install_bottom_btn = (Button) this.findViewById(R.id.install_bottom_btn);
		install_bottom_btn.setText(getString(R.string.install_text_btn));
		
		clear_bottom_btn = (Button) this.findViewById(R.id.clear_bottom_btn);
		clear_bottom_btn.setText(getString(R.string.delete_text_btn));
		
		install_bottom_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks installing while the scan thread may still be adding to apkList.
				if(isScanFinish){
					if(selApkList.size() > 0){
						dialog = new ProgressDialog(ApkMgrActivity.this);
						dialog.setMessage(getString(R.string.dialog_install_text));
						dialog.setIndeterminate(true);
						dialog.setCancelable(false);
						dialog.show();
						
						new Thread(){
							public void run() {
								install();
								handler.sendEmptyMessage(4);
							};
						}.start();
					}else{
						ViewUtil.showMessage(ApkMgrActivity.this, getString(R.string.apkmgr_select_apk));
					}
				}else{
					ViewUtil.showMessage(ApkMgrActivity.this, getString(R.string.scan_status_info));
				}
			}
		});
		
		clear_bottom_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isScanFinish){
					if(selApkList.size() > 0){
						// Deletion starts only from the positive button; the null negative
						// listener just closes the dialog.
						MyAlertDialog.Builder builder = new MyAlertDialog.Builder(ApkMgrActivity.this);
						builder.setTitle(getString(R.string.dialog_prompt_info));
						builder.setMessage(getString(R.string.dialog_delete_apk));
						builder.setPositiveButton(getString(R.string.dialog_confirm_btn), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int which) {
										deleteApkFile();
									}
								});
						builder.setNegativeButton(getString(R.string.dialog_cancel_btn), null);
						builder.show();
					}else{
						ViewUtil.showMessage(ApkMgrActivity.this, getString(R.string.apkmgr_select_apk));
					}
				}else{
					ViewUtil.showMessage(ApkMgrActivity.this, getString(R.string.scan_status_info));
				}	
			}
		});
		
	}
	
	/**
	 * ListView的Item点击事件
	 */
	public void onItemClick(){
		apk_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Flips the item's flag and its membership in selApkList together, so the two
				// never disagree.
				ApkInfo info = apkList.get(position);
				if(info.isSelected()){
					info.setSelected(false);
					selApkList.remove(info);
				}else{
					info.setSelected(true);
					selApkList.add(info);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * 递归扫描目录下的apk文件
	 */
	public void scanSdcard(String path){
		// Depth-first walk: each child is skipped if it lies under a filtered directory, matches a
		// filter pattern, or is a directory that cannot be listed. Directories post message 0 and
		// are entered; non-hidden files whose name ends in ".apk" in any case, e.g. "Game.APK",
		// are parsed.
		File file = new File(path);
		if(file.isDirectory()){
			File[] files = file.listFiles();
			if(files == null){
				return;
			}
			for(int i=0; i<files.length; i++){
				File child = files[i];
				String filePath = child.getAbsolutePath();
				if(!isFilterAbsoluteDir(filePath) && !isFilterMatches(filePath) && checkDir(filePath)){
					if(child.isDirectory()){
						handler.obtainMessage(0, filePath).sendToTarget();
						scanSdcard(filePath);
					}else if(child.isFile() && !child.isHidden() && 
						child.getName().toLowerCase().endsWith(".apk")){
						ApkInfo apkinfo = apkFileUtil.getApkFileInfo(child.getAbsolutePath());							
						if(apkinfo != null){
							
							System.out.println("查询到的应用@@@@@@@---" + apkinfo.getFilePath() + "----" + apkinfo.getName());
							
							// Counts the file's length on disk, not any size stored in ApkInfo.
							apkListSize += child.length();
							boolean installed = installApps.contains(apkinfo.getPackageName());
							apkinfo.setInstalled(installed);
							apkinfo.setSelected(false);
							// Flags are set before posting, because the main thread may render the
							// item as soon as the message is handled.
							handler.obtainMessage(1, apkinfo).sendToTarget();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * 判断是否为可识别目录
	 * @param path
	 */
	public boolean checkDir(String path) {
		// False only for a directory whose listFiles returns null; plain files and missing paths
		// pass.
		File file = new File(path);
		if(file.isDirectory()){
			File[] children = file.listFiles();
			if(children == null){
				return false;
			}else{
				return true;
			}
		}
		return true;
	}
	
	
	/**
	 * 排除过滤的目录
	 */
	public List<String> filterAbsoluteDir() {
		List<String> list = new ArrayList<String>();
		// The trailing slash matters: "<root>/Android" itself does not match, so it is entered and
		// reported by message 0, but each child such as "<root>/Android/data" starts with
		// "<root>/Android/" and is skipped.
		list.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/");
		list.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/");
		return list;
	}


	/**
	 * Checks every prefix without stopping early; true if any one of them matches.
	 */
	public boolean isFilterAbsoluteDir(String path) {
		boolean flag = false;
		String dir;
		for (Iterator<String> iterator = filterDir.iterator(); iterator
				.hasNext();) {
			dir = iterator.next();
			if (path.startsWith(dir)) {
				System.out.println("fileter---" + dir);
				System.out.println("paramString---" + path);
				flag = true;
			}
		}
		return flag;
	}	
	
	public List<String> filterMatches(){
		List<String> list = new ArrayList<String>();
		// String.matches needs the whole absolute path to match, e.g. "/sdcard/a.tmp" matches
		// "\S+\.tmp" because the path contains no whitespace.
		list.add("\\S+\\.tmp");
		list.add("thumbs\\.db");
		list.add("thumb\\.db");
		return list;
	}
	
	/**
	 * Same pattern as isFilterAbsoluteDir: true if any regex in filterMatches matches the full
	 * path.
	 */
	private boolean isFilterMatches(String path) {
		boolean flag = false;
		String regex;
		for (Iterator<String> iterator = filterMatches.iterator(); iterator
				.hasNext();) {
			regex = iterator.next();
			if (path.matches(regex)) {
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * 列表适配器
	 */
	private class ApkMgrAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<ApkInfo> list;
		
		/**
		 * Keeps the caller's list reference rather than a copy, which is why changes to apkList
		 * show after notifyDataSetChanged.
		 */
		public ApkMgrAdapter(Context context, List<ApkInfo> list) {
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
	
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Reuses recycled rows; the ViewHolder stored as the tag avoids repeated findViewById
			// calls.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.apk_file_list_item, null);
				holder.app_icon_imageview = (ImageView)convertView.findViewById(R.id.app_icon_imageview);
				holder.app_name_textview = (TextView)convertView.findViewById(R.id.app_name_textview);
				holder.apk_file_size_textview = (TextView)convertView.findViewById(R.id.apk_file_size_textview);
				holder.app_version_textview =(TextView)convertView.findViewById(R.id.app_version_textview);
				holder.app_installed_textview = (TextView)convertView.findViewById(R.id.app_installed_textview);
				holder.item_checkbox = (CheckBox)convertView.findViewById(R.id.item_checkbox);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			ApkInfo apkInfo = list.get(position);
			holder.app_icon_imageview.setImageDrawable(apkInfo.getIcon());
			holder.app_name_textview.setText(apkInfo.getName());
			holder.apk_file_size_textview.setText(getString(R.string.app_size) + CommonUtil.convertStorage(apkInfo.getSize()));
			holder.app_version_textview.setText(getString(R.string.app_version) + apkInfo.getVersionName());
			
			if(apkInfo.isInstalled()){
				holder.app_installed_textview.setVisibility(View.VISIBLE);
			}else{
				holder.app_installed_textview.setVisibility(View.GONE);
			}
			holder.item_checkbox.setVisibility(View.VISIBLE);
			holder.item_checkbox.setChecked(apkInfo.isSelected());
			// The checkbox only mirrors isSelected; keeping it unclickable lets taps reach the
			// list's item click listener, which does the toggling.
			holder.item_checkbox.setClickable(false);
			
			return convertView;		
		}	
	}
	
	/**
	 * Row view references cached on each inflated item view through setTag.
	 */
	public class ViewHolder{
		public ImageView app_icon_imageview;
		public TextView app_name_textview;
		public TextView apk_file_size_textview;
		public TextView app_version_textview;
		public TextView app_installed_textview;
		public CheckBox item_checkbox;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Forwards the pause to AppConfig, matching the AppConfig.onResume call below.
		AppConfig.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppConfig.onResume(this);
	}

}
