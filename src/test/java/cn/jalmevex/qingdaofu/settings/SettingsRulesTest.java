/*
 * Robolectric tests for the rules behind the settings screen and the blacklist pickers. They cover
 * the default state of the switches, the ten-point price of hiding ads, and how the call, SMS and
 * contact pickers and the typed-number dialog treat numbers that are, or become, blacklisted.
 * Device data and the blacklist are seeded through the Screens helpers before a screen is set up.
 * Lists that load off the main thread are polled with waitFor before any row is read.
 */
package cn.jalmevex.qingdaofu.settings;

import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static cn.jalmevex.qingdaofu.settings.PickersTest.tickAndConfirm;
import static cn.jalmevex.qingdaofu.settings.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dravimex.apps.AppConnect;
import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.common.CallLogListActivity;
import cn.jalmevex.qingdaofu.activity.common.ContactsBlackActivity;
import cn.jalmevex.qingdaofu.activity.common.ContactsListActivity;
import cn.jalmevex.qingdaofu.activity.common.MessageListActivity;
import cn.jalmevex.qingdaofu.activity.common.SettingsActivity;
import cn.jalmevex.qingdaofu.util.RootUtil;

import com.umeng.standin.UmengAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /** The online parameter that shows the block-ad row for this app's channel. */
    private static void blockAdRowOn() throws Exception {
        // The value is a nested JSON object keyed by channel name, not a JSON string. Its "1" for
        // the qingdaofu channel is what makes block_ad_layout visible in
        // switchDefaultsWithoutRoot.
        UmengAgent.putConfigParams(RuntimeEnvironment.getApplication(), new JSONObject()
                .put("channel_blockadbar", new JSONObject().put("qingdaofu", "1")));
    }

    /**
     * Throws ClassCastException if the view is not a CheckBox, and NullPointerException if the
     * activity has no view with that id.
     */
    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    private static String text(Activity a, int id) {
        // The text is turned into a String so assertEquals can compare it with a resource string
        // rather than a CharSequence.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // With root sys_confirm starts on; RootUtil looks for a real su file, so only the rootless host is tested.
    @Test
    public void switchDefaultsWithoutRoot() throws Exception {
        // Guards that precondition: on a host with su, the switch defaults checked below would
        // differ.
        assertFalse(RootUtil.haveRoot());
        blockAdRowOn();
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        assertFalse(checked(a, R.id.check_switch_1));
        assertTrue(checked(a, R.id.check_switch_2));
        assertEquals(a.getString(R.string.setting_check_version_on), text(a, R.id.check_version_info));
        // The row is visible only because blockAdRowOn named this channel before the screen was
        // set up.
        assertEquals(View.VISIBLE, a.findViewById(R.id.block_ad_layout).getVisibility());
        assertFalse(checked(a, R.id.check_switch_3));
        assertEquals(a.getString(R.string.setting_block_ad_info), text(a, R.id.block_ad_info));
    }

    @Test
    public void blockingAdsNeedsTenPoints() throws Exception {
        blockAdRowOn();
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        // With no points awarded the click is refused. The box springs back, block_ad stays unset
        // (read with default 0), the ad area still shows, and the currency dialog asks for points
        // instead.
        a.findViewById(R.id.check_switch_3).performClick();
        assertFalse(checked(a, R.id.check_switch_3));
        assertEquals(0, a.getSharedPreferences("data", 0).getInt("block_ad", 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(a.getString(R.string.user_currency_msg_dialog), shadowOf(dialog()).getMessage().toString());
        confirm();
        // Confirming the dialog opens the offer wall; only its URL extra is checked.
        Intent offers = shadowOf(a).getNextStartedActivity();
        assertTrue(offers.getStringExtra("URL").contains("offers"));

        // After ten points a fresh screen is set up and the same click succeeds. block_ad is read
        // with default -1 to prove that 1 was really written.
        AppConnect.getInstance(a).awardPoints(10);
        a = Robolectric.setupActivity(SettingsActivity.class);
        a.findViewById(R.id.check_switch_3).performClick();
        assertTrue(checked(a, R.id.check_switch_3));
        assertEquals(1, a.getSharedPreferences("data", 0).getInt("block_ad", -1));
        assertEquals(View.GONE, a.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(a.getString(R.string.blocked_ad_info), text(a, R.id.block_ad_info));

        // A third screen reads block_ad back: the switch starts checked and no ad view is added to
        // ad_layout.
        a = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(checked(a, R.id.check_switch_3));
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.ad_layout)).getChildCount());
    }

    @Test
    public void pickersLeaveOutBlacklistedNumbers() {
        // 13800000001 is blacklisted and owns a call, an SMS and the only contact; 13800000002 has
        // just a call and an SMS.
        device();
        black("", "13800000001");
        call("13800000001", "", 1000, 1);
        call("13800000002", "", 2000, 1);
        sms("13800000001", "a");
        sms("13800000002", "b");
        contact("张三", "13800000001");

        Activity calls = Robolectric.setupActivity(CallLogListActivity.class);
        ListView callList = (ListView) calls.findViewById(R.id.calllog_listview);
        // Rows load off the main thread, so the count is awaited before any row is read.
        waitFor(() -> rows(callList) == 1);
        assertEquals("13800000002", SettingsJobsTest.text(row(callList, 0), R.id.contacts_name_textview));

        Activity sms = Robolectric.setupActivity(MessageListActivity.class);
        ListView smsList = (ListView) sms.findViewById(R.id.message_listview);
        waitFor(() -> rows(smsList) == 1);
        // The SMS row shows the number with its message count in brackets, here one message.
        assertEquals("13800000002(1)", SettingsJobsTest.text(row(smsList, 0), R.id.contact_name_textview));

        Activity contacts = Robolectric.setupActivity(ContactsListActivity.class);
        // With its only contact blacklisted, the contact picker shows the empty layout and hides
        // the list.
        waitFor(() -> contacts.findViewById(R.id.no_calllog_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, contacts.findViewById(R.id.calllog_listview).getVisibility());
    }

    @Test
    public void pickersAddEachNumberOnce() {
        // 13800000001 has two call entries of different times and types, so the call picker shows
        // three rows for two numbers. Both contacts share 13900000001.
        device();
        call("13800000001", "", 3000, 1);
        call("13800000001", "", 2000, 3);
        call("13800000002", "", 1000, 2);
        contact("张三", "13900000001");
        contact("张三(公司)", "13900000001");

        Activity calls = Robolectric.setupActivity(CallLogListActivity.class);
        ListView callList = (ListView) calls.findViewById(R.id.calllog_listview);
        waitFor(() -> rows(callList) == 3);
        // Confirming must not add 13800000002 again. The two rows of 13800000001 add it once,
        // after the existing entry.
        black("", "13800000002"); // blacklisted after the list was shown
        tickAndConfirm(calls, callList, 0, 1, 2);
        assertEquals(Arrays.asList("13800000002", "13800000001"), blackNumbers());

        Activity contacts = Robolectric.setupActivity(ContactsListActivity.class);
        ListView contactList = (ListView) contacts.findViewById(R.id.calllog_listview);
        waitFor(() -> rows(contactList) == 2);
        // Ticking both contacts with the same number appends 13900000001 once, after the numbers
        // from the call picker.
        tickAndConfirm(contacts, contactList, 0, 1);
        assertEquals(Arrays.asList("13800000002", "13800000001", "13900000001"), blackNumbers());
    }

    @Test
    public void typedNumberIsRequiredAndNotAddedTwice() {
        black("张三", "13800000001");
        Activity a = Robolectric.setupActivity(ContactsBlackActivity.class);
        ListView list = (ListView) a.findViewById(R.id.contacts_black_listview);
        waitFor(() -> rows(list) == 1);
        a.findViewById(R.id.add_contacts_black_bottom_btn).performClick();
        // Item 3 of the add menu opens the dialog whose name and number fields the next lines
        // fill.
        shadowOf(dialog()).clickOnItem(3);
        ((EditText) dialog().findViewById(R.id.name_edittext)).setText("李四");
        confirm();
        // A name without a number gives phone_no_required, and the dialog stays open for the
        // number to be typed.
        assertEquals(a.getString(R.string.phone_no_required), ShadowToast.getTextOfLatestToast());
        EditText number = (EditText) dialog().findViewById(R.id.phone_no_edittext);
        assertTrue(dialog().isShowing());
        // The number is already blacklisted. The add runs behind a progress dialog, and once that
        // closes the list and the stored blacklist still hold a single entry.
        number.setText("13800000001");
        confirm();
        Dialog adding = ShadowDialog.getLatestDialog();
        waitFor(() -> !adding.isShowing());
        assertEquals(1, rows(list));
        assertEquals(Arrays.asList("13800000001"), blackNumbers());
    }
}
