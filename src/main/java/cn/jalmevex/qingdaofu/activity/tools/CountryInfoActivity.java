/*
 * Looks up country records: on opening it loads all of them, and the search button loads those
 * matching the typed name. Each fetch runs on a background thread behind the shared
 * ProgressDialog. It stores its result in countryList and then sends message 0. The handler
 * rebuilds the list view from countryList on the main thread and closes the dialog. The text box
 * offers completions taken from countryInfoService.getAutoArr.
 */
package cn.jalmevex.qingdaofu.activity.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.CountryInfoService;
import cn.jalmevex.qingdaofu.service.info.CountryInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountryInfoActivity extends Activity {
	private CountryInfoService countryInfoService;
	private AutoCompleteTextView autoView;
	private Button search_country_btn;
	private ListView lv_country_info;
	/**
	 * Written by the fetch threads and read by updatListView on the main thread after message 0.
	 */
	private List<CountryInfo> countryList;

	private ProgressDialog dialog;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				updatListView();
			}
			// The dialog closes for any message, after the list has been rebuilt.
			if (dialog != null)
				dialog.dismiss();
		};
	};

	private String queryStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tools_country_info);

		CommonService.goBack(this, R.string.tools_country_info);

		countryInfoService = new CountryInfoService();
		autoView = (AutoCompleteTextView) this
				.findViewById(R.id.autotv_country_text);

		String[] autoArr = countryInfoService.getAutoArr(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, autoArr);
		autoView.setAdapter(adapter);
		// Caps the suggestion drop-down at a fixed height in pixels.
		autoView.setDropDownHeight(400);

		search_country_btn = (Button) findViewById(R.id.search_country_btn);
		search_country_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryStr = autoView.getText().toString();
				// Only an exactly empty string is rejected; text made only of spaces is still
				// searched.
				if ("".equals(queryStr)) {
					Toast.makeText(CountryInfoActivity.this,
							getString(R.string.input_country_text),
							Toast.LENGTH_SHORT).show();
				} else {
					// Hides the soft keyboard opened by the text box before the search starts.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							autoView.getWindowToken(), 0);
					
					// Reuses the dialog created near the end of onCreate. Clicks only arrive after
					// onCreate returns, so the dialog is set by then.
					dialog.show();
					new Thread(){
						public void run(){
							countryList = countryInfoService
									.getCountryInfoByName(
											CountryInfoActivity.this, queryStr);
							handler.sendEmptyMessage(0);
						}
					}.start();
				}

			}
		});
		
		lv_country_info = (ListView) findViewById(R.id.lv_country_info);
		ViewUtil.addFooterView(this, lv_country_info);

		// Cancelable, so the user can close it with back. The fetch thread keeps running, and its
		// result still fills the list.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.dialog_query));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();
		new Thread() {
			public void run() {
				countryList = countryInfoService
						.getAllCountryInfo(CountryInfoActivity.this);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Builds one map per CountryInfo and binds the keys to view ids by their position in the two
	 * arrays. For example, country_cn X and country_en Y show as "X[Y]". An empty countryList
	 * gives an empty list.
	 */
	private void updatListView() {
		List<Map<String, Object>> map_list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < countryList.size(); i++) {
			CountryInfo countryInfo = countryList.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("tv_country_name", countryInfo.getCountry_cn() + "["
					+ countryInfo.getCountry_en() + "]");
			map.put("tv_phonecode", countryInfo.getPhone_code());
			map.put("tv_country_domain", countryInfo.getDomain_name());
			map.put("tv_timelag", countryInfo.getTime_lag());
			map_list.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(CountryInfoActivity.this,
				map_list, R.layout.tools_country_list_item, new String[] {
						"tv_country_name", "tv_phonecode",
						"tv_country_domain", "tv_timelag" }, new int[] {
						R.id.tv_country_name, R.id.tv_phonecode,
						R.id.tv_country_domain, R.id.tv_timelag });
		lv_country_info.setAdapter(adapter);
	}
	
	public void onPause() {
		super.onPause();
		AppConfig.onPause(this);
	}

	public void onResume() {
		super.onResume();
		AppConfig.onResume(this);
	}

	protected void onDestroy() {
		// 界面销毁时关闭进度条, 列表晚到时不再关闭已失去窗口的对话框
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}
}
