/*
 * Static helpers shared by the screens: size formatting, copying a raw resource or an APK file to
 * storage, deleting a system-app backup, opening a package's details screen and checking an IPv4
 * address. Both copy helpers go through the private copy, which streams 8 KB at a time and closes
 * both streams at the end. Each turns any IOException into a logged false return. deleteBackupFile
 * finds what backup wrote into BACKUP_SYSAPP_PATH by the same file name, so the two must keep
 * naming copies alike.
 */
package cn.jalmevex.qingdaofu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

public class CommonUtil {
	private static final String TAG = "CommonUtil";
	/**
	 * Each octet alternative covers 250–255, 200–249, 100–199 and 0–99 with no leading zero, so
	 * 256 or 01 fail; the anchors force the whole string to match, and {3} demands exactly three
	 * dotted octets before the last one.
	 */
	private static final Pattern IP_PATTERN = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/** Bytes as text: 0.0B, 512.0B, 1.5KB, 2.3MB, 1.1GB. */
	public static String convertStorage(long size) {
		// Binary units, checked from the largest down so the first threshold reached picks the
		// unit: 1536 is below mb but at least kb, giving 1536/1024 = 1.5, printed as 1.5KB.
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		if (size >= gb) {
			return String.format("%.1fGB", (float) size / gb);
		} else if (size >= mb) {
			return String.format("%.1fMB", (float) size / mb);
		} else if (size >= kb) {
			return String.format("%.1fKB", (float) size / kb);
		}
		return String.format("%.1fB", (float) size);
	}

	/** Kilobytes, as the process memory figures come, as megabytes. */
	public static String convertStorageMB(int size) {
		// Dividing by 1024f keeps the fraction, so 1536 gives 1.50MB rather than a truncated 1.
		return String.format("%.2fMB", size / 1024f);
	}

	public static boolean existSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Copies a raw resource to the path; false when it can't be written. */
	public static boolean copyFile(Context context, int rawId, String path) {
		try {
			File target = new File(path);
			// Missing parent folders are created first, since FileOutputStream does not create
			// them.
			target.getParentFile().mkdirs();
			// copy closes both streams when it finishes.
			copy(context.getResources().openRawResource(rawId), new FileOutputStream(target));
			return true;
		} catch (IOException e) {
			Log.v(TAG, "copyFile failed: " + e.getMessage());
			return false;
		}
	}

	/** Copies the APK file into the folder under its own file name. */
	public static boolean backup(String apk, String dir) {
		try {
			File source = new File(apk);
			File folder = new File(dir);
			// The result of mkdirs is ignored; if the folder can't be made, the FileOutputStream
			// below throws and the method returns false.
			folder.mkdirs();
			// The copy keeps the source's own name, e.g. /system/app/Notes.apk becomes
			// dir/Notes.apk, which is what deleteBackupFile relies on to find it again.
			copy(new FileInputStream(source), new FileOutputStream(new File(folder, source.getName())));
			return true;
		} catch (IOException e) {
			Log.v(TAG, "backup failed: " + e.getMessage());
			return false;
		}
	}

	/** Deletes the system-app backup taken of the APK at sourceDir. */
	public static boolean deleteBackupFile(String sourceDir) {
		// Only the last name of sourceDir counts: /system/app/Notes.apk maps to
		// BACKUP_SYSAPP_PATH/Notes.apk; delete returns false when no such file exists.
		File backup = new File(Constants.BACKUP_SYSAPP_PATH, new File(sourceDir).getName());
		return backup.delete();
	}

	/** Opens the system's details screen of the package. */
	public static void showInstalledAppDetails(Context context, String packageName) {
		// The package scheme, with the package name as the scheme-specific part, selects which
		// app's details screen the settings action opens.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", packageName, null));
		context.startActivity(intent);
	}

	/** A dotted IPv4 address such as 192.168.1.1. */
	public static boolean checkIpAddr(String ipAddr) {
		// Null is rejected before matching, because Pattern.matcher throws on a null input.
		return ipAddr != null && IP_PATTERN.matcher(ipAddr).matches();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads into the buffer until read returns -1 at end of stream, writing only the len bytes
		// actually read on each pass so a short last chunk is not padded.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}
}
