/*
 * Lists the device's call log with one row per distinct number and deletes the numbers the user
 * selects. Loading and deleting each run on a plain background thread behind a non-cancelable
 * progress dialog, and each reports back through the handler with what 0 or what 1. The shared
 * state is callLogInfoList, which holds the rows shown by the adapter, and deleteNumList, which
 * holds the selected numbers. The select-all checkbox, the per-row checkboxes and the confirm
 * dialog all edit or read deleteNumList. The handler then removes the deleted rows from the same
 * list the adapter shows.
 */
package cn.jalmevex.qingdaofu.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.OptiRecordUtil;
import cn.jalmevex.qingdaofu.service.info.CallLogInfo;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话记录
 * 
 * 
 */
public class CallLogFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// 通话记录相关布局信息
	private TextView opti_record_info;
	private Button record_clear_bottom_btn;
	private RelativeLayout record_info_layout;
	private ListView record_clear_listview;
	private CheckBox all_checkbox;
	private LinearLayout no_record_info_layout;
	private TextView no_record_info;

	private ProgressDialog dialog;
	private List<CallLogInfo> callLogInfoList;
	private CallLogListAdapter adapter;
	private List<String> deleteNumList;
	private OptiRecordUtil optiRecordUtil;

	/**
	 * Runs on the thread that created the fragment. what 0 means loading has finished and what 1
	 * means deleting has finished. Both paths end by dismissing whichever progress dialog is
	 * current. A message that comes after the fragment has left its activity is dropped.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (!isAdded()) {
				return;
			}
			if (what == 0) {
				// callLogInfoList was filled on the loader thread; only now, back on the handler
				// thread, is it read to set the count and build the adapter.
				opti_record_info.setText(getString(R.string.call_log_cnt_info, callLogInfoList.size()));
				if (callLogInfoList.size() > 0) {
					adapter = new CallLogListAdapter(getActivity(), callLogInfoList);
					record_clear_listview.setAdapter(adapter);
					no_record_info_layout.setVisibility(View.GONE);
				} else {
					no_record_info_layout.setVisibility(View.VISIBLE);
					// With no entries the list view is hidden and the empty-state layout is shown
					// instead.
					record_clear_listview.setVisibility(View.GONE);
				}
			}
			if (what == 1) {// 删除通话记录通知
				// Iterating a copy lets entries be removed from callLogInfoList inside the loop
				// without a ConcurrentModificationException on the list being walked.
				List<CallLogInfo> callLogInfoList_tmp = new ArrayList<CallLogInfo>();
				callLogInfoList_tmp.clear();
				callLogInfoList_tmp.addAll(callLogInfoList);

				for (CallLogInfo callLogInfo : callLogInfoList_tmp) {
					String number = callLogInfo.getNumber();
					if (deleteNumList.contains(number)) {
						callLogInfoList.remove(callLogInfo);
					}
				}
				adapter.notifyDataSetChanged();
				opti_record_info.setText(getString(R.string.call_log_cnt_info, callLogInfoList.size()));
				// The toast counts selected numbers, not removed rows, so it must be read before
				// deleteNumList is cleared below.
				ViewUtil.showMessage(getActivity(), getString(R.string.delete_calllog_cnt_info, deleteNumList.size()));
				// Unchecking the select-all box fires its listener, which clears deleteNumList and
				// unchecks every remaining row.
				all_checkbox.setChecked(false);
				if (callLogInfoList.size() <= 0) {
					no_record_info_layout.setVisibility(View.VISIBLE);
					record_clear_listview.setVisibility(View.GONE);
				}
				deleteNumList.clear();
			}
			// Both the loading and the deleting dialog are stored in the same field, so this
			// dismisses whichever one was shown last.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// OptiRecordUtil is built before any thread starts, because both background threads call
		// into it.
		optiRecordUtil = new OptiRecordUtil(getActivity());
		View view = inflater.inflate(R.layout.opti_record_clear_page, container, false);
		opti_record_info = (TextView) view.findViewById(R.id.opti_record_info);
		record_info_layout = (RelativeLayout) view.findViewById(R.id.record_info_layout);
		record_clear_listview = (ListView) view.findViewById(R.id.record_clear_listview);
		ViewUtil.addFooterView(getActivity(), record_clear_listview);

		no_record_info_layout = (LinearLayout) view.findViewById(R.id.no_record_info_layout);
		no_record_info = (TextView) view.findViewById(R.id.no_record_info);
		no_record_info.setText(getString(R.string.no_calllog_info));

		all_checkbox = (CheckBox) view.findViewById(R.id.all_record_checkbox);
		all_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// callLogInfoList stays null until the loader thread assigns it, so this guard
				// makes toggling select-all before loading finishes do nothing.
				if (callLogInfoList != null && callLogInfoList.size() > 0) {
					if (isChecked) {
						setAllChecked(true);
						adapter.notifyDataSetChanged();
					} else {
						setAllChecked(false);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		record_clear_bottom_btn = (Button) view.findViewById(R.id.record_clear_bottom_btn);
		record_clear_bottom_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm dialog appears only when at least one number is selected; otherwise
				// a prompt asks the user to choose some.
				if (deleteNumList.size() > 0) {
					MyAlertDialog.Builder builder = new MyAlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.dialog_confirm_delete));
					builder.setTitle(getString(R.string.dialog_prompt_info));
					builder.setPositiveButton(getString(R.string.dialog_confirm_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							oneKeyClear();
						}
					});
					builder.setNegativeButton(getString(R.string.dialog_cancel_btn), null);
					builder.create().show();
				} else {
					ViewUtil.showMessage(getActivity(), getString(R.string.select_delete_calllog));
				}
			}
		});
		// The selection list has to exist before the load starts and before any checkbox listener
		// can fire.
		deleteNumList = new ArrayList<String>();
		getAllCallLog();
		return view;
	}

	/**
	 * Rebuilds the selection from scratch. Checking adds each row's number once, and since rows
	 * are unique per number there are no duplicates. Unchecking leaves the selection empty.
	 */
	public void setAllChecked(boolean isChecked) {
		deleteNumList.clear();
		for (int i = 0; i < callLogInfoList.size(); i++) {
			CallLogInfo callLogInfo = callLogInfoList.get(i);
			callLogInfo.setChecked(isChecked);
			if (isChecked) {
				deleteNumList.add(callLogInfo.getNumber());
			}
		}
	}

	public void oneKeyClear() {
		// 显示进度框
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.opti_dialog_text));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		// 开启子线程处理删除操作
		new Thread() {
			@Override
			public void run() {
				// Each selected number that is not null and not empty is passed to
				// deleteCallLogByNumber. Message 1 is sent only after the whole loop has finished.
				for (String number : deleteNumList) {
					if (number != null && !"".equals(number)) {
						// 删除通话记录
						optiRecordUtil.deleteCallLogByNumber(number);
					}
				}
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	private void getAllCallLog() {
		// 显示进度框
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();

		new Thread() {
			@Override
			public void run() {
				// A fresh list is assigned on each load, so rows from an earlier load are not
				// kept.
				callLogInfoList = new ArrayList<CallLogInfo>();
				// 获取通话记录
				List<CallLogInfo> callLogInfoList_tmp = optiRecordUtil.queryAllCallLog();

				List<String> numberList_filter = new ArrayList<String>();
				List<String> numberList = new ArrayList<String>();
				// This keeps only the first entry seen for each number, in the order returned by
				// queryAllCallLog. numberList still records every occurrence, so the counts below
				// can be taken from it.
				for (CallLogInfo callLogInfo : callLogInfoList_tmp) {
					String number = callLogInfo.getNumber();
					if (!numberList_filter.contains(number)) {
						callLogInfoList.add(callLogInfo);
						numberList_filter.add(number);
					}
					numberList.add(number);
				}

				// 计算某个联系人通话记录次数
				for (CallLogInfo callLogInfo : callLogInfoList) {
					String name = callLogInfo.getName();
					String number = callLogInfo.getNumber();

					int count = 0;
					for (String loggedNumber : numberList) {
						if (loggedNumber.equals(number)) {
							count++;
						}
					}
					if (count > 1) {
						callLogInfo.setName(name + "(" + count + ")");
					}
				}
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Holds the same list object as callLogInfoList, so removals made by the handler show up after
	 * notifyDataSetChanged without building a new adapter.
	 */
	private class CallLogListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<CallLogInfo> list;

		public CallLogListAdapter(Context context, List<CallLogInfo> list) {
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
		}

		public CallLogInfo getCallLogInfo(int position) {
			return list.get(position);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Returns 0 for every position; rows are told apart by position only.
			return 0;
		}

		/**
		 * Reuses row views through the ViewHolder kept in the tag. The checkbox state and the
		 * click listener are set again on each bind, so a recycled row shows the current
		 * position's entry.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.opti_record_clear_item, null);
				holder.record_icon_imageview = (ImageView) convertView.findViewById(R.id.record_icon_imageview);
				holder.contact_name_textview = (TextView) convertView.findViewById(R.id.contact_name_textview);
				holder.record_content_textview = (TextView) convertView.findViewById(R.id.record_content_textview);
				holder.item_checkbox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final CallLogInfo callLogInfo = getCallLogInfo(position);
			String name = callLogInfo.getName();
			final String number = callLogInfo.getNumber();

			holder.record_icon_imageview.setImageResource(R.drawable.call_icon);
			holder.contact_name_textview.setText(name);
			holder.record_content_textview.setText(number);
			holder.item_checkbox.setChecked(callLogInfo.isChecked());
			holder.item_checkbox.setTag(position);
			holder.item_checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callLogInfo.isChecked()) {
						callLogInfo.setChecked(false);
						deleteNumList.remove(number);
					} else {
						callLogInfo.setChecked(true);
						deleteNumList.add(number);
					}
					adapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so that getView skips findViewById when a row is recycled.
	 */
	static class ViewHolder {
		public ImageView record_icon_imageview;
		public TextView contact_name_textview;
		public TextView record_content_textview;
		public CheckBox item_checkbox;
	}
}
