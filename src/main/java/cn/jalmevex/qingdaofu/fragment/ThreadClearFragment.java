/*
 * Lists SMS conversation threads, lets the user check some or all of them, and deletes the checked
 * ones on a background thread. onCreateView wires the views and calls getAllThread, whose worker
 * queries the threads and posts message 0; the handler then builds the adapter and the header
 * text. The delete button asks for confirmation, and oneKeyClear then deletes on a worker and
 * posts message 1, after which the handler drops those rows and recounts. Tapping a row opens
 * SmsClearActivity and records the thread id, so onResume re-queries that one thread and replaces
 * or removes it. The state shared across these steps is allthread (the adapter's own list), the id
 * list deleteThreadList, and the total count.
 */
package cn.jalmevex.qingdaofu.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import cn.jalmevex.qingdaofu.activity.opticlear.SmsClearActivity;
import cn.jalmevex.qingdaofu.service.OptiRecordUtil;
import cn.jalmevex.qingdaofu.service.info.ThreadInfo;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ThreadClearFragment extends Fragment {

	private ListView record_clear_listview;
	private CheckBox allthread_checkbox;
	private ThreadListAdapter adapter;
	/**
	 * Filled by getAllThread's worker. The adapter is built over this same list object, so set and
	 * remove calls made here show up in the list after notifyDataSetChanged.
	 */
	private List<ThreadInfo> allthread;
	private OptiRecordUtil optiRecordUtil;
	private ProgressDialog dialog;
	/**
	 * Holds the ids of checked threads, kept in step with each ThreadInfo's checked flag by the
	 * row checkboxes and the select-all box.
	 */
	private List<String> deleteThreadList;
	/**
	 * Holds a copy of the ids just deleted, taken before deleteThreadList is cleared, so the
	 * handler can still drop those rows and report how many threads were requested.
	 */
	private List<String> deleteThreadList_tmp;
	/**
	 * count is the sum of message counts over allthread, recomputed by getSmsCnt. deleteThreadCnt
	 * sums the deleteThread results from the last clear.
	 */
	private int count=0,deleteThreadCnt=0;
	private TextView opti_record_info;
	private RelativeLayout record_info_layout; 
	private Button record_clear_bottom_btn;
	private LinearLayout no_record_info_layout;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.v("ThreadClearFragment","onCreateView");
		View view = inflater.inflate(R.layout.opti_record_clear_page, container, false);
		
		opti_record_info = (TextView) view.findViewById(R.id.opti_record_info);
		record_info_layout = (RelativeLayout) view.findViewById(R.id.record_info_layout);
		record_clear_listview = (ListView) view.findViewById(R.id.record_clear_listview);
		ViewUtil.addFooterView(getActivity(), record_clear_listview);
		allthread_checkbox = (CheckBox) view.findViewById(R.id.all_record_checkbox);
		allthread_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The adapter is only created once a load has found threads, so the toggle is
				// ignored until then.
				if(allthread == null || allthread.size()==0){
					return;
				}else{
					if(isChecked){
						setAllThreadChecked(true);
						adapter.notifyDataSetChanged();
					}else{
						setAllThreadChecked(false);
						adapter.notifyDataSetChanged();
					}
				}
				
			}
		});
		
		record_clear_bottom_btn = (Button) view.findViewById(R.id.record_clear_bottom_btn);
		record_clear_bottom_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirmation is only asked for when something is checked; the deletion itself
				// runs in oneKeyClear from the positive button.
				if(deleteThreadList.size()>0){
					MyAlertDialog.Builder builder = new MyAlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.dialog_confirm_delete));
					builder.setTitle(getString(R.string.dialog_prompt_info));
					builder.setPositiveButton(getString(R.string.dialog_confirm_btn), 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							oneKeyClear();
						}
					});
					builder.setNegativeButton(getString(R.string.dialog_cancel_btn), null);
					builder.create().show();
				}else{
					ViewUtil.showMessage(getActivity(), getString(R.string.select_delete_sms));
				}
			}
		});
				
		// These must exist before getAllThread starts its worker, which uses optiRecordUtil, and
		// before any listener touches the id lists.
		deleteThreadList = new ArrayList<String>();
		deleteThreadList_tmp = new ArrayList<String>();
		optiRecordUtil = new OptiRecordUtil(getActivity());
		no_record_info_layout = (LinearLayout) view.findViewById(R.id.no_record_info_layout);
		getAllThread();
		return view;
	}
	
	/**
	 * Shows a non-cancelable progress dialog, then calls deleteThread for each checked id on a
	 * worker thread and sums the returned values into deleteThreadCnt. Message 1 hands the rest to
	 * the handler, which also dismisses the dialog.
	 */
	public void oneKeyClear(){
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.opti_dialog_text));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread(){
			@Override
			public void run() {
				deleteThreadCnt = 0;
				for (String id : deleteThreadList) {
					// Null or empty ids are skipped instead of being passed to deleteThread.
					if(id!=null && !"".equals(id)){
						int cnt = optiRecordUtil.deleteThread(id);
						deleteThreadCnt +=cnt;
					}
				}
				
				// The ids are copied before deleteThreadList is cleared because the handler needs
				// them to remove rows and to report the count. For example, checking ids 3 and 7
				// reports 2 threads.
				deleteThreadList_tmp.clear();
				deleteThreadList_tmp.addAll(deleteThreadList);
				
				deleteThreadList.clear();
				handler.sendEmptyMessage(1);
			}
		}.start();
	}
	
	/**
	 * Rebuilds deleteThreadList from scratch so it matches the flags: checking all adds every id
	 * exactly once, and unchecking leaves it empty. The caller must notify the adapter afterwards.
	 */
	public void setAllThreadChecked(boolean checked){
		deleteThreadList.clear();
		for (int i = 0; i < allthread.size(); i++) {
			ThreadInfo threadInfo = allthread.get(i);
			threadInfo.setChecked(checked);
			if(checked){
				String id = threadInfo.getId();
				deleteThreadList.add(id);
			}
		}
	}
	
	/**
	 * On the first resume smsClear_threadid is still empty, so nothing is touched before the load
	 * finishes.
	 */
	public void onResume() {
		super.onResume();
		
		changeThreadList();
	}
	
	/**
	 * Holds the id of the thread last opened in SmsClearActivity. An empty value means there is
	 * nothing to refresh, and the field is reset to empty after each refresh.
	 */
	private String smsClear_threadid="";
	/**
	 * Re-queries the opened thread. If the thread still exists, its entry in allthread is replaced
	 * by the fresh ThreadInfo; otherwise each entry with that id is removed. Either way the total,
	 * the header and the list are then refreshed.
	 */
	private void changeThreadList(){
		//修改的threadid为空，不处理
		if("".equals(smsClear_threadid)){
			return;
		}
		ThreadInfo threadInfo_new = optiRecordUtil.queryThreadById(smsClear_threadid);
		//后修改后不为空，更新threadInfo
		if(threadInfo_new!=null){
			for (int i = 0; i < allthread.size(); i++) {
				ThreadInfo threadInfo = allthread.get(i);
				String threadid = threadInfo.getId();
				if(threadid.equals(smsClear_threadid)){
					allthread.set(i, threadInfo_new);
				}
			}
		}else{//修改后数据为空，删除threadInfo
			// Iterating over a copy lets entries be removed from allthread without a
			// ConcurrentModificationException.
			List<ThreadInfo> allthread_tmp = new ArrayList<ThreadInfo>();
			allthread_tmp.clear();
			allthread_tmp.addAll(allthread);
			for (ThreadInfo threadInfo : allthread_tmp) {
				String id = threadInfo.getId();
				if(smsClear_threadid.equals(id)){
					allthread.remove(threadInfo);
				}
			}
		}
		getSmsCnt();
		opti_record_info.setText(getString(R.string.thread_session_info, allthread.size(), count));
		adapter.notifyDataSetChanged();
		
		smsClear_threadid = "";
	}
	
	/**
	 * Loads every thread on a worker thread behind a non-cancelable loading dialog; the handler's
	 * message 0 finishes the setup on the UI side.
	 */
	private void getAllThread() {
		Log.v("ThreadClearFragment","getAllThread");
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.opti_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		new Thread(){
			@Override
			public void run() {
				
				// The old list is emptied in place before the field is pointed at the fresh query
				// result.
				if(allthread!=null && allthread.size()>0){
					allthread.clear();
				}
				allthread = optiRecordUtil.queryAllThread();
				// count is computed on the worker so the handler can show it straight away.
				getSmsCnt();
				Log.v("ThreadClearFragment","allthread="+allthread.size());
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * Parses each thread's message_count string as an int and adds them up. For example, "4" and
	 * "11" give 15, and an empty list gives 0.
	 */
	public void getSmsCnt(){
		count = 0;
		for (ThreadInfo threadInfo : allthread) {
			String message_count = threadInfo.getMessage_count();
			count +=Integer.parseInt(message_count);
		}
	}
	
	/**
	 * Renders each ThreadInfo as a row with a contact label, a snippet and a checkbox. The
	 * fragment passes allthread itself as the list.
	 */
	private class ThreadListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<ThreadInfo> list;
		
		public ThreadListAdapter(Context context, List<ThreadInfo> list) {
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
		}
		public ThreadInfo getThreadInfo(int position){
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Recycled rows take their cached ViewHolder from the tag, so findViewById only runs
			// when a row is first inflated.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.opti_record_clear_item, null);
				holder.record_icon_imageview = (ImageView) convertView.findViewById(R.id.record_icon_imageview);
				holder.contact_name_textview = (TextView) convertView.findViewById(R.id.contact_name_textview);
				holder.record_content_textview = (TextView) convertView.findViewById(R.id.record_content_textview);
				holder.item_checkbox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final ThreadInfo threadInfo = getThreadInfo(position);
			String recipient_ids = threadInfo.getRecipient_ids();
			String message_count = threadInfo.getMessage_count();
			final String thread_id = threadInfo.getId();
			String snippet = threadInfo.getSnippet();
			threadInfo.getSnippet_cs();
			// The label uses the contact name looked up from the recipient's number and falls back
			// to the number. An unknown number with five messages shows as the number followed by
			// "(5)".
			String phoneNo = optiRecordUtil.getPhoneNo(recipient_ids);
			String name = optiRecordUtil.getDisplayName(phoneNo);
			String content = snippet;
			if(name==null || "".equals(name)){
				name = phoneNo;
			}
			holder.record_icon_imageview.setImageResource(R.drawable.messages_icon);
			holder.contact_name_textview.setText(name+"("+message_count+")");
			holder.record_content_textview.setText(content);
			// The checkbox state comes from the ThreadInfo rather than from the recycled view, so
			// scrolling keeps each row's selection.
			holder.item_checkbox.setChecked(threadInfo.isChecked());
			holder.item_checkbox.setTag(position);
			
			// A click listener is used rather than a checked-change listener, so the setChecked
			// call during binding does not fire it. Each click flips the thread's flag and adds or
			// removes its id in deleteThreadList.
			holder.item_checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(threadInfo.isChecked()){
						threadInfo.setChecked(false);
						deleteThreadList.remove(thread_id);
					}else{
						threadInfo.setChecked(true);
						deleteThreadList.add(thread_id);
					}
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}

	}
	
	/**
	 * Caches a row's child views; it is stored as the row view's tag.
	 */
	static class ViewHolder {
		public ImageView record_icon_imageview;
		public TextView contact_name_textview;
		public TextView record_content_textview;
		public CheckBox item_checkbox;
	}
	
	/**
	 * Created on the thread that constructs the fragment, so the worker threads' messages are
	 * handled there. The progress dialog is dismissed after either message, unless the fragment
	 * has left its activity (rotated or left while a worker ran); then the message is dropped.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			int what = msg.what;
			if (!isAdded()) {
				return;
			}
			
			// Message 0 means the load finished. The header always shows the thread and message
			// totals. The adapter and row clicks are set up only when threads were found;
			// otherwise the empty-state layout replaces the list.
			if (what == 0) {
				
				opti_record_info.setText(getString(R.string.thread_session_info, allthread.size(), count));
				
				if (allthread.size() > 0) {
					
					adapter = new ThreadListAdapter(getActivity(), allthread);
					record_clear_listview.setAdapter(adapter);
					record_clear_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Opens SmsClearActivity with the thread's id and display name, and
							// remembers the id so onResume can refresh just that row.
							ThreadInfo threadInfo = allthread.get(position);
							final String thread_id = threadInfo.getId();
							String recipient_ids = threadInfo.getRecipient_ids();
							String phoneNo = optiRecordUtil.getPhoneNo(recipient_ids);
							String name = optiRecordUtil.getDisplayName(phoneNo);
							if(name==null || "".equals(name)){
								name = phoneNo;
							}
							smsClear_threadid=thread_id;
							Intent intent = new Intent();
							intent.setClass(getActivity(), SmsClearActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("thread_id", thread_id);
							bundle.putString("display_name", name);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
					no_record_info_layout.setVisibility(View.GONE);
				}else{
					no_record_info_layout.setVisibility(View.VISIBLE);
					record_clear_listview.setVisibility(View.GONE);
				}
			}

			// Message 1 means the deletion finished. Rows whose ids are in the copied list are
			// removed, the totals are recounted, and a message reports the thread count and the
			// summed deleteThread results.
			if (what == 1) {
				
				List<ThreadInfo> allthread_tmp = new ArrayList<ThreadInfo>();
				allthread_tmp.clear();
				allthread_tmp.addAll(allthread);
				
				for (ThreadInfo threadInfo : allthread_tmp) {
					String id = threadInfo.getId();
					if(deleteThreadList_tmp.contains(id)){
						allthread.remove(threadInfo);
					}
				}
				adapter.notifyDataSetChanged();
				getSmsCnt();
				opti_record_info.setText(getString(R.string.thread_session_info, allthread.size(), count));
				
				// Unchecking select-all runs its listener only when the box was checked; the
				// listener then clears the flags of the remaining rows, or returns early if no
				// rows remain.
				allthread_checkbox.setChecked(false);
				
				ViewUtil.showMessage(getActivity(), getString(R.string.delete_thread_session_info, deleteThreadList_tmp.size(), deleteThreadCnt));
				if(allthread.size()<=0){
					no_record_info_layout.setVisibility(View.VISIBLE);
					record_clear_listview.setVisibility(View.GONE);
				}
			}
			if (dialog != null) {
				try{ dialog.dismiss();}catch(Exception e){e.printStackTrace();}
			}
		};
	};
}
