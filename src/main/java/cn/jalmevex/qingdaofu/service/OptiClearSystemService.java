/*
 * Thin wrappers over the filter-app table. Each method opens a DBManager, does one read, insert or
 * delete, and closes it.
 */
package cn.jalmevex.qingdaofu.service;

import android.content.Context;

import cn.jalmevex.qingdaofu.util.DBManager;

import java.util.List;

public class OptiClearSystemService {
	private DBManager dbMgr;

	/**
	 * This overload reads without a type. The overload below and the add and delete methods work
	 * on a given type.
	 */
	public List<String> getFilterApp(Context mContext) {
		dbMgr = new DBManager(mContext);
		List<String> filterStrList = dbMgr.getFilterApp();
		dbMgr.closeDB();
		return filterStrList;
	}
	
	public List<String> getFilterApp(Context context,String type) {
		dbMgr = new DBManager(context);
		List<String> list = dbMgr.getFilterApp(type);
		dbMgr.closeDB();
		return list;
	}

	public boolean addFilterApp(Context context ,String name,String type) {
		dbMgr = new DBManager(context);
		boolean falg = dbMgr.addFilterApp(name, type);
		dbMgr.closeDB();
		return falg;
	}
	public boolean deleteFilterApp(Context context ,String name,String type) {
		dbMgr = new DBManager(context);
		boolean falg = dbMgr.deleteFilterApp(name, type);
		dbMgr.closeDB();
		return falg;
	}
}
