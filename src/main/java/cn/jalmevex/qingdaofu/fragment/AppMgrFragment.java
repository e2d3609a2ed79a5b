/*
 * Shows the app-management menu page and turns taps on its rows into navigation. onCreateView
 * inflates the layout, finds each row and registers the fragment itself as the click listener.
 * onClick then switches on the tapped view's id. Five rows each start a separate management
 * activity through an explicit Intent. The recommend row hands off to AdConfig instead of starting
 * an activity here.
 */
package cn.jalmevex.qingdaofu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.appmgr.ApkMgrActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.AppBackUpActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.AppMoveActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.AppUninstalledActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.SystemAppUninstallActivity;
import cn.jalmevex.qingdaofu.util.AdConfig;

/**
 * 应用管理
 * 
 * 
 */
public class AppMgrFragment extends Fragment implements View.OnClickListener {

	/**
	 * Only delegates to the superclass; all view setup happens in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private RelativeLayout app_info_uninstalled;
	private RelativeLayout app_info_apk_mgr;
	private RelativeLayout app_info_sysuninstall;
	private RelativeLayout app_info_backup_clear;
	private RelativeLayout app_info_move;
	private RelativeLayout app_info_recommend;
	private TextView app_info_recommend_text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false for attachToRoot leaves attaching the returned view to the fragment
		// machinery, which adds it to the container itself.
		View view = inflater.inflate(R.layout.main_app_mgr_page, container, false);

		app_info_uninstalled = (RelativeLayout) view.findViewById(R.id.app_info_uninstalled);
		app_info_uninstalled.setOnClickListener(this);
		app_info_apk_mgr = (RelativeLayout) view.findViewById(R.id.app_info_apk_mgr);
		app_info_apk_mgr.setOnClickListener(this);
		app_info_sysuninstall = (RelativeLayout) view.findViewById(R.id.app_info_sysuninstall);
		app_info_sysuninstall.setOnClickListener(this);
		app_info_backup_clear = (RelativeLayout) view.findViewById(R.id.app_info_backup_clear);
		app_info_backup_clear.setOnClickListener(this);
		app_info_move = (RelativeLayout) view.findViewById(R.id.app_info_move);
		app_info_move.setOnClickListener(this);
		app_info_recommend = (RelativeLayout) view.findViewById(R.id.app_info_recommend);
		app_info_recommend.setOnClickListener(this);
		// The recommend label is only looked up and kept; no listener is set on it.
		app_info_recommend_text = (TextView) view.findViewById(R.id.app_info_recommend_text);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Ids that match no case fall through the switch, so nothing is started for them.
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {

		case R.id.app_info_uninstalled:
			intent.setClass(getActivity(), AppUninstalledActivity.class);
			startActivity(intent);
			break;
		case R.id.app_info_move:
			intent.setClass(getActivity(), AppMoveActivity.class);
			startActivity(intent);
			break;
		case R.id.app_info_apk_mgr:
			intent.setClass(getActivity(), ApkMgrActivity.class);
			// Only the APK manager is started with extras: a bundle holding a "path_flag" string,
			// which that activity can read from its intent.
			Bundle bundle = new Bundle();
			bundle.putString("path_flag", "");
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.app_info_sysuninstall:
			intent.setClass(getActivity(), SystemAppUninstallActivity.class);
			startActivity(intent);
			break;
		case R.id.app_info_backup_clear:
			intent.setClass(getActivity(), AppBackUpActivity.class);
			startActivity(intent);
			break;
		case R.id.app_info_recommend:
			// No Intent is used for this row; the host activity is passed to
			// AdConfig.showRecommendWall, which decides what to show.
			AdConfig.showRecommendWall(getActivity());
			break;
		}
	}
}
