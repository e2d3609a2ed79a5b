/*
 * Lists SMS conversation threads whose number is not yet on the contacts blacklist, lets the user
 * tick threads, and adds the ticked numbers to the blacklist. onCreate wires the buttons and calls
 * getAllThread, which loads threads on a worker thread and posts message 0 so the handler builds
 * the list on the UI thread. Checkbox clicks in the adapter keep addBlackList in step with each
 * ThreadInfo's checked flag. The submit button confirms and then calls addBlack, which writes on a
 * worker thread and posts message 1 to close the screen.
 */
package cn.jalmevex.qingdaofu.activity.common;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.ContactsBlackService;
import cn.jalmevex.qingdaofu.service.OptiRecordUtil;
import cn.jalmevex.qingdaofu.service.info.ContactsBlackInfo;
import cn.jalmevex.qingdaofu.service.info.ThreadInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends Activity {

	private String smsClear_threadid="";
	private ThreadListAdapter adapter;
	private ListView message_listview;
	/**
	 * Replaced by the loading thread and read by the handler only after message 0; the adapter
	 * holds this same list.
	 */
	private List<ThreadInfo> allthread;
	private Button submit_bottom_btn,cancel_bottom_btn;
	private OptiRecordUtil optiRecordUtil;
	/**
	 * addBlackList holds the phone numbers ticked in the list, in tick order; blackNumList is
	 * filled with the existing blacklist numbers inside addBlack.
	 */
	private List<String> addBlackList,blackNumList;
	private ContactsBlackService contactsBlackService;
	/**
	 * Shared by both background jobs: whichever progress dialog was created last is the one the
	 * handler dismisses.
	 */
	private ProgressDialog dialog;
	/**
	 * Created on the UI thread, so handleMessage runs on the main looper; what 0 means threads are
	 * loaded and 1 means blacklist writes are done.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(allthread.size() > 0){
					adapter=new ThreadListAdapter(MessageListActivity.this,allthread); 
					message_listview.setAdapter(adapter);
					no_message_info_layout.setVisibility(View.GONE);
				}else{
					no_message_info_layout.setVisibility(View.VISIBLE);
					message_listview.setVisibility(View.GONE);
					
				}
				break;
			case 1:
				addBlackList.clear();
				finish();
				break;

			default:
				break;
			}
			// Runs after every message, including unknown what values, so the progress dialog
			// always closes.
			if(dialog != null){
				dialog.dismiss();
			}
		};
	};
	private LinearLayout  no_message_info_layout ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉Activit标题
		setContentView(R.layout.message_list);
		CommonService.goBack(MessageListActivity.this,R.string.add_contacts_black_sms);
		contactsBlackService=new ContactsBlackService(); 
		addBlackList=new ArrayList<String>();
		blackNumList=new ArrayList<String>();
		message_listview=(ListView) findViewById(R.id.message_listview);
		
		ViewUtil.addFooterView(MessageListActivity.this,message_listview);
		
		submit_bottom_btn=(Button) findViewById(R.id.submit_bottom_btn);
		submit_bottom_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With nothing ticked, a prompt is shown instead of the confirmation dialog.
				if(addBlackList.size() > 0){
					MyAlertDialog.Builder builder = new MyAlertDialog.Builder(MessageListActivity.this);
					builder.setMessage(getString(R.string.dialog_confirm_add_black));
					builder.setTitle(getString(R.string.dialog_prompt_info));
					builder.setPositiveButton(getString(R.string.dialog_confirm_btn),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							addBlack();
						}
					});
					// A null listener means cancel only closes the dialog.
					builder.setNegativeButton(getString(R.string.dialog_cancel_btn), null);
					builder.create().show();
				}else{
					ViewUtil.showMessage(MessageListActivity.this, getString(R.string.select_message));
				}
				
			}
		});
		
		optiRecordUtil=new OptiRecordUtil(MessageListActivity.this);
		no_message_info_layout=(LinearLayout)findViewById(R.id.no_message_info_layout);
		cancel_bottom_btn=(Button) findViewById(R.id.cancel_bottom_btn);
		cancel_bottom_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Called last because the loader uses optiRecordUtil and the handler touches
		// no_message_info_layout, both assigned above.
		getAllThread();
	}
	
	public void addBlack(){
		dialog=new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_text));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		
		new Thread(){
			public void run() {
				// Guards against duplicates within this run: if addBlackList is [A, A], only the
				// first A is written.
				List<String> numList=new ArrayList<String>();
				List<ContactsBlackInfo> list = contactsBlackService.getContactsBlackList(MessageListActivity.this);
				for (ContactsBlackInfo contactsBlackInfo : list) {
					// blackNumList is never cleared, so repeated calls append again; it is used
					// only for contains checks.
					blackNumList.add(contactsBlackInfo.getContacts_number());
				}
				for (String number : addBlackList) {
					if(!blackNumList.contains(number) && !numList.contains(number)){
						String name=optiRecordUtil.getDisplayName(number);
						contactsBlackService.addContactsBlack(MessageListActivity.this, name, number);
						numList.add(number);
					}
				}
				// Sent after all writes; the handler then clears the selection and finishes the
				// activity.
				handler.sendEmptyMessage(1);
			};
		}.start();
	}
	
	public void onResume() {
		super.onResume();
		AppConfig.onResume(this);
	}

	
	private void getAllThread(){
		dialog=new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		
		new Thread(){
			public void run() {
				// A new list is built off the UI thread; the handler reads it only after message 0
				// arrives.
				allthread=new ArrayList<ThreadInfo>();
				List<ThreadInfo> allthread_tmp=optiRecordUtil.queryAllThread();
				
				List<ContactsBlackInfo> black_list = contactsBlackService.getContactsBlackList(MessageListActivity.this);
				List<String> numberList=new ArrayList<String>();
				for (ContactsBlackInfo info : black_list) {
					numberList.add(info.getContacts_number());
				}
				for (ThreadInfo info : allthread_tmp) {
					// Each thread's recipient ids become one phone number; threads whose number is
					// already blacklisted are left out, so a thread with blacklisted number X
					// never appears.
					String number=optiRecordUtil.getPhoneNo(info.getRecipient_ids());
					if(!numberList.contains(number)){
						allthread.add(info);
					}
					
				}
				
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	private class ThreadListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<ThreadInfo> list;
		public ThreadListAdapter(Context context,List<ThreadInfo> list) {
			mInflater = LayoutInflater.from(context);
			this.list = list;
		}
		
		public ThreadInfo getThreadInfo(int position){
			return list.get(position);
		}

		public int getCount() {
			return list.size();
		}
		
		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * Always 0; item ids are not used by this list.
		 */
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is given, caching its child views in a
			// ViewHolder tag for reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.message_list_item, null);
				holder.message_icon_imageview=(ImageView) convertView.findViewById(R.id.message_icon_imageview);
				holder.contact_name_textview=(TextView) convertView.findViewById(R.id.contact_name_textview);
				holder.message_content_textview=(TextView)convertView.findViewById(R.id.message_content_textview);
				holder.item_checkbox=(CheckBox) convertView.findViewById(R.id.item_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ThreadInfo threadInfo = getThreadInfo(position);
			
			String recipient_ids=threadInfo.getRecipient_ids();
			String message_count=threadInfo.getMessage_count();
			String snippet=threadInfo.getSnippet();
			
			final String phoneNo=optiRecordUtil.getPhoneNo(recipient_ids);
			String name=optiRecordUtil.getDisplayName(phoneNo);
			// Falls back to the raw number when no display name is found.
			if(name == null || "".equals(name)){
				name=phoneNo;
			}
			holder.message_icon_imageview.setImageResource(R.drawable.messages_icon);
			// Shown as name plus message count, e.g. "name(5)" for a five-message thread.
			holder.contact_name_textview.setText(name+"("+message_count+")");
			holder.message_content_textview.setText(snippet);

			// Checked state comes from the ThreadInfo, not the recycled view, so reused rows show
			// the right state.
			holder.item_checkbox.setChecked(threadInfo.isChecked());
			holder.item_checkbox.setTag(Integer.valueOf(position));
			// A new listener per bind captures this row's threadInfo and phoneNo. If two threads
			// share a number, unticking one removes only one occurrence of it from addBlackList.
			holder.item_checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(threadInfo.isChecked()){
						threadInfo.setChecked(false);
						addBlackList.remove(phoneNo);
					}else{
						threadInfo.setChecked(true);
						addBlackList.add(phoneNo);
					}
					// Redraws the rows so the checkbox matches the updated flag.
					ThreadListAdapter.this.notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
	}

	public void onPause() {
		super.onPause();
		AppConfig.onPause(this);
	}
	
	static class ViewHolder{
		public ImageView message_icon_imageview;
		public TextView contact_name_textview;
		public TextView message_content_textview;
		public CheckBox item_checkbox;
	}
}
