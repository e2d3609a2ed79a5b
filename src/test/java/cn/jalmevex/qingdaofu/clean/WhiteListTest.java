/*
 * Checks that the whitelist screen lists only apps that are both installed and stored in the type
 * "0" whitelist, and that its checkboxes write through to CommonService storage. Two packages are
 * installed but only one is whitelisted. The activity fills its list off the main thread, so the
 * test waits for the adapter before it reads any rows. After each checkbox click the stored
 * whitelist is read back at once, with no wait.
 */
package cn.jalmevex.qingdaofu.clean;

import static cn.jalmevex.qingdaofu.clean.CleanDevice.context;
import static cn.jalmevex.qingdaofu.clean.CleanDevice.install;
import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.opticlear.OptiWhiteListActivity;
import cn.jalmevex.qingdaofu.service.CommonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {

	/** Job 3: only whitelisted apps that are installed are listed; unticking removes, ticking adds back. */
	@Test
	public void listsInstalledWhitelistedAppsAndToggles() {
		install("com.demo.notes", "Notes", false, 0);
		install("com.demo.other", "Other", false, 0);
		// The entry is stored as name, package and whitelist type; getAppWhite later reports it in
		// the form "name;package".
		CommonService.addAppWhite(context(), "Notes", "com.demo.notes", "0");
		Intent intent = new Intent(context(), OptiWhiteListActivity.class).putExtra("white_type", "0");
		OptiWhiteListActivity activity = Robolectric.buildActivity(OptiWhiteListActivity.class, intent).setup().get();
		final ListView list = activity.findViewById(R.id.whitelist_listview);
		// The adapter is set only when loading ends, so rows read before this point would find
		// null. The next check expects the adapter count to be one above the app rows, so a count
		// of 2 means a single app row.
		waitFor(() -> list.getAdapter() != null);

		// the database's own entries name apps this device lacks
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertEquals("白名单管理", ((TextView) activity.findViewById(R.id.head_name_textview)).getText().toString());
		// getView with no recycled view builds the row from the adapter's current data.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Notes", ((TextView) row.findViewById(R.id.white_app_name_textview)).getText().toString());
		CheckBox box = row.findViewById(R.id.white_item_checkbox);
		assertTrue(box.isChecked());
		// The untick takes effect at once: storage is read on the next line with no waiting.
		box.setChecked(false);
		assertFalse(CommonService.getAppWhite(context(), "0").contains("Notes;com.demo.notes"));
		box.setChecked(true);
		assertTrue(CommonService.getAppWhite(context(), "0").contains("Notes;com.demo.notes"));
	}
}
