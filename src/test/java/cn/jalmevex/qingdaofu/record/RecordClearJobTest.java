/*
 * Drives RecordClearActivity and SmsClearActivity through their UI over records each test inserts.
 * Each delete follows the same path: tick rows, press the bottom button, confirm the dialog, then
 * wait for the summary text to show the new counts. Both ViewPager pages load off the main thread,
 * so every check waits on a text or an adapter instead of reading at once. A return from
 * SmsClearActivity is played as pause then resume on the record screen's controller, which makes
 * the thread page load again. The last test destroys the activity while both pages' load results
 * are still queued on their handlers.
 */
package cn.jalmevex.qingdaofu.record;

import static cn.jalmevex.qingdaofu.MainLooper.startWorker;
import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.common.ContactsBlackActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.RecordClearActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.SmsClearActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: SMS threads and call log on RecordClearActivity, messages on SmsClearActivity. */
@RunWith(RobolectricTestRunner.class)
public class RecordClearJobTest {

	@Test
	public void threadsMessagesAndCallLogAreListedAndDeleted() throws Exception {
		ContentResolver r = Records.register();
		Records.contact(r, "张三", "13800000001");
		// Three addresses give three threads holding four messages, which is what the first
		// summary below must show.
		Records.sms(r, "13800000001", "你好", 1, 1000);
		Records.sms(r, "13800000001", "在吗", 2, 2000);
		Records.sms(r, "13800000002", "明天见", 1, 3000);
		Records.sms(r, "10086", "话费余额", 1, 4000);
		Records.call(r, "13800000001", "张三", 5000, 1);
		Records.call(r, "13900000003", null, 6000, 2);
		Records.call(r, "13800000001", "张三", 7000, 3);

		ActivityController<RecordClearActivity> c = Robolectric.buildActivity(RecordClearActivity.class).setup();
		RecordClearActivity a = c.get();
		View threads = page(a, 0);
		View calls = page(a, 1);
		TextView threadInfo = threads.findViewById(R.id.opti_record_info);
		ListView threadList = threads.findViewById(R.id.record_clear_listview);
		// The summary reads as a thread count and a message count.
		waitFor(() -> "共有3个会话，4条短信".equals(threadInfo.getText().toString()));
		// Rows show a name with a message count. The last address's thread is newest (date 4000),
		// so it is row 0, and the contact's two-message thread (newest at 2000) is row 2.
		assertEquals("10086(1)", name(threadList, 0));
		assertEquals("张三(2)", name(threadList, 2));

		// tick 10086's thread and delete it
		tick(threadList, 0);
		// The bottom button opens a confirmation dialog; nothing is deleted until confirm()
		// presses its positive button.
		threads.findViewById(R.id.record_clear_bottom_btn).performClick();
		confirm();
		waitFor(() -> "共有2个会话，3条短信".equals(threadInfo.getText().toString()));
		// The toast reports how many threads and messages went.
		assertEquals("已删除1个会话，共1条短信", ShadowToast.getTextOfLatestToast());

		// open 张三's thread, delete its first message, come back: the row is updated
		Intent open = openThread(a, threadList, 1);
		// With the newest thread gone, the contact's thread is row 1. The intent carries the
		// contact's name, not the number, as display_name.
		assertEquals("张三", open.getStringExtra("display_name"));
		// A message row reads "name : body". Deleting one of the two messages leaves 1.
		deleteFirstMessage(open, "张三 : 你好", "共有1条短信");
		// The started SmsClearActivity runs apart from this controller, so pause then resume plays
		// the return to the record screen, which then reloads.
		c.pause().resume();
		waitFor(() -> "共有2个会话，2条短信".equals(threadInfo.getText().toString()));
		assertEquals("张三(1)", name(threadList, 1));
		// The snippet falls back to the remaining message.
		assertEquals("在吗", ((TextView) row(threadList, 1).findViewById(R.id.record_content_textview)).getText().toString());

		// 13800000002's only message goes: on return its row goes too
		deleteFirstMessage(openThread(a, threadList, 0), "13800000002 : 明天见", "共有0条短信");
		// Row 0 is now the second number's thread (date 3000). Its only message goes, and after
		// the reload the thread goes too.
		c.pause().resume();
		waitFor(() -> "共有1个会话，1条短信".equals(threadInfo.getText().toString()));
		// The contact's thread moves up to row 0.
		assertEquals("张三(1)", name(threadList, 0));

		// the second tab shows the call log
		TextView tab2 = a.findViewById(R.id.tv_tab_text2);
		assertEquals("通话记录", tab2.getText().toString());
		// Clicking the tab text switches the pager to page 1 and gives the tab the selected color.
		tab2.performClick();
		assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
		assertEquals(a.getResources().getColor(R.color.tab_selected), tab2.getCurrentTextColor());

		// call log: one row a number with its count; delete all calls of 13800000001
		TextView callInfo = calls.findViewById(R.id.opti_record_info);
		ListView callList = calls.findViewById(R.id.record_clear_listview);
		// Three calls from two numbers: the contact's two calls share one row, with a count of 2.
		waitFor(() -> "共有2个号码的通话记录".equals(callInfo.getText().toString()));
		assertEquals("张三(2)", name(callList, 0));
		// A number with no cached name shows the number itself in the content line.
		assertEquals("13900000003", ((TextView) row(callList, 1).findViewById(R.id.record_content_textview)).getText().toString());
		tick(callList, 0);
		calls.findViewById(R.id.record_clear_bottom_btn).performClick();
		confirm();
		waitFor(() -> "共有1个号码的通话记录".equals(callInfo.getText().toString()));
		assertEquals("已删除1个号码的通话记录", ShadowToast.getTextOfLatestToast());
		// Reading the provider directly shows that every call of the ticked number went, not just
		// the one its row shows.
		Cursor left = r.query(CallLog.Calls.CONTENT_URI, new String[] { "number" }, null, null, null);
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals("13900000003", left.getString(0));
		left.close();

		// the header button opens the blacklist
		a.findViewById(R.id.main_menu).performClick();
		// The header's main_menu button starts ContactsBlackActivity.
		assertEquals(ContactsBlackActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** A long conversation: a ticked row stays ticked when its view scrolls off; select-all takes every message. */
	@Test
	public void longThreadKeepsTickWhenScrolledAndSelectAllTakesAll() throws Exception {
		// Thirty messages at ascending dates, all from one address, so the provider files them in
		// a single thread.
		ContentResolver r = Records.register();
		for (int i = 0; i < 30; i++) {
			Records.sms(r, "13800000001", "第" + i + "条", 1, 1000 + i);
		}
		// The provider files the first address under thread id "1", so the screen is opened on it
		// directly.
		Intent open = new Intent().putExtra("thread_id", "1").putExtra("display_name", "13800000001");
		SmsClearActivity s = Robolectric.buildActivity(SmsClearActivity.class, open).setup().get();
		ListView list = s.findViewById(R.id.sms_clear_listview);
		TextView info = s.findViewById(R.id.opti_sms_info);
		waitFor(() -> list.getAdapter() != null);
		tick(list, 0);
		// Scrolling by a full list height moves row 0's view out of view. If the tick lived only
		// in that view, the delete would remove nothing and the count would stay at 30.
		list.scrollListBy(list.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		s.findViewById(R.id.sms_clear_bottom_btn).performClick();
		confirm();
		// One ticked message out of 30 leaves 29.
		waitFor(() -> "共有29条短信".equals(info.getText().toString()));

		// Select-all ticks the 29 messages left, and the toast confirms all of them went.
		s.findViewById(R.id.allsms_checkbox).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		s.findViewById(R.id.sms_clear_bottom_btn).performClick();
		confirm();
		waitFor(() -> "共有0条短信".equals(info.getText().toString()));
		assertEquals("已删除29条短信", ShadowToast.getTextOfLatestToast());
	}

	/** Leaving the screen while both pages still load: their results come to detached fragments. */
	@Test
	public void leavingWhileListsLoadDropsTheirResults() {
		ContentResolver r = Records.register();
		Records.sms(r, "13800000001", "你好", 1, 1000);
		Records.call(r, "13800000001", "张三", 5000, 1);
		// The activity is only built here, so setup can run on the worker.
		ActivityController<RecordClearActivity> c = Robolectric.buildActivity(RecordClearActivity.class);
		Handler[] handlers = new Handler[2];
		// The worker sets up the activity, takes each page fragment's handler field and destroys
		// the activity. The condition passed alongside it holds once both handlers have message 0
		// pending, that is, once both load results are queued.
		startWorker(() -> {
			c.setup();
			for (int i = 0; i < 2; i++) {
				handlers[i] = ReflectionHelpers.getField(fragment(c.get(), i), "handler");
			}
			c.pause().stop().destroy();
		}, () -> handlers[0].hasMessages(0) && handlers[1].hasMessages(0));
		// Running the main looper now delivers those queued results to pages whose activity is
		// destroyed; the test passes only if that throws nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment fragment(RecordClearActivity a, int position) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
	}

	private static View page(RecordClearActivity a, int position) {
		return fragment(a, position).getView();
	}

	private static View row(ListView list, int position) {
		// Passing no recycled view builds the row afresh from the adapter's data, whether or not
		// it is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the checkbox of a row the list shows. */
	private static void tick(ListView list, int position) throws Exception {
		// Unlike row(), this clicks the list's own child view, so it first waits for the list to
		// lay out that many children. Idling then runs whatever the click posted.
		waitFor(() -> list.getChildCount() > position);
		list.getChildAt(position).findViewById(R.id.item_checkbox).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String name(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.contact_name_textview)).getText().toString();
	}

	private static void confirm() {
		// This is the latest dialog, the one the bottom button just opened.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent openThread(RecordClearActivity a, ListView list, int position) {
		// The click passes no view. The started intent is only recorded, not launched, so the
		// caller builds SmsClearActivity from it.
		list.performItemClick(null, position, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SmsClearActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** On SmsClearActivity: the first message reads first, tick it, delete, confirm, then finish. */
	private static void deleteFirstMessage(Intent open, String first, String after) throws Exception {
		// The page fragments are recreated, so the new record screen must be taken from the
		// controller, not from an old view.
		ActivityController<SmsClearActivity> sc = Robolectric.buildActivity(SmsClearActivity.class, open).setup();
		SmsClearActivity s = sc.get();
		ListView list = s.findViewById(R.id.sms_clear_listview);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(first, ((TextView) row(list, 0).findViewById(R.id.sms_content_textview)).getText().toString());
		tick(list, 0);
		s.findViewById(R.id.sms_clear_bottom_btn).performClick();
		confirm();
		TextView info = s.findViewById(R.id.opti_sms_info);
		waitFor(() -> after.equals(info.getText().toString()));
		assertEquals("已删除1条短信", ShadowToast.getTextOfLatestToast());
		// The SmsClearActivity is torn down before the caller resumes the record screen.
		sc.pause().stop().destroy();
	}
}
