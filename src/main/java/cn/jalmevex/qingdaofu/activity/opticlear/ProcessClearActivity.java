/*
 * Lists the running user and system processes, lets the user choose which to kill, and kills the
 * chosen ones. On creation a background task scans processes into shared lists, splitting them by
 * the stored process whitelist (type "0") into a kill list and a keep list, and reads RAM figures.
 * When the scan finishes, the header and list are shown. Ticking or unticking a row updates the
 * stored whitelist, moves that process between the two lists and adjusts the count on the clear
 * button. The clear button kills the kill list in the background. If anything was killed, it
 * rescans, shows only the whitelisted processes, and turns the button into a way back to the main
 * screen.
 */
package cn.jalmevex.qingdaofu.activity.opticlear;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.MainActivity;
import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.OptiSystemUtil;
import cn.jalmevex.qingdaofu.service.info.ProcessInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 进程清理，选中的进程将被清理，未选中的则加入白名单不被清理
 */
public class ProcessClearActivity extends Activity {
	/**
	 * Created once in showAppList; after a clear only its backing list is swapped.
	 */
	private AppProcessAdapter appProcessAdapter = null;
	private List<ProcessInfo> userProcessInfoList;
	private List<ProcessInfo> sysProcessInfoList;
	/**
	 * User processes followed by system processes. Created once in onCreate and refilled in place
	 * by each scan, so the adapter holding this same list sees the new contents.
	 */
	private List<ProcessInfo> allProcessInfoList;
	/**
	 * Processes whose package is whitelisted; each scan replaces this with a new list.
	 */
	private List<ProcessInfo> noClearProcessInfoList;
	/**
	 * Processes handed to killBackgroundProcess. It starts as every scanned process minus the
	 * whitelisted ones, and checkbox changes add or remove entries.
	 */
	private List<ProcessInfo> killProcessInfoList;
	/**
	 * Shared by the scan task and the clear task; dissmiss closes whichever dialog was created
	 * last.
	 */
	private ProgressDialog dialog;
	private OptiSystemUtil optiSystemUtil;
	private Button clear_bottom_btn;
	private Button white_bottom_btn;
	private TextView opti_process_info;
	private ListView process_clear_listview;
	/**
	 * Number of processes marked for clearing, shown in the clear button label. For example, 20
	 * running with 3 whitelisted gives 17.
	 */
	private int select_count = 0;
	/**
	 * Package names read from the whitelist; getView uses it to decide each row's default check
	 * state.
	 */
	private List<String> appWhiteName;
	private int processRuningCnt = 0;
	private long availMem;
	private long totalMem;
	/**
	 * Result of the last kill. Zero makes the clear task show a failure message instead of
	 * refreshing.
	 */
	private int killProcessCnt = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opti_process_clear);
		CommonService.goBack(this, R.string.opti_process_clear);

		appWhiteName = new ArrayList<String>();

		optiSystemUtil = new OptiSystemUtil(this);

		process_clear_listview = (ListView) findViewById(R.id.process_clear_listview);
		ViewUtil.addFooterView(this, process_clear_listview);

		clear_bottom_btn = (Button) findViewById(R.id.clear_bottom_btn);
		clear_bottom_btn.setText(getString(R.string.clear_bottom_btn));
		clear_bottom_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				optiClear();
			}

		});

		white_bottom_btn = (Button) findViewById(R.id.white_bottom_btn);
		white_bottom_btn.setText(getString(R.string.white_bottom_btn));
		white_bottom_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ProcessClearActivity.this,
						OptiWhiteListActivity.class);
				Bundle bundle = new Bundle();
				// Type "0" is the same whitelist type this screen reads and writes through
				// getAppWhite, addAppWhite and deleteAppWhite.
				bundle.putString("white_type", "0");
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

		opti_process_info = (TextView) findViewById(R.id.opti_process_info);

		// Created before the scan starts, so that clearList and the addAll calls in
		// optiScanProcess have lists to work on.
		allProcessInfoList = new ArrayList<ProcessInfo>();
		killProcessInfoList = new ArrayList<ProcessInfo>();

		// The scan runs off the main thread; the list is bound in the task's onPostExecute.
		new ProcessAsyncTask().execute();
	}

	/**
	 * Called on a worker thread by ProcessAsyncTask and on the main thread after a successful
	 * clear. It only fills lists and fields and never touches views.
	 */
	public void optiScanProcess() {

		// Empties the previous results in place rather than replacing the lists, because the
		// adapter may still hold allProcessInfoList.
		clearList();

		noClearProcessInfoList = new ArrayList<ProcessInfo>();
		userProcessInfoList = optiSystemUtil.getUserProcessInfo();
		sysProcessInfoList = optiSystemUtil.getSysProcessInfo();

		allProcessInfoList.addAll(userProcessInfoList);
		allProcessInfoList.addAll(sysProcessInfoList);

		processRuningCnt = allProcessInfoList.size();

		// Every process starts out marked for killing; the loop below takes the whitelisted ones
		// back out.
		killProcessInfoList.addAll(allProcessInfoList);

		select_count = allProcessInfoList.size();
		List<String> appWhite = CommonService.getAppWhite(this, "0");
		for (int i = 0; i < appWhite.size(); i++) {
			String app_name_pkg_name = appWhite.get(i);
			// Keeps the second ';'-separated field of each stored entry as the package name.
			String app_package_name = app_name_pkg_name.split(";")[1];
			appWhiteName.add(app_package_name);
		}
		for (int i = 0; i < allProcessInfoList.size(); i++) {
			ProcessInfo processInfo = allProcessInfoList.get(i);
			String package_name = processInfo.getPkgName();
			// A match moves the process from the kill list to the keep list and lowers the count.
			// With 20 processes and 3 whitelisted, the kill list ends at 17 and select_count at
			// 17.
			if (appWhiteName.contains(package_name)) {
				killProcessInfoList.remove(processInfo);
				noClearProcessInfoList.add(processInfo);
				select_count--;
			}
		}

		// Memory is read after the scan so the header reflects the current state.
		availMem = optiSystemUtil.getRamAvailMemSize();
		totalMem = optiSystemUtil.getRamTotalMemSize();
	}

	/**
	 * 初始化集合为空
	 */
	public void clearList() {
		// The user and system lists are null until the first scan, hence the null checks.
		// noClearProcessInfoList is skipped here because each scan assigns it a new list.
		if (userProcessInfoList != null && userProcessInfoList.size() > 0) {
			userProcessInfoList.clear();
		}
		if (sysProcessInfoList != null && sysProcessInfoList.size() > 0) {
			sysProcessInfoList.clear();
		}
		if (allProcessInfoList != null && allProcessInfoList.size() > 0) {
			allProcessInfoList.clear();
		}
		if (killProcessInfoList != null && killProcessInfoList.size() > 0) {
			killProcessInfoList.clear();
		}
	}

	/**
	 * 一键清理执行任务
	 */
	public void optiClear() {
		// Kills the current kill list with a non-cancelable progress dialog shown, then updates
		// the screen from the result.
		new AsyncTask<Void, Void, Void>() {

			protected void onPreExecute() {
				dialog = new ProgressDialog(ProcessClearActivity.this);
				dialog.setMessage(getString(R.string.opti_dialog_text));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Runs on the worker thread; the count is stored in a field so onPostExecute can
				// read it.
				killProcessCnt = optiSystemUtil
						.killBackgroundProcess(killProcessInfoList);

				return null;
			}

			protected void onPostExecute(Void result) {
				dissmiss();

				// With zero kills, only a message is shown; lists and the button stay as they
				// were, so the user can try again.
				if (killProcessCnt == 0) {
					ViewUtil.showMessage(ProcessClearActivity.this,
							getString(R.string.clear_process_fail));
				} else {
					// Rescans on the main thread to refresh the lists, the process count and the
					// memory figures for the header.
					optiScanProcess();
					opti_process_info.setText(getString(
							R.string.opti_process_info, processRuningCnt,
							Formatter.formatFileSize(ProcessClearActivity.this,
									availMem),
							Formatter.formatFileSize(ProcessClearActivity.this,
									totalMem)));

					// The list now shows only the processes kept by the whitelist.
					appProcessAdapter.setClearProcessInfoList(noClearProcessInfoList);
					appProcessAdapter.notifyDataSetChanged();

					clear_bottom_btn.setText(getString(R.string.clear_finish_bottom_btn));
					// Replaces the clear action: a second tap opens MainActivity and closes this
					// screen.
					clear_bottom_btn.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(ProcessClearActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}

					});
				}

				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * 异步扫描正在运行的进程
	 */
	private class ProcessAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Non-cancelable, so the list cannot be used while the scan is running.
		 */
		protected void onPreExecute() {
			dialog = new ProgressDialog(ProcessClearActivity.this);
			dialog.setMessage(getString(R.string.opti_dialog_loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		protected Void doInBackground(Void... params) {

			optiScanProcess();

			return null;
		}

		protected void onPostExecute(Void result) {
			dissmiss();
			showAppList();
			super.onPostExecute(result);
		}

	}

	/**
	 * Writes the header from the last scan, binds the adapter, and appends the selected count to
	 * the button, e.g. "(17)".
	 */
	private void showAppList() {

		opti_process_info.setText(getString(R.string.opti_process_info,
				processRuningCnt,
				Formatter.formatFileSize(this, availMem), Formatter
						.formatFileSize(this, totalMem)));

		// Only the first call builds the adapter; it holds a reference to allProcessInfoList, not
		// a copy.
		if (appProcessAdapter == null) {
			appProcessAdapter = new AppProcessAdapter(this);
			appProcessAdapter.setClearProcessInfoList(allProcessInfoList);
		}
		process_clear_listview.setAdapter(appProcessAdapter);

		clear_bottom_btn.setText(getString(R.string.clear_bottom_btn) + "("
				+ select_count + ")");
	}

	/** Adapter */
	private class AppProcessAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Starts empty, so getCount returns 0 until a list is set.
		 */
		private List<ProcessInfo> clearProcessInfoList = new ArrayList<ProcessInfo>();

		public AppProcessAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return clearProcessInfoList.size();
		}

		public List<ProcessInfo> getClearProcessInfoList() {
			return clearProcessInfoList;
		}

		public void setClearProcessInfoList(
				List<ProcessInfo> clearProcessInfoList) {
			// Stores the caller's list itself; later changes to it appear after
			// notifyDataSetChanged.
			this.clearProcessInfoList = clearProcessInfoList;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call, so a row never keeps another row's checkbox
			// state or listener.
			View view = mInflater.inflate(R.layout.opti_process_clear_item,
					null);

			final ProcessInfo processInfo = clearProcessInfoList.get(position);

			final String package_name = processInfo.getPkgName();
			final String app_name = processInfo.getName();
			Drawable app_icon = processInfo.getIcon();

			ImageView app_icon_imageview = (ImageView) view
					.findViewById(R.id.app_icon_imageview);
			app_icon_imageview.setImageDrawable(app_icon);

			TextView app_name_textview = (TextView) view
					.findViewById(R.id.app_name_textview);
			app_name_textview.setText(app_name);

			TextView app_ram_textview = (TextView) view
					.findViewById(R.id.app_ram_textview);
			app_ram_textview.setText(getString(R.string.opti_app_memory)
					+ CommonUtil
							.convertStorageMB(processInfo.getMemSize()));

			TextView app_process_type_textview = (TextView) view
					.findViewById(R.id.app_process_type_textview);
			// Type "1" is labelled as a user process; any other value is labelled as a system
			// process in red.
			if ("1".equals(processInfo.getType())) {
				app_process_type_textview.setTextColor(getResources()
						.getColor(R.color.grid_text_color));
				app_process_type_textview
						.setText(getString(R.string.opti_user_process));
			} else {
				app_process_type_textview.setTextColor(getResources()
						.getColor(R.color.text_color_red));
				app_process_type_textview
						.setText(getString(R.string.opti_system_process));
			}

			final CheckBox item_checkbox = (CheckBox) view
					.findViewById(R.id.item_checkbox);

			// 默认选中
			if (!appWhiteName.contains(package_name)) {
				item_checkbox.setChecked(true);
			}

			// The listener is attached after the initial setChecked, so setting the default does
			// not trigger it.
			item_checkbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// Ticking removes the package from the whitelist. The count and label
							// change whatever the outcome, but the lists change only when the
							// delete reports success.
							if (isChecked) {
								select_count++;
								boolean flag = CommonService.deleteAppWhite(
										ProcessClearActivity.this,
										package_name, "0");

								clear_bottom_btn
										.setText(getString(R.string.clear_bottom_btn)
												+ "(" + select_count + ")");

								if (flag) {
									appWhiteName.remove(package_name);
									killProcessInfoList.add(processInfo);
									noClearProcessInfoList.remove(processInfo);
									ViewUtil.showMessage(
											ProcessClearActivity.this, app_name
													+ getString(R.string.app_white_out));
								}
							} else {
								// Unticking adds the package to the whitelist and, on success,
								// moves the process from the kill list to the keep list.
								select_count--;

								boolean flag = CommonService.addAppWhite(
										ProcessClearActivity.this, app_name,
										package_name, "0");

								clear_bottom_btn
										.setText(getString(R.string.clear_bottom_btn)
												+ "(" + select_count + ")");

								if (flag) {
									appWhiteName.add(package_name);
									killProcessInfoList.remove(processInfo);
									noClearProcessInfoList.add(processInfo);
									ViewUtil.showMessage(
											ProcessClearActivity.this, app_name
													+ getString(R.string.app_white_in));
								}
							}
						}
					});

			return view;
		}
	}

	public void onPause() {
		super.onPause();
		AppConfig.onPause(this);
	}

	public void onResume() {
		super.onResume();
		AppConfig.onResume(this);
	}

	/**
	 * Exceptions from dismiss are printed and ignored, so the task callback continues.
	 */
	public void dissmiss() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * what 0 shows the list; what 1 repeats the clear-result handling from optiClear. The dialog
	 * is dismissed for any message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				showAppList();
			}

			if (msg.what == 1) {
				if (killProcessCnt == 0) {
					ViewUtil.showMessage(ProcessClearActivity.this,
							getString(R.string.clear_process_fail));
				} else {
					optiScanProcess();
					opti_process_info.setText(getString(
							R.string.opti_process_info, processRuningCnt,
							Formatter.formatFileSize(ProcessClearActivity.this,
									availMem),
							Formatter.formatFileSize(ProcessClearActivity.this,
									totalMem)));

					appProcessAdapter.setClearProcessInfoList(noClearProcessInfoList);
					appProcessAdapter.notifyDataSetChanged();

					clear_bottom_btn.setText(getString(R.string.clear_finish_bottom_btn));
					clear_bottom_btn.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(ProcessClearActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}

					});
				}
			}

			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
