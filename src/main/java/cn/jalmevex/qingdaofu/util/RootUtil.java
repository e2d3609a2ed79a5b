/*
 * Detects root by looking for an su binary at fixed system paths and runs shell commands through
 * it. Each command list starts one su process, writes the commands one per line followed by exit,
 * and waits for the exit value. The single-command form, mountRW and mountRO all funnel into the
 * list form. Every call returns -1 when no su is found or when starting or talking to the process
 * fails.
 */
package cn.jalmevex.qingdaofu.util;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.util.Log;

/**
 * Root access: whether the device has an su binary, and running shell commands through it.
 */
public class RootUtil {
	private static final String TAG = "RootUtil";
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su" };

	public static boolean haveRoot() {
		return findSu() != null;
	}

	/** The su binary in the Android system folders, or null. */
	private static String findSu() {
		// Paths are tried in array order and the first existing one wins.
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/** Runs the commands through the device's su and returns its exit value, or -1 when su can't be run. */
	public static int execRootCmd(String command) {
		List<String> commandList = new ArrayList<String>();
		commandList.add(command);
		return execRootCmd(commandList);
	}

	public static int execRootCmd(List<String> commandList) {
		// -1 stays the result when su is missing or when anything below throws before waitFor
		// returns.
		int exitValue = -1;
		String su = findSu();
		if (su == null) {
			return exitValue;
		}
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(su);
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			for (String command : commandList) {
				os.writeBytes(command + "\n");
			}
			// The trailing exit ends the su shell; without it the shell would keep waiting for
			// input and waitFor would block.
			os.writeBytes("exit\n");
			os.flush();
			exitValue = process.waitFor();
			os.close();
		} catch (Exception e) {
			Log.v(TAG, "execRootCmd failed: " + e.getMessage());
		} finally {
			if (process != null) {
				// destroy runs on both the normal and the failing path, so no su process outlives
				// the call.
				process.destroy();
			}
		}
		return exitValue;
	}

	public static int mountRW(String path) {
		// Remounts the mount at path read-write through su; the result is execRootCmd's exit
		// value, or -1 without root.
		return execRootCmd("mount -o remount,rw " + path);
	}

	public static int mountRO(String path) {
		return execRootCmd("mount -o remount,ro " + path);
	}
}
