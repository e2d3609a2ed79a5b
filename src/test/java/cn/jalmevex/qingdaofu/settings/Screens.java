package cn.jalmevex.qingdaofu.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.jalmevex.qingdaofu.service.ContactsBlackService;
import cn.jalmevex.qingdaofu.service.info.ContactsBlackInfo;

import com.android.providers.DeviceRecordsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the settings tests share: waiting for the screens' threads, list rows, dialogs and device data. */
final class Screens {
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Rows the screen's adapter holds, without the footer. */
    static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a == null ? 0 : a.getCount() - list.getFooterViewsCount();
    }

    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void black(String name, String number) {
        new ContactsBlackService().addContactsBlack(RuntimeEnvironment.getApplication(), name, number);
    }

    static List<String> blackNumbers() {
        List<String> numbers = new ArrayList<String>();
        for (ContactsBlackInfo info : new ContactsBlackService().getContactsBlackList(RuntimeEnvironment.getApplication())) {
            numbers.add(info.getContacts_number());
        }
        return numbers;
    }

    static void device() {
        Robolectric.setupContentProvider(DeviceRecordsProvider.class, DeviceRecordsProvider.AUTHORITIES);
    }

    static void call(String number, String name, long date, int type) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("name", name);
        v.put("date", date);
        v.put("type", type);
        insert(CallLog.Calls.CONTENT_URI, v);
    }

    private static long smsDate = 1700000000000L;

    /** An incoming SMS, newer than the ones before it. */
    static void sms(String address, String body) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("type", 1);
        v.put("date", ++smsDate);
        insert(Uri.parse("content://sms"), v);
    }

    static void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    private static void insert(Uri uri, ContentValues v) {
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
    }
}
