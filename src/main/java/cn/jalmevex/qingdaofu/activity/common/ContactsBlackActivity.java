/*
 * Shows the stored call blacklist and lets the user add or remove numbers. onCreate loads the list
 * on a worker thread and posts message 0, whose handler builds the adapter around that same list
 * object. Later changes edit the list on the main thread and post message 1, which only notifies
 * the adapter and switches between the list and the empty layout. Every handler message also
 * dismisses the progress dialog most recently assigned to the shared dialog field. Picking an add
 * source stores its index in flag, so the next onResume reloads the list from the service and
 * picks up entries added on the screens it started.
 */
package cn.jalmevex.qingdaofu.activity.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.ContactsBlackService;
import cn.jalmevex.qingdaofu.service.info.ContactsBlackInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯黑名单列表页
 * 
 */
public class ContactsBlackActivity extends Activity {

	private ListView contacts_black_listview;
	private ContactsBlackAdapter adapter;
	/**
	 * Shared by the handler, the adapter and the worker threads. After message 0 the adapter reads
	 * this exact object, so later updates must change its contents rather than replace it.
	 */
	private List<ContactsBlackInfo> contactsBlackList;
	private LinearLayout no_contacts_black_layout;
	private Button add_contacts_black_bottom_btn;
	/**
	 * Reassigned for each background task; the handler dismisses whichever instance is current
	 * when a message arrives.
	 */
	private ProgressDialog dialog;
	private ContactsBlackService contactsBlackService;
	private TextView contacts_black_info;
	/**
	 * Empty means no reload is pending. MyOnClickListener sets it to the chosen item index, and
	 * the reload in onResume sets it back to empty.
	 */
	private String flag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features are fixed once the content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_black_list);
		CommonService.goBack(this, R.string.contacts_black_mgr);
		contacts_black_info = (TextView) findViewById(R.id.contacts_black_info);
		contacts_black_info.setText(getString(R.string.contacts_black_info));
		contactsBlackService = new ContactsBlackService();
		no_contacts_black_layout = (LinearLayout) findViewById(R.id.no_contacts_black_layout);
		add_contacts_black_bottom_btn = (Button) findViewById(R.id.add_contacts_black_bottom_btn);
		add_contacts_black_bottom_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item order must match the case indexes in MyOnClickListener: 0 call log, 1
				// SMS inbox, 2 contacts, 3 manual entry.
				String[] items = {
						getString(R.string.add_contacts_black_calllog),
						getString(R.string.add_contacts_black_sms),
						getString(R.string.add_contacts_black_contacts),
						getString(R.string.add_contacts_black_input) };
				MyAlertDialog.Builder builder = new MyAlertDialog.Builder(ContactsBlackActivity.this);
				builder.setTitle(getString(R.string.add_contacts_black));
				builder.setItems(items, new MyOnClickListener());
				builder.show();
			}

		});
		
		contacts_black_listview = (ListView) findViewById(R.id.contacts_black_listview);
		ViewUtil.addFooterView(this, contacts_black_listview);
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		// Not cancelable, so the dialog only closes when the handler receives the load result.
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread; the field is assigned before message 0 is sent, so the
				// handler sees the loaded list.
				contactsBlackList = contactsBlackService.getContactsBlackList(ContactsBlackActivity.this);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first launch flag is empty, so only onCreate loads. After an add choice the list is
		// reloaded once.
		if(!"".equals(flag)) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.opti_dialog_loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					final List<ContactsBlackInfo> contactsBlackList_tmp = contactsBlackService.getContactsBlackList(ContactsBlackActivity.this);
					// Refills the list object the adapter already holds, on the main thread ahead of
					// message 1. This is why message 1 only needs notifyDataSetChanged and no new adapter.
					runOnUiThread(new Runnable() {
						public void run() {
							if(contactsBlackList != null) {
								contactsBlackList.clear();
								contactsBlackList.addAll(contactsBlackList_tmp);
							}
						}
					});
					System.out.println("contactsBlackList----" + contactsBlackList.size());
					// Cleared so that a later resume without a new add choice does not reload
					// again.
					flag = "";
					handler.sendEmptyMessage(1);
				}
			}.start();
		}
		AppConfig.onResume(this);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// The adapter keeps a reference to contactsBlackList, which is what lets message 1
				// refresh the rows by notification alone.
				adapter = new ContactsBlackAdapter(
										ContactsBlackActivity.this,
										contactsBlackList);
				contacts_black_listview.setAdapter(adapter);
				if(contactsBlackList.size() > 0) {
					contacts_black_listview.setVisibility(View.VISIBLE);
					no_contacts_black_layout.setVisibility(View.GONE);
				} else {
					contacts_black_listview.setVisibility(View.GONE);
					no_contacts_black_layout.setVisibility(View.VISIBLE);
				}
			}
			// Sent after a reload, add or delete; it relies on message 0 having already created
			// the adapter.
			if (msg.what == 1) {
				adapter.notifyDataSetChanged();
				if(contactsBlackList.size() > 0) {
					contacts_black_listview.setVisibility(View.VISIBLE);
					no_contacts_black_layout.setVisibility(View.GONE);
				} else {
					contacts_black_listview.setVisibility(View.GONE);
					no_contacts_black_layout.setVisibility(View.VISIBLE);
				}
			}
			// Runs for both message types and closes the progress dialog opened by whichever task
			// sent the message.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Binds each ContactsBlackInfo to a row with a name, a number and a delete button. getItem
	 * returns null and getItemId returns 0, so code that needs a row's entry goes through
	 * getContactsBlackInfo.
	 */
	public class ContactsBlackAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<ContactsBlackInfo> list;

		public ContactsBlackAdapter(Context context,
				List<ContactsBlackInfo> list) {
			mInflater = LayoutInflater.from(context);
			this.list = list;
		}

		public ContactsBlackInfo getContactsBlackInfo(int position) {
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
			ViewHolder holder;
			// Rows are recycled: a new view is inflated only when none is offered, and its child
			// views are cached in a ViewHolder set as the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.contacts_black_list_item, null);
				holder.contacts_name_textview = (TextView) convertView
						.findViewById(R.id.contacts_name_textview);
				holder.contacts_number_textview = (TextView) convertView
						.findViewById(R.id.contacts_number_textview);
				holder.item_delete_btn = (Button) convertView
						.findViewById(R.id.item_delete_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ContactsBlackInfo contactsBlackInfo = getContactsBlackInfo(position);
			String number = contactsBlackInfo.getContacts_number();
			String name = contactsBlackInfo.getContacts_name();
			// An entry with an empty name shows its number in both text views; for example, name
			// "" with number 12345 shows 12345 twice.
			if("".equals(name)) {
				name = number;
			}
			holder.contacts_name_textview.setText(name);
			holder.contacts_number_textview.setText(number);
			// The listener is replaced on every bind because a recycled row may have shown another
			// entry; it captures the entry for this position.
			holder.item_delete_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					deleteBlack(contactsBlackInfo);
				}
			});
			return convertView;
		}
	}

	public class ViewHolder {
		public TextView contacts_name_textview;
		public TextView contacts_number_textview;
		public Button item_delete_btn;
	}
	
	/**
	 * Handles the add-source dialog, where which is the index into the items array built in
	 * onCreate.
	 */
	public class MyOnClickListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent();
			switch (which) {
			case 0://“从通话记录中添加黑名单”
				intent.setClass(ContactsBlackActivity.this, CallLogListActivity.class);
				startActivity(intent);
				break;
			case 1://“从短信收件箱中添加黑名单”
				intent.setClass(ContactsBlackActivity.this, MessageListActivity.class);
				startActivity(intent);
				break;
			case 2://“从通信录中添加黑名单”
				intent.setClass(ContactsBlackActivity.this, ContactsListActivity.class);
				startActivity(intent);
				break;
			case 3://“手动输入添加黑名单”
				input();
				break;
			default:
				break;
			}
			// Set for every choice, including manual entry, so the next onResume reloads the list.
			flag = String.valueOf(which);
		}
	}
	
	/**
	 * Builds a dialog with number and name fields. OK passes both texts to addBlack, and Cancel
	 * just closes the dialog.
	 */
	public void input() {
		LayoutInflater inflater = LayoutInflater.from(ContactsBlackActivity.this);
		View view = inflater.inflate(R.layout.input_black_info, null);
		final EditText phone_no_edittext = (EditText) view.findViewById(R.id.phone_no_edittext);
		final EditText name_edittext = (EditText) view.findViewById(R.id.name_edittext);
		MyAlertDialog.Builder builder = new MyAlertDialog.Builder(ContactsBlackActivity.this);
		builder.setTitle(getString(R.string.add_contacts_black));
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String phoneNo = phone_no_edittext.getText().toString();
				String name = name_edittext.getText().toString();
				addBlack(phoneNo, name);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
		
		// Enter on the name field hides the soft keyboard and consumes the press by returning
		// true; other keys fall through to the field.
		name_edittext.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retval = false;
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					retval = true;
				}
				return retval;
			}
		});
	}
	
	/**
	 * An empty number reopens the entry dialog with a prompt instead of saving. Otherwise a worker
	 * thread rereads the stored list and adds the number only if it is not already there, so
	 * adding 12345 twice stores it once. Message 1 is sent either way, so the progress dialog
	 * closes.
	 */
	public void addBlack(final String phoneNo, final String name) {
		if("".equals(phoneNo)) {
			input();
			ViewUtil.showMessage(ContactsBlackActivity.this, getString(R.string.phone_no_required));
		} else {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.opti_dialog_text));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					List<String> numList = new ArrayList<String>();
					List<ContactsBlackInfo> list = contactsBlackService
							.getContactsBlackList(ContactsBlackActivity.this);
					for (ContactsBlackInfo contactsBlackInfo : list) {
						numList.add(contactsBlackInfo.getContacts_number());
					}
					if(!numList.contains(phoneNo)) {
						// This local flag holds the service result and shadows the activity field,
						// which stays unchanged here.
						boolean flag = contactsBlackService.addContactsBlack(ContactsBlackActivity.this, name, phoneNo);
						if(flag) {
							final ContactsBlackInfo info = new ContactsBlackInfo();
							info.setContacts_name(name);
							info.setContacts_number(phoneNo);
							// Posted to the main thread before message 1, so the new row is
							// already in the list when the adapter is notified.
							runOnUiThread(new Runnable() {
								public void run() {
									contactsBlackList.add(info);
								}
							});
						}
					}
					handler.sendEmptyMessage(1);
				}
			}.start();
		}
	}
	
	/**
	 * Asks for confirmation first; only the positive button starts the delete.
	 */
	public void deleteBlack(final ContactsBlackInfo contactsBlackInfo) {
		MyAlertDialog.Builder builder = new MyAlertDialog.Builder(
				ContactsBlackActivity.this);
		builder.setMessage(getString(R.string.dialog_confirm_delete));
		builder.setTitle(getString(R.string.dialog_prompt_info));
		builder.setPositiveButton(getString(R.string.dialog_confirm_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						// The click parameter is named dialogInterface, so dialog here is the
						// activity's progress dialog field, which the handler later dismisses.
						dialog = new ProgressDialog(ContactsBlackActivity.this);
						dialog.setMessage(getString(R.string.opti_dialog_loading));
						dialog.setIndeterminate(true);
						dialog.setCancelable(false);
						dialog.show();
						new Thread() {
							@Override
							public void run() {
								// The stored entry is deleted by number. The screen list then
								// drops the exact object bound to the tapped row, on the main thread.
								contactsBlackService.deleteContactsBlack(ContactsBlackActivity.this, contactsBlackInfo.getContacts_number());
								runOnUiThread(new Runnable() {
									public void run() {
										contactsBlackList.remove(contactsBlackInfo);
									}
								});
								handler.sendEmptyMessage(1);
							}
						}.start();
					}
				});

		builder.setNegativeButton(getString(R.string.dialog_cancel_btn), null);
		builder.create().show();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		AppConfig.onPause(this);
	}
}
