/*
 * Answers postal queries from the local database. Each call opens a fresh DBManager and closes it
 * before returning, so the field carries no state between calls. The string-array methods convert
 * DBManager's lists for direct use, while the two ZipCodeInfo queries return the lists unchanged.
 */
package cn.jalmevex.qingdaofu.service.tools.zipCode;

import android.content.Context;

import cn.jalmevex.qingdaofu.util.DBManager;

import java.util.List;

public class ZipCodeInfoService {
	private DBManager dbMgr;

	/**
	 * 输入框提示用的全部地区名
	 */
	public String[] getAutoArr(Context context) {
		dbMgr = new DBManager(context);
		List<String> list = dbMgr.getAreaName();
		dbMgr.closeDB();
		// A presized array is filled in place; an empty list gives a zero-length array rather than
		// null.
		return list.toArray(new String[list.size()]);
	}

	public String[] getProvince(Context context) {
		dbMgr = new DBManager(context);
		List<String> list = dbMgr.getProvince();
		dbMgr.closeDB();
		return list.toArray(new String[list.size()]);
	}

	public String[] getAreaNameByProv(Context context, String province) {
		dbMgr = new DBManager(context);
		List<String> list = dbMgr.getAreaNameByProv(province);
		dbMgr.closeDB();
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 根据地区名模糊查询
	 */
	public List<ZipCodeInfo> getCountBySrot(Context context, String input_text) {
		dbMgr = new DBManager(context);
		// The input text is passed through untouched; how the partial match is done is left to
		// DBManager.
		List<ZipCodeInfo> list = dbMgr.getZipArea(input_text);
		dbMgr.closeDB();
		return list;
	}

	/**
	 * 根据地区名精确查询
	 */
	public List<ZipCodeInfo> getZipAreaByName(Context context, String area) {
		dbMgr = new DBManager(context);
		List<ZipCodeInfo> list = dbMgr.getZipAreaByName(area);
		dbMgr.closeDB();
		return list;
	}
}
