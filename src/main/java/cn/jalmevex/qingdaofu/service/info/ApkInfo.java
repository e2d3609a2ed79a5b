/*
 * Describes one APK file for display: getApkFileInfo fills the values read from the archive. The
 * installed and selected flags start false and are only changed through their setters, which
 * getApkFileInfo never calls.
 */
package cn.jalmevex.qingdaofu.service.info;

import android.graphics.drawable.Drawable;

public class ApkInfo {
	private String name;
	private String packageName;
	private String versionName;
	private Drawable icon;
	/**
	 * Size of the file in bytes, as File.length reported it when the info was built.
	 */
	private long size;
	/**
	 * fileName is only the last path segment; filePath keeps the full path that installCmd needs.
	 */
	private String fileName;
	private String filePath;
	private boolean installed;
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
