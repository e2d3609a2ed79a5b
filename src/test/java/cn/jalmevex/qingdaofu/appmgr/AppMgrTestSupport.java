/*
 * Helpers shared by the app manager tests. install registers a package and its stats with
 * Robolectric's package manager, and makeApk builds real APK files with the aapt tool. The
 * remaining helpers read list rows and text views, and find and accept alert dialogs.
 * BinderThreadSizes answers size queries from those stored stats, but calls the observer from a
 * new thread rather than the main looper. confirm idles the main looper after clicking, so work
 * the dialog posts has run before the caller's next assert.
 */
package cn.jalmevex.qingdaofu.appmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Shared set-up of the app manager tests: installed packages, APK files, waiting for screens. */
class AppMgrTestSupport {

	/**
	 * On a phone the package-size answer comes back on a binder thread; Robolectric posts it to
	 * the main looper. This delivers it on its own thread, as the phone does.
	 */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class BinderThreadSizes extends ShadowApplicationPackageManager {
		/**
		 * Applies from API 24. An unknown package gets an empty PackageStats rather than null. An
		 * exception thrown by the observer ends only that new thread and never reaches the test
		 * thread.
		 */
		@Implementation(minSdk = 24)
		@Override
		protected void getPackageSizeInfoAsUser(String pkgName, int uid,
				@ClassName("android.content.pm.IPackageStatsObserver") Object observer) {
			PackageStats stats = storedStats(pkgName);
			final PackageStats answer = stats != null ? stats : new PackageStats(pkgName);
			new Thread(() -> {
				try {
					((IPackageStatsObserver) observer).onGetStatsCompleted(answer, true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
		}

		@SuppressWarnings("unchecked")
		private static PackageStats storedStats(String pkgName) {
			try {
				// Reads ShadowPackageManager's static packageStatsMap by reflection, returning
				// null for a package not in it. A missing field turns every size query into a
				// RuntimeException.
				Field f = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
				f.setAccessible(true);
				return ((Map<String, PackageStats>) f.get(null)).get(pkgName);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Installs a package whose code takes codeSize bytes. */
	static PackageInfo install(String pkg, String label, boolean system, String sourceDir,
			int installLocation, long codeSize) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		// FLAG_INSTALLED is always set and FLAG_SYSTEM only for system apps. A null sourceDir
		// leaves the package with no file to copy.
		ai.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
		ai.sourceDir = sourceDir;
		ai.publicSourceDir = sourceDir;
		ai.installLocation = installLocation;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		// Every package reports version 1.0, and codeSize is its only size: 2048 shows as 2.0KB.
		pi.versionName = "1.0";
		pi.applicationInfo = ai;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = codeSize;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(pi, stats);
		return pi;
	}

	/** Packages a real APK with aapt from a manifest naming package, label and version. */
	static File makeApk(File out, String pkg, String label, String version) throws Exception {
		// A fresh temp folder on each call keeps one manifest from overwriting another.
		File dir = Files.createTempDirectory("apk").toFile();
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + pkg + "\" android:versionCode=\"1\" android:versionName=\"" + version + "\">"
				+ "<application android:label=\"" + label + "\"/></manifest>").getBytes(StandardCharsets.UTF_8));
		out.getParentFile().mkdirs();
		// aapt must be on the PATH and the framework resources at that path. -f overwrites an
		// existing output file.
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath())
				.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the merged stream drained, so aapt cannot stall
		// on a full pipe. The log becomes the failure message for a nonzero exit.
		String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(log, 0, p.waitFor());
		return out;
	}

	static File writeFile(File f, String text) throws Exception {
		// Parent folders are created, and an existing file is overwritten.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The rows of a list without its footer. */
	static int rows(ListView list) {
		// A missing adapter counts as 0 rows, so waits can poll before the list has been filled.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row every time, so it works for
		// positions that are not on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The position of the row whose name is the given text. */
	static int rowNamed(ListView list, String name, int nameId) {
		// The first matching row wins. No match fails the test with an AssertionError.
		for (int i = 0; i < rows(list); i++) {
			if (name.equals(text(row(list, i), nameId))) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The shown alert dialog with this message, or null. */
	static AlertDialog dialogSaying(String message) {
		// Only alert dialogs still showing count. The message goes through String.valueOf, so a
		// null message compares as "null".
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static void confirm(String message) {
		AlertDialog d = dialogSaying(message);
		// A missing dialog fails the test with its message. Idling the main looper after the click
		// runs what the positive button posted.
		assertTrue("no dialog: " + message, d != null);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
