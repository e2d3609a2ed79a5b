/*
 * Covers the three pickers that add numbers to the blacklist: from the call log, from SMS threads
 * and from contacts. Each test fills the provider through Screens, opens a picker, waits for its
 * rows and checks what they show. It then ticks rows and confirms through tickAndConfirm. Finally
 * it reads the blacklist back through ContactsBlackService and compares the numbers in order.
 */
package cn.jalmevex.qingdaofu.settings;

import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static cn.jalmevex.qingdaofu.settings.Screens.*;
import static cn.jalmevex.qingdaofu.settings.SettingsJobsTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.common.CallLogListActivity;
import cn.jalmevex.qingdaofu.activity.common.ContactsListActivity;
import cn.jalmevex.qingdaofu.activity.common.MessageListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Adding to the blacklist from the call log, the SMS threads and the contacts. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    @Before
    public void setUp() {
        // Every picker reads the device records, so the provider is registered before each test.
        device();
    }

    /** Waits for the picker's list, ticks the rows given and confirms; the picker then closes. */
    static void tickAndConfirm(Activity a, ListView list, int... ticked) {
        // The rows are ticked on fresh views from getView, not on the list's children, and submit
        // still counts them.
        for (int i : ticked) {
            row(list, i).findViewById(R.id.item_checkbox).performClick();
        }
        a.findViewById(R.id.submit_bottom_btn).performClick();
        // Submit asks for confirmation before it adds anything.
        assertEquals(a.getString(R.string.dialog_confirm_add_black), shadowOf(dialog()).getMessage().toString());
        confirm();
        // The picker finishes itself once the numbers are added.
        waitFor(a::isFinishing);
    }

    @Test
    public void callLogListsCallsAndAddsTicked() {
        // Three calls one second apart, listed newest first. Types 1, 2 and 3 show as incoming,
        // outgoing and missed.
        long t = 1700000000000L;
        call("13800000001", "张三", t, 1);
        call("13800000002", null, t - 1000, 2);
        call("13800000003", "李四", t - 2000, 3);
        Activity a = Robolectric.setupActivity(CallLogListActivity.class);
        ListView list = (ListView) a.findViewById(R.id.calllog_listview);
        waitFor(() -> rows(list) == 3);
        // The expected info line is the newest call's time in this pattern, in brackets, followed
        // by the incoming label.
        String day = new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date(t));
        assertEquals("[" + day + "]" + a.getString(R.string.call_log_incoming), text(row(list, 0), R.id.calllog_info_textview));
        // A call with no cached name shows its number in the name field.
        assertEquals("13800000002", text(row(list, 1), R.id.contacts_name_textview));
        assertTrue(text(row(list, 1), R.id.calllog_info_textview).endsWith(a.getString(R.string.call_log_outgoing)));
        assertTrue(text(row(list, 2), R.id.calllog_info_textview).endsWith(a.getString(R.string.call_log_missed)));

        a.findViewById(R.id.submit_bottom_btn).performClick();
        // Submitting with nothing ticked shows a toast instead of the confirmation dialog.
        assertEquals(a.getString(R.string.select_calllog), ShadowToast.getTextOfLatestToast());
        tickAndConfirm(a, list, 0, 2);
        // Rows 0 and 2 were ticked, and their numbers are stored in that order.
        assertEquals(Arrays.asList("13800000001", "13800000003"), blackNumbers());
    }

    @Test
    public void smsListsThreadsAndAddsTicked() {
        contact("张三", "13800000001");
        sms("13800000001", "你好");
        sms("13800000001", "在吗");
        sms("10086", "余额提醒");
        Activity a = Robolectric.setupActivity(MessageListActivity.class);
        ListView list = (ListView) a.findViewById(R.id.message_listview);
        // Three messages from two addresses give two thread rows. Each Screens.sms call is newer
        // than the one before it, so the short number's thread comes first.
        waitFor(() -> rows(list) == 2);
        assertEquals(Arrays.asList("10086(1)", "张三(2)"),
                Arrays.asList(text(row(list, 0), R.id.contact_name_textview), text(row(list, 1), R.id.contact_name_textview)));
        tickAndConfirm(a, list, 0);
        // The number is stored, not the row's name and count label.
        assertEquals(Arrays.asList("10086"), blackNumbers());
    }

    @Test
    public void contactsListsContactsAndAddsTicked() {
        contact("张三", "13800000001");
        contact("李四", "13800000002");
        Activity a = Robolectric.setupActivity(ContactsListActivity.class);
        // The contacts picker reuses the calllog_listview id for its list.
        ListView list = (ListView) a.findViewById(R.id.calllog_listview);
        waitFor(() -> rows(list) == 2);
        // A contact row shows its number in the info field.
        assertEquals("13800000002", text(row(list, 1), R.id.calllog_info_textview));
        tickAndConfirm(a, list, 0, 1);
        assertEquals(Arrays.asList("13800000001", "13800000002"), blackNumbers());
    }
}
