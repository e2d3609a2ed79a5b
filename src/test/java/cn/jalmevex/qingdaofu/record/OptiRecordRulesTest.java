/*
 * Calls OptiRecordUtil directly on SMS, call-log and contact rows that each test inserts through
 * Records. The tests expect messages to be grouped into threads by address, and each thread's
 * count and snippet to follow deletions. They also expect the call log newest first and an unknown
 * name to come back as "". The last test registers no provider and checks both the util's empty
 * answers and the empty state of the two RecordClearActivity pages.
 */
package cn.jalmevex.qingdaofu.record;

import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.view.View;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.opticlear.RecordClearActivity;
import cn.jalmevex.qingdaofu.service.OptiRecordUtil;
import cn.jalmevex.qingdaofu.service.info.CallLogInfo;
import cn.jalmevex.qingdaofu.service.info.ContactsListInfo;
import cn.jalmevex.qingdaofu.service.info.SmsInfo;
import cn.jalmevex.qingdaofu.service.info.ThreadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules job 7 (and the blacklist pickers and one-key row 4) rest on, in OptiRecordUtil. */
@RunWith(RobolectricTestRunner.class)
public class OptiRecordRulesTest {

	@Test
	public void threadsCarryNumberNameAndCountAndDeletionKeepsThemInStep() {
		// The provider must be registered before any insert or query; without it the util sees no
		// records, as the last test shows.
		ContentResolver r = Records.register();
		Records.contact(r, "张三", "13800000001");
		// This older message from the second address forms thread b. Thread a's newest message
		// (date 3000) is newer than b's only message (date 500), so a is listed first.
		Records.sms(r, "13800000002", "x", 1, 500);
		Records.sms(r, "13800000001", "一", 1, 1000);
		Records.sms(r, "13800000001", "二", 2, 2000);
		Records.sms(r, "13800000001", "三", 1, 3000);
		OptiRecordUtil util = new OptiRecordUtil(RuntimeEnvironment.getApplication());

		List<ThreadInfo> threads = util.queryAllThread();
		assertEquals(2, threads.size());
		ThreadInfo a = threads.get(0), b = threads.get(1);
		// The count comes back as a String. Three messages give "3", and the snippet is the body
		// of the newest one.
		assertEquals("3", a.getMessage_count());
		assertEquals("三", a.getSnippet());
		// getPhoneNo turns recipient ids back into the address, and getDisplayName looks that
		// address up among the contacts. A number with no contact gives "" rather than null.
		assertEquals("13800000001", util.getPhoneNo(a.getRecipient_ids()));
		assertEquals("张三", util.getDisplayName("13800000001"));
		assertEquals("", util.getDisplayName(util.getPhoneNo(b.getRecipient_ids())));

		// Messages come oldest first: dates 1000, 2000 and 3000 give the bodies in insert order.
		List<SmsInfo> sms = util.querySmsByThread(a.getId());
		assertEquals("一二三", sms.get(0).getBody() + sms.get(1).getBody() + sms.get(2).getBody());
		assertEquals("2", sms.get(1).getType());

		// a message is deleted only from its own thread; the thread's count and snippet follow
		String second = sms.get(1).getId(), third = sms.get(2).getId();
		// deleteSMS returns the number of rows removed. A valid message id paired with another
		// thread's id removes 0, so the thread id limits the delete.
		assertEquals(0, util.deleteSMS(b.getId(), second));
		assertEquals(1, util.deleteSMS(a.getId(), second));
		assertEquals(1, util.deleteSMS(a.getId(), third));
		// After two of its three messages are removed, the thread's count drops from 3 to 1 and
		// its snippet falls back to the remaining body.
		ThreadInfo a2 = util.queryThreadById(a.getId());
		assertEquals("1", a2.getMessage_count());
		assertEquals("一", a2.getSnippet());

		// deleting a thread counts its messages and leaves other threads alone
		Records.sms(r, "13800000001", "四", 1, 4000);
		// The message added just above joins thread a, so a now holds 2 messages, which is what
		// deleteThread returns.
		assertEquals(2, util.deleteThread(a.getId()));
		assertNull(util.queryThreadById(a.getId()));
		assertTrue(util.querySmsByThread(a.getId()).isEmpty());
		assertEquals(1, util.queryAllThread().size());

		// the last message of a thread takes the thread with it
		util.deleteSMS(b.getId(), util.querySmsByThread(b.getId()).get(0).getId());
		// Thread b held one message, so removing it leaves no thread at all.
		assertTrue(util.queryAllThread().isEmpty());
	}

	@Test
	public void callLogNewestFirstIsDeletedByNumberAndContactsAreListed() {
		ContentResolver r = Records.register();
		Records.call(r, "10086", null, 1000, 3);
		Records.call(r, "13800000001", "张三", 3000, 2);
		Records.call(r, "10086", null, 2000, 1);
		Records.contact(r, "李四", "13900000004");
		Records.contact(r, "张三", "13800000001");
		OptiRecordUtil util = new OptiRecordUtil(RuntimeEnvironment.getApplication());

		// newest first: the call-log page keeps the first row of each number
		List<CallLogInfo> calls = util.queryAllCallLog();
		// Rows are not merged here: the number called twice appears once per call, ordered by date
		// 3000, 2000, 1000.
		assertEquals("13800000001,10086,10086", calls.get(0).getNumber() + "," + calls.get(1).getNumber() + "," + calls.get(2).getNumber());
		assertEquals("张三", calls.get(0).getName());
		// A call stored with a null cached name comes back as "".
		assertEquals("", calls.get(1).getName());
		// The stored millis come back as a Date, and the call type comes back as a String.
		assertEquals(2000, calls.get(1).getDate().getTime());
		assertEquals("1", calls.get(1).getType());

		// Every call of the number goes, and the return value is the count of removed rows, 2.
		assertEquals(2, util.deleteCallLogByNumber("10086"));
		calls = util.queryAllCallLog();
		assertEquals(1, calls.size());
		assertEquals("13800000001", calls.get(0).getNumber());

		List<ContactsListInfo> contacts = util.getAllContacts();
		assertEquals(2, contacts.size());
		// The contact inserted first comes second, so the list does not follow insertion order.
		assertEquals("13900000004", contacts.get(1).getNumber());
	}

	@Test
	public void withoutDeviceProvidersTheScreenShowsNoRecords() throws Exception {
		// No provider is registered here, so none of the record URIs resolve.
		OptiRecordUtil util = new OptiRecordUtil(RuntimeEnvironment.getApplication());
		assertTrue(util.queryAllThread().isEmpty());
		assertTrue(util.queryAllCallLog().isEmpty());
		assertTrue(util.getAllContacts().isEmpty());
		// With no provider, getPhoneNo gives "" and queryThreadById gives null rather than
		// throwing.
		assertEquals("", util.getPhoneNo("1"));
		assertNull(util.queryThreadById("1"));

		RecordClearActivity a = Robolectric.buildActivity(RecordClearActivity.class).setup().get();
		// Page 0 holds the SMS threads and page 1 the call log.
		View threads = page(a, 0), calls = page(a, 1);
		// Both pages load off the main thread, so the test waits until each one shows its
		// empty-state layout.
		waitFor(() -> threads.findViewById(R.id.no_record_info_layout).getVisibility() == View.VISIBLE
				&& calls.findViewById(R.id.no_record_info_layout).getVisibility() == View.VISIBLE);
		// The thread page's summary still shows zero counts, while the call page shows its
		// no-call-log string.
		assertEquals("共有0个会话，0条短信", ((TextView) threads.findViewById(R.id.opti_record_info)).getText().toString());
		assertEquals(a.getString(R.string.no_calllog_info), ((TextView) calls.findViewById(R.id.no_record_info)).getText().toString());
	}

	private static View page(RecordClearActivity a, int position) {
		// The tag is the one FragmentPagerAdapter gives its pages: the pager's view id followed by
		// the page position.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
	}
}
