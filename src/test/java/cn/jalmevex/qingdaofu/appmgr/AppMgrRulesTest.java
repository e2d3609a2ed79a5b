/*
 * Pins down the rules the app manager screens rely on: which apps checkMove counts as movable,
 * which files the APK scan keeps, how the APK screen behaves before a scan ends and after an empty
 * one, and what ApkFileUtil reads from an APK file. It reuses install, makeApk, writeFile and the
 * list helpers from AppMgrTestSupport. It also uses the BinderThreadSizes shadow, which answers
 * package sizes on another thread.
 */
package cn.jalmevex.qingdaofu.appmgr;

import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static cn.jalmevex.qingdaofu.appmgr.AppMgrTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.appmgr.ApkMgrActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.AppMoveActivity;
import cn.jalmevex.qingdaofu.service.ApkFileUtil;
import cn.jalmevex.qingdaofu.service.AppMgrUtil;
import cn.jalmevex.qingdaofu.service.info.ApkInfo;

/** The rules the app manager jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppMgrTestSupport.BinderThreadSizes.class)
public class AppMgrRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a bare ApplicationInfo with only the two fields these checkMove cases vary.
	 */
	private static ApplicationInfo app(int flags, int installLocation) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.flags = flags;
		ai.installLocation = installLocation;
		return ai;
	}

	@Test
	public void checkMoveOutcomes() throws Exception {
		AppMgrUtil util = new AppMgrUtil(ctx);
		// With the platform's location constants not found they all read 0, so a user app
		// installed "auto" (0) is movable and one left unspecified (-1) is not.
		assertEquals(0, util.checkMove(app(0, 0)));
		assertEquals(-1, util.checkMove(app(0, -1)));
		// An app already on external storage gives 1 even with location -1. A system app gives -1
		// even with location 0.
		assertEquals(1, util.checkMove(app(ApplicationInfo.FLAG_EXTERNAL_STORAGE, -1)));
		assertEquals(-1, util.checkMove(app(ApplicationInfo.FLAG_SYSTEM, 0)));

		// Emulated external storage is the internal partition: nothing can move.
		ShadowEnvironment.setIsExternalStorageEmulated(true);
		assertEquals(-1, util.checkMove(app(0, 0)));
		// The same otherwise movable app then leaves the move screen showing its empty layout,
		// with the list hidden.
		install("com.example.alpha", "Alpha", false, null, 0, 0);
		AppMoveActivity a = Robolectric.buildActivity(AppMoveActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.nothing_app_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.app_listview).getVisibility());
	}

	@Test
	public void scanSkipsFilteredFoldersNamesAndNonApks() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		// Only UPPER.APK should survive the scan, so the extension must match regardless of case.
		// Apps under Android or tencent, in a folder whose name contains a dot, named with a
		// leading dot, or not a valid APK are all dropped.
		makeApk(new File(sd, "Download/UPPER.APK"), "com.example.upper", "Upper", "1.0");
		makeApk(new File(sd, "Android/data/x/in-android.apk"), "com.example.a", "InAndroid", "1.0");
		makeApk(new File(sd, "tencent/in-tencent.apk"), "com.example.t", "InTencent", "1.0");
		makeApk(new File(sd, "cache.tmp/in-tmp-folder.apk"), "com.example.c", "InTmp", "1.0");
		makeApk(new File(sd, ".hidden.apk"), "com.example.h", "Hidden", "1.0");
		writeFile(new File(sd, "broken.apk"), "not an apk");
		ApkMgrActivity a = Robolectric.buildActivity(ApkMgrActivity.class,
				new Intent().putExtra("path_flag", "")).setup().get();
		ListView list = a.findViewById(R.id.apk_listview);
		// The info text starts with 共 only after the scan ends, so names are read only once the
		// list is complete.
		waitFor(() -> text(a.findViewById(android.R.id.content), R.id.apkmgr_info).startsWith("共"));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows(list); i++) {
			names.add(text(row(list, i), R.id.app_name_textview));
		}
		assertEquals(Collections.singletonList("Upper"), names);
	}

	@Test
	public void buttonsWaitForTheScanAndEmptyScanShowsEmptyLayout() throws Exception {
		// No storage: no scan runs, so it never finishes.
		ApkMgrActivity a = Robolectric.buildActivity(ApkMgrActivity.class,
				new Intent().putExtra("path_flag", "")).setup().get();
		// While no scan has finished, both install and delete answer with the scanning toast
		// instead of acting.
		a.findViewById(R.id.install_bottom_btn).performClick();
		assertEquals("正在扫描……", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.clear_bottom_btn).performClick();
		assertEquals("正在扫描……", ShadowToast.getTextOfLatestToast());

		// Mounted but empty storage ends the scan with the empty layout shown and a total of 0
		// formatted as 0.0B.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ApkMgrActivity b = Robolectric.buildActivity(ApkMgrActivity.class,
				new Intent().putExtra("path_flag", "")).setup().get();
		waitFor(() -> b.findViewById(R.id.none_apk_layout).getVisibility() == View.VISIBLE);
		assertEquals("共0个安装包，占用0.0B", text(b.findViewById(android.R.id.content), R.id.apkmgr_info));
	}

	@Test
	public void readsAnApkAndRefusesAFileThatIsNotOne() throws Exception {
		File dir = Files.createTempDirectory("apks").toFile();
		// Version 3.1 and the label come from the manifest that makeApk packs in. Size, file name
		// and path come from the file itself.
		File apk = makeApk(new File(dir, "gamma.apk"), "com.example.gamma", "Gamma", "3.1");
		ApkFileUtil util = new ApkFileUtil(ctx);
		ApkInfo info = util.getApkFileInfo(apk.getPath());
		assertEquals("Gamma", info.getName());
		assertEquals("com.example.gamma", info.getPackageName());
		assertEquals("3.1", info.getVersionName());
		assertEquals(apk.length(), info.getSize());
		assertEquals("gamma.apk", info.getFileName());
		assertEquals(apk.getPath(), info.getFilePath());
		assertNotNull(info.getIcon());

		// A text file named .apk and a path that does not exist both give null instead of
		// throwing.
		assertNull(util.getApkFileInfo(writeFile(new File(dir, "fake.apk"), "text").getPath()));
		assertNull(util.getApkFileInfo(new File(dir, "missing.apk").getPath()));
	}
}
