/*
 * Drives the process screen over a fixed device: Game with two processes, a system package, and a
 * process with no installed package. It checks grouping, memory and type texts, that unticking a
 * row whitelists it with a toast and re-ticking removes it, and that clearing stops only the
 * ticked package. It also checks that the whitelist button opens the whitelist screen for type
 * "0".
 */
package cn.jalmevex.qingdaofu.clean;

import static cn.jalmevex.qingdaofu.clean.CleanDevice.context;
import static cn.jalmevex.qingdaofu.clean.CleanDevice.install;
import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.opticlear.OptiWhiteListActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.ProcessClearActivity;
import cn.jalmevex.qingdaofu.service.CommonService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CleanDevice.ProcessMemory.class)
public class ProcessClearTest {

	@Before
	public void device() {
		CleanDevice.ProcessMemory.PSS_KB.clear();
		install("com.demo.game", "Game", false, 0);
		install("com.vendor.sys", "VendorSys", true, 0);
		// com.android.phone has no installed package, so only Game and VendorSys are listed.
		new CleanDevice().process(101, "com.demo.game", 12000).process(102, "com.demo.game:remote", 3000)
				.process(103, "com.vendor.sys", 2048).process(104, "com.android.phone", 5000);
	}

	/**
	 * The list is measured and laid out at 480 by 2000 before a fresh row is built for the
	 * position.
	 */
	private static View row(ListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.getAdapter().getView(position, null, list);
	}

	/** Job 2: grouped list, whitelisting by unticking, clearing the rest, the whitelist button. */
	@Test
	public void listsWhitelistsAndClears() {
		ProcessClearActivity activity = Robolectric.buildActivity(ProcessClearActivity.class).setup().get();
		final ListView list = activity.findViewById(R.id.process_clear_listview);
		waitFor(() -> list.getAdapter() != null);

		TextView info = activity.findViewById(R.id.opti_process_info);
		assertTrue(info.getText().toString(), info.getText().toString().startsWith("正在运行 2 个进程"));
		// The adapter also counts a footer row.
		assertEquals(2, list.getAdapter().getCount() - 1); // and the footer
		View game = row(list, 0);
		assertEquals("Game", ((TextView) game.findViewById(R.id.app_name_textview)).getText().toString());
		// 12000 + 3000 = 15000 KB, and 15000 / 1024 = 14.648…, shown as 14.65MB.
		assertEquals("内存：14.65MB", ((TextView) game.findViewById(R.id.app_ram_textview)).getText().toString());
		assertEquals("用户进程", ((TextView) game.findViewById(R.id.app_process_type_textview)).getText().toString());
		View sys = row(list, 1);
		assertEquals("系统进程", ((TextView) sys.findViewById(R.id.app_process_type_textview)).getText().toString());

		Button clear = activity.findViewById(R.id.clear_bottom_btn);
		assertEquals("清理(2)", clear.getText().toString());
		CheckBox sysBox = sys.findViewById(R.id.item_checkbox);
		sysBox.setChecked(false);
		// Unticking stores the entry as label;package under whitelist type "0".
		assertTrue(CommonService.getAppWhite(context(), "0").contains("VendorSys;com.vendor.sys"));
		assertEquals("VendorSys已加入白名单", ShadowToast.getTextOfLatestToast());
		sysBox.setChecked(true);
		// Ticking again removes the entry.
		assertTrue(!CommonService.getAppWhite(context(), "0").contains("VendorSys;com.vendor.sys"));
		sysBox.setChecked(false);
		// VendorSys is whitelisted again, so only Game counts.
		assertEquals("清理(1)", clear.getText().toString());

		clear.performClick();
		// The button reads 完成 once the clear has finished.
		waitFor(() -> "完成".equals(clear.getText().toString()));
		// without root each process of the ticked package is asked to stop
		ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
		assertEquals("com.demo.game:remote", shadowOf(am).getBackgroundPackage());
		assertEquals(1, list.getAdapter().getCount() - 1);
		// The whitelisted VendorSys stays after the clear, so it now leads the list.
		assertEquals("VendorSys", ((TextView) row(list, 0).findViewById(R.id.app_name_textview)).getText().toString());

		activity.findViewById(R.id.white_bottom_btn).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(OptiWhiteListActivity.class.getName(), next.getComponent().getClassName());
		// The whitelist screen is told to show type "0".
		assertEquals("0", next.getStringExtra("white_type"));
	}
}
