/*
 * Drives the cache screen over four installed packages with known cache sizes. It checks the
 * header total, the largest-first order and that a row's button opens the system's details page
 * for that package. A package whose cache has dropped to 0 must leave the list once the screen is
 * paused and resumed. The bottom button must then empty the list and show the empty layout.
 */
package cn.jalmevex.qingdaofu.clean;

import static cn.jalmevex.qingdaofu.clean.CleanDevice.context;
import static cn.jalmevex.qingdaofu.clean.CleanDevice.install;
import static cn.jalmevex.qingdaofu.clean.CleanDevice.setCache;
import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.SpannedString;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.opticlear.CacheClearActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CacheClearTest {

	@Before
	public void ownAppHasNoCache() {
		// The test app is itself an installed package, so its cache is set to 0 to keep it out of
		// the counts and the total.
		setCache(context().getPackageName(), 0);
	}

	/**
	 * Builds a fresh row for the position and reads its app name.
	 */
	private static String name(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.app_name_cache_textview)).getText().toString();
	}

	/** Job 4: apps holding cache, largest first; a row opens the details and goes once its cache is 0; clear empties the list. */
	@Test
	public void listsClearsAndDropsClearedRow() {
		// The sizes give 1024 + 5120 + 3072 = 9216 bytes, shown as 9.0KB; Delta holds 0 and is
		// neither listed nor counted, hence 3 apps.
		install("com.demo.a", "Alpha", false, 1024);
		install("com.demo.b", "Beta", false, 5 * 1024);
		// Gamma's label is replaced by a SpannedString, so the row must show the label's text even
		// when it is not a plain String.
		install("com.demo.c", "Gamma", false, 3 * 1024).applicationInfo.nonLocalizedLabel = new SpannedString("Gamma");
		install("com.demo.d", "Delta", false, 0);
		ActivityController<CacheClearActivity> controller = Robolectric.buildActivity(CacheClearActivity.class).setup();
		CacheClearActivity activity = controller.get();
		final ListView list = activity.findViewById(R.id.cache_clear_listview);
		waitFor(() -> list.getAdapter() != null);

		assertEquals("3 个应用共有缓存 9.0KB", ((TextView) activity.findViewById(R.id.opti_cache_info)).getText().toString());
		// Beta at 5 KB comes before Gamma at 3 KB and Alpha at 1 KB.
		assertEquals("Beta", name(list, 0));
		assertEquals("Gamma", name(list, 1));
		assertEquals("Alpha", name(list, 2));
		View beta = list.getAdapter().getView(0, null, list);
		assertEquals("缓存：5.0KB", ((TextView) beta.findViewById(R.id.app_cache_size_textview)).getText().toString());

		beta.findViewById(R.id.item_clear_btn).performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		assertEquals("package:com.demo.b", details.getDataString());
		// The details page is where the user clears; here the system simply reports 0 for Beta
		// from now on.
		setCache("com.demo.b", 0);
		// Pausing and resuming makes the screen read the sizes again, after which Beta is gone and
		// Gamma leads.
		controller.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Gamma", name(list, 0));
		// Dropping a row must not close the screen.
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.clear_cache_bottom_btn).performClick();
		// Clearing runs behind a dialog that closes when the work is done.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_cache_info_layout).getVisibility());
		// With nothing left, the total is formatted as 0.0B.
		assertEquals("0 个应用共有缓存 0.0B", ((TextView) activity.findViewById(R.id.opti_cache_info)).getText().toString());
	}
}
