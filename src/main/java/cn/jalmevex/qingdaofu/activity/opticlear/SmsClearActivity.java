/*
 * Shows the messages of one conversation, picked by the thread_id extra, and lets the user delete
 * a selection of them. Loading and deleting each run on a background thread behind a modal
 * ProgressDialog. Each then posts a message to the handler, which updates views on the main
 * thread: 0 fills the list after loading, and 1 drops the deleted rows. The row checkboxes and the
 * select-all box keep each SmsInfo's checked flag in step with the shared deleteSmsList of ids.
 * The delete button asks for confirmation and then hands that list to oneKeyClear.
 */
package cn.jalmevex.qingdaofu.activity.opticlear;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.OptiRecordUtil;
import cn.jalmevex.qingdaofu.service.info.SmsInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SmsClearActivity extends Activity {
	private Bundle bundle;
	private String thread_id;
	private String display_name;
	private OptiRecordUtil optiRecordUtil;

	private TextView opti_sms_info;
	private RelativeLayout sms_info_layout;
	private ListView sms_clear_listview;

	private LinearLayout no_sms_info_layout;
	private Button sms_clear_bottom_btn;
	private CheckBox allsms_checkbox;
	private List<SmsInfo> smsInfoList;
	/**
	 * Ids the user has selected. Row checkboxes add and remove them, select-all rebuilds the list,
	 * and oneKeyClear empties it after deleting.
	 */
	private List<String> deleteSmsList;
	/**
	 * Ids from the last deletion, still available after deleteSmsList has been cleared.
	 */
	private List<String> deleteSmsList_tmp;
	private SmsListAdapter adapter;
	private ProgressDialog dialog;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 0) {
				opti_sms_info.setText(getString(R.string.sms_count_info,
						smsInfoList.size()));
				if (smsInfoList.size() > 0) {
					// The adapter wraps the same list object as smsInfoList, so later removals
					// from smsInfoList appear after notifyDataSetChanged.
					adapter = new SmsListAdapter(SmsClearActivity.this,
							smsInfoList);
					sms_clear_listview.setAdapter(adapter);
					no_sms_info_layout.setVisibility(View.GONE);
				} else {
					no_sms_info_layout.setVisibility(View.VISIBLE);
					sms_clear_listview.setVisibility(View.GONE);
				}
			}
			if (what == 1) {
				// Iterating a copy lets rows leave smsInfoList without a
				// ConcurrentModificationException. With 3 ids in deleteSmsList_tmp, the matching
				// rows are removed and the message reports 3.
				List<SmsInfo> allSMS_tmp = new ArrayList<SmsInfo>();
				allSMS_tmp.clear();
				allSMS_tmp.addAll(smsInfoList);
				Iterator<SmsInfo> it = allSMS_tmp.iterator();
				while (it.hasNext()) {
					SmsInfo smsInfo = it.next();
					String smsId = smsInfo.getId();
					if (deleteSmsList_tmp.contains(smsId)) {
						smsInfoList.remove(smsInfo);
					}
				}
				adapter.notifyDataSetChanged();
				opti_sms_info.setText(getString(R.string.sms_count_info,
						smsInfoList.size()));
				// If select-all was checked, this fires its listener, which clears deleteSmsList
				// again and resets the flag of every remaining row.
				allsms_checkbox.setChecked(false);
				ViewUtil.showMessage(
						SmsClearActivity.this,
						getString(R.string.delete_sms_count_info,
								deleteSmsList_tmp.size()));
				if (smsInfoList.size() == 0) {
					no_sms_info_layout.setVisibility(View.VISIBLE);
					sms_clear_listview.setVisibility(View.GONE);
				}
			}
			// Runs for both messages, so the loading dialog and the deleting dialog each close
			// once their work is posted. A failing dismiss only prints its stack trace.
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opti_sms_clear);

		// Expects the starting intent to carry extras holding thread_id and display_name.
		// display_name also labels incoming rows in the adapter.
		bundle = getIntent().getExtras();
		thread_id = bundle.getString("thread_id");
		display_name = bundle.getString("display_name");
		CommonService.goBack(this, display_name);

		optiRecordUtil = new OptiRecordUtil(this);

		opti_sms_info = (TextView) findViewById(R.id.opti_sms_info);
		sms_info_layout = (RelativeLayout) findViewById(R.id.sms_info_layout);

		sms_clear_listview = (ListView) findViewById(R.id.sms_clear_listview);
		ViewUtil.addFooterView(this, sms_clear_listview);

		allsms_checkbox = (CheckBox) findViewById(R.id.allsms_checkbox);
		allsms_checkbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Before the load finishes, or when there are no messages, no adapter
						// exists, so the box does nothing.
						if (smsInfoList != null && smsInfoList.size() > 0) {
							// Clearing first means checking rebuilds the selection from scratch
							// without duplicate ids, and unchecking leaves it empty.
							deleteSmsList.clear();
							if (isChecked) {
								setAllSmsChecked(true);
								adapter.notifyDataSetChanged();
							} else {
								setAllSmsChecked(false);
								adapter.notifyDataSetChanged();
							}
						}
					}
				});

		sms_clear_bottom_btn = (Button) findViewById(R.id.sms_clear_bottom_btn);
		sms_clear_bottom_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion goes ahead only from the confirmation dialog's positive button. With
				// nothing selected, a prompt is shown instead.
				if (deleteSmsList.size() > 0) {
					MyAlertDialog.Builder builder = new MyAlertDialog.Builder(
							SmsClearActivity.this);
					builder.setMessage(getString(R.string.dialog_confirm_delete));
					builder.setTitle(getString(R.string.dialog_prompt_info));
					builder.setPositiveButton(
							getString(R.string.dialog_confirm_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									oneKeyClear();
								}
							});
					builder.setNegativeButton(
							getString(R.string.dialog_cancel_btn), null);
					builder.create().show();
				} else {
					ViewUtil.showMessage(SmsClearActivity.this,
							getString(R.string.select_delete_sms));
				}
			}
		});

		no_sms_info_layout = (LinearLayout) findViewById(R.id.no_sms_info_layout);

		// These lists exist before the load thread starts. That thread then replaces smsInfoList
		// with the list returned by querySmsByThread.
		smsInfoList = new ArrayList<SmsInfo>();
		deleteSmsList = new ArrayList<String>();
		deleteSmsList_tmp = new ArrayList<String>();

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			public void run() {
				smsInfoList.clear();
				smsInfoList = optiRecordUtil.querySmsByThread(thread_id);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Deletes each selected id of this conversation through optiRecordUtil on a background thread,
	 * then sends message 1. It creates and shows a dialog, so it is called from the main thread,
	 * as the confirm button does.
	 */
	public void oneKeyClear() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_text));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			public void run() {
				Iterator<String> iterator = deleteSmsList.iterator();
				while (iterator.hasNext()) {
					String smsId = iterator.next();
					// Null and empty ids are skipped without a delete call.
					if (smsId != null && !"".equals(smsId)) {
						optiRecordUtil.deleteSMS(thread_id, smsId);
					}
				}

				// The copy is taken before deleteSmsList is cleared, so the handler still knows
				// which ids were deleted and how many.
				deleteSmsList_tmp.clear();
				deleteSmsList_tmp.addAll(deleteSmsList);
				System.out.println("deleteSmsList_tmp.size()----"
						+ deleteSmsList_tmp.size());
				deleteSmsList.clear();
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	/**
	 * This sets the model flags and, when checking, adds every id to the emptied selection. The
	 * caller must notify the adapter so the checkboxes redraw.
	 */
	public void setAllSmsChecked(boolean isChecked) {
		for (int i = 0; i < smsInfoList.size(); i++) {
			SmsInfo smsInfo = smsInfoList.get(i);
			smsInfo.setChecked(isChecked);
			if (isChecked) {
				deleteSmsList.add(smsInfo.getId());
			}
		}
	}

	/**
	 * Renders each SmsInfo as one row with a sender label, the body and a checkbox tied to its
	 * checked flag and to deleteSmsList.
	 */
	private class SmsListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<SmsInfo> list;

		public SmsListAdapter(Context context, List<SmsInfo> list) {
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
		}

		public SmsInfo getSmsInfo(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated only when no recycled view is given. The ViewHolder kept in the
			// tag saves the findViewById lookups on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater
						.inflate(R.layout.opti_sms_clear_item, null);
				holder.sms_content_textview = (TextView) convertView
						.findViewById(R.id.sms_content_textview);
				holder.item_checkbox = (CheckBox) convertView
						.findViewById(R.id.item_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SmsInfo smsInfo = getSmsInfo(position);
			final String sms_id = smsInfo.getId();
			String type = smsInfo.getType();
			String body = smsInfo.getBody();
			String content_text;
			// A type of "1" is labelled with the conversation's display_name, and any other type
			// with the my_sms_info string.
			if ("1".equals(type)) {
				content_text = display_name + " : " + body;
			} else {
				content_text = getString(R.string.my_sms_info) + " : " + body;
			}
			holder.sms_content_textview.setText(content_text);
			// A recycled row still carries the listener of the message it showed before.
			holder.item_checkbox.setOnCheckedChangeListener(null);
			// Sets the box from the model while no listener is attached, so restoring the state
			// does not touch deleteSmsList.
			holder.item_checkbox.setChecked(smsInfo.isChecked());
			holder.item_checkbox.setTag(position);
			holder.item_checkbox
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								deleteSmsList.add(sms_id);
								smsInfo.setChecked(true);
							} else {
								// sms_id is a String, so this removes the id by value, not by
								// index.
								deleteSmsList.remove(sms_id);
								smsInfo.setChecked(false);
							}
							notifyDataSetChanged();
						}
					});
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView sms_content_textview;
		public CheckBox item_checkbox;
	}

	/**
	 * AppConfig is told about each pause and resume of this screen.
	 */
	public void onPause() {
		super.onPause();
		AppConfig.onPause(this);
	}

	public void onResume() {
		super.onResume();
		AppConfig.onResume(this);
	}
}
