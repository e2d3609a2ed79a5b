/*
 * Looks up which region and carrier a mobile number belongs to. The button accepts only a
 * non-empty entry of exactly 11 characters, shows a cancelable progress dialog and runs the
 * service lookup on a new background thread. That thread stores the result in the shared
 * phoneNoInfo field and posts message 0 to the handler. The handler runs on the main thread, fills
 * the result views or shows a not-found message, and dismisses the dialog. inputNo and phoneNoInfo
 * are shared by the click listener, the worker thread and the handler, and each new query
 * overwrites them.
 */
package cn.jalmevex.qingdaofu.activity.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.tools.phoneBelong.PhoneBelongInfo;
import cn.jalmevex.qingdaofu.service.tools.phoneBelong.PhoneBelongService;
import cn.jalmevex.qingdaofu.util.AdConfig;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;

public class PhoneBelongActivity extends Activity {
	private EditText input_phone_text;
	private Button input_phone_btn;
	private LinearLayout phone_result_layout;
	private TextView tv_phone_no;
	private TextView tv_phone_area;
	private TextView tv_phone_supplier;

	private PhoneBelongService phoneNoService;
	// 输入的电话号
	private String inputNo;
	private PhoneBelongInfo phoneNoInfo;

	// 进度条
	private ProgressDialog dialog;

	/**
	 * The lookup thread sends what == 0; any other what value skips the result display but still
	 * dismisses the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// A null result shows the not-found message and leaves the result layout as it
				// was, so an earlier answer stays on screen.
				if (phoneNoInfo == null) {
					ViewUtil.showMessage(PhoneBelongActivity.this, getString(R.string.query_info_null));
				} else {
					String city = phoneNoInfo.getCity();
					String province = phoneNoInfo.getProvince();
					String supplier = phoneNoInfo.getSupplier();
					phone_result_layout.setVisibility(LinearLayout.VISIBLE);
					tv_phone_no.setText(inputNo.trim());
					// The area is the province then the city, joined by one space, so province "A"
					// and city "B" give "A B". Each getter must return non-null here, or trim
					// throws a NullPointerException.
					tv_phone_area.setText(province.trim() + " " + city.trim());
					tv_phone_supplier.setText(supplier.trim());
				}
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
		setContentView(R.layout.tools_phone_belong);
		// 返回主菜单
		CommonService.goBack(PhoneBelongActivity.this, R.string.tools_phone_belong);
		input_phone_text = (EditText) this.findViewById(R.id.input_phone_text);
		input_phone_text.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
		input_phone_btn = (Button) this.findViewById(R.id.input_phone_btn);

		phone_result_layout = (LinearLayout) this.findViewById(R.id.phone_result_layout);
		tv_phone_no = (TextView) findViewById(R.id.tv_phone_no);
		tv_phone_area = (TextView) findViewById(R.id.tv_phone_area);
		tv_phone_supplier = (TextView) findViewById(R.id.tv_phone_supplier);

		phoneNoService = new PhoneBelongService();
		input_phone_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputNo = input_phone_text.getText().toString();
				// Empty input gets its own message. Otherwise the raw length must be exactly 11,
				// so spaces or dashes count toward it: a 12-character entry with one space is
				// rejected.
				if ("".equals(inputNo)) {
					ViewUtil.showMessage(PhoneBelongActivity.this, getString(R.string.input_phone_no));
				} else if (inputNo.length() != 11) {
					ViewUtil.showMessage(PhoneBelongActivity.this, getString(R.string.input_phone_no_11));
				} else {
					// 隐藏键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input_phone_text.getWindowToken(), 0);

					// 显示进度条
					dialog = new ProgressDialog(PhoneBelongActivity.this);
					dialog.setMessage(getString(R.string.dialog_query));
					dialog.setIndeterminate(true);
					dialog.setCancelable(true);
					dialog.show();

					// The lookup runs off the main thread and hands its result back only through
					// the handler, because views may be touched only on the main thread.
					new Thread() {
						public void run() {
							// 查询号码归属地
							phoneNoInfo = phoneNoService.getPhoneNoInfo(inputNo);
							handler.sendEmptyMessage(0);
						}
					}.start();
				}
			}

		});

		// 添加广告
		AdConfig.showAdBar(this, (LinearLayout) findViewById(R.id.ad_layout));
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
		// 界面销毁时关闭进度条, 查询结果晚到时不再关闭已失去窗口的对话框
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

}
