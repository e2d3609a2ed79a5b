package cn.jalmevex.qingdaofu.service.info;

import android.graphics.drawable.Drawable;

/**
 * Plain holder for one app's label, package name, icon and cache size. Only the default
 * constructor exists, so every field starts null or 0 until a setter runs.
 */
public class AppInfo {
	private String appName;
	private String pkgName;
	private Drawable appIcon;
	private long cacheSize;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public long getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(long cacheSize) {
		this.cacheSize = cacheSize;
	}
}
