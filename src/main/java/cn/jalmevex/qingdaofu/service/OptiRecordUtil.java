/*
 * Queries and deletes call log, SMS thread and contact rows through one ContentResolver. Each
 * query copies cursor columns by index into plain info objects and closes the cursor, and returns
 * an empty list, "" or null when the provider returns no cursor. Thread rows carry recipient ids
 * rather than numbers, so getPhoneNo maps an id to an address and getDisplayName maps that address
 * to a contact name. The delete methods return the provider's count of removed rows.
 */
package cn.jalmevex.qingdaofu.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import cn.jalmevex.qingdaofu.service.info.CallLogInfo;
import cn.jalmevex.qingdaofu.service.info.ContactsListInfo;
import cn.jalmevex.qingdaofu.service.info.SmsInfo;
import cn.jalmevex.qingdaofu.service.info.ThreadInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 短信、通话记录、联系人的查询与删除（系统的 call_log、sms、mms-sms、contacts 提供者）
 */
public class OptiRecordUtil {
	private static final Uri THREAD_URI = Uri.parse("content://mms-sms/conversations?simple=true");
	private static final Uri CANONICAL_URI = Uri.parse("content://mms-sms/canonical-addresses");
	private static final Uri SMS_URI = Uri.parse("content://sms");
	/**
	 * queryThreads reads these columns by position, so their order here fixes indexes 0 to 4
	 * there.
	 */
	private static final String[] THREAD_COLUMNS = { "_id", "recipient_ids", "message_count", "snippet", "snippet_cs" };

	private ContentResolver resolver;

	public OptiRecordUtil(Context context) {
		this.resolver = context.getContentResolver();
	}

	/**
	 * 所有通话记录，最新的在前；没有名字的记录名字为""
	 */
	public List<CallLogInfo> queryAllCallLog() {
		List<CallLogInfo> list = new ArrayList<CallLogInfo>();
		// The projection order fixes indexes 0 to 3 read below; DEFAULT_SORT_ORDER is date
		// descending.
		Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER,
				CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE, CallLog.Calls.TYPE }, null, null,
				CallLog.Calls.DEFAULT_SORT_ORDER);
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			CallLogInfo info = new CallLogInfo();
			info.setNumber(c.getString(0));
			// A null cached name becomes "", so callers never see a null name.
			info.setName(c.getString(1) == null ? "" : c.getString(1));
			info.setDate(new Date(c.getLong(2)));
			// The numeric call type is kept as text, e.g. "1" for an incoming call.
			info.setType(c.getString(3));
			list.add(info);
		}
		c.close();
		return list;
	}

	/**
	 * 删除某号码的全部通话记录
	 */
	public int deleteCallLogByNumber(String number) {
		// The number must match the stored string exactly, so the same phone stored with and
		// without a country prefix counts as two numbers.
		return resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?", new String[] { number });
	}

	/**
	 * 所有短信会话，最新的在前
	 */
	public List<ThreadInfo> queryAllThread() {
		return queryThreads(null, null);
	}

	/**
	 * 某个会话；会话已不存在时为null
	 */
	public ThreadInfo queryThreadById(String id) {
		// Filtering on _id can match at most one thread, so only the first row matters.
		List<ThreadInfo> list = queryThreads("_id=?", new String[] { id });
		return list.size() > 0 ? list.get(0) : null;
	}

	private List<ThreadInfo> queryThreads(String selection, String[] args) {
		List<ThreadInfo> list = new ArrayList<ThreadInfo>();
		// A null selection returns every thread; both callers get the same newest-first order by
		// date.
		Cursor c = resolver.query(THREAD_URI, THREAD_COLUMNS, selection, args, "date DESC");
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			ThreadInfo info = new ThreadInfo();
			info.setId(c.getString(0));
			info.setRecipient_ids(c.getString(1));
			info.setMessage_count(c.getString(2));
			info.setSnippet(c.getString(3));
			info.setSnippet_cs(c.getString(4));
			list.add(info);
		}
		c.close();
		return list;
	}

	/**
	 * 会话的电话号码（recipient_ids 中第一个收件人的地址）；找不到时为""
	 */
	public String getPhoneNo(String recipient_ids) {
		String number = "";
		if (recipient_ids == null || "".equals(recipient_ids.trim())) {
			return number;
		}
		// recipient_ids is split on single spaces, so "12 15" gives id "12" and any further
		// recipients of a group thread are ignored.
		String id = recipient_ids.trim().split(" ")[0];
		Cursor c = resolver.query(CANONICAL_URI, new String[] { "address" }, "_id=?", new String[] { id }, null);
		if (c == null) {
			return number;
		}
		if (c.moveToFirst()) {
			// A null address in the row replaces the "" default with null.
			number = c.getString(0);
		}
		c.close();
		return number;
	}

	/**
	 * 联系人中该号码的名字；不在联系人中时为""
	 */
	public String getDisplayName(String number) {
		String name = "";
		if (number == null || "".equals(number)) {
			return name;
		}
		// Encoding keeps characters such as '+' and '#' inside one path segment; PhoneLookup
		// matches numbers loosely rather than by exact string.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = resolver.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (c == null) {
			return name;
		}
		if (c.moveToFirst()) {
			// When several contacts share the number, the first row's name is used.
			name = c.getString(0);
		}
		c.close();
		return name;
	}

	/**
	 * 某会话的短信，按时间先后
	 */
	public List<SmsInfo> querySmsByThread(String thread_id) {
		List<SmsInfo> list = new ArrayList<SmsInfo>();
		// Ascending date puts the oldest message at index 0.
		Cursor c = resolver.query(SMS_URI, new String[] { "_id", "body", "type" }, "thread_id=?",
				new String[] { thread_id }, "date ASC");
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			SmsInfo info = new SmsInfo();
			info.setId(c.getString(0));
			info.setBody(c.getString(1));
			info.setType(c.getString(2));
			list.add(info);
		}
		c.close();
		return list;
	}

	/**
	 * 删除会话中的一条短信
	 */
	public int deleteSMS(String threadId, String smsId) {
		// Requiring both ids means a message id that belongs to another thread deletes nothing and
		// returns 0.
		return resolver.delete(SMS_URI, "_id=? AND thread_id=?", new String[] { smsId, threadId });
	}

	/**
	 * 删除整个会话，返回删除的短信条数
	 */
	public int deleteThread(String id) {
		// The thread id goes into the URI path, and all of that thread's messages are removed in
		// one call.
		return resolver.delete(Uri.parse("content://sms/conversations/" + id), null, null);
	}

	/**
	 * 所有联系人的名字和号码，按名字排序
	 */
	public List<ContactsListInfo> getAllContacts() {
		List<ContactsListInfo> list = new ArrayList<ContactsListInfo>();
		// Phone rows are read rather than contacts, so a contact with two numbers appears twice
		// and a contact with no number does not appear.
		Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			ContactsListInfo info = new ContactsListInfo();
			info.setName(c.getString(0));
			info.setNumber(c.getString(1));
			list.add(info);
		}
		c.close();
		return list;
	}
}
