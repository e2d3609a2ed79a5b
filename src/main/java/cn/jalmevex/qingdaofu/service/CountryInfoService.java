/*
 * Reads country records from the database through short-lived DBManager instances. getAutoArr
 * flattens each stored name into two array entries.
 */
package cn.jalmevex.qingdaofu.service;

import android.content.Context;

import cn.jalmevex.qingdaofu.service.info.CountryInfo;
import cn.jalmevex.qingdaofu.util.DBManager;

import java.util.List;

public class CountryInfoService {
	private DBManager dbMgr;
	
	public List<CountryInfo> getCountryInfoByName(Context context,String country) {
		dbMgr = new DBManager(context);
		List<CountryInfo> list = dbMgr.getCountryInfoByName(country);
		dbMgr.closeDB();
		return list;
	}
	
	public List<CountryInfo> getAllCountryInfo(Context context) {
		dbMgr = new DBManager(context);
		List<CountryInfo> list = dbMgr.getAllCountryInfo();
		dbMgr.closeDB();
		return list;
	}
	
	public String[] getAutoArr(Context context) {
		dbMgr = new DBManager(context);
		List<String> countryNameList = dbMgr.getCountryName();
		// Each stored name holds two parts separated by "@#@", so the array is twice the list
		// length. Example: "A@#@B" fills autoArr[0]="A" and autoArr[1]="B". A name without the
		// separator makes ss[1] throw.
		String[] autoArr = new String[countryNameList.size() * 2];
		int i = 0;
		for (String s : countryNameList) {
			String[] ss = s.split("@#@");
			autoArr[i] = ss[0];
			autoArr[i + 1] = ss[1];
			i = i + 2;
		}
		dbMgr.closeDB();
		return autoArr;
	}

}
