/*
 * Holds one PackageManager, taken at construction, and uses it to turn an APK path into an ApkInfo
 * without installing the package. Installs and restores go through RootUtil shell commands and
 * report only the shell's result: an exit code for installCmd and a boolean for restoreCommand.
 */
package cn.jalmevex.qingdaofu.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jalmevex.qingdaofu.service.info.ApkInfo;
import cn.jalmevex.qingdaofu.util.Constants;
import cn.jalmevex.qingdaofu.util.RootUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads APK files through the PackageManager, installs them with root and restores backed-up system
 * apps into /system/app.
 */
public class ApkFileUtil {
	private PackageManager pm;

	public ApkFileUtil(Context context) {
		pm = context.getPackageManager();
	}

	/**
	 * 读取apk文件的信息，不是apk文件时返回null
	 */
	public ApkInfo getApkFileInfo(String path) {
		File file = new File(path);
		PackageInfo packageInfo = null;
		try {
			// Flags 0 asks for no extra sections; an unparsable file gives null, and a thrown
			// exception is logged and then handled as null below.
			packageInfo = pm.getPackageArchiveInfo(path, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (packageInfo == null || packageInfo.applicationInfo == null) {
			return null;
		}
		// Label and icon are loaded from the archive itself, so its path must be set first.
		ApplicationInfo appInfo = packageInfo.applicationInfo;
		appInfo.sourceDir = path;
		appInfo.publicSourceDir = path;
		ApkInfo apkInfo = new ApkInfo();
		// When the archive declares no label, loadLabel falls back to the package name, so the
		// name is never null here.
		apkInfo.setName(appInfo.loadLabel(pm).toString());
		apkInfo.setPackageName(packageInfo.packageName);
		apkInfo.setVersionName(packageInfo.versionName);
		apkInfo.setIcon(appInfo.loadIcon(pm));
		// File.length gives 0 if the file has disappeared since it was parsed.
		apkInfo.setSize(file.length());
		apkInfo.setFileName(file.getName());
		apkInfo.setFilePath(path);
		return apkInfo;
	}

	/**
	 * 静默安装，需要root权限，返回0为成功
	 */
	public int installCmd(String path) {
		// The double quotes keep a path with spaces as one shell argument; -r replaces an already
		// installed package and keeps its data.
		return RootUtil.execRootCmd("pm install -r \"" + path + "\"");
	}

	/**
	 * 把系统应用备份目录中的文件还原到/system/app，需要root权限
	 */
	public boolean restoreCommand(String fileName) {
		if (!RootUtil.haveRoot()) {
			return false;
		}
		String source = Constants.BACKUP_SYSAPP_PATH + "/" + fileName;
		String target = "/system/app/" + fileName;
		List<String> commandList = new ArrayList<String>();
		// cat with a redirect writes the backup's bytes over the target; chmod 644 then gives the
		// owner read-write and everyone else read access.
		commandList.add("cat \"" + source + "\" > \"" + target + "\"");
		commandList.add("chmod 644 \"" + target + "\"");
		// /system is writable only between these two calls and is set back read-only whatever the
		// commands returned; success is judged only by RootUtil's exit value, not by checking the
		// copied file.
		RootUtil.mountRW("/system");
		int exitValue = RootUtil.execRootCmd(commandList);
		RootUtil.mountRO("/system");
		return exitValue == 0;
	}
}
