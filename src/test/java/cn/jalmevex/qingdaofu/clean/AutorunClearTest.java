/*
 * Drives the autorun screen on a device without root. Two packages with boot receivers are
 * installed, one user and one system, and the screen is opened. The test then waits for its list
 * adapter and checks the header count, the root dialog and the row texts. It also checks that the
 * row's disable button and the bottom button only toast and leave the component untouched, and
 * that the lock button toggles the package in the filter list of type "2".
 */
package cn.jalmevex.qingdaofu.clean;

import static cn.jalmevex.qingdaofu.clean.CleanDevice.context;
import static cn.jalmevex.qingdaofu.clean.CleanDevice.install;
import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.opticlear.AutorunClearActivity;
import cn.jalmevex.qingdaofu.service.OptiClearSystemService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutorunClearTest {

	/** Job 5: user apps starting at boot, the lock (filter type "2"), and no disabling without root. */
	@Test
	public void listsBootAppsLocksAndNeedsRoot() {
		// Only this user package should be listed; the next one carries FLAG_SYSTEM and drops out,
		// which is why the header counts 1.
		CleanDevice.bootReceiver(install("com.demo.boot", "Booter", false, 0), "com.demo.boot.OnBoot");
		CleanDevice.bootReceiver(install("com.vendor.boot", "VendorBoot", true, 0), "com.vendor.boot.OnBoot");
		AutorunClearActivity activity = Robolectric.buildActivity(AutorunClearActivity.class).setup().get();
		final ListView list = activity.findViewById(R.id.autorun_clear_listview);
		// The adapter is set only after the screen's background load, so every check below waits
		// for it first.
		waitFor(() -> list.getAdapter() != null);

		assertEquals("1 个软件开机自动启动", ((TextView) activity.findViewById(R.id.opti_autorun_info)).getText().toString());
		// The root dialog comes up as soon as the screen opens, with no tap needed.
		AlertDialog rootDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("该功能需要ROOT权限，您的手机没有ROOT", shadowOf(rootDialog).getMessage().toString());
		// A null convertView makes the adapter build a fresh row bound to position 0, so its views
		// reflect the current state.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Booter", ((TextView) row.findViewById(R.id.app_name_autorun_textview)).getText().toString());
		assertEquals("禁止", ((TextView) row.findViewById(R.id.item_clear_autorun_btn)).getText().toString());

		row.findViewById(R.id.item_clear_autorun_btn).performClick();
		assertEquals("该功能需要ROOT权限，您的手机没有ROOT", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		activity.findViewById(R.id.clear_autorun_bottom_btn).performClick();
		assertEquals("该功能需要ROOT权限，您的手机没有ROOT", ShadowToast.getTextOfLatestToast());
		// 0 is PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, so neither tap disabled the boot
		// receiver.
		assertEquals(0, context().getPackageManager().getComponentEnabledSetting(
				new android.content.ComponentName("com.demo.boot", "com.demo.boot.OnBoot")));

		// The filter list is read through the service directly, to see what the lock button
		// stored.
		OptiClearSystemService filters = new OptiClearSystemService();
		row.findViewById(R.id.autorun_lock_imagebutton).performClick();
		assertTrue(filters.getFilterApp(context(), "2").contains("com.demo.boot"));
		assertEquals("Booter 已加入保护，不会被禁止自启动", ShadowToast.getTextOfLatestToast());
		// While the package is locked, its disable button stops taking taps.
		assertFalse(row.findViewById(R.id.item_clear_autorun_btn).isClickable());
		// A second tap on the same lock removes the package from filter type "2" again.
		row.findViewById(R.id.autorun_lock_imagebutton).performClick();
		assertFalse(filters.getFilterApp(context(), "2").contains("com.demo.boot"));
		assertEquals("Booter 已解除保护", ShadowToast.getTextOfLatestToast());
	}
}
