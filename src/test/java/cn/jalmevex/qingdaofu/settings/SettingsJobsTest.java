/*
 * Tests the settings, about and blacklist screens. SettingsActivity is checked for switches that
 * persist in the "data" preferences, for rows that open other screens, and for its ad bar. The
 * blacklist screen is driven through its add dialog, its delete button and a return from a picker,
 * with Screens.black writing rows straight to storage in place of a picker. The last test runs the
 * confirm clicks and the resume on worker threads, to show that the list changes only when
 * main-looper work runs.
 */
package cn.jalmevex.qingdaofu.settings;

import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static cn.jalmevex.qingdaofu.MainLooper.startWorker;
import static cn.jalmevex.qingdaofu.settings.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.common.AboutActivity;
import cn.jalmevex.qingdaofu.activity.common.CallLogListActivity;
import cn.jalmevex.qingdaofu.activity.common.ContactsBlackActivity;
import cn.jalmevex.qingdaofu.activity.common.SettingsActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.OptiWhiteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void settingsKeepsSwitchesOpensRowsAndShowsAdBar() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        // The ad layout holds exactly one child.
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.ad_layout)).getChildCount());
        // without a channel_blockadbar of "1" the block-ad row stays hidden
        assertEquals(View.GONE, a.findViewById(R.id.block_ad_layout).getVisibility());

        // Each click flips one switch. sys_confirm then reads 1 and check_version reads 0; the -1
        // defaults below would show a key that was never written.
        a.findViewById(R.id.check_switch_1).performClick();
        a.findViewById(R.id.check_switch_2).performClick();
        SharedPreferences data = a.getSharedPreferences("data", 0);
        assertEquals(1, data.getInt("sys_confirm", -1));
        assertEquals(0, data.getInt("check_version", -1));
        assertEquals(a.getString(R.string.setting_check_version_off),
                ((TextView) a.findViewById(R.id.check_version_info)).getText().toString());

        a.findViewById(R.id.setting_white_list).performClick();
        // Each click's intent is taken right after that click.
        Intent white = shadowOf(a).getNextStartedActivity();
        assertEquals(OptiWhiteListActivity.class.getName(), white.getComponent().getClassName());
        // The settings row opens the whitelist for type "0", the same type WhiteListTest stores.
        assertEquals("0", white.getStringExtra("white_type"));
        a.findViewById(R.id.setting_contacts_black_mgr).performClick();
        assertEquals(ContactsBlackActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A new instance reads the same preferences, so both switch states and the version text
        // carry over.
        SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.check_switch_1)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.check_switch_2)).isChecked());
        assertEquals(a.getString(R.string.setting_check_version_off),
                ((TextView) again.findViewById(R.id.check_version_info)).getText().toString());
    }

    @Test
    public void aboutShowsVersionAndBackCloses() {
        AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("版本号：1.0", ((TextView) a.findViewById(R.id.about_version)).getText().toString());
        assertEquals(a.getString(R.string.about_email), ((TextView) a.findViewById(R.id.about_email)).getText().toString());
        assertEquals(a.getString(R.string.about_copyright),
                ((TextView) a.findViewById(R.id.about_copyright)).getText().toString());
        // The back button finishes the activity.
        a.findViewById(R.id.back_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void blacklistListsAddsDeletesAndReloadsAfterPicker() {
        black("张三", "13800000001");
        // A blank name is shown as the number in the name field, as the assertion on row 1 below
        // expects.
        black("", "13800000002"); // no name, as the SMS picker stores a number outside the contacts
        ActivityController<ContactsBlackActivity> c = Robolectric.buildActivity(ContactsBlackActivity.class).setup();
        final Activity a = c.get();
        final ListView list = (ListView) a.findViewById(R.id.contacts_black_listview);
        // The list loads off the main thread, so the test waits until both stored rows are shown.
        waitFor(() -> rows(list) == 2);
        assertEquals("张三", text(row(list, 0), R.id.contacts_name_textview));
        assertEquals("13800000002", text(row(list, 1), R.id.contacts_name_textview));
        assertEquals("13800000002", text(row(list, 1), R.id.contacts_number_textview));

        // typed number and name
        a.findViewById(R.id.add_contacts_black_bottom_btn).performClick();
        // The add dialog offers four sources in this order: call log, SMS, contacts, typed input.
        // Index 3 is typed input.
        assertEquals(Arrays.asList(a.getString(R.string.add_contacts_black_calllog), a.getString(R.string.add_contacts_black_sms),
                a.getString(R.string.add_contacts_black_contacts), a.getString(R.string.add_contacts_black_input)),
                Arrays.asList(shadowOf(dialog()).getItems()).stream().map(Object::toString).toList());
        // Choosing typed input swaps in a dialog with number and name fields, which the next lines
        // fill in.
        shadowOf(dialog()).clickOnItem(3);
        ((EditText) dialog().findViewById(R.id.phone_no_edittext)).setText("13900000003");
        ((EditText) dialog().findViewById(R.id.name_edittext)).setText("李四");
        // Confirming stores the entry. The list then reloads and shows it last, as row 2.
        confirm();
        waitFor(() -> rows(list) == 3);
        assertEquals("李四", text(row(list, 2), R.id.contacts_name_textview));
        assertTrue(blackNumbers().contains("13900000003"));

        // delete asks first
        row(list, 0).findViewById(R.id.item_delete_btn).performClick();
        // Deleting asks for confirmation first; once confirmed, row 0 goes and the others keep
        // their order.
        assertEquals(a.getString(R.string.dialog_confirm_delete), shadowOf(dialog()).getMessage().toString());
        confirm();
        waitFor(() -> rows(list) == 2);
        assertEquals(Arrays.asList("13800000002", "13900000003"), blackNumbers());

        // a picker opens; what it adds shows on return
        a.findViewById(R.id.add_contacts_black_bottom_btn).performClick();
        // Item 0 starts the call-log picker. It is never run here; black() adds a row as the
        // picker would.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(CallLogListActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        black("王五", "13700000004");
        // Pause then resume plays the return from the picker, and the list reloads with the new
        // entry.
        c.pause().resume();
        waitFor(() -> rows(list) == 3);
        assertEquals("王五", text(row(list, 2), R.id.contacts_name_textview));
    }

    /** The workers hand their changes to the main thread: until it runs, the list keeps its rows. */
    @Test
    public void blacklistRowsChangeOnlyOnTheMainThread() {
        // Each change below starts on a worker, and the row count is checked before and after the
        // main looper runs the posted update.
        black("张三", "13800000001");
        ActivityController<ContactsBlackActivity> c = Robolectric.buildActivity(ContactsBlackActivity.class).setup();
        final ContactsBlackActivity a = c.get();
        final ListView list = (ListView) a.findViewById(R.id.contacts_black_listview);
        waitFor(() -> rows(list) == 1);

        a.findViewById(R.id.add_contacts_black_bottom_btn).performClick();
        shadowOf(dialog()).clickOnItem(3);
        ((EditText) dialog().findViewById(R.id.phone_no_edittext)).setText("13900000003");
        // The confirm click runs off the main thread. The list keeps 1 row until the posted update
        // runs, which the wait below allows.
        startWorker(Screens::confirm);
        assertEquals(1, rows(list));
        waitFor(() -> rows(list) == 2);

        row(list, 0).findViewById(R.id.item_delete_btn).performClick();
        // The same holds for the delete: 2 rows stay until the main thread applies it.
        startWorker(Screens::confirm);
        assertEquals(2, rows(list));
        waitFor(() -> rows(list) == 1);

        // back from a picker that added a number
        a.findViewById(R.id.add_contacts_black_bottom_btn).performClick();
        // Item 2 starts the contacts picker. black() then adds a row as that picker would.
        shadowOf(dialog()).clickOnItem(2);
        black("王五", "13700000004");
        c.pause();
        // onResume runs on a worker. The reload it starts only reaches the list once the main
        // thread runs the result.
        startWorker(() -> ShadowInstrumentation.getInstrumentation().callActivityOnResume(a));
        assertEquals(1, rows(list));
        waitFor(() -> rows(list) == 2);
    }

    static String text(View row, int id) {
        // PickersTest also uses this helper to read a row's text field.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
