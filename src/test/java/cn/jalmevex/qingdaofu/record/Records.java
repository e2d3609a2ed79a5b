/*
 * Registers DeviceRecordsProvider under its authorities and inserts SMS, call-log and contact rows
 * through the application's ContentResolver. Code under test then reads these rows through the
 * usual provider URIs. register must run before any insert or any query that expects rows.
 */
package cn.jalmevex.qingdaofu.record;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.android.providers.DeviceRecordsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Registers the device-provider stand-in and fills it with a test's own records. */
public class Records {
	/**
	 * No thread id is sent with an insert on this URI; the provider groups messages into threads
	 * by address.
	 */
	public static final Uri SMS = Uri.parse("content://sms");

	public static ContentResolver register() {
		// The returned resolver is the application's own, so inserts made through it reach the
		// provider just registered.
		Robolectric.setupContentProvider(DeviceRecordsProvider.class, DeviceRecordsProvider.AUTHORITIES);
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** An SMS as a phone stores it: the provider files it in the thread of its address. */
	public static void sms(ContentResolver r, String address, String body, int type, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		// The tests pass 1 for a received message and 2 for a sent one.
		v.put("type", type);
		v.put("date", date);
		r.insert(SMS, v);
	}

	public static void call(ContentResolver r, String number, String name, long date, int type) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		// The name may be null; OptiRecordUtil reports such a call's name as "".
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.TYPE, type);
		r.insert(CallLog.Calls.CONTENT_URI, v);
	}

	public static void contact(ContentResolver r, String name, String number) {
		ContentValues v = new ContentValues();
		// Each contact goes in as a phone data row holding a display name and a number.
		v.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		r.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
	}

}
