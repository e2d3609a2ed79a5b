/*
 * Drives the one-tap screen: its four scans fill the process, cache, autorun and blacklist-record
 * rows. The test prepares the device with a package that has cache and a boot receiver, two of its
 * processes, a records provider with SMS and calls, and a blacklisted number. It then checks the
 * scan texts, that a row opens its own screen and that ticks persist in the app config. Cleaning
 * must touch only the ticked rows, and the second tap must close the screen.
 */
package cn.jalmevex.qingdaofu.clean;

import static cn.jalmevex.qingdaofu.clean.CleanDevice.context;
import static cn.jalmevex.qingdaofu.clean.CleanDevice.install;
import static cn.jalmevex.qingdaofu.clean.CleanDevice.setCache;
import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.opticlear.CacheClearActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.OneKeyOptiClearActivity;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.ContactsBlackService;

import com.android.providers.DeviceRecordsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CleanDevice.ProcessMemory.class)
public class OneKeyOptiClearTest {

	private static void sms(ContentResolver resolver, String address, String body) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("type", 1);
		resolver.insert(Uri.parse("content://sms"), v);
	}

	/**
	 * Inserts one incoming call (TYPE 1) into the call log.
	 */
	private static void call(ContentResolver resolver, String number) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.DATE, 1000L);
		v.put(CallLog.Calls.TYPE, 1);
		resolver.insert(CallLog.Calls.CONTENT_URI, v);
	}

	private static String text(OneKeyOptiClearActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Job 1: the four scans fill their rows, the ticked rows are cleaned, the second tap closes. */
	@Test
	public void scansCleansTickedRowsAndCloses() {
		// The test app's own cache is set to 0 so the cache row counts only Game's 4096 bytes.
		setCache(context().getPackageName(), 0);
		CleanDevice.bootReceiver(install("com.demo.game", "Game", false, 4096), "com.demo.game.OnBoot");
		// Both processes belong to one package, so the scan reports one background process.
		new CleanDevice().process(201, "com.demo.game", 1000).process(202, "com.demo.game:push", 1000);
		Robolectric.setupContentProvider(DeviceRecordsProvider.class, DeviceRecordsProvider.AUTHORITIES);
		ContentResolver resolver = context().getContentResolver();
		sms(resolver, "10086", "ad 1");
		sms(resolver, "10086", "ad 2");
		sms(resolver, "13800000000", "hello");
		call(resolver, "10086");
		call(resolver, "13800000000");
		// Blacklisting 10086 makes its 2 messages and 1 call count, while 13800000000's records do
		// not.
		new ContactsBlackService().addContactsBlack(context(), "Spam", "10086");

		OneKeyOptiClearActivity activity = Robolectric.buildActivity(OneKeyOptiClearActivity.class).setup().get();
		waitFor(() -> "扫描完成".equals(text(activity, R.id.clear_text)));
		assertTrue(text(activity, R.id.scan_status_info1).startsWith("后台进程 1 个，可用内存 "));
		assertTrue(text(activity, R.id.scan_status_info2).startsWith("缓存垃圾 4"));
		assertEquals("开机自启动项 1 个", text(activity, R.id.scan_status_info3));
		assertEquals("黑名单短信 2 条，通话记录 1 条", text(activity, R.id.scan_status_info4));

		// a row opens its own screen
		activity.findViewById(R.id.onekey_clear_item_layout2).performClick();
		assertEquals(CacheClearActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// ticks persist; the record row needs its confirm; autorun stays off without root
		CheckBox cache = activity.findViewById(R.id.check_btn2);
		cache.setChecked(false);
		// Each tick is written to the app config at once, "0" for off.
		assertEquals("0", CommonService.getAppConfig(context(), "opti_check_btn2_cfg"));
		CheckBox records = activity.findViewById(R.id.check_btn4);
		assertTrue(!records.isChecked());
		records.setChecked(true);
		CleanDevice.confirm();
		// The records row starts unticked and is stored as "1" only after its dialog is confirmed.
		assertEquals("1", CommonService.getAppConfig(context(), "opti_check_btn4_cfg"));
		// The autorun row stays unticked on a device without root.
		assertTrue(!((CheckBox) activity.findViewById(R.id.check_btn3)).isChecked());

		Button clear = activity.findViewById(R.id.clear_btn);
		clear.performClick();
		// Cleaning is done when the last row's check image shows and the progress dialog has
		// closed.
		waitFor(() -> activity.findViewById(R.id.check_ImageView4).getVisibility() == View.VISIBLE
				&& !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("已结束 1 个进程", text(activity, R.id.scan_status_info1));
		ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
		// The last package asked to stop is the package's second process, so both processes were
		// stopped.
		assertEquals("com.demo.game:push", shadowOf(am).getBackgroundPackage());
		// The cache row was unticked, so its check image never shows and its text keeps the scan
		// result.
		assertEquals(View.GONE, activity.findViewById(R.id.check_ImageView2).getVisibility());
		assertTrue(text(activity, R.id.scan_status_info2).startsWith("缓存垃圾"));
		assertEquals("已删除黑名单会话 1 个，通话记录 1 条", text(activity, R.id.scan_status_info4));
		assertEquals(1, resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
		// Only 10086's call and messages go, leaving one call and one message from 13800000000.
		assertEquals(1, resolver.query(Uri.parse("content://sms"), null, null, null, null).getCount());

		clear.performClick();
		// The second tap toasts and finishes the screen.
		assertEquals("优化完成", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
