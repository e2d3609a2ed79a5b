/*
 * Looks up where an IP address belongs. The address is checked on the main thread, and the query
 * runs on a plain background thread through IpAddrService while a progress dialog shows. The
 * thread stores its answer in the ipaddr field and then sends message 0. The handler reads that
 * field on the main thread, shows the location or a no-result message, and closes the dialog.
 * inputNo is set on each click and is read by both the worker and the handler.
 */
package cn.jalmevex.qingdaofu.activity.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.tools.ipAddress.IpAddr;
import cn.jalmevex.qingdaofu.service.tools.ipAddress.IpAddrService;
import cn.jalmevex.qingdaofu.util.AdConfig;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.ViewUtil;

/**
 * IP地址归属地查询
 *
 */
public class IpAddressActivity extends Activity {

	private EditText input_ipaddr_text;
	private Button input_ipaddr_btn;
	private LinearLayout ipaddr_result_layout;
	private TextView tv_ipaddr, tv_ipaddrinfo;
	private String inputNo;
	private IpAddr ipaddr;
	private IpAddrService ipaddrService;
	private ProgressDialog dialog;	
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tools_ip_address);

		CommonService.goBack(this, R.string.tools_ip_address);
		
		input_ipaddr_text = (EditText) findViewById(R.id.input_ipaddr_text);
		// A phone-style keypad makes digits easy to enter.
		input_ipaddr_text.setInputType(InputType.TYPE_CLASS_PHONE);
		input_ipaddr_btn = (Button) findViewById(R.id.input_ipaddr_btn);		
		ipaddr_result_layout = (LinearLayout) findViewById(R.id.ipaddr_result_layout);
		tv_ipaddr = (TextView) findViewById(R.id.tv_ipaddr);
		tv_ipaddrinfo = (TextView) findViewById(R.id.tv_ipaddrinfo);
		
		ipaddrService = new IpAddrService();
		input_ipaddr_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputNo = input_ipaddr_text.getText().toString();
				// An empty field and an address rejected by checkIpAddr show the same prompt.
				if("".equals(inputNo)){
					ViewUtil.showMessage(IpAddressActivity.this, getString(R.string.input_ipaddr));					
				}else {
					if(!CommonUtil.checkIpAddr(inputNo)){
						ViewUtil.showMessage(IpAddressActivity.this, getString(R.string.input_ipaddr));							
					}else {
						// Hides the keyboard so the result layout is not covered.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
						imm.hideSoftInputFromWindow(input_ipaddr_text.getWindowToken(), 0);
						
						dialog = new ProgressDialog(IpAddressActivity.this);
						dialog.setMessage(getString(R.string.dialog_query));
						dialog.setIndeterminate(true);
						// The user can cancel the dialog, but the query thread still runs and its
						// result is still shown.
						dialog.setCancelable(true);
						dialog.show();
						new Thread() {
							@Override
							public void run() {
								// A null answer means no result. The handler then shows the
								// no-result message instead of the layout.
								ipaddr = ipaddrService.getIpAddrInfo(inputNo);
								handler.sendEmptyMessage(0);
							}
						}.start();
					} 	
				}
			}
		});
		
		AdConfig.showAdBar(this, (LinearLayout)findViewById(R.id.ad_layout));
	}
	
	private Handler handler = new Handler() {			

		public void handleMessage(Message msg) {
			if(msg.what == 0){
				if(ipaddr  == null){
					ViewUtil.showMessage(IpAddressActivity.this, getString(R.string.query_info_null));
				}else {
					String location = ipaddr.getLocation();					
					ipaddr_result_layout.setVisibility(View.VISIBLE);
					tv_ipaddr.setText(inputNo);
					tv_ipaddrinfo.setText(location);
				}					
			}
			// Closes the progress dialog after any message, found or not.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};
	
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
