/*
 * Looks up postal codes in two modes, toggled by the header button. The text mode has an
 * autocomplete field; the pick mode has a province spinner that refills a district spinner. flag
 * records the mode and decides which of the two layouts is visible. Both search buttons end in the
 * same display step: ZipCodeInfo rows become maps for a SimpleAdapter, and searchListView is
 * placed alone in searchListContent. Every lookup runs synchronously on the main thread through
 * ZipCodeInfoService.
 */
package cn.jalmevex.qingdaofu.activity.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.tools.zipCode.ZipCodeInfo;
import cn.jalmevex.qingdaofu.service.tools.zipCode.ZipCodeInfoService;
import cn.jalmevex.qingdaofu.util.AdConfig;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 邮政编码查询
 * 
 */
public class ZipCodeActivity extends Activity {
	// 显示菜单
	private LinearLayout header_menu_layout;
	private Spinner spinner_prov_spinner;
	private Spinner spinner_area_spinner;
	private ZipCodeInfoService zaiService;
	private AutoCompleteTextView autoView;
	private Button search_ziparea_btn2;
	/**
	 * Province names for the province spinner; positions in that spinner index this array.
	 */
	private String[] provArr;
	/**
	 * District names for the province chosen last. Each changeAreaSpinner call replaces the array,
	 * so area spinner positions index the latest one.
	 */
	private String[] areaArr;
	/**
	 * Name last chosen in the area spinner. It starts null and is set only by that spinner's
	 * selection callback.
	 */
	private String select_area;
	private RelativeLayout auto_ziparea_layout;
	private LinearLayout select_ziparea_layout;

	/**
	 * Current mode: "1" shows the autocomplete layout and "2" the spinner layout. Only the header
	 * button's click handler changes it.
	 */
	private String flag = "1";
	private Button header_right_button;

	private LinearLayout searchListContent;
	// 展示结果
	private ListView searchListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tools_zip_code);
		// 返回主菜单
		CommonService.goBack(ZipCodeActivity.this, R.string.tools_zip_code);

		// tools_ziparea的初始化
		zaiService = new ZipCodeInfoService();
		auto_ziparea_layout = (RelativeLayout) this
				.findViewById(R.id.auto_ziparea_layout);
		select_ziparea_layout = (LinearLayout) this
				.findViewById(R.id.select_ziparea_layout);

		searchListContent = (LinearLayout) this
				.findViewById(R.id.searchListContent);
		searchListView = (ListView) this.findViewById(R.id.searchListView);
		//添加底部视图
		ViewUtil.addFooterView(this, searchListView);

		// 显示菜单切换区域
		header_menu_layout = (LinearLayout) this
				.findViewById(R.id.header_menu_layout);
		header_menu_layout.setVisibility(LinearLayout.VISIBLE);
		// 隐藏主菜单按钮
		ImageButton main_menu = (ImageButton) this.findViewById(R.id.main_menu);
		main_menu.setVisibility(ImageButton.GONE);

		header_right_button = (Button) this
				.findViewById(R.id.header_right_button);
		header_right_button.setText(getString(R.string.select_type_txt));
		header_right_button.setVisibility(ImageButton.VISIBLE);
		header_right_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Leaving text mode hides the keyboard first, because its input field is about to
				// be hidden. Switching back to text mode does not open the keyboard again.
				if ("1".equals(flag)) {
					// 隐藏键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(autoView.getWindowToken(), 0);

					flag = "2";
					auto_ziparea_layout.setVisibility(LinearLayout.GONE);
					select_ziparea_layout.setVisibility(LinearLayout.VISIBLE);

					header_right_button.setText(getString(R.string.input_type_txt));
				} else {
					flag = "1";
					auto_ziparea_layout.setVisibility(LinearLayout.VISIBLE);
					select_ziparea_layout.setVisibility(LinearLayout.GONE);

					header_right_button.setText(getString(R.string.select_type_txt));
				}

			}
		});

		String[] autoArr = zaiService.getAutoArr(this);
		autoView = (AutoCompleteTextView) this
				.findViewById(R.id.autotv_ziparea_text);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, autoArr);
		autoView.setAdapter(adapter);
		// Caps the suggestion drop-down at 400 pixels, so a long match list scrolls inside that
		// height.
		autoView.setDropDownHeight(400);
		Button searchBut = (Button) this.findViewById(R.id.search_ziparea_btn);
		searchBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String queryStr = autoView.getText().toString();
				// Only the empty string is rejected here; text of spaces alone is still sent to
				// the search.
				if ("".equals(queryStr)) {
					ViewUtil.showMessage(ZipCodeActivity.this,
							getString(R.string.input_area_name_required));
				} else {
					// 隐藏键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(autoView.getWindowToken(), 0);

					getZipAreaList(queryStr);
				}
			}

		});

		provArr = zaiService.getProvince(this);
		spinner_prov_spinner = (Spinner) this
				.findViewById(R.id.ziparea_province_spinner);
		ArrayAdapter<String> adapter_prov = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, provArr);
		adapter_prov
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_prov_spinner.setAdapter(adapter_prov);
		spinner_prov_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Each province selection reloads the area spinner, which replaces areaArr
						// and registers a new listener.
						changeAreaSpinner(provArr[position]);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		spinner_area_spinner = (Spinner) this
				.findViewById(R.id.ziparea_area_spinner);
		// Fills the area spinner before any selection event arrives. With no provinces, it falls
		// back to the beijing string resource as the province name.
		if (provArr.length > 0) {
			changeAreaSpinner(provArr[0]);
		} else {
			changeAreaSpinner(getString(R.string.beijing));
		}

		search_ziparea_btn2 = (Button) this
				.findViewById(R.id.search_ziparea_btn2);
		search_ziparea_btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check rejects only the empty string. A null select_area, which it holds
				// before any area has been selected, is passed on to getZipCodeInfo.
				if ("".equals(select_area)) {
					ViewUtil.showMessage(ZipCodeActivity.this,
							getString(R.string.select_area_name_required));
				} else {
					getZipCodeInfo(select_area);
				}
			}

		});

		// 添加广告
		AdConfig.showAdBar(this, (LinearLayout) findViewById(R.id.ad_layout));
	}

	/**
	 * Loads the districts of prov into areaArr and gives the area spinner a new adapter and
	 * listener. The listener reads the field areaArr when the callback runs, so positions index
	 * whatever array the latest call loaded. It is called from the province listener and once from
	 * onCreate.
	 */
	public void changeAreaSpinner(String prov) {
		areaArr = zaiService.getAreaNameByProv(this, prov);
		ArrayAdapter<String> adapter_area = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, areaArr);
		adapter_area
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_area_spinner.setAdapter(adapter_area);
		spinner_area_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						select_area = areaArr[position];
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * 模糊查询
	 * 
	 * @param queryStr
	 */
	private void getZipAreaList(String queryStr) {
		// Each returned row becomes one map whose three keys match the adapter's from array below.
		// For example, province "P" and area "Q" display as "P Q", followed by the postal code and
		// the area code.
		List<ZipCodeInfo> list = zaiService.getCountBySrot(this, queryStr);

		List<Map<String, Object>> map_list = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < list.size(); i++) {
			ZipCodeInfo ziparea = list.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("tv_ziparea", ziparea.getProvince() + " "
					+ ziparea.getArea());
			map.put("tv_zipcode", ziparea.getZip_code());
			map.put("tv_areaccode", ziparea.getArea_code());

			map_list.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, map_list,
				R.layout.tools_zip_code_list_item, new String[] { "tv_ziparea",
						"tv_zipcode", "tv_areaccode" }, new int[] {
						R.id.tv_ziparea, R.id.tv_zipcode, R.id.tv_areaccode });
		searchListView.setAdapter(adapter);

		// removeAllViews first clears any earlier children, including searchListView itself if it
		// is already there. This must come before addView, because addView throws for a view that
		// still has a parent.
		searchListContent.removeAllViews();
		searchListContent.addView(searchListView);
	}

	/**
	 * 精确查询，根据地区名称查询邮政编码
	 * 
	 * @param select_area
	 */
	private void getZipCodeInfo(String select_area) {
		// Rows are built exactly as in getZipAreaList. A change to the map keys or the item layout
		// must be made in both methods, or one of the two searches will bind its views wrongly.
		List<ZipCodeInfo> list = zaiService.getZipAreaByName(this, select_area);

		List<Map<String, Object>> map_list = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < list.size(); i++) {
			ZipCodeInfo ziparea = list.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("tv_ziparea", ziparea.getProvince() + " "
					+ ziparea.getArea());
			map.put("tv_zipcode", ziparea.getZip_code());
			map.put("tv_areaccode", ziparea.getArea_code());

			map_list.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, map_list,
				R.layout.tools_zip_code_list_item, new String[] { "tv_ziparea",
						"tv_zipcode", "tv_areaccode" }, new int[] {
						R.id.tv_ziparea, R.id.tv_zipcode, R.id.tv_areaccode });
		searchListView.setAdapter(adapter);

		searchListContent.removeAllViews();
		searchListContent.addView(searchListView);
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
