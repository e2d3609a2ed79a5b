/*
 * Shows a page of tool entries and opens the matching tool activity when one is tapped.
 * onCreateView inflates the layout and registers the fragment itself as the click listener for six
 * entries. onClick maps the tapped view's id to an activity class and starts it with an explicit
 * intent.
 */
package cn.jalmevex.qingdaofu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.tools.CountryInfoActivity;
import cn.jalmevex.qingdaofu.activity.tools.DepthFindActivity;
import cn.jalmevex.qingdaofu.activity.tools.IpAddressActivity;
import cn.jalmevex.qingdaofu.activity.tools.PhoneBelongActivity;
import cn.jalmevex.qingdaofu.activity.tools.UsefulNumbersActivity;
import cn.jalmevex.qingdaofu.activity.tools.ZipCodeActivity;

public class ToolsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Holds the six tappable entries, each routed through onClick by its view id.
	 */
	private RelativeLayout tools_phone_belong, tools_zip_code, tools_ip_address,
			tools_useful_numbers, tools_country_info, tools_depth_find
	;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_tools_page, container, false);
		tools_phone_belong = (RelativeLayout) view.findViewById(R.id.tools_phone_belong);
		tools_phone_belong.setOnClickListener(this);
		tools_zip_code = (RelativeLayout) view.findViewById(R.id.tools_zip_code);
		tools_zip_code.setOnClickListener(this);
		tools_ip_address = (RelativeLayout) view.findViewById(R.id.tools_ip_address);
		tools_ip_address.setOnClickListener(this);
		tools_useful_numbers = (RelativeLayout) view.findViewById(R.id.tools_useful_numbers);
		tools_useful_numbers.setOnClickListener(this);
		tools_country_info = (RelativeLayout) view.findViewById(R.id.tools_country_info);
		tools_country_info.setOnClickListener(this);
		tools_depth_find = (RelativeLayout) view.findViewById(R.id.tools_depth_find);
		tools_depth_find.setOnClickListener(this);
		return view;
	}

	/**
	 * One Intent is built per click, and an id outside the six listed cases starts nothing.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// A switch on R.id values needs them to be compile-time constants. That holds in an
		// application module but not in an Android library module.
		switch (v.getId()) {
		case R.id.tools_phone_belong:
			intent.setClass(getActivity(), PhoneBelongActivity.class);
			startActivity(intent);
			break;
		case R.id.tools_useful_numbers:
			intent.setClass(getActivity(), UsefulNumbersActivity.class);
			startActivity(intent);
			break;
		case R.id.tools_zip_code:
			intent.setClass(getActivity(), ZipCodeActivity.class);
			startActivity(intent);
			break;
		case R.id.tools_ip_address:
			intent.setClass(getActivity(), IpAddressActivity.class);
			startActivity(intent);
			break;
		case R.id.tools_country_info:
			intent.setClass(getActivity(), CountryInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.tools_depth_find:
			intent.setClass(getActivity(), DepthFindActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
