/*
 * Static helpers the settings tests share. They read list rows and dialogs, add and read blacklist
 * entries through ContactsBlackService, and insert device records through Records using the
 * application's resolver. smsDate is static and only grows, so each message made through sms() is
 * newer than the last one made in the same run.
 */
package cn.jalmevex.qingdaofu.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.jalmevex.qingdaofu.record.Records;
import cn.jalmevex.qingdaofu.service.ContactsBlackService;
import cn.jalmevex.qingdaofu.service.info.ContactsBlackInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** What the settings tests share: list rows, dialogs, blacklist rows and device data. */
final class Screens {

    /** Rows the screen's adapter holds, without the footer. */
    static int rows(ListView list) {
        // A null adapter counts as 0, so waitFor conditions can poll before loading ends.
        ListAdapter a = list.getAdapter();
        // For example, 3 entries plus one footer give a count of 4 and a result of 3.
        return a == null ? 0 : a.getCount() - list.getFooterViewsCount();
    }

    static View row(ListView list, int i) {
        // The row is built afresh from the adapter's data, with no recycled view.
        return list.getAdapter().getView(i, null, list);
    }

    static AlertDialog dialog() {
        // This is the most recent dialog, so callers read it right after the click that opens it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button's handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void black(String name, String number) {
        // Writes straight to the blacklist store without going through any screen, as a picker's
        // add would.
        new ContactsBlackService().addContactsBlack(RuntimeEnvironment.getApplication(), name, number);
    }

    static List<String> blackNumbers() {
        List<String> numbers = new ArrayList<String>();
        // Numbers are collected in the order the service returns them, which the tests compare
        // against.
        for (ContactsBlackInfo info : new ContactsBlackService().getContactsBlackList(RuntimeEnvironment.getApplication())) {
            numbers.add(info.getContacts_number());
        }
        return numbers;
    }

    static void device() {
        Records.register();
    }

    static void call(String number, String name, long date, int type) {
        Records.call(resolver(), number, name, date, type);
    }

    /**
     * Shared by all tests; the pre-increment in sms() gives the first message base plus 1, and
     * each later message a higher value.
     */
    private static long smsDate = 1700000000000L;

    /** An incoming SMS, newer than the ones before it. */
    static void sms(String address, String body) {
        Records.sms(resolver(), address, body, 1, ++smsDate);
    }

    static void contact(String name, String number) {
        Records.contact(resolver(), name, number);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
