package cn.jalmevex.qingdaofu.service.info;

import android.content.pm.ResolveInfo;

/**
 * Pairs a ResolveInfo, as PackageManager returns for a matched component, with a status text and a
 * boolean flag. The flag is false until it is set.
 */
public class BroadcatAppInfo {
	private ResolveInfo resolveInfo;
	private String status;
	private boolean safeStatus;

	public ResolveInfo getResolveInfo() {
		return resolveInfo;
	}

	public void setResolveInfo(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isSafeStatus() {
		return safeStatus;
	}

	public void setSafeStatus(boolean safeStatus) {
		this.safeStatus = safeStatus;
	}
}
