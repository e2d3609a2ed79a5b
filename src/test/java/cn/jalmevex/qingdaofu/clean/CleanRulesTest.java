/*
 * Checks the rules behind the clean-up screens, partly by calling OptiSystemUtil directly and
 * partly through the screens. It covers process grouping and filtering, a process whitelisted
 * before the scan, the autorun list with its lock, the file screen without storage, and the cache
 * total that arrives asynchronously. It also checks the cache screen's empty state and back
 * button. Processes and their memory come from CleanDevice, with the ProcessMemory shadow
 * supplying per-process memory.
 */
package cn.jalmevex.qingdaofu.clean;

import static cn.jalmevex.qingdaofu.clean.CleanDevice.context;
import static cn.jalmevex.qingdaofu.clean.CleanDevice.install;
import static cn.jalmevex.qingdaofu.clean.CleanDevice.setCache;
import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.MainActivity;
import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.opticlear.CacheClearActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.FileClearActivity;
import cn.jalmevex.qingdaofu.activity.opticlear.ProcessClearActivity;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.OptiClearSystemService;
import cn.jalmevex.qingdaofu.service.OptiSystemUtil;
import cn.jalmevex.qingdaofu.service.info.BroadcatAppInfo;
import cn.jalmevex.qingdaofu.service.info.ProcessInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CleanDevice.ProcessMemory.class)
public class CleanRulesTest {

	@Before
	public void clearMemory() {
		// PSS_KB is static, so memory set by another test would otherwise leak into these totals.
		CleanDevice.ProcessMemory.PSS_KB.clear();
	}

	/** Processes group by package (the part before ':'); filter prefixes and unknown packages drop out. */
	@Test
	public void processesGroupByPackageAndFilterPrefixes() {
		install("com.demo.game", "Game", false, 0);
		install("com.android.mms", "Mms", false, 0);         // filter type "1": kept as a system-marked process
		install("com.android.settings", "Settings", true, 0); // filter type "0": never listed
		install("com.vendor.sys", "VendorSys", true, 0);
		// The expected result is traced as follows. Game's two processes add up to 1000 + 500 =
		// 1500 in one entry. Mms is kept but listed as system and Settings is dropped. VendorSys
		// adds up to 200 + 300 = 500, and com.ghost has no installed package, so it vanishes.
		new CleanDevice().process(1, "com.demo.game", 1000).process(2, "com.demo.game:push", 500)
				.process(3, "com.android.mms", 100).process(4, "com.android.settings", 100)
				.process(5, "com.vendor.sys", 200).process(6, "com.vendor.sys:bg", 300).process(7, "com.ghost", 50);

		OptiSystemUtil util = new OptiSystemUtil(context());
		List<ProcessInfo> user = util.getUserProcessInfo();
		assertEquals(1, user.size());
		ProcessInfo game = user.get(0);
		assertEquals("com.demo.game", game.getPkgName());
		// User entries carry type "1" and system entries type "0".
		assertEquals("1", game.getType());
		assertEquals(1500, game.getMemSize());
		assertEquals(Arrays.asList(1, 2), game.getPid());
		// Pids and process names keep the order in which the processes were reported.
		assertEquals(Arrays.asList("com.demo.game", "com.demo.game:push"), game.getProcessName_list());

		List<ProcessInfo> sys = util.getSysProcessInfo();
		assertEquals(2, sys.size());
		// Mms comes before VendorSys here, and being marked system by its filter puts it in this
		// list with type "0".
		assertEquals("com.android.mms", sys.get(0).getPkgName());
		assertEquals("0", sys.get(0).getType());
		assertEquals("com.vendor.sys", sys.get(1).getPkgName());
		assertEquals(500, sys.get(1).getMemSize());
	}

	/** A package whitelisted before the scan starts unticked and uncounted; clearing nothing fails. */
	@Test
	public void whitelistedProcessStartsUntickedAndEmptyClearFails() {
		install("com.demo.game", "Game", false, 0);
		new CleanDevice().process(1, "com.demo.game", 1000);
		// Whitelisting with type "0" happens before the screen scans, so the row must come up
		// unticked and uncounted.
		CommonService.addAppWhite(context(), "Game", "com.demo.game", "0");
		ProcessClearActivity activity = Robolectric.buildActivity(ProcessClearActivity.class).setup().get();
		final ListView list = activity.findViewById(R.id.process_clear_listview);
		waitFor(() -> list.getAdapter() != null);

		View row = list.getAdapter().getView(0, null, list);
		assertFalse(((CheckBox) row.findViewById(R.id.item_checkbox)).isChecked());
		Button clear = activity.findViewById(R.id.clear_bottom_btn);
		assertEquals("清理(0)", clear.getText().toString());
		clear.performClick();
		// Clearing with nothing ticked only toasts, and the count on the button stays 0.
		waitFor(() -> "没有结束任何进程".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("清理(0)", clear.getText().toString());
	}

	/** Boot receivers of user apps only, one entry per APK; a lock (filter type "2") marks it safe. */
	@Test
	public void autorunListsUserAppsAndMarksLockedSafe() {
		CleanDevice.bootReceiver(install("com.demo.a", "A", false, 0), "com.demo.a.Boot");
		CleanDevice.bootReceiver(install("com.demo.b", "B", false, 0), "com.demo.b.Boot");
		CleanDevice.bootReceiver(install("com.vendor.c", "C", true, 0), "com.vendor.c.Boot");
		// The lock is stored before the list is built, so only B should come back marked safe.
		new OptiClearSystemService().addFilterApp(context(), "com.demo.b", "2");

		List<BroadcatAppInfo> list = new OptiSystemUtil(context()).getUserBroadcatList();
		// C is a system package, so only A and B are listed.
		assertEquals(2, list.size());
		for (BroadcatAppInfo info : list) {
			String pkg = info.getResolveInfo().activityInfo.packageName;
			// The package name serves as the failure message, so a failing entry names itself.
			assertEquals(pkg, "com.demo.b".equals(pkg), info.isSafeStatus());
			assertEquals("0", info.getStatus());
		}
	}

	/** Without storage nothing is scanned; the skipped folders are /qingdaofu/, /Android/ and /tencent/. */
	@Test
	public void fileScreenWaitsForStorageAndKnowsSkippedFolders() {
		// Storage is never marked mounted here, so the scan does not run and the rows stay in
		// their waiting state.
		FileClearActivity activity = Robolectric.buildActivity(FileClearActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.file_listview);
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("正在检查存储卡……", ((TextView) row.findViewById(R.id.file_info_textview)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.item_checkbox).getVisibility());
		activity.findViewById(R.id.file_clear_bottom_btn).performClick();
		// With no kind ticked, the bottom button only asks the user to pick one.
		assertEquals("请选择要清理的文件类型", ShadowToast.getTextOfLatestToast());

		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertTrue(activity.isFilterAbsoluteDir(sd + "/tencent/MicroMsg/a.log"));
		assertTrue(activity.isFilterAbsoluteDir(sd + "/qingdaofu/backup/a.apk"));
		// The folder name must match as a whole, so /tencentx/ is not skipped.
		assertFalse(activity.isFilterAbsoluteDir(sd + "/tencentx/a.log"));
	}

	/** The total cache is the sum of every package's answer, which comes later on the main looper. */
	@Test
	public void totalCacheWaitsForEverySizeAnswer() throws Exception {
		// With the test app's own cache at 0, the total is 1024 + 2048 = 3072.
		setCache(context().getPackageName(), 0);
		install("com.demo.a", "A", false, 1024);
		install("com.demo.b", "B", false, 2048);
		OptiSystemUtil util = new OptiSystemUtil(context());
		long[] total = new long[1];
		// getTotalCache runs on a worker because the size answers come on the main looper, which
		// this thread has to drive; the one-element array lets the lambda hand back the result.
		Thread worker = new Thread(() -> total[0] = util.getTotalCache());
		worker.start();
		// until it has returned or waits for the answers, which need the main looper
		while (worker.isAlive() && worker.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		// Driving the main looper delivers the answers, and the worker then ends with the sum.
		waitFor(() -> !worker.isAlive());
		assertEquals(3072, total[0]);
	}

	/** With no app holding cache the empty layout shows and the button goes back to the main screen. */
	@Test
	public void cacheScreenWithoutCacheShowsEmptyLayout() {
		setCache(context().getPackageName(), 0);
		install("com.demo.a", "A", false, 0);
		CacheClearActivity activity = Robolectric.buildActivity(CacheClearActivity.class).setup().get();
		final View empty = activity.findViewById(R.id.no_cache_info_layout);
		// Visibility flips only after the background check finds no cache, so the test waits for
		// it.
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		Button back = activity.findViewById(R.id.clear_cache_bottom_btn);
		assertEquals("返回", back.getText().toString());
		back.performClick();
		// With no cache, the bottom button reads 返回, starts MainActivity and finishes this screen.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
