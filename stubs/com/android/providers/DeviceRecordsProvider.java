// Stands in for the phone's own record providers, which Robolectric lacks: the call log
// (content://call_log/calls), SMS (content://sms, content://sms/conversations/<thread>), the
// mms-sms threads and canonical addresses (content://mms-sms/conversations?simple=true,
// content://mms-sms/canonical-addresses) and contacts' phones (content://com.android.contacts/
// data/phones, .../phone_lookup/<number>). It keeps them in one in-memory SQLite database with no
// rows of its own. A test or run registers it for all four authorities at once:
//   Robolectric.setupContentProvider(DeviceRecordsProvider.class, DeviceRecordsProvider.AUTHORITIES);
// and fills it through the ContentResolver, e.g. insert(CallLog.Calls.CONTENT_URI, number/name/
// date/type), insert(Phone.CONTENT_URI, display_name/data1) or insert(content://sms,
// address/body/type[/date]); as on a phone, an SMS insert finds or makes the canonical address and
// the thread for its address, and an SMS insert or delete updates the thread's message_count and
// snippet (a thread left without messages is removed).
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class DeviceRecordsProvider extends ContentProvider {
	public static final String AUTHORITIES = "call_log;sms;mms-sms;com.android.contacts";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, type INTEGER, date INTEGER)");
		db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT, message_count INTEGER DEFAULT 0,"
				+ " snippet TEXT, snippet_cs INTEGER DEFAULT 0, date INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
		return true;
	}

	/** The table a uri names; null for uris a phone would not answer this way. */
	private String table(Uri uri) {
		String a = uri.getAuthority();
		List<String> p = uri.getPathSegments();
		String first = p.isEmpty() ? "" : p.get(0);
		if ("call_log".equals(a) && "calls".equals(first)) return "calls";
		if ("sms".equals(a) && p.isEmpty()) return "sms";
		if ("mms-sms".equals(a) && "conversations".equals(first)) return "threads";
		if ("mms-sms".equals(a) && "canonical-addresses".equals(first)) return "canonical_addresses";
		if ("com.android.contacts".equals(a) && p.size() == 2 && "data".equals(first) && "phones".equals(p.get(1))) return "phones";
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> p = uri.getPathSegments();
		if ("com.android.contacts".equals(uri.getAuthority()) && p.size() == 2 && "phone_lookup".equals(p.get(0))) {
			// A lookup here matches data1 to the number exactly, unlike the phone's PhoneLookup,
			// which also finds the same number written in another format.
			return db.query("phones", projection, "data1=?", new String[] { p.get(1) }, null, null, null);
		}
		String table = table(uri);
		if (table == null) {
			return null;
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if (table == null) {
			return null;
		}
		values = new ContentValues(values);
		if ("sms".equals(table) && !values.containsKey("thread_id")) {
			values.put("thread_id", threadFor(values.getAsString("address")));
		}
		long id = db.insert(table, null, values);
		if ("sms".equals(table)) {
			updateThread(values.getAsLong("thread_id"));
		}
		return ContentUris.withAppendedId(uri, id);
	}

	/** The thread of an address: its canonical address and a thread holding just that id. */
	private long threadFor(String address) {
		long addrId;
		Cursor c = db.query("canonical_addresses", new String[] { "_id" }, "address=?", new String[] { address }, null, null, null);
		if (c.moveToFirst()) {
			addrId = c.getLong(0);
		} else {
			ContentValues v = new ContentValues();
			v.put("address", address);
			addrId = db.insert("canonical_addresses", null, v);
		}
		c.close();
		String recipient = String.valueOf(addrId);
		c = db.query("threads", new String[] { "_id" }, "recipient_ids=?", new String[] { recipient }, null, null, null);
		long threadId;
		if (c.moveToFirst()) {
			threadId = c.getLong(0);
		} else {
			ContentValues v = new ContentValues();
			v.put("recipient_ids", recipient);
			threadId = db.insert("threads", null, v);
		}
		c.close();
		return threadId;
	}

	/** As a phone does after an SMS change: recount, take the newest body, drop an empty thread. */
	private void updateThread(long threadId) {
		String[] arg = { String.valueOf(threadId) };
		Cursor c = db.query("sms", new String[] { "body", "date" }, "thread_id=?", arg, null, null, "date DESC, _id DESC");
		if (c.getCount() == 0) {
			db.delete("threads", "_id=?", arg);
		} else {
			c.moveToFirst();
			ContentValues v = new ContentValues();
			v.put("message_count", c.getCount());
			v.put("snippet", c.getString(0));
			v.put("date", c.getLong(1));
			db.update("threads", v, "_id=?", arg);
		}
		c.close();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> p = uri.getPathSegments();
		if ("sms".equals(uri.getAuthority()) && p.size() == 2 && "conversations".equals(p.get(0))) {
			// content://sms/conversations/<thread>: the thread's messages, counted, then the thread.
			int count = db.delete("sms", "thread_id=?", new String[] { p.get(1) });
			updateThread(Long.parseLong(p.get(1)));
			return count;
		}
		String table = table(uri);
		if (table == null) {
			return 0;
		}
		if (!"sms".equals(table)) {
			return db.delete(table, selection, selectionArgs);
		}
		List<Long> threads = new ArrayList<Long>();
		Cursor c = db.query(true, "sms", new String[] { "thread_id" }, selection, selectionArgs, null, null, null, null);
		while (c.moveToNext()) {
			threads.add(c.getLong(0));
		}
		c.close();
		int count = db.delete("sms", selection, selectionArgs);
		for (Long threadId : threads) {
			updateThread(threadId);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Always reports that no row changed and changes nothing in this stub, unlike the phone's
		// call log, SMS and contacts providers, which update the rows the selection matches and
		// return how many there were.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Gives no MIME type for any uri in this stub, unlike the phone's providers, which name
		// one for the uris they serve, such as the type of the call log's calls list.
		return null;
	}
}
