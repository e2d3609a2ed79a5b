/*
 * Shows the optimise-and-clean menu page and routes taps to the matching clean-up activity. The
 * main button starts the one-key optimisation activity through its own anonymous listener. The
 * four clean-up rows share the fragment as their listener. onClick picks the target class by view
 * id and then starts a single Intent.
 */
package cn.jalmevex.qingdaofu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.opticlear.AutorunClearActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.CacheClearActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.FileClearActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.OneKeyOptiClearActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.ProcessClearActivity;

/**
 * 优化清理
 * 
 * 
 */
public class OptiClearFragment extends Fragment implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Only the button has its own listener; the four rows below are dispatched through onClick.
	 */
	private Button opti_system_btn;
	private RelativeLayout opti_cache_clear;
	private RelativeLayout opti_process_clear;
	private RelativeLayout opti_autorun_clear;
	private RelativeLayout opti_record_clear;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_opti_clear_page, container, false);

		opti_system_btn = (Button) view.findViewById(R.id.opti_system_btn);
		opti_system_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), OneKeyOptiClearActivity.class);
				startActivity(intent);
			}
		});

		opti_cache_clear = (RelativeLayout) view.findViewById(R.id.opti_cache_clear);
		opti_cache_clear.setOnClickListener(this);
		opti_process_clear = (RelativeLayout) view.findViewById(R.id.opti_process_clear);
		opti_process_clear.setOnClickListener(this);
		opti_autorun_clear = (RelativeLayout) view.findViewById(R.id.opti_autorun_clear);
		opti_autorun_clear.setOnClickListener(this);
		opti_record_clear = (RelativeLayout) view.findViewById(R.id.opti_record_clear);
		opti_record_clear.setOnClickListener(this);
		return view;
	}

	/**
	 * Shows a short Toast against the host activity; nothing in this class calls it.
	 */
	public void showMessage(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		// Each case only picks the target class; the one startActivity after the switch launches
		// it.
		switch (id) {
		case R.id.opti_cache_clear:
			intent.setClass(getActivity(), CacheClearActivity.class);
			break;
		case R.id.opti_process_clear:
			intent.setClass(getActivity(), ProcessClearActivity.class);
			break;
		case R.id.opti_autorun_clear:
			intent.setClass(getActivity(), AutorunClearActivity.class);
			break;
		// The record-clear row opens FileClearActivity.
		case R.id.opti_record_clear:
			intent.setClass(getActivity(), FileClearActivity.class);
			break;
		}
		startActivity(intent);
	}
}
