/*
 * Shows the categories of useful phone numbers as a list and opens UsefulNumbersListActivity for
 * the tapped category. onCreate loads the category names once into phoneTypeList and wraps each
 * name in a single-key map for the SimpleAdapter. On a tap, the same list is indexed to get the
 * name passed as the "phone_type" extra.
 */
package cn.jalmevex.qingdaofu.activity.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.tools.usefulPhone.UsefulPhoneService;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsefulNumbersActivity extends Activity {
	private ListView lv_usefulphone;

	private UsefulPhoneService usefulPhoneService;
	private List<String> phoneTypeList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tools_useful_numbers);
		//返回主菜单
		CommonService.goBack(UsefulNumbersActivity.this, R.string.tools_useful_numbers);
		lv_usefulphone = (ListView) this.findViewById(R.id.lv_usefulphone);
		ViewUtil.addFooterView(this, lv_usefulphone);
		
		usefulPhoneService = new UsefulPhoneService();
		phoneTypeList = usefulPhoneService.getPhoneType(this);
		List<Map<String, Object>> map_list = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < phoneTypeList.size(); i++) {
			
			String phoneType = phoneTypeList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The key "phonetype_name" must match the from array given to the SimpleAdapter, which
			// binds it to the R.id.phonetype_name view.
			map.put("phonetype_name", phoneType);

			map_list.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, map_list,
				R.layout.phonetype_list_item, new String[] { "phonetype_name" },
				new int[] { R.id.phonetype_name });
		lv_usefulphone.setAdapter(adapter);

		lv_usefulphone
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position maps one-to-one onto phoneTypeList, because the adapter rows
						// were built from that list in the same order.
						String phoneType = phoneTypeList.get(position);
						Intent intent = new Intent();
						intent.setClass(UsefulNumbersActivity.this, UsefulNumbersListActivity.class);
						Bundle bundle = new Bundle();
						// This key must match the one UsefulNumbersListActivity reads from its
						// extras; a different spelling leaves that screen with a null category.
						bundle.putString("phone_type", phoneType);
						intent.putExtras(bundle);
						UsefulNumbersActivity.this.startActivity(intent);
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
}
