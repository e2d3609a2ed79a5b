/*
 * Static helpers write device state straight into Robolectric's shadow package manager: packages,
 * their cache stats in the shadow's static stats map, and boot receivers. A CleanDevice instance
 * collects running processes and, on each call, hands the whole list and fixed system memory
 * figures to the shadow activity manager. Per-process memory sits in the static PSS_KB map that
 * the ProcessMemory shadow reads when the app asks, so tests using it clear the map first.
 * confirm() taps a dialog's positive button and then drains the main looper, so the button's
 * effects are visible to the next assertion.
 */
package cn.jalmevex.qingdaofu.clean;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Debug;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device input the clean-up tests make: installed packages with their cache size and boot
 * receivers, running processes with their memory, and a wait for the screens' background work.
 * The host answers no per-process memory (its ActivityManager service is a null proxy), so the
 * tests give it through this shadow: @Config(shadows = CleanDevice.ProcessMemory.class).
 */
public class CleanDevice {

	/**
	 * Answers getProcessMemoryInfo from PSS_KB: one Debug.MemoryInfo per pid, in the order of the
	 * pids, with only otherPss filled and 0 for a pid not in the map.
	 */
	@Implements(ActivityManager.class)
	public static class ProcessMemory extends ShadowActivityManager {
		/**
		 * Static, so entries outlive a test unless the test class clears them before each run.
		 */
		static final Map<Integer, Integer> PSS_KB = new HashMap<Integer, Integer>();

		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				Integer pss = PSS_KB.get(pids[i]);
				infos[i].otherPss = pss == null ? 0 : pss;
			}
			return infos;
		}
	}

	/**
	 * Each process() call appends here and pushes the whole list to the shadow, so chained calls
	 * on one instance build up the full process table.
	 */
	private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A package with its label and cache; a system one lives under /system/app. */
	public static PackageInfo install(String pkg, String label, boolean system, long cacheSize) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = pkg;
		app.nonLocalizedLabel = label;
		// System packages get an APK path under /system/app and FLAG_SYSTEM; user packages get
		// /data/app/<pkg>/base.apk and no flags.
		app.sourceDir = system ? "/system/app/" + label + ".apk" : "/data/app/" + pkg + "/base.apk";
		app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		info.applicationInfo = app;
		shadowOf(context().getPackageManager()).installPackage(info);
		// Stats are written for every installed package, even with a cache of 0.
		setCache(pkg, cacheSize);
		return info;
	}

	/** What the system reports as the package's cache (every package must have stats on a device). */
	public static void setCache(String pkg, long cacheSize) {
		PackageStats stats = new PackageStats(pkg);
		stats.cacheSize = cacheSize;
		// The shadow's private static stats map is reached by reflection; it is keyed by package
		// name, so a later call for the same package replaces its size, as CacheClearTest does
		// when it drops Beta to 0.
		Map<String, PackageStats> map = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packageStatsMap");
		map.put(pkg, stats);
	}

	/** Gives the package a receiver of BOOT_COMPLETED. */
	public static ComponentName bootReceiver(PackageInfo info, String cls) {
		ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = info.packageName;
		receiver.name = cls;
		receiver.applicationInfo = info.applicationInfo;
		ShadowPackageManager spm = shadowOf(context().getPackageManager());
		spm.addOrUpdateReceiver(receiver);
		ComponentName name = new ComponentName(info.packageName, cls);
		// The BOOT_COMPLETED filter is what makes the receiver turn up when receivers of that
		// action are queried.
		spm.addIntentFilterForReceiver(name, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
		return name;
	}

	public CleanDevice process(int pid, String name, int pssKb) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(name, pid, null);
		// Android uids from 10000 up belong to apps, so each process gets its own app uid, for
		// example pid 101 gets 10101.
		p.uid = 10000 + pid;
		processes.add(p);
		ProcessMemory.PSS_KB.put(pid, pssKb);
		ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
		ShadowActivityManager sam = shadowOf(am);
		sam.setProcesses(processes);
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// Available and total memory are fixed at 512 MB of 2048 MB and set again on every call.
		mem.availMem = 512L * 1024 * 1024;
		mem.totalMem = 2048L * 1024 * 1024;
		sam.setMemoryInfo(mem);
		return this;
	}

	/** Presses the latest dialog's positive button. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper's pending tasks lets whatever the button posted finish before
		// the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

}
