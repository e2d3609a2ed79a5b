/*
 * Builds files on mounted external storage and opens the file screen to wait for its scan. It
 * checks each kind's count and size, ticks thumbnails through their confirm dialog, clears through
 * a second confirm and checks which files are gone. Helpers create sized files, copy a real APK
 * from the build and read a row's info text.
 */
package cn.jalmevex.qingdaofu.clean;

import static cn.jalmevex.qingdaofu.clean.CleanDevice.confirm;
import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.opticlear.FileClearActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class FileClearTest {

	/**
	 * Writes size zero bytes into dir/path after creating the parent folders, so the scan sees
	 * exactly that length.
	 */
	static File file(File dir, String path, int size) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	/** An APK that aapt packaged: the app's own resource package of this build. */
	static File apk(File dir) throws Exception {
		Properties config = new Properties();
		InputStream in = FileClearTest.class.getResourceAsStream("/com/android/tools/test_config.properties");
		config.load(in);
		in.close();
		File apk = new File(dir, "Download/demo.apk");
		apk.getParentFile().mkdirs();
		Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), apk.toPath());
		return apk;
	}

	/**
	 * Builds a fresh row for the index and reads its info text.
	 */
	static String info(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.file_info_textview)).getText().toString();
	}

	/** Job 6: the five kinds found on external storage, ticked kinds deleted, the rest kept. */
	@Test
	public void scansKindsAndDeletesTicked() throws Exception {
		// Marking storage mounted is what lets the scan start at all.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		File thumb = file(sd, "DCIM/.thumbnails/1.jpg", 100);
		File tmp = file(sd, "cache/a.tmp", 10);
		File log = file(sd, "logs/b.LOG", 20);
		File keptLog = file(sd, "Android/data/x.log", 30);
		File empty = new File(sd, "empty");
		empty.mkdirs();
		// The expected rows are thumbnails (100 B), temporary files (10 B), empty folders (1
		// folder, size 0), the APK and logs (20 B). x.log sits under Android/, which is skipped,
		// and b.LOG still counts despite its upper-case extension.
		File apk = apk(sd);

		FileClearActivity activity = Robolectric.buildActivity(FileClearActivity.class).setup().get();
		final ListView list = activity.findViewById(R.id.file_listview);
		final TextView fileInfo = activity.findViewById(R.id.file_info);
		// The header can read 扫描完成 before every row is filled, so the test also waits until row 0
		// no longer says 正在….
		waitFor(() -> "扫描完成".equals(fileInfo.getText().toString()) && !info(list, 0).startsWith("正在"));

		assertEquals("1 个，共 100.0B", info(list, 0));
		assertEquals("1 个，共 10.0B", info(list, 1));
		assertEquals("1 个，共 0", info(list, 2));
		// The APK's size depends on the build, so only the count prefix is checked, with the
		// actual text as the failure message.
		assertTrue(info(list, 3), info(list, 3).startsWith("1 个，共 "));
		assertEquals("1 个，共 20.0B", info(list, 4));
		// temporary files, empty folders and logs come ticked; thumbnails need a confirm
		View thumbRow = list.getAdapter().getView(0, null, list);
		CheckBox thumbBox = thumbRow.findViewById(R.id.item_checkbox);
		assertFalse(thumbBox.isChecked());
		assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.item_checkbox)).isChecked());
		thumbBox.setChecked(true);
		// Ticking thumbnails opens a dialog, and the tick holds only after its positive button is
		// pressed.
		confirm();

		final Button clear = activity.findViewById(R.id.file_clear_bottom_btn);
		clear.performClick();
		// Clearing asks for its own confirmation.
		confirm();
		waitFor(() -> "返回".equals(clear.getText().toString()));

		assertFalse(thumb.exists());
		assertFalse(tmp.exists());
		assertFalse(log.exists());
		assertFalse(empty.exists());
		// The APK row starts unticked, so the APK survives, and the log under Android/ was never
		// counted.
		assertTrue(apk.exists());
		assertTrue(keptLog.exists());
		assertEquals("清理完成", info(list, 0));
		// The unticked APK row keeps showing its count after the clear.
		assertTrue(info(list, 3).startsWith("1 个"));
		// After the clear the button reads 返回, and tapping it closes the screen.
		clear.performClick();
		assertTrue(activity.isFinishing());
	}
}
