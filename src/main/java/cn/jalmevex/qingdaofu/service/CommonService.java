/*
 * Static helpers for screens and stored settings. Two goBack overloads turn the shared header into
 * a title with a back button that finishes the activity. Other helpers format sizes and filter
 * apps by flags or package-name prefixes. The database wrappers each create a DBManager, run one
 * query or update, and close it before returning, so no connection outlives a call.
 */
package cn.jalmevex.qingdaofu.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.util.DBManager;

import java.util.List;

public class CommonService {
	private static DBManager dbMgr;
	
	/**
	 * The activity's layout must contain head_name_textview, header_menu_layout and header_image.
	 * A resolved string that is empty falls back to the app name.
	 */
	public static void goBack(final Activity activity, int name_id) {
		TextView head_name_textview = (TextView) activity.findViewById(R.id.head_name_textview);
		String head_name = activity.getString(name_id);
		if(head_name == null || "".equals(head_name)) {
			head_name = activity.getString(R.string.app_name);
		}
		head_name_textview.setText(head_name);
		LinearLayout header_menu_layout = (LinearLayout) activity.findViewById(R.id.header_menu_layout);
		// Hiding the menu area leaves the back button as the header's only control.
		header_menu_layout.setVisibility(View.GONE);
		ImageButton header_image = (ImageButton) activity.findViewById(R.id.header_image);
		// The button gets a fixed 70-pixel width and the header's full height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(70, LinearLayout.LayoutParams.MATCH_PARENT);
		header_image.setPadding(0, 5, 0, 0);
		header_image.setLayoutParams(params);
		header_image.setBackgroundResource(R.drawable.selector_menu_btn);
		header_image.setImageResource(R.drawable.back);
		header_image.setScaleType(ImageView.ScaleType.CENTER);
		header_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	/**
	 * Same as the resource-id overload, but a null or empty title falls back to the app name.
	 */
	public static void goBack(final Activity activity, String head_name) {
		TextView head_name_textview = (TextView) activity.findViewById(R.id.head_name_textview);
		if(head_name == null || "".equals(head_name)) {
			head_name = activity.getString(R.string.app_name);
		}
		head_name_textview.setText(head_name);
		LinearLayout header_menu_layout = (LinearLayout) activity.findViewById(R.id.header_menu_layout);
		header_menu_layout.setVisibility(View.GONE);
		ImageButton header_image = (ImageButton) activity.findViewById(R.id.header_image);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(70, LinearLayout.LayoutParams.MATCH_PARENT);
		header_image.setPadding(0, 5, 0, 0);
		header_image.setLayoutParams(params);
		header_image.setBackgroundResource(R.drawable.selector_menu_btn);
		header_image.setImageResource(R.drawable.back);
		header_image.setScaleType(ImageView.ScaleType.CENTER);
		header_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	public static String formateFileSize(Context context, long size) {
		return Formatter.formatFileSize(context, size);
	}
	
	public static boolean filterApp(ApplicationInfo info) {
		// Returns true for user apps and for system apps that have been updated. Only untouched
		// system apps give false.
		return (((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) ||
				(info.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
	}
	
	public static boolean filterPackageName(List<String> filterStrList,String packageName) {
		boolean flag = false;
		// Any prefix match gives true. For example, the entry "com.android." matches
		// "com.android.phone". An empty list gives false.
		for(int i=0;i<filterStrList.size();i++) {
			String filterStr = filterStrList.get(i);
			if(packageName.startsWith(filterStr)) {
				flag = true;
			}
		}
		return flag;
	}
	
	public static String getAppConfig(Context context,String cfg_name) {
		dbMgr = new DBManager(context);
		String cfg_value = dbMgr.getAppConfig(cfg_name);
		dbMgr.closeDB();
		return cfg_value;
	}
	
	public static boolean updateAppConfig(Context context,String cfg_name,String cfg_value) {
		dbMgr = new DBManager(context);
		boolean flag = dbMgr.updateAppConfig(cfg_name, cfg_value);
		dbMgr.closeDB();
		return flag;
	}
	/**
	 * type selects which stored whitelist is read. The same type is used by addAppWhite and
	 * deleteAppWhite.
	 */
	public static List<String> getAppWhite(Context mContext,String type) {
		dbMgr = new DBManager(mContext);
		List<String> appWhiteList = dbMgr.getAppWhite(type);
		dbMgr.closeDB();
		return appWhiteList;
	}
	public static boolean addAppWhite(Context context,String app_name,String app_package_name,String type) {
		dbMgr = new DBManager(context);
		boolean flag = dbMgr.addAppWhite(app_name, app_package_name, type);
		dbMgr.closeDB();
		return flag;
	}
	public static boolean deleteAppWhite(Context context,String app_package_name,String type) {
		dbMgr = new DBManager(context);
		boolean flag = dbMgr.deleteAppWhite(app_package_name, type);
		dbMgr.closeDB();
		return flag;
	}
}
