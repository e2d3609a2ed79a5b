/*
 * Shows the APK backups found in Constants.BACKUP_SYSAPP_PATH and restores one when the user
 * confirms that row's button. onCreate fills apkList through getFileList, then binds
 * AppBackUpAdapter only if something was found; otherwise it shows the empty layout. The adapter
 * reads the shared apkList and apkFileUtil fields directly. A successful restoreCommand removes
 * the entry, refreshes the count and falls back to the empty layout once the last backup is gone.
 */
package cn.jalmevex.qingdaofu.activity.appmgr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.ApkFileUtil;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.info.ApkInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.Constants;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackUpSysAppActivity extends Activity {

	private ApkFileUtil apkFileUtil;
	/**
	 * Backups currently listed; the adapter counts and binds rows straight from this field, so it
	 * must be filled before the adapter is set on the list.
	 */
	private List<ApkInfo> apkList = null;
	private AppBackUpAdapter adapter;
	private ListView backup_listview;
	private LinearLayout backup_none_app_layout;
	private LinearLayout backup_info_layout;
	private TextView backup_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.backup_app);

		/* 初始化 */
		CommonService.goBack(this, R.string.backup_system_app_title_text);
		backup_listview = (ListView) findViewById(R.id.backup_listview);
		ViewUtil.addFooterView(this, backup_listview);
		backup_none_app_layout = (LinearLayout) findViewById(R.id.backup_none_app_layout);
		backup_info_layout = (LinearLayout) findViewById(R.id.backup_info_layout);
		backup_info = (TextView) findViewById(R.id.backup_info);

		/* 获取数据 */
		apkFileUtil = new ApkFileUtil(this);
		// apkFileUtil must exist before this call, since getFileList parses every APK through it.
		apkList = getFileList();
		adapter = new AppBackUpAdapter(this);

		System.out.println("----apkList.size()" + apkList.size());
		// The adapter is attached only for a non-empty list; with zero backups the list and count
		// bar are hidden and the empty layout is shown.
		if (apkList.size() > 0) {
			backup_listview.setAdapter(adapter);
			backup_info.setText(getString(R.string.backup_app_cnt_text,
					apkList.size()));
		} else {
			backup_listview.setVisibility(View.GONE);
			backup_none_app_layout.setVisibility(View.VISIBLE);
			backup_info_layout.setVisibility(View.GONE);
		}

	}

	/**
	 * 遍历文件夹里的所有文件
	 */
	public List<ApkInfo> getFileList() {
		// Returns an empty list, never null, when the folder is missing or cannot be listed, so
		// the caller may call size() at once.
		List<ApkInfo> list = new ArrayList<ApkInfo>();
		File dir = new File(Constants.BACKUP_SYSAPP_PATH);

		if (dir.exists()) {
			File[] files = dir.listFiles();
			// listFiles gives null when the path is not a directory or cannot be read.
			if (files == null) {
				return list;
			}
			for (File file : files) {
				String fileName = file.getName();
				String path = file.getPath();
				// Takes the text after the last dot; with no dot, lastIndexOf gives -1, so the
				// whole name is kept. For example "Notes.v2.APK" yields "APK", which the
				// case-insensitive check below accepts.
				String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);

				if ("apk".equalsIgnoreCase(suffix)) {
					ApkInfo apkinfo = apkFileUtil.getApkFileInfo(path);
					// Files for which getApkFileInfo returns null are left out of the list.
					if (apkinfo != null) {
						list.add(apkinfo);
					}
				}
			}
			return list;
		} else {
			return list;
		}

	}

	/**
	 * Binds one row per entry of apkList; getItem and getItemId return null and 0, so rows are
	 * reached by position only.
	 */
	private class AppBackUpAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public AppBackUpAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return apkList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so the view lookups run only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.backup_app_item, null);
				holder = new ViewHolder();
				holder.app_icon_imageview = (ImageView) convertView
						.findViewById(R.id.app_icon_imageview);
				holder.app_name_textview = (TextView) convertView
						.findViewById(R.id.app_name_textview);
				holder.app_size_textview = (TextView) convertView
						.findViewById(R.id.app_size_textview);
				holder.item_backup_btn = (Button) convertView
						.findViewById(R.id.item_backup_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ApkInfo apkInfo = apkList.get(position);

			holder.app_icon_imageview.setImageDrawable(apkInfo.getIcon());

			holder.app_name_textview.setText(apkInfo.getName());

			holder.app_size_textview
					.setText(getString(R.string.item_cache_size)
							+ CommonUtil.convertStorage(apkInfo.getSize()));

			// A new listener is set on every bind, so a recycled button always acts on the entry
			// now at this position.
			holder.item_backup_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MyAlertDialog.Builder builder = new MyAlertDialog.Builder(
							BackUpSysAppActivity.this);
					builder.setTitle(getString(R.string.dialog_prompt_info));
					builder.setMessage(getString(R.string.backup_app_dialog_text,
							apkInfo.getName()));

					/* 确定按钮 */
					builder.setPositiveButton(
							getString(R.string.dialog_confirm_btn),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// restoreCommand is given the backup's file name and reports
									// success as a boolean; the list changes only when it returns
									// true.
									boolean flag = apkFileUtil
											.restoreCommand(apkInfo
													.getFileName());

									if (flag) {
										// Dropping the entry and notifying the adapter keeps
										// getCount in step with apkList; the count text is then
										// rebuilt from the new size, e.g. 3 backups become 2.
										apkList.remove(apkInfo);
										adapter.notifyDataSetChanged();
										backup_info.setText(getString(R.string.backup_app_cnt_text,
												apkList.size()));
										// After the last restore the screen switches to the same
										// empty state onCreate shows for a folder with no backups.
										if (apkList.size() == 0) {
											backup_listview.setVisibility(View.GONE);
											backup_none_app_layout.setVisibility(View.VISIBLE);
											backup_info_layout.setVisibility(View.GONE);
										}
									} else {
										// On failure the entry stays listed so the restore can be
										// tried again.
										ViewUtil.showMessage(
												BackUpSysAppActivity.this,
												getString(R.string.backup_app_fail));
									}
								}
							});

					/* 取消按钮 */
					builder.setNegativeButton(
							getString(R.string.dialog_cancel_btn),
							null);

					builder.show();
				}
			});

			return convertView;
		}
	}

	public class ViewHolder {
		public ImageView app_icon_imageview;
		public TextView app_name_textview;
		public TextView app_version_textview;
		public TextView app_size_textview;
		public Button item_backup_btn;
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
