/*
 * Thin wrappers over the contacts blacklist table. Each call opens a DBManager, does one read,
 * insert or delete, and closes it. Every call passes the fixed type "0", so these methods only see
 * and change entries of that type.
 */
package cn.jalmevex.qingdaofu.service;

import android.content.Context;

import cn.jalmevex.qingdaofu.service.info.ContactsBlackInfo;
import cn.jalmevex.qingdaofu.util.DBManager;

import java.util.List;

public class ContactsBlackService {
	private DBManager dbMgr;
	
	public List<ContactsBlackInfo> getContactsBlackList(Context mContext) {
		dbMgr = new DBManager(mContext);
		// Only blacklist rows stored with type "0" are returned.
		List<ContactsBlackInfo> contactsBlackInfoList = dbMgr.getContactsBlack("0");
		dbMgr.closeDB();
		return contactsBlackInfoList;
	}
	public boolean addContactsBlack(Context context,String contacts_name,String contacts_number) {
		dbMgr = new DBManager(context);
		boolean falg = dbMgr.addContactsBlack(contacts_name, contacts_number,"0");
		dbMgr.closeDB();
		return falg;
	}
	public boolean deleteContactsBlack(Context context,String contacts_number) {
		dbMgr = new DBManager(context);
		boolean falg = dbMgr.deleteContactsBlack(contacts_number,"0");
		dbMgr.closeDB();
		return falg;
	}
}
