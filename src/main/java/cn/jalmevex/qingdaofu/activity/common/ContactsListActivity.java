/*
 * Lists the phone's contacts that are not yet blacklisted and lets the user tick several of them
 * to add to the blacklist. getAllContacts reads the contacts and the stored blacklist on a worker
 * thread, filters them, and posts message 0 to show either the rows or the empty layout. Each
 * checkbox click flips the contact's checked state and adds it to or removes it from addBlackList.
 * Submit asks for confirmation; addBlack then writes the ticked numbers on a worker thread and
 * posts message 1, which clears the selection and finishes the activity.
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
import android.view.View.OnClickListener;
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
import cn.jalmevex.qingdaofu.service.info.ContactsBlackInfo;
import cn.jalmevex.qingdaofu.service.info.ContactsListInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 通信录列表页
 * */
public class ContactsListActivity extends Activity {

    private ListView calllog_listview;
    private ContactsAdapter adapter;
    /**
     * Filled by the worker in getAllContacts and read by the handler and the adapter after message
     * 0.
     */
    private List<ContactsListInfo> contactsList;
    private ProgressDialog dialog;
    private OptiRecordUtil optiRecordUtil;
    private ContactsBlackService contactsBlackService;
    private LinearLayout no_calllog_layout;
    private Button submit_bottom_btn;
    private Button cancel_bottom_btn;
    /**
     * The ticked contacts in tick order; the checkbox listener is the only place that adds or
     * removes entries.
     */
    private List<ContactsListInfo> addBlackList;
    private TextView no_calllog_info;
    /**
     * Stored blacklist numbers gathered by addBlack. It is created once in onCreate and appended
     * to on each addBlack run.
     */
    private List<String> blackNumList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calllog_list);
        CommonService.goBack(this, R.string.add_contacts_black_contacts);
        optiRecordUtil = new OptiRecordUtil(this);
        contactsBlackService = new ContactsBlackService();
        blackNumList = new ArrayList<String>();
        calllog_listview = (ListView) findViewById(R.id.calllog_listview);
        ViewUtil.addFooterView(this, calllog_listview);
        no_calllog_layout = (LinearLayout) findViewById(R.id.no_calllog_layout);
        no_calllog_info = (TextView) findViewById(R.id.no_calllog_info);
        no_calllog_info.setText(getString(R.string.no_calllog_info));
        submit_bottom_btn = (Button) findViewById(R.id.submit_bottom_btn);
        submit_bottom_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked, a prompt is shown and no confirmation dialog opens.
                if(addBlackList.size() > 0) {
                    MyAlertDialog.Builder builder = new MyAlertDialog.Builder(ContactsListActivity.this);
                    builder.setMessage(getString(R.string.dialog_confirm_add_black));
                    builder.setTitle(getString(R.string.dialog_prompt_info));
                    builder.setPositiveButton(getString(R.string.dialog_confirm_btn),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    addBlack();
                                }
                            });
                    builder.setNegativeButton(getString(R.string.dialog_cancel_btn), null);
                    builder.create().show();
                } else {
                    ViewUtil.showMessage(ContactsListActivity.this, getString(R.string.select_contacts));
                }
            }
        });
        cancel_bottom_btn = (Button) findViewById(R.id.cancel_bottom_btn);
        cancel_bottom_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Created before the load starts, so it exists before any row or checkbox listener is
        // built.
        addBlackList = new ArrayList<ContactsListInfo>();
        getAllContacts();
    }

    /**
     * Skips numbers that are already stored or were already written earlier in this run; for
     * example, ticking two contacts that share 12345 writes 12345 once.
     */
    public void addBlack() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.opti_dialog_text));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        new Thread() {
            @Override
            public void run() {
                // Numbers written during this run, used to skip duplicates within the selection.
                List<String> numList = new ArrayList<String>();
                List<ContactsBlackInfo> list = contactsBlackService
                        .getContactsBlackList(ContactsListActivity.this);
                for (ContactsBlackInfo contactsBlackInfo : list) {
                    blackNumList.add(contactsBlackInfo.getContacts_number());
                }
                String name;
                String number;
                for(ContactsListInfo info : addBlackList) {
                    name = info.getName();
                    number = info.getNumber();
                    if (!blackNumList.contains(number) 
                            && !numList.contains(number)) {
                        contactsBlackService.addContactsBlack(ContactsListActivity.this, name, number);
                        numList.add(number);
                    }
                }
                // Sent whether or not anything was written, so the dialog always closes and the
                // screen finishes.
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A non-empty result installs the adapter and hides the empty layout; an empty result
            // hides the list and shows the no-contacts layout.
            if (msg.what == 0) {
                if (contactsList.size() > 0) {
                    adapter = new ContactsAdapter(
                            ContactsListActivity.this, contactsList);
                    calllog_listview.setAdapter(adapter);
                    no_calllog_layout.setVisibility(View.GONE);
                } else {
                    no_calllog_layout.setVisibility(View.VISIBLE);
                    calllog_listview.setVisibility(View.GONE);
                }
            }
            // After saving, the selection is cleared and the screen closes.
            if(msg.what == 1) {
                addBlackList.clear();
                finish();
            }
            // Dismisses whichever progress dialog is current, whether it came from the load or the
            // save.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Contacts whose number is already blacklisted are dropped; for example, contacts A 111 and B
     * 222 with 222 stored leave only A. The match is on the exact number string.
     */
    private void getAllContacts() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.opti_dialog_loading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        new Thread() {
            @Override
            public void run() {
                // A fresh list is assigned inside the worker, and message 0 is sent only after it
                // is filled, so the handler reads the finished list.
                contactsList = new ArrayList<ContactsListInfo>();
                List<ContactsListInfo> contactsList_tmp = optiRecordUtil
                        .getAllContacts();
                List<ContactsBlackInfo> black_list = contactsBlackService
                        .getContactsBlackList(ContactsListActivity.this);
                List<String> numberList = new ArrayList<String>();
                for(ContactsBlackInfo info : black_list) {
                    numberList.add(info.getContacts_number());
                }
                String number;
                for(ContactsListInfo info : contactsList_tmp) {
                    number = info.getNumber();
                    if (!numberList.contains(number)) {
                        contactsList.add(info);
                    }
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }
    
    @Override
    public void onPause(){
        super.onPause();
        AppConfig.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig.onResume(this);
    }

    /**
     * getItem returns the contact, but getItemId always returns 0, so rows are told apart by
     * position.
     */
    private class ContactsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<ContactsListInfo> list;

        public ContactsAdapter(Context context,
                List<ContactsListInfo> list) {
            mInflater = LayoutInflater.from(context);
            this.list = list;
        }

        public ContactsListInfo getContacts(int position) {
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
            // A new row view is inflated only when no recycled one is offered; its child views are
            // cached in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.calllog_list_item, null);
                holder.contacts_name_textview = (TextView) convertView
                        .findViewById(R.id.contacts_name_textview);
                holder.calllog_info_textview = (TextView) convertView
                        .findViewById(R.id.calllog_info_textview);
                holder.item_checkbox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ContactsListInfo info = getContacts(position);
            String name = info.getName();
            String number = info.getNumber();
            if ("".equals(name)) {
                name = number;
            }
            holder.contacts_name_textview.setText(name);
            holder.calllog_info_textview.setText(number);
            // The tick comes from the ContactsListInfo rather than the view, so a recycled row
            // shows the correct state for the contact it now displays.
            holder.item_checkbox.setChecked(info.isChecked());
            holder.item_checkbox.setTag(position);
            // Rebound on each bind so that a recycled row's checkbox toggles the contact it now
            // shows. The state flip and the list change happen together, which keeps
            // info.isChecked and membership in addBlackList in step.
            holder.item_checkbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(info.isChecked()) {
                        info.setChecked(false);
                        addBlackList.remove(info);
                    } else {
                        info.setChecked(true);
                        addBlackList.add(info);
                    }
                    // Redraws the rows so every checkbox reflects the updated model state.
                    ContactsAdapter.this.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * Holds a row's child views in its tag so getView avoids repeated findViewById calls.
     */
    static class ViewHolder {
        public TextView contacts_name_textview;
        public TextView calllog_info_textview;
        public CheckBox item_checkbox;
    }

}
