package cn.jalmevex.qingdaofu.service.info;

import android.content.pm.PackageInfo;

/**
 * Pairs a PackageInfo with an int moveFlag that this class neither interprets nor checks; moveFlag
 * starts at 0.
 */
public class MoveAppInfo {
	private PackageInfo packageInfo;
	private int moveFlag;

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public int getMoveFlag() {
		return moveFlag;
	}

	public void setMoveFlag(int moveFlag) {
		this.moveFlag = moveFlag;
	}
}
