/*
 * Lists the device's system apps with icon, version and size, lets the user tick several, and
 * uninstalls them with root. onCreate checks for root, wires the header button to
 * BackUpSysAppActivity and calls getAllApp. That method's worker thread fills appList and
 * appSizes, then posts message 0 so the handler binds the adapter on the main thread. Row taps
 * toggle isSelected_tmp and deleteApp together; confirming the bottom button runs uninstalled,
 * which removes apps on another thread and posts message 1 with those that succeeded. The progress
 * dialog, appList and deleteApp are shared between these threads and the handler, and the dialog
 * cannot be cancelled while work runs.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.AppMgrUtil;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.RootUtil;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemAppUninstallActivity extends Activity {
	private Button submit_bottom_btn;
	/**
	 * Set once in onCreate; the bottom button refuses to act without it, while uninstalled checks
	 * root again on its own.
	 */
	private boolean haveRoot = false;

	private LinearLayout nothing_app_layout;
	private ProgressDialog dialog;

	private AppMgrUtil appMgrUtil;
	private List<PackageInfo> appList;
	private ListView app_listview;
	private TextView appmgr_uninstalled_info;
	private LinearLayout appmgr_uninstalled_bottom_layout;
	private AppUninstalledAdapter adapter;
	/**
	 * Checked state by list position, kept by the item-click listener and handed to the adapter on
	 * each tap. Every position from 0 to appList.size()-1 gets an entry when message 0 or 1 is
	 * handled, which the click handler's unboxing relies on.
	 */
	private Map<Integer, Boolean> isSelected_tmp;
	/**
	 * PackageInfos picked for removal, in tap order; emptied once an uninstall pass ends.
	 */
	private List<PackageInfo> deleteApp;
	/** Each app's size by package name, filled by the loading thread; a reload fills it while rows may be bound. */
	private Map<String, Long> appSizes = new ConcurrentHashMap<String, Long>();

	private Button header_right_button;
	private LinearLayout header_menu_layout;

	/**
	 * Runs on the main thread and applies the worker threads' results: what 0 means a fresh list
	 * was loaded, and what 1 carries the list of apps just removed. In both cases the open
	 * progress dialog is dismissed at the end.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// The new adapter wraps the same appList object, so later removeAll calls on
				// appList show up in the adapter too.
				adapter = new AppUninstalledAdapter(SystemAppUninstallActivity.this, appList);
				app_listview.setAdapter(adapter);
				for (int i = 0; i < appList.size(); i++) {
					isSelected_tmp.put(i, false);
				}

				if (appList.size() > 0) {
					appmgr_uninstalled_bottom_layout.setVisibility(View.VISIBLE);
					appmgr_uninstalled_info.setText(getString(R.string.uninstlled_sysapp_cnt_text, appList.size()));
				} else {
					nothing_app_layout.setVisibility(View.VISIBLE);
					appmgr_uninstalled_bottom_layout.setVisibility(View.GONE);
				}
			}
			if (msg.what == 1) {
				// Drops exactly the apps deleteSystemAppRoot reported as removed; failures remain,
				// and the count is recomputed, e.g. 5 listed and 2 removed gives 3.
				appList.removeAll((List<PackageInfo>) msg.obj);
				if (appList.size() > 0) {
					appmgr_uninstalled_bottom_layout.setVisibility(View.VISIBLE);
					appmgr_uninstalled_info.setText(getString(R.string.uninstlled_sysapp_cnt_text, appList.size()));
				} else {
					nothing_app_layout.setVisibility(View.VISIBLE);
					appmgr_uninstalled_bottom_layout.setVisibility(View.GONE);
				}

				// 列表已变化，重置选中状态
				isSelected_tmp.clear();
				for (int i = 0; i < appList.size(); i++) {
					isSelected_tmp.put(i, false);
				}
				// removeAll shifts positions, so old flags would tick the wrong apps: if index 1
				// is removed, the app at 2 moves to 1. init gives the adapter a fresh all-false
				// map sized to the new list.
				adapter.init();
				adapter.notifyDataSetChanged();
			}
			// getAllApp and the root uninstall path both store their dialog here, so whichever was
			// shown last is the one closed.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.appmgr_uninstalled);

		haveRoot = RootUtil.haveRoot();

		// Without root only an info dialog is shown; the list still loads, but the bottom button
		// will refuse to uninstall.
		if (!haveRoot) {
			MyAlertDialog.Builder alertdialog = new MyAlertDialog.Builder(SystemAppUninstallActivity.this);
			alertdialog.setMessage(getString(R.string.no_haveroot_info));
			alertdialog.setTitle(getString(R.string.dialog_prompt_info));
			alertdialog.setPositiveButton(getString(R.string.dialog_confirm_btn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertdialog.create().show();
		} else {
			MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_prompt_info));
			builder.setMessage(getString(R.string.uninstlled_system_app_dialog_text));

			/* 确定按钮 */
			builder.setPositiveButton(getString(R.string.dialog_confirm_btn), null);

			/* 取消按钮 */
			builder.setNegativeButton(getString(R.string.dialog_cancel_btn), new DialogInterface.OnClickListener() {
				// Cancelling the warning closes the screen; confirming only dismisses it.
				public void onClick(DialogInterface dialog, int which) {
					SystemAppUninstallActivity.this.finish();
				}
			});

			builder.show();
		}

		/* 初始化 */
		CommonService.goBack(this, R.string.uninstlled_system_app_title_text);

		header_menu_layout = (LinearLayout) findViewById(R.id.header_menu_layout);
		header_menu_layout.setVisibility(View.VISIBLE);
		ImageButton main_menu = (ImageButton) findViewById(R.id.main_menu);
		main_menu.setVisibility(View.GONE);
		header_right_button = (Button) findViewById(R.id.header_right_button);
		header_right_button.setVisibility(View.VISIBLE);
		// Opens BackUpSysAppActivity, which lists the APKs in the system-app backup folder.
		header_right_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SystemAppUninstallActivity.this, BackUpSysAppActivity.class);
				startActivity(intent);
			}
		});
		appMgrUtil = new AppMgrUtil(this);

		submit_bottom_btn = (Button) findViewById(R.id.submit_bottom_btn);
		submit_bottom_btn.setText(getString(R.string.onekey_uninstlled));
		submit_bottom_btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (haveRoot) {
					// An empty selection only shows a prompt; the confirmation text includes the
					// number of apps picked.
					if (deleteApp.size() > 0) {
						MyAlertDialog.Builder builder = new MyAlertDialog.Builder(
								SystemAppUninstallActivity.this);
						builder.setTitle(getString(R.string.dialog_prompt_info));
						builder.setMessage(getString(R.string.opti_dialog_uninstall_system,
								deleteApp.size()));

						/* 确定按钮 */
						builder.setPositiveButton(getString(R.string.dialog_confirm_btn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										uninstalled();
									}
								});

						/* 取消按钮 */
						builder.setNegativeButton(getString(R.string.dialog_cancel_btn),
								null);

						builder.show();
					} else {
						ViewUtil.showMessage(SystemAppUninstallActivity.this,
								getString(R.string.select_app));
					}
				} else {
					ViewUtil.showMessage(SystemAppUninstallActivity.this,
							getString(R.string.no_haveroot_info));
				}
			}
		});

		appmgr_uninstalled_info = (TextView) findViewById(R.id.appmgr_uninstalled_info);
		nothing_app_layout = (LinearLayout) findViewById(R.id.nothing_app_layout);
		appmgr_uninstalled_bottom_layout = (LinearLayout) findViewById(R.id.appmgr_uninstalled_bottom_layout);
		appmgr_uninstalled_bottom_layout.setVisibility(View.GONE);
		app_listview = (ListView) findViewById(R.id.app_listview);
		ViewUtil.addFooterView(this, app_listview);
		isSelected_tmp = new HashMap<Integer, Boolean>();
		app_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles one position: a first tap on row 2 sets it true and appends
				// appList.get(2) to deleteApp, and a second tap sets it false and removes that
				// PackageInfo. Passing the map to the adapter makes it share this map, so getView
				// shows the change after notifyDataSetChanged.
				if (isSelected_tmp.get(position)) {
					isSelected_tmp.put(position, false);
					if (deleteApp.size() > 0) {
						deleteApp.remove(appList.get(position));
					}
				} else {
					isSelected_tmp.put(position, true);
					deleteApp.add(appList.get(position));
				}
				adapter.setIsSelected(isSelected_tmp);
				adapter.notifyDataSetChanged();
			}
		});

		// Created before any tap or uninstall can run, since both need the list that getAllApp
		// loads later.
		deleteApp = new ArrayList<PackageInfo>();

		/* 获取全部应用 */
		getAllApp(0);

	}

	/** 获取系统中所有的应用 **/
	public void getAllApp(int what) {
		// Loading blocks the screen: the dialog cannot be cancelled and is dismissed only by the
		// handler.
		dialog = new ProgressDialog(SystemAppUninstallActivity.this);
		dialog.setMessage(getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();

		new Thread() {
			public void run() {
				// The list and each app's size are fetched off the main thread. All view updates
				// wait for the handler message.
				appList = appMgrUtil.getAllSystemApps();
				for (PackageInfo packageInfo : appList) {
					long appSize = 0;
					// getPkgSize reports through appMgrUtil.flag and app_size. The flag is polled
					// every millisecond until set. On any exception the size stays 0.
					try {
						appMgrUtil.getPkgSize(packageInfo.applicationInfo.packageName);
						while (!appMgrUtil.flag) { // 等待线程执行完成
							Thread.sleep(1);
						}
						appSize = appMgrUtil.app_size; // 赋值

					} catch (Exception e) {
						e.printStackTrace();
					}
					// Every listed package gets an entry, 0 if its size could not be read, because
					// getView unboxes appSizes.get without a null check.
					appSizes.put(packageInfo.applicationInfo.packageName, appSize);
				}
				// Always posts message 0, so after any load the adapter is rebuilt and every
				// current position is set back to unchecked.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/** 进行卸载 **/
	public void uninstalled() {
		// Root is checked again here. Without it each package goes through deleteApp, and the
		// whole list is reloaded through getAllApp instead of pruned.
		if (!RootUtil.haveRoot()) {
			for (PackageInfo packageInfo : deleteApp) {
				String package_name = packageInfo.applicationInfo.packageName;
				appMgrUtil.deleteApp(package_name);
			}
			deleteApp.clear();
			getAllApp(1);
		} else {
			dialog = new ProgressDialog(SystemAppUninstallActivity.this);
			dialog.setMessage(getString(R.string.opti_dialog_uninstalled));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();

			new Thread() {
				public void run() {
					// /system is mounted read-write for the whole batch and set back to read-only
					// afterward, before the handler is told.
					RootUtil.mountRW("/system");
					List<PackageInfo> deleted = new ArrayList<PackageInfo>();
					// deleteApp is iterated on this thread while the non-cancelable dialog is
					// showing.
					for (PackageInfo packageInfo : deleteApp) {
						int result = appMgrUtil.deleteSystemAppRoot(packageInfo);
						// Only a result of 0 drops the app from the list, which message 1 does on
						// the main thread. Apps that fail stay listed and can be selected again.
						if (result == 0) {
							deleted.add(packageInfo);
						}
					}
					RootUtil.mountRO("/system");
					// Clearing here pairs with the handler resetting isSelected_tmp, so no app
					// stays picked after a pass.
					deleteApp.clear();
					handler.obtainMessage(1, deleted).sendToTarget();
				}
			}.start();
		}
	}

	/**
	 * Binds PackageInfo rows: icon, label and version are read through PackageManager at bind
	 * time, while the size comes from appSizes. Its isSelected map starts as its own all-false map
	 * and is replaced by the activity's map on the first tap.
	 */
	public class AppUninstalledAdapter extends BaseAdapter {
		public Map<Integer, Boolean> isSelected;
		private Context mContext;
		private LayoutInflater mInflater;
		private List<PackageInfo> list;

		public AppUninstalledAdapter(Context context, List<PackageInfo> list) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
			init();
		}

		public void setIsSelected(Map<Integer, Boolean> isSelected) {
			this.isSelected = isSelected;
		}

		/**
		 * Builds a new map with one false per current row, leaving any map set earlier through
		 * setIsSelected untouched.
		 */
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

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.appmgr_uninstalled_item, null);
				holder.app_icon_imageview = (ImageView) convertView.findViewById(R.id.app_icon_imageview);
				holder.app_name_textview = (TextView) convertView.findViewById(R.id.app_name_textview);
				holder.app_size_textview = (TextView) convertView.findViewById(R.id.app_size_textview);
				holder.app_version_textview = (TextView) convertView.findViewById(R.id.app_version_textview);
				holder.item_checkbox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PackageManager pm = mContext.getPackageManager();
			PackageInfo packageInfo = getPackageInfo(position);
			String appName, packageName, versionCode;
			Drawable icon;

			ApplicationInfo appInfo = packageInfo.applicationInfo;
			icon = appInfo.loadIcon(pm);
			appName = appInfo.loadLabel(pm).toString();
			packageName = appInfo.packageName;
			versionCode = packageInfo.versionName;

			holder.app_icon_imageview.setImageDrawable(icon);
			holder.app_name_textview.setText(appName);
			String version = getString(R.string.app_version) + versionCode;
			holder.app_version_textview.setText(version);
			// Unboxing throws if the package has no size entry, so this relies on the loading loop
			// having stored one for every app.
			long appSize = appSizes.get(packageName);
			String size_text = getString(R.string.app_size)
					+ CommonUtil.convertStorage(appSize);
			holder.app_size_textview.setText(size_text);
			// The checked state is set on every bind so a recycled row does not carry over another
			// app's tick.
			holder.item_checkbox.setChecked(isSelected.get(position));
			// The box is not clickable, so a tap lands on the row and goes through the item-click
			// listener that keeps isSelected_tmp and deleteApp in step.
			holder.item_checkbox.setClickable(false);

			return convertView;
		}

	}

	public class ViewHolder {
		public ImageView app_icon_imageview;
		public TextView app_name_textview;
		public TextView app_version_textview;
		public TextView app_size_textview;
		public CheckBox item_checkbox;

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
