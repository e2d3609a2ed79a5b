/*
 * Lets the user tick call log entries and add their numbers to the contacts blacklist. On create,
 * a worker thread loads all call log entries, drops those whose number is already blacklisted, and
 * posts message 0; the handler then binds the adapter or shows the empty layout. Ticking a row's
 * checkbox toggles that entry in addBlackList. Submit asks for confirmation, then addBlack stores
 * each new number on another thread and posts message 1, which clears the selection and finishes.
 * Both workers share the dialog field, which the handler dismisses.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.ContactsBlackService;
import cn.jalmevex.qingdaofu.service.OptiRecordUtil;
import cn.jalmevex.qingdaofu.service.info.CallLogInfo;
import cn.jalmevex.qingdaofu.service.info.ContactsBlackInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 选择添加黑名单
 */
public class CallLogListActivity extends Activity{
	/**
	 * Written by the loading thread and read on the main thread only after message 0 arrives, so
	 * the handler and adapter see a finished list.
	 */
	private List<CallLogInfo> callLogInfoList;
	/**
	 * Holds the same CallLogInfo objects the adapter shows; the row checkbox listener adds and
	 * removes them as their checked flag flips.
	 */
	private List<CallLogInfo> addBlackList;
	private CallLogListAdapter adapter;
	private ListView calllog_listview;
	private Button submit_bottom_btn, cancel_bottom_btn;
	private LinearLayout no_calllog_layout;
	private TextView no_calllog_info;
	/**
	 * Reused by loading and saving; the handler dismisses whichever dialog was created last.
	 */
	private ProgressDialog dialog;
	
	private ContactsBlackService contactsBlackService;
	private OptiRecordUtil optiRecordUtil;
	/**
	 * Numbers already in the stored blacklist, filled by addBlack so existing entries are not
	 * stored twice.
	 */
	private List<String> blackNumList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calllog_list);
		
		CommonService.goBack(this, R.string.add_contacts_black_calllog);
		
		optiRecordUtil = new OptiRecordUtil(this);
		contactsBlackService = new ContactsBlackService();
		blackNumList = new ArrayList<String>();
		
		calllog_listview = (ListView)this.findViewById(R.id.calllog_listview);
		ViewUtil.addFooterView(this, calllog_listview);
		no_calllog_layout = (LinearLayout)this.findViewById(R.id.no_calllog_layout);
		no_calllog_info = (TextView)this.findViewById(R.id.no_calllog_info);
		no_calllog_info.setText(getString(R.string.no_calllog_info));
		
		submit_bottom_btn = (Button)this.findViewById(R.id.submit_bottom_btn);
		submit_bottom_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With nothing ticked, only a prompt is shown and nothing is saved.
				if(addBlackList.size() > 0){
					MyAlertDialog.Builder builder = new MyAlertDialog.Builder(CallLogListActivity.this);
					builder.setMessage(getString(R.string.dialog_confirm_add_black));
					builder.setTitle(getString(R.string.dialog_prompt_info));
					builder.setPositiveButton(getString(R.string.dialog_confirm_btn),
				            new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	addBlack();
				                }
				            });
					// A null listener means cancel just closes the dialog without saving.
					builder.setNegativeButton(getString(R.string.dialog_cancel_btn), null);
					
					builder.create().show();
				}else{
					ViewUtil.showMessage(CallLogListActivity.this, getString(R.string.select_calllog));
				}
			}
		});
		
		cancel_bottom_btn =(Button)this.findViewById(R.id.cancel_bottom_btn);
		cancel_bottom_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				CallLogListActivity.this.finish();
			}
		});
		
		// Created before loading starts; the submit and checkbox listeners read it only on click.
		addBlackList = new ArrayList<CallLogInfo>();
		
		this.getAllCallLog();
	}
	
	/**
	 * 保存到联系人到黑名单
	 */
	public void addBlack(){
		// The non-cancelable dialog blocks input while numbers are written; message 1 dismisses
		// it.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_text));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		
		new Thread(){
			@Override
			public void run() {
				// Prevents duplicates within this selection: two ticked entries for the same
				// number produce one blacklist add.
				List<String> numList = new ArrayList<String>();
				
				// Rereads the stored blacklist so numbers already saved are skipped.
				List<ContactsBlackInfo> list = contactsBlackService.getContactsBlackList(CallLogListActivity.this);
				
				for (ContactsBlackInfo contactsBlackInfo : list) {
					blackNumList.add(contactsBlackInfo.getContacts_number());
				}
				
				for (CallLogInfo callLogInfo : addBlackList) {
					String number = callLogInfo.getNumber();
					if(!blackNumList.contains(number)
							&& !numList.contains(number)){
						contactsBlackService.addContactsBlack(CallLogListActivity.this, 
								callLogInfo.getName(), number);
						numList.add(number);
					}
				}
				// Finishing and dismissing must happen on the main thread, so completion is
				// signalled through the handler.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}
	
	/**
	 * Shows a loading dialog, then builds callLogInfoList off the main thread and reports back
	 * with message 0.
	 */
	private void getAllCallLog(){
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		
		new Thread(){
			@Override
			public void run() {
				// A fresh list each load, so the adapter never sees a half-filled one.
				callLogInfoList = new ArrayList<CallLogInfo>();
				
				List<CallLogInfo> callLogInfoList_tmp = optiRecordUtil.queryAllCallLog();
				
				List<ContactsBlackInfo> black_list = contactsBlackService.getContactsBlackList(CallLogListActivity.this);
				// Matching is by exact string, so an entry is hidden only if its number equals a
				// stored blacklist number character for character.
				List<String> numberList = new ArrayList<String>();
				for (ContactsBlackInfo info : black_list) {
					numberList.add(info.getContacts_number());
				}
				
				for (CallLogInfo info : callLogInfoList_tmp) {
					String number = info.getNumber();
					if(!numberList.contains(number)){
						callLogInfoList.add(info);
					}
				}
				
				// Only signals completion; the result is read from the callLogInfoList field.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so it bound to that thread's
	 * looper and may touch views.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
			int what = msg.what;
        	if(what==0){
        		// An empty result hides the list and shows the no-calllog layout instead.
        		if(callLogInfoList.size() > 0){
					adapter = new CallLogListAdapter(CallLogListActivity.this, callLogInfoList);
        			calllog_listview.setAdapter(adapter);
        			no_calllog_layout.setVisibility(View.GONE);
        		}else{
        			no_calllog_layout.setVisibility(View.VISIBLE);
        			calllog_listview.setVisibility(View.GONE);
        		}
        	}
        	// Saving is done, so the selection is cleared and the screen closes.
        	if(what==1){
        		addBlackList.clear();
        		CallLogListActivity.this.finish();
        	}
        	// Runs for both messages, closing the loading or saving dialog.
        	if(dialog != null){
				dialog.dismiss();
			}
        };
    };
	
	/**
	 * ListView适配器类
	 */
	private class CallLogListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<CallLogInfo> list;

		/**
		 * Keeps a reference to the passed list rather than a copy.
		 */
		public CallLogListAdapter(Context context, List<CallLogInfo> list){
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
		}
		
		public CallLogInfo getCallLogInfo(int position){
			return list.get(position);
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        
	        // A recycled row reuses its holder from the tag, so findViewById runs only when a row
	        // is first inflated.
	        if (convertView == null) {
	            holder = new ViewHolder();
	             
	            convertView = mInflater.inflate(R.layout.calllog_list_item,null);
	             
	            holder.contacts_name_textview = (TextView) convertView.findViewById(R.id.contacts_name_textview);
	            holder.calllog_info_textview = (TextView) convertView.findViewById(R.id.calllog_info_textview);
	            holder.item_checkbox = (CheckBox)convertView.findViewById(R.id.item_checkbox);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        final CallLogInfo callLogInfo = getCallLogInfo(position);
	        String name = callLogInfo.getName();
	        Date date = callLogInfo.getDate();
			// Month, day and 24-hour time, with no year.
			SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm:ss");//设置日期格式
			String dateStr = df.format(date);
			String type = callLogInfo.getType();
			
			String info = "["+dateStr+"]";
			// Type "1" is incoming, "2" is outgoing and "3" is missed; any other value leaves only
			// the bracketed date.
			if("1".equals(type)){
				info += getString(R.string.call_log_incoming);
			}else if("2".equals(type)){
				info += getString(R.string.call_log_outgoing);
			}else if("3".equals(type)){
				info += getString(R.string.call_log_missed);
			}
	        
	        String number = callLogInfo.getNumber();
			// Only an empty name falls back to the number, so the row is never blank for an
			// unnamed caller.
			if("".equals(name)){
				name = number;
			}
			holder.contacts_name_textview.setText(name);
	        holder.calllog_info_textview.setText(info);
	        // Restored from the model on every bind, because a recycled checkbox may still show
	        // another row's state.
	        holder.item_checkbox.setChecked(callLogInfo.isChecked());
	        holder.item_checkbox.setTag(position);
	        // Reattached on every bind so a recycled checkbox toggles the entry it now shows. Each
	        // click flips the model flag, keeps addBlackList in step, and redraws the rows.
	        holder.item_checkbox.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		if(callLogInfo.isChecked()){
	        			callLogInfo.setChecked(false);
	        			addBlackList.remove(callLogInfo);
	        		}else{
	        			callLogInfo.setChecked(true);
	        			addBlackList.add(callLogInfo);
	        		}
					notifyDataSetChanged();
				}
			});
	        
	        return convertView;
		}
	}
	
	/**
	 * Caches a row's three views and is stored as the row view's tag.
	 */
	static class ViewHolder {
		public TextView contacts_name_textview;
		public TextView calllog_info_textview;
		public CheckBox item_checkbox;
	}

	@Override
	public void onPause(){
		super.onPause();
		
		// Passes the pause on to AppConfig with this activity.
		AppConfig.onPause(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Passes the resume on to AppConfig with this activity.
		AppConfig.onResume(this);
	}
}
