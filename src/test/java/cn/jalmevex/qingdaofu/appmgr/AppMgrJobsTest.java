/*
 * Drives each app manager job end to end through its screens: uninstalling user apps, uninstalling
 * system apps and their backups, backing up apps, moving apps to the SD card, and managing APK
 * files. Packages come from install in AppMgrTestSupport and real APK files from makeApk. The
 * class-level BinderThreadSizes shadow delivers package sizes on their own thread. Lists fill in
 * after setup returns, so each test waits with waitFor until the row count or info text settles.
 * Only then does it tick rows, press buttons, accept dialogs through confirm, and check toasts and
 * the next started intent.
 */
package cn.jalmevex.qingdaofu.appmgr;

import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static cn.jalmevex.qingdaofu.appmgr.AppMgrTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.appmgr.ApkMgrActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.AppBackUpActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.AppMoveActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.AppUninstalledActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.BackUpSysAppActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.SystemAppUninstallActivity;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.Constants;

/** One test a job of the app manager, through its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppMgrTestSupport.BinderThreadSizes.class)
public class AppMgrJobsTest {

	/**
	 * Clicks the view with this id. A layout without that id ends in a NullPointerException.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Reads the tick from a row view the adapter builds afresh, so it reflects the adapter's state
	 * rather than whatever view is on screen.
	 */
	private static boolean checked(ListView list, int position) {
		return ((CheckBox) row(list, position).findViewById(R.id.item_checkbox)).isChecked();
	}

	@Test
	public void uninstallTicksAppsAndOpensSystemUninstaller() throws Exception {
		// Alpha is a user app of 2048 bytes and Sys a system app. Only Alpha may be listed, so the
		// wait is for exactly one row.
		install("com.example.alpha", "Alpha", false, null, -1, 2048);
		install("com.example.sys", "Sys", true, null, -1, 0);
		AppUninstalledActivity a = Robolectric.buildActivity(AppUninstalledActivity.class).setup().get();
		ListView list = a.findViewById(R.id.app_listview);
		waitFor(() -> rows(list) == 1);
		assertEquals("共有1个软件", text(a.findViewById(android.R.id.content), R.id.appmgr_uninstalled_info));
		View row = row(list, 0);
		assertEquals("Alpha", text(row, R.id.app_name_textview));
		assertEquals("版本：1.0", text(row, R.id.app_version_textview));
		// 2048 bytes of code size appears as 2.0KB. The version comes from the "1.0" that install
		// gives every package.
		assertEquals("大小：2.0KB", text(row, R.id.app_size_textview));
		assertNotNull(((ImageView) row.findViewById(R.id.app_icon_imageview)).getDrawable());

		// With nothing ticked, submit does nothing but show a toast.
		click(a, R.id.submit_bottom_btn);
		assertEquals("请选择软件", ShadowToast.getTextOfLatestToast());
		// Each item click toggles the tick: on, off, then on again for the uninstall below.
		list.performItemClick(null, 0, 0);
		assertTrue(checked(list, 0));
		list.performItemClick(null, 0, 0);
		assertFalse(checked(list, 0));
		list.performItemClick(null, 0, 0);

		// The current adapter is kept so the reload after the uninstall can be detected as a new
		// adapter object.
		ListAdapter before = list.getAdapter();
		click(a, R.id.submit_bottom_btn);
		confirm("确定要卸载选中的1个软件吗？");
		// The confirmed uninstall hands off to the system with ACTION_DELETE and a package: URI
		// for the ticked app.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, next.getAction());
		assertEquals(Uri.parse("package:com.example.alpha"), next.getData());
		// After the list reloads with a new adapter, the earlier tick is gone.
		waitFor(() -> list.getAdapter() != before);
		assertFalse(checked(list, 0));
	}

	@Test
	public void systemAppsNeedRootAndOpenBackups() throws Exception {
		// This time only the system app Sys, of 4096 bytes, may appear in the list.
		install("com.example.alpha", "Alpha", false, null, -1, 0);
		install("com.example.sys", "Sys", true, null, -1, 4096);
		SystemAppUninstallActivity a = Robolectric.buildActivity(SystemAppUninstallActivity.class).setup().get();
		// Without root, the screen warns in a dialog as soon as it opens, while the list still
		// loads.
		assertNotNull(dialogSaying("该功能需要ROOT权限，您的手机没有ROOT"));
		ListView list = a.findViewById(R.id.app_listview);
		waitFor(() -> rows(list) == 1);
		assertEquals("Sys", text(row(list, 0), R.id.app_name_textview));
		assertEquals("共有1个系统软件", text(a.findViewById(android.R.id.content), R.id.appmgr_uninstalled_info));

		list.performItemClick(null, 0, 0);
		// Submitting with a row ticked shows the same root message as a toast instead of
		// uninstalling.
		click(a, R.id.submit_bottom_btn);
		assertEquals("该功能需要ROOT权限，您的手机没有ROOT", ShadowToast.getTextOfLatestToast());
		// The header's right button leads to the screen listing backed-up system apps.
		click(a, R.id.header_right_button);
		assertEquals(BackUpSysAppActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backedUpSystemAppsListAndRestoreNeedsRoot() throws Exception {
		// File.delete only removes an empty folder, so a folder left with files would make the
		// writeFile below fail.
		File dir = new File(Constants.BACKUP_SYSAPP_PATH);
		dir.delete(); // an earlier test's empty folder, if any
		// A plain file sitting at the backup path must count as having no backups.
		writeFile(dir, "not a folder");
		BackUpSysAppActivity notDir = Robolectric.buildActivity(BackUpSysAppActivity.class).setup().get();
		assertEquals(View.VISIBLE, notDir.findViewById(R.id.backup_none_app_layout).getVisibility());
		// The delete must succeed, which proves the path held the plain file. A missing folder
		// then also shows the empty layout and hides the info bar.
		assertTrue(dir.delete());
		BackUpSysAppActivity empty = Robolectric.buildActivity(BackUpSysAppActivity.class).setup().get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.backup_none_app_layout).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.backup_info_layout).getVisibility());

		// Of a real APK, a text file and an .apk that is not a valid package, only the real APK
		// may be listed.
		makeApk(new File(dir, "Sys.apk"), "com.example.sys", "Sys", "2.0");
		writeFile(new File(dir, "notes.txt"), "not an app");
		writeFile(new File(dir, "Cut.apk"), "a copy cut short");
		BackUpSysAppActivity a = Robolectric.buildActivity(BackUpSysAppActivity.class).setup().get();
		ListView list = a.findViewById(R.id.backup_listview);
		// There is no wait here: the list must already be filled when setup returns.
		assertEquals(1, rows(list));
		assertEquals("共有1个备份的系统软件", text(a.findViewById(android.R.id.content), R.id.backup_info));
		View row = row(list, 0);
		assertEquals("Sys", text(row, R.id.app_name_textview));
		// Restore needs root, so after confirming, the toast reports failure and the row stays in
		// the list.
		row.findViewById(R.id.item_backup_btn).performClick();
		confirm("确定要还原Sys吗？");
		assertEquals("还原失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(list));
	}

	@Test
	public void backupCopiesTickedAppsAndOpensTheBackupFolder() throws Exception {
		// Alpha's sourceDir points at a real APK in a temp folder. Beta has none, yet both are
		// listed.
		File apk = makeApk(new File(Files.createTempDirectory("src").toFile(), "alpha-1.apk"), "com.example.alpha", "Alpha", "1.0");
		install("com.example.alpha", "Alpha", false, apk.getPath(), -1, 0);
		install("com.example.beta", "Beta", false, null, -1, 0);
		AppBackUpActivity a = Robolectric.buildActivity(AppBackUpActivity.class).setup().get();
		ListView list = a.findViewById(R.id.app_listview);
		waitFor(() -> rows(list) == 2);
		assertEquals("共有2个软件", text(a.findViewById(android.R.id.content), R.id.appmgr_backup_info));

		// The row is found by name so the test does not depend on the list's order.
		list.performItemClick(null, rowNamed(list, "Alpha", R.id.app_name_textview), 0);
		click(a, R.id.submit_bottom_btn);
		confirm("确定要备份选中的1个软件吗？");
		// The copy is finished once the done toast appears. The backup keeps the source file's
		// name and matches its length.
		waitFor(() -> "备份完成".equals(ShadowToast.getTextOfLatestToast()));
		File copy = new File(Constants.BACKUP_APP_PATH, "alpha-1.apk");
		assertEquals(apk.length(), copy.length());

		// The backup-folder button opens ApkMgrActivity with path_flag "1". Building that screen
		// from the same intent shows what the backup folder holds.
		click(a, R.id.backup_app_bottom_btn);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ApkMgrActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("path_flag"));
		// Without mounted storage the APK screen runs no scan, as AppMgrRulesTest shows, so the
		// list would never fill.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ApkMgrActivity apkMgr = Robolectric.buildActivity(ApkMgrActivity.class, next).setup().get();
		ListView apks = apkMgr.findViewById(R.id.apk_listview);
		// The info text starts with 共 only once the scan has finished.
		waitFor(() -> text(apkMgr.findViewById(android.R.id.content), R.id.apkmgr_info).startsWith("共"));
		assertEquals(1, rows(apks));
		assertEquals("Alpha", text(row(apks, 0), R.id.app_name_textview));
	}

	@Test
	public void moveListsMovableAppsAndOpensAppDetails() throws Exception {
		// installLocation 0 makes Alpha movable and -1 leaves Beta out, following the checkMove
		// rules in AppMgrRulesTest.
		install("com.example.alpha", "Alpha", false, null, 0, 0);
		install("com.example.beta", "Beta", false, null, -1, 0);
		AppMoveActivity a = Robolectric.buildActivity(AppMoveActivity.class).setup().get();
		ListView list = a.findViewById(R.id.app_listview);
		waitFor(() -> rows(list) == 1);
		assertEquals("共有1个软件可以搬家", text(a.findViewById(android.R.id.content), R.id.appmgr_move_info));
		View row = row(list, 0);
		assertEquals("Alpha", text(row, R.id.app_name_textview));
		Button move = row.findViewById(R.id.item_move_btn);
		// A movable app on internal storage offers the move-to-SD-card label. The click opens the
		// system app details page, with the package name in the URI's scheme-specific part.
		assertEquals("移至SD卡", move.getText().toString());
		move.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", next.getAction());
		assertEquals("com.example.alpha", next.getData().getSchemeSpecificPart());
	}

	/**
	 * Robolectric's own package manager answers size queries on the main thread, so a row that
	 * waits there for its size waits until the timeout.
	 */
	@Test(timeout = 5000)
	@Config(shadows = ShadowApplicationPackageManager.class)
	public void moveRowsShowSizesThatArriveOnTheMainThread() throws Exception {
		install("com.example.alpha", "Alpha", false, null, 0, 2048);
		// Only create() runs here, yet the size must still reach the row. A row that blocks
		// waiting on the main thread would trip the 5 second timeout instead.
		AppMoveActivity a = Robolectric.buildActivity(AppMoveActivity.class).create().get();
		ListView list = a.findViewById(R.id.app_listview);
		waitFor(() -> rows(list) == 1);
		// 2048 bytes must arrive in the row as 2.0KB.
		assertEquals("大小：2.0KB", text(row(list, 0), R.id.app_size_textview));
	}

	@Test
	public void apkFilesScanInstallAndDelete() throws Exception {
		// alpha.apk sits in a subfolder and beta.apk at the storage root, so the scan must reach
		// both. Only Alpha is installed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		makeApk(new File(sd, "apps/alpha.apk"), "com.example.alpha", "Alpha", "1.0");
		File beta = makeApk(new File(sd, "beta.apk"), "com.example.beta", "Beta", "2.0");
		install("com.example.alpha", "Alpha", false, null, -1, 0);
		Intent intent = new Intent().putExtra("path_flag", "");
		ApkMgrActivity a = Robolectric.buildActivity(ApkMgrActivity.class, intent).setup().get();
		ListView list = a.findViewById(R.id.apk_listview);
		waitFor(() -> text(a.findViewById(android.R.id.content), R.id.apkmgr_info).startsWith("共"));
		// The expected total adds both file lengths and formats them with
		// CommonUtil.convertStorage, so it follows whatever size aapt produced.
		assertEquals("共2个安装包，占用" + CommonUtil.convertStorage(
				new File(sd, "apps/alpha.apk").length() + beta.length()),
				text(a.findViewById(android.R.id.content), R.id.apkmgr_info));
		View alphaRow = row(list, rowNamed(list, "Alpha", R.id.app_name_textview));
		int betaPos = rowNamed(list, "Beta", R.id.app_name_textview);
		View betaRow = row(list, betaPos);
		// Only the installed package, Alpha, shows the installed label.
		assertEquals(View.VISIBLE, alphaRow.findViewById(R.id.app_installed_textview).getVisibility());
		assertEquals(View.GONE, betaRow.findViewById(R.id.app_installed_textview).getVisibility());
		assertEquals("版本：2.0", text(betaRow, R.id.app_version_textview));

		// Install with nothing ticked only shows a toast.
		click(a, R.id.install_bottom_btn);
		assertEquals("请选择安装包", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, betaPos, 0);
		assertTrue(((CheckBox) row(list, betaPos).findViewById(R.id.item_checkbox)).isChecked());
		click(a, R.id.install_bottom_btn);
		// The installer intent may be started after a delay, so the test polls for it and keeps it
		// in a one-element array the lambda can write.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertEquals(Uri.fromFile(beta), started[0].getData());

		// Confirmed delete removes the ticked file from disk and its row from the list, leaving
		// Alpha.
		click(a, R.id.clear_bottom_btn);
		confirm("确定要删除选中的安装包吗？");
		waitFor(() -> rows(list) == 1);
		assertFalse(beta.exists());
		assertEquals("Alpha", text(row(list, 0), R.id.app_name_textview));

		// The deleted file leaves the selection.
		ShadowToast.reset();
		// Toasts are cleared so this assert sees a fresh one: the deleted Beta no longer counts as
		// ticked.
		click(a, R.id.install_bottom_btn);
		assertEquals("请选择安装包", ShadowToast.getTextOfLatestToast());

		// A delete leaves the list's rows as they are until the main thread takes the worker's message.
		list.performItemClick(null, 0, 0);
		// A snapshot of the live threads lets the test join only the threads that deleteApkFile
		// starts. This waits for the file work without running the main looper.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		a.deleteApkFile();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(t)) {
				t.join();
			}
		}
		// With the worker finished, the row is still there because the list changes only when the
		// main thread handles the posted message. waitFor then lets it through.
		assertEquals(1, rows(list));
		waitFor(() -> rows(list) == 0);
	}
}
