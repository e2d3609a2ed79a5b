/*
 * Lists installed apps that hold cache and lets the user clear it. A worker thread started from
 * onCreate asks OptiSystemUtil for each package's size, polling app_flag until the answer is
 * ready, and fills appInfoList; the handler then draws it on the UI thread. The bottom button
 * clears every cache at once, while a row button opens that app's details page and records it in
 * clearCachePkg, so onResume can re-check it and drop the row once its cache reaches zero.
 */
package cn.jalmevex.qingdaofu.activity.opticlear;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import cn.jalmevex.qingdaofu.MainActivity;
import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.OptiSystemUtil;
import cn.jalmevex.qingdaofu.service.info.AppInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.ListComparator;
import cn.jalmevex.qingdaofu.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CacheClearActivity extends Activity {

	private static final String TAG = "CacheClearActivity";
	private OptiSystemUtil optiSystemUtil ;
	private List<AppInfo> appInfoList;
	private PackageManager mPackageManager;
	/**
	 * Stays empty until a row button is tapped, so the first onResume re-checks nothing.
	 */
	private String clearCachePkg = "";
	private ListView cache_clear_listview;
	private TextView opti_cache_info;
	private LinearLayout no_cache_info_layout ;
	private Button clear_cache_bottom_btn;
	private AppCacheAdapter appCacheAdapter;
	/**
	 * Created in queryPkgCacheSize and reused by clearCache, so clearCache depends on
	 * queryPkgCacheSize having run first.
	 */
	private ProgressDialog dialog;
	/**
	 * Set by the onResume worker thread and read by message 2 on the UI thread.
	 */
	private String removeIndex = "";

	/**
	 * Message codes: 0 after loading, 1 after a full clear, 2 after a single re-check. Every
	 * message ends by dismissing the progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				showAppList();
			}
			// Message 1 relies on clearCache's fixed wait and empties the list without querying
			// sizes again, so the summary then reports zero apps.
			if (msg.what == 1) {
				// 缓存已全部清理,列表清空
				appInfoList.clear();
				showAppList();
			}
			if (msg.what == 2) {
				// removeIndex holds a list index as text. Empty means the package was not found, so
				// nothing is removed.
				if(!"".equals(removeIndex)){
					appInfoList.remove(Integer.parseInt(removeIndex));
				}
				if (appInfoList.size() == 0) {// 若此时已没有带缓存的应用,则给出提示
					no_cache_info_layout.setVisibility(View.VISIBLE);
					cache_clear_listview.setVisibility(View.GONE);
					clear_cache_bottom_btn.setText(getString(R.string.back));
					clear_cache_bottom_btn.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(CacheClearActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
						
					});
				} else {
					showAppList();
				}
			}
			// On message 2 onResume showed no dialog, so this may dismiss one that is already
			// closed; the try keeps a failed dismiss from ending the handler.
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opti_cache_clear);

		CommonService.goBack(this, R.string.opti_cache_clear);// 添加返回事件
		optiSystemUtil = new OptiSystemUtil(this);
		mPackageManager = getPackageManager();
		appInfoList = new ArrayList<AppInfo>();
		
		no_cache_info_layout = (LinearLayout) findViewById(R.id.no_cache_info_layout);
		cache_clear_listview = (ListView) findViewById(R.id.cache_clear_listview);
		ViewUtil.addFooterView(this,cache_clear_listview);
		clear_cache_bottom_btn = (Button) findViewById(R.id.clear_cache_bottom_btn);
		opti_cache_info = (TextView) findViewById(R.id.opti_cache_info);
		
		queryPkgCacheSize();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 从应用详情页返回后,重新查询该应用的缓存大小
		if(!"".equals(clearCachePkg)){
			// Runs off the UI thread because the loop below blocks until OptiSystemUtil raises
			// app_flag.
			new Thread() {
				@Override
				public void run() {
					try {
						optiSystemUtil.queryPkgCacheSize(clearCachePkg);
						while(!optiSystemUtil.app_flag){
							this.sleep(1);
						}
						// Only a package whose cache is now zero is removed; otherwise no message
						// is sent and the row keeps its old size.
						if(optiSystemUtil.appCacheSize == 0){
							System.out.println("appInfoList.size1="+appInfoList.size());
							List<AppInfo> appInfoListTmp = new ArrayList<AppInfo>();
							appInfoListTmp.addAll(appInfoList);
							removeIndex = "";
							// Scans the whole list, so if a package appears twice the last index
							// wins, e.g. matches at 0 and 3 leave removeIndex "3".
							for(int i=0;i<appInfoList.size();i++){
								AppInfo ai = appInfoList.get(i);
								System.out.println("appInfo.getPkgName()="+ai.getPkgName());
								if(clearCachePkg.equals(ai.getPkgName())){
									removeIndex = String.valueOf(i);
								}
							}
							System.out.println("appInfoList.size="+appInfoList.size());
							handler.sendEmptyMessage(2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		AppConfig.onResume(this);
	}
	
	
	

	// 查询各应用的缓存大小
	public void queryPkgCacheSize() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(this.getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				List<PackageInfo> packageInfoList  = optiSystemUtil.getAllApps();
				for (PackageInfo pinfo : packageInfoList) {
					ApplicationInfo info = pinfo.applicationInfo;
					String pkgName = info.packageName;
					String app_name = info.loadLabel(mPackageManager).toString();
					Drawable icon = info.loadIcon(mPackageManager);
					long cacheSize;
					try {
						optiSystemUtil.queryPkgCacheSize(pkgName);
						while (!optiSystemUtil.app_flag) {
							this.sleep(1);
						}
						cacheSize = optiSystemUtil.appCacheSize;
						if(cacheSize == 0){
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					AppInfo appInfo = new AppInfo();
					appInfo.setAppIcon(icon);
					appInfo.setAppName(app_name);
					appInfo.setPkgName(pkgName);
					appInfo.setCacheSize(cacheSize);
					appInfoList.add(appInfo);
				}
				ListComparator cmp = new ListComparator("cacheSize");
				Collections.sort(appInfoList, Collections.reverseOrder(cmp));
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	// 用于显示缓存列表信息
	private void showAppList() {
		int cacheAppCnt = appInfoList.size();
		long totalCache = 0l;
		for (int i = 0; i < cacheAppCnt; i++) {
			AppInfo appInfo = appInfoList.get(i);
			long cacheSize = appInfo.getCacheSize();
			totalCache += cacheSize;
		}
		String info = this.getString(R.string.opti_cache_info, new Object[] {
				appInfoList.size(), CommonUtil.convertStorage(totalCache) });
		opti_cache_info.setText(info);
		appCacheAdapter = new AppCacheAdapter(this);
		cache_clear_listview.setAdapter(appCacheAdapter);
		if (cacheAppCnt != 0) {
			cache_clear_listview.setVisibility(View.VISIBLE);
			no_cache_info_layout.setVisibility(View.GONE);
			clear_cache_bottom_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					clearCache();
				}
			});
		} else {
			no_cache_info_layout.setVisibility(View.VISIBLE);
			cache_clear_listview.setVisibility(View.GONE);
			clear_cache_bottom_btn.setText(this.getString(R.string.back));
			clear_cache_bottom_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(CacheClearActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}
	}

	// 清理缓存文件
	public void clearCache() {
		dialog.setMessage(this.getString(R.string.opti_dialog_text));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				optiSystemUtil.clearCache();
				long time = appInfoList.size() * 10;
				try {
					this.sleep(time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}
		}.start();
	}
	
    @Override
	public void onPause() {
		super.onPause();
		AppConfig.onPause(this);
	}
	
	/**
	 * Row adapter reading appInfoList directly, so getCount and getView follow the current list;
	 * getItem and getItemId return fixed values that the shown code does not use.
	 */
	private class AppCacheAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public AppCacheAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return appInfoList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final AppInfo appInfo = appInfoList.get(position);
			final String pkgName = appInfo.getPkgName();
			View view = mInflater
					.inflate(R.layout.opti_cache_clear_item, null);

			// 应用图标
			ImageView app_icon = (ImageView) view
					.findViewById(R.id.app_icon_cache_imageview);
			app_icon.setImageDrawable(appInfo.getAppIcon());

			TextView app_name_cache_textview = (TextView) view
					.findViewById(R.id.app_name_cache_textview);
			app_name_cache_textview.setText(appInfo.getAppName());

			TextView app_cache_size_textview = (TextView) view
					.findViewById(R.id.app_cache_size_textview);
			app_cache_size_textview
					.setText(CacheClearActivity.this
							.getString(R.string.item_cache_size)
							+ CommonUtil
									.convertStorage(appInfo.getCacheSize()));

			Button item_clear_btn = (Button) view
					.findViewById(R.id.item_clear_btn);
			item_clear_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// With haveRoot false, a tap records the package in clearCachePkg and opens
					// its details page; onResume checks that package on return.
					boolean haveRoot = false;
					if (haveRoot) {
						optiSystemUtil.deleteAppCacheFiles(pkgName);
						appInfoList.remove(appInfo);
						appCacheAdapter.notifyDataSetChanged();
					} else {
						clearCachePkg = pkgName;
						CommonUtil.showInstalledAppDetails(
								CacheClearActivity.this, pkgName);
					}
				}
			});
			return view;
		}
	}

	
}
