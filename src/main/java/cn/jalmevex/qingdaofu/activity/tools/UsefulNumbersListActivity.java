/*
 * Lists the useful numbers for one category and opens the dialer for a tapped number. onCreate
 * reads the category from the "phone_type" extra, shows a cancelable progress dialog and loads the
 * numbers on a background thread into usefulPhoneList. The thread then posts message 0 to the
 * handler, which on the main thread builds the adapter through updateListView and dismisses the
 * dialog. The listener that dials is installed only once the list exists, and it replaces the
 * empty listener set in onCreate.
 */
package cn.jalmevex.qingdaofu.activity.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.tools.usefulPhone.UsefulPhone;
import cn.jalmevex.qingdaofu.service.tools.usefulPhone.UsefulPhoneService;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsefulNumbersListActivity extends Activity {
	private ListView lv_usefulphone_list;

	private UsefulPhoneService usefulPhoneService;
	private List<UsefulPhone> usefulPhoneList;
	private Bundle bundle;
	private String phone_type;
	// 进度条
	private ProgressDialog dialog;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				updateListView();
			}
			// 隐藏进度条
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tools_useful_numbers_list);

		// 获取传过来的值
		bundle = getIntent().getExtras();
		// The starting intent must carry extras that include "phone_type". getExtras returns null
		// when there are none, and this line would then throw.
		phone_type = bundle.getString("phone_type");
		//返回主菜单
		CommonService.goBack(UsefulNumbersListActivity.this, phone_type);
		lv_usefulphone_list = (ListView) this
				.findViewById(R.id.lv_usefulphone_list);
		//添加底部视图
		ViewUtil.addFooterView(this, lv_usefulphone_list);
		
		usefulPhoneService = new UsefulPhoneService();
		// 显示进度条
		dialog = new ProgressDialog(UsefulNumbersListActivity.this);
		dialog.setMessage(getString(R.string.dialog_query));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();
		// usefulPhoneList is written on this thread before the message is sent, and it is read
		// only in updateListView after the message arrives. That ordering guarantees the list is
		// set before it is used.
		new Thread() {
			public void run() {
				// 获取便民电话列表
				usefulPhoneList = usefulPhoneService.getPhoneByType(
						UsefulNumbersListActivity.this, phone_type);
				handler.sendEmptyMessage(0);
			}
		}.start();

		// Taps do nothing until the load finishes; updateListView replaces this listener.
		lv_usefulphone_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

					}
				});
	}
	/**
	 * Rebuilds the whole adapter from usefulPhoneList, one row per entry, with the name and number
	 * bound by matching keys to the two text views. It is called only from the handler, and
	 * usefulPhoneList must be non-null by then or size() throws.
	 */
	private void updateListView() {
		List<Map<String, Object>> map_list = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < usefulPhoneList.size(); i++) {
			UsefulPhone usefulPhone = usefulPhoneList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("tv_phone_name", usefulPhone.getPhone_name());
			map.put("tv_phone_no", usefulPhone.getPhone_no());
			map_list.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, map_list,
				R.layout.tools_useful_numbers_list_item, new String[] { "tv_phone_name",
						"tv_phone_no" }, new int[] {
						R.id.tv_phone_name, R.id.tv_phone_no });
		lv_usefulphone_list.setAdapter(adapter);
		
		lv_usefulphone_list
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UsefulPhone usefulPhone = usefulPhoneList.get(position);
				// The number is trimmed before the tel: URI is built, so " 12345 " becomes
				// "tel:12345". ACTION_DIAL opens the dialer with the number filled in but does not
				// place the call.
				String phone_no = usefulPhone.getPhone_no().trim();
				Uri uri = Uri.parse("tel:" + phone_no);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				UsefulNumbersListActivity.this.startActivity(intent);
			}
		});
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
	@Override
	protected void onDestroy() {
		// 界面销毁时关闭进度条, 列表晚到时不再关闭已失去窗口的对话框
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
