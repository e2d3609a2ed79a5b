/*
 * Reads the phone directory through a new DBManager on each call and closes it before the list is
 * returned.
 */
package cn.jalmevex.qingdaofu.service.tools.usefulPhone;

import android.content.Context;

import cn.jalmevex.qingdaofu.util.DBManager;

import java.util.List;

public class UsefulPhoneService {
	/**
	 * Holds only the manager of the latest call, so no state carries from one call to the next.
	 */
	private DBManager dbMgr;

	public List<String> getPhoneType(Context context) {
		dbMgr = new DBManager(context);
		List<String> list = dbMgr.getPhoneType();
		dbMgr.closeDB();
		return list;
	}

	public List<UsefulPhone> getPhoneByType(Context context, String phone_type) {
		dbMgr = new DBManager(context);
		List<UsefulPhone> list = dbMgr.getPhoneByType(phone_type);
		dbMgr.closeDB();
		return list;
	}
}
