/*
 * Wraps one writable SQLite database behind read and write methods for several tables: filtered
 * app packages, app config name/value pairs, an app white list, a contacts black list, zip and
 * area codes, useful phone numbers and country details. The constructor opens the database through
 * the helper. It then runs initData, which calls the helper's initCountryDate until a preference
 * flag records that it succeeded. All methods share the db field, so it must stay open until
 * closeDB. Every write runs in its own transaction, and only the bulk seed returns no boolean;
 * every read copies cursor rows into a new list and closes the cursor before returning.
 */
package cn.jalmevex.qingdaofu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.jalmevex.qingdaofu.service.info.ContactsBlackInfo;
import cn.jalmevex.qingdaofu.service.info.CountryInfo;
import cn.jalmevex.qingdaofu.service.tools.usefulPhone.UsefulPhone;
import cn.jalmevex.qingdaofu.service.tools.zipCode.ZipCodeInfo;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
	/**
	 * Used only to open the database and to call initCountryDate.
	 */
	private DBHelper helper;
	/**
	 * Single writable handle shared by all queries and transactions; closeDB closes it, and these
	 * methods cannot use it after that.
	 */
	private SQLiteDatabase db;

	/**
	 * Opening the database and the possible seed both run on the calling thread, so construction
	 * can do disk work.
	 */
	public DBManager(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
		// Runs after db is assigned because the seed is given that handle.
		initData(context);
	}

	/**
	 * Public and callable again, but once the flag is stored, repeat calls do nothing.
	 */
	public void initData(Context context) {
		// The flag stays 0 until seeding returns, so a failure or crash mid-seed makes the next
		// construction seed again.
		SharedPreferences sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Reads from the private "data" preferences file; an absent key reads as 0, which means
		// not yet seeded.
		int initCountryDate = sharedata.getInt("initCountryDate", 0);
		if (initCountryDate == 0) {
			helper.initCountryDate(db);
			SharedPreferences.Editor editor = sharedata.edit();
			editor.putInt("initCountryDate", 1);
			// commit writes synchronously, so the flag is stored before the constructor returns.
			editor.commit();
		}
	}

	public void closeDB() {
		// Closes only the database handle, not the helper; the manager is unusable afterwards.
		db.close();
	}

	/**
	 * Returns every package_name in filter_app whatever its type; an empty table gives an empty
	 * list, not null.
	 */
	public List<String> getFilterApp() {
		String sql = "SELECT package_name FROM filter_app ";
		Cursor c = db.rawQuery(sql, null);
		List<String> list = new ArrayList<String>();
		while (c.moveToNext()) {
			String package_name = c.getString(c
					.getColumnIndex("package_name"));
			list.add(package_name);
		}
		c.close();
		return list;
	}
	
	/**
	 * Same read as the no-argument form, limited to one type; type is bound as a parameter, so it
	 * needs no escaping.
	 */
	public List<String> getFilterApp(String type) {
		String sql = "SELECT package_name FROM filter_app where type=? ";
		Cursor c = db.rawQuery(sql,new String[]{type});
		List<String> list = new ArrayList<String>();
		while (c.moveToNext()) {
			String package_name = c.getString(c
					.getColumnIndex("package_name"));
			list.add(package_name);
		}
		c.close();
		return list;
	}

	/**
	 * Returns true whenever the statement ran, even if no row matched, because execSQL reports no
	 * row count.
	 */
	public boolean deleteFilterApp(String name,String type) {
		boolean flag = false;
		try {
			db.beginTransaction();
			db.execSQL("DELETE FROM  filter_app WHERE package_name=? AND type=?", new Object[] { name,type });
			// Marking success before endTransaction is what commits; if execSQL throws, this step
			// is skipped and endTransaction rolls back.
			db.setTransactionSuccessful();
			flag = true;
		} catch(Exception e) {
			flag = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * Binds positionally: name goes to the table's first column and type to the second, so this
	 * depends on that column order.
	 */
	public boolean addFilterApp(String name,String type) {
		boolean flag = false;
		try {
			db.beginTransaction();
			db.execSQL("INSERT INTO filter_app VALUES(?,?)",new Object[] { name, type });
			db.setTransactionSuccessful();
			flag = true;
		} catch(Exception e) {
			flag = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * Inserts a fixed set of 32 package names, all with type "0", in one transaction, so either
	 * all rows land or none do.
	 */
	public void addFilterApp() {
		try {
			db.beginTransaction();
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.android.", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.google.android", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.android.providers.", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "system", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.android.phone", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "android", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.android.systemui", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.zdworks.android.zdclock", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.zdworks.android.pad.zdclock", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.zdworks.android.festival.zdclock", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.android.deskclock", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.google.android.deskclock", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.google.android.apps.maps", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.google.android.location", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.google.android.gsf", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.sec.android.widgetapp.digitalclock", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.sec.android.widgetapp.buddiesnow", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.sec.android.provider.logsprovider", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.android.smspush", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.android.mms", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.bel.android.dspmanager", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.android.bluetooth", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.meizu.cloud", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.sonyericsson.android.support", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.sonyericsson.digitalclockwidget", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.google.process.gapps", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.sec.pcw.device", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.svox.pico", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.noshufou.android.su", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.google.android.gms", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "com.android.vending", "0" });
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[] { "cn.jalmevex.qingdaofu", "0" });
			// With no catch, an insert failure rolls back in finally and the exception reaches the
			// caller.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Gives the empty string when no row has cfg_name; if several rows share it, the loop keeps
	 * the last one read.
	 */
	public String getAppConfig(String cfg_name) {
		String cfg_value = "";
		String sql = "SELECT cfg_value FROM app_config where cfg_name=?";
		Cursor c = db.rawQuery(sql, new String[] { cfg_name });
		while (c.moveToNext()) {
			cfg_value = c.getString(c.getColumnIndex("cfg_value"));
		}
		c.close();
		return cfg_value;
	}

	/**
	 * Reads the current value first: an empty result selects INSERT, anything else selects UPDATE.
	 */
	public boolean updateAppConfig(String cfg_name, String cfg_value) {
		boolean flag = false;
		// This read runs before beginTransaction, so the choice between INSERT and UPDATE is made
		// outside the transaction.
		String cfg_value_tmp = getAppConfig(cfg_name);
		try {
			db.beginTransaction();
			if ("".equals(cfg_value_tmp)) {
				db.execSQL(
						"INSERT INTO app_config(cfg_name,cfg_value) VALUES(?,?)",
						new Object[] { cfg_name, cfg_value });
			} else {
				db.execSQL(
						"UPDATE app_config set cfg_value=? where cfg_name=? ",
						new Object[] { cfg_value, cfg_name });
			}
			db.setTransactionSuccessful();
			flag = true;
		} catch (SQLException e) {
			flag = false;
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * Each entry joins app_name and app_package_name with ";", e.g. name "A" and package "b.c"
	 * give "A;b.c".
	 */
	public List<String> getAppWhite(String type) {
		List<String> list = new ArrayList<String>();
		String sql = "SELECT app_name,app_package_name FROM app_white_list where type=?";
		Cursor c = db.rawQuery(sql, new String[] { type });
		while (c.moveToNext()) {
			String app_name = c.getString(c.getColumnIndex("app_name"));
			String app_package_name = c.getString(c
					.getColumnIndex("app_package_name"));
			// Prints each package name to standard output as rows are read.
			System.out.println("app_package_name--"+app_package_name);
			list.add(app_name + ";" + app_package_name);
		}
		c.close();
		return list;
	}

	/**
	 * Names its columns explicitly, so the table's column order does not matter; prints the trace
	 * and returns false on SQLException.
	 */
	public boolean addAppWhite(String app_name, String app_package_name,
			String type) {
		boolean flag = false;
		try {
			db.beginTransaction();
			db.execSQL(
					"INSERT INTO app_white_list(app_name,app_package_name,type) VALUES(?,?,?)",
					new Object[] { app_name, app_package_name,type });
			db.setTransactionSuccessful();
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * True means the statement ran, not that a row was removed.
	 */
	public boolean deleteAppWhite(String app_package_name,String type) {
		boolean flag = false;
		try {
			db.beginTransaction();
			db.execSQL("DELETE FROM app_white_list WHERE app_package_name=? AND type=? ",
					new Object[] { app_package_name,type});
			db.setTransactionSuccessful();
			flag = true;
		} catch (SQLException e) {
			flag = false;
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * Deletion keys on number and type, not name, so every entry with that number under that type
	 * is removed.
	 */
	public boolean deleteContactsBlack(String contacts_number, String type) {
		boolean flag = false;
		try {
			db.beginTransaction();
			db.execSQL(
					"DELETE FROM contacts_black_list WHERE contacts_number=? AND type=? ",
					new Object[] { contacts_number, type });
			db.setTransactionSuccessful();
			flag = true;
		} catch (SQLException e) {
			flag = false;
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * False is returned only for SQLException; other exceptions propagate.
	 */
	public boolean addContactsBlack(String contacts_name,
			String contacts_number, String type) {
		boolean flag = false;
		try {
			db.beginTransaction();
			db.execSQL(
					"INSERT INTO contacts_black_list(contacts_name,contacts_number,type) VALUES(?,?,?)",
					new Object[] { contacts_name, contacts_number, type });
			db.setTransactionSuccessful();
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * Each ContactsBlackInfo gets only name and number; the type is not copied into it.
	 */
	public List<ContactsBlackInfo> getContactsBlack(String type) {
		List<ContactsBlackInfo> list = new ArrayList<ContactsBlackInfo>();
		String sql = "SELECT contacts_name,contacts_number FROM contacts_black_list where type=?";
		Cursor c = db.rawQuery(sql, new String[] { type });
		while (c.moveToNext()) {
			String contacts_name = c.getString(c.getColumnIndex("contacts_name"));
			String contacts_number = c.getString(c.getColumnIndex("contacts_number"));
			ContactsBlackInfo contactsBlackInfo = new ContactsBlackInfo();
			contactsBlackInfo.setContacts_name(contacts_name);
			contactsBlackInfo.setContacts_number(contacts_number);
			list.add(contactsBlackInfo);
		}
		c.close();
		return list;
	}

	/**
	 * 根据地区名模糊找地区的相关信息
	 */
	public List<ZipCodeInfo> getZipArea(String input_text) {
		// Wraps the input in % for a substring match, so any % or _ in the input also acts as a
		// LIKE wildcard; a null input becomes "%null%" through string concatenation.
		Cursor c = db.rawQuery("SELECT province,area,zip_code,area_code FROM zip_area_code where area like ? ",new String[]{"%"+ input_text+ "%"});
		List<ZipCodeInfo> list = new ArrayList<ZipCodeInfo>();
		while (c.moveToNext()) {
			ZipCodeInfo zai = new ZipCodeInfo();
			zai.setProvince(c.getString(c.getColumnIndex("province")));
			zai.setArea(c.getString(c.getColumnIndex("area")));
			zai.setZip_code(c.getString(c.getColumnIndex("zip_code")));
			zai.setArea_code(c.getString(c.getColumnIndex("area_code")));
			list.add(zai);
		}
		c.close();
		return list;
	}
	
	/**
	 * 根据地区名精确查找地区的相关信息
	 */
	public List<ZipCodeInfo> getZipAreaByName(String input_text) {
		// Exact match on area; it still returns several rows if more than one row has the same
		// area.
		Cursor c = db.rawQuery("SELECT province,area,zip_code,area_code FROM zip_area_code where area = ? ",new String[]{input_text});
		List<ZipCodeInfo> list = new ArrayList<ZipCodeInfo>();
		while (c.moveToNext()) {
			ZipCodeInfo zai = new ZipCodeInfo();
			zai.setProvince(c.getString(c.getColumnIndex("province")));
			zai.setArea(c.getString(c.getColumnIndex("area")));
			zai.setZip_code(c.getString(c.getColumnIndex("zip_code")));
			zai.setArea_code(c.getString(c.getColumnIndex("area_code")));
			list.add(zai);
		}
		c.close();
		return list;
	}

	/**
	 * All area values in table order, unfiltered and possibly repeated.
	 */
	public List<String> getAreaName(){
		List<String> list = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT area FROM zip_area_code ",null);
		while (c.moveToNext()) {
			String area = c.getString(c.getColumnIndex("area"));
			list.add(area);
		}
		c.close();
		return list;
	}

	public List<String> getAreaNameByProv(String province){
		List<String> list = new ArrayList<String>();
		// Exact province match, so passing values from getProvince finds their areas.
		Cursor c = db.rawQuery("SELECT area FROM zip_area_code where province=? ",new String[]{province});
		while (c.moveToNext()) {
			String area = c.getString(c.getColumnIndex("area"));
			list.add(area);
		}
		c.close();
		return list;
	}

	public List<String> getProvince(){
		List<String> list = new ArrayList<String>();
		// DISTINCT makes each province appear once.
		Cursor c = db.rawQuery("SELECT distinct province FROM zip_area_code  ",null);
		while (c.moveToNext()) {
			String province = c.getString(c.getColumnIndex("province"));
			list.add(province);
		}
		c.close();
		return list;
	}



	/**
	 * Exact match on phone_type, such as a value returned by getPhoneType.
	 */
	public List<UsefulPhone> getPhoneByType(String phone_type) {
		Cursor c = db.rawQuery("SELECT phone_type,phone_no,phone_name FROM useful_phone where phone_type =? ",
				new String[]{phone_type});
		List<UsefulPhone> list = new ArrayList<UsefulPhone>();
		while (c.moveToNext()) {
			UsefulPhone usefulPhone = new UsefulPhone();
			usefulPhone.setPhone_type(c.getString(c.getColumnIndex("phone_type")));
			usefulPhone.setPhone_no(c.getString(c.getColumnIndex("phone_no")));
			usefulPhone.setPhone_name(c.getString(c.getColumnIndex("phone_name")));
			list.add(usefulPhone);
		}
		c.close();
		return list;
	}

	public List<String> getPhoneType(){
		List<String> list = new ArrayList<String>();
		// DISTINCT yields each phone_type once.
		Cursor c = db.rawQuery("SELECT distinct phone_type FROM useful_phone  ",null);
		while (c.moveToNext()) {
			String phone_type = c.getString(c.getColumnIndex("phone_type"));
			list.add(phone_type);
		}
		c.close();
		return list;
	}


	public List<String> getCountryName(){
		Cursor c = db.rawQuery("SELECT country_en,country_cn FROM country_info  ",null);
		List<String> list = new ArrayList<String>();
		while (c.moveToNext()) {
			String country_en = c.getString(c.getColumnIndex("country_en"));
			String country_cn = c.getString(c.getColumnIndex("country_cn"));
			list.add(country_en+"@#@"+country_cn);
		}
		c.close();
		return list;
	}



	public List<CountryInfo> getCountryInfoByName(String country){
		// Substring match on country_cn only, so an English name finds rows only if that text
		// appears in country_cn.
		Cursor c = db.rawQuery("SELECT country_en,country_cn,domain_name,phone_code,time_lag FROM country_info where country_cn like ? ",new String[]{"%"+ country+ "%"});
		List<CountryInfo> list = new ArrayList<CountryInfo>();
		while (c.moveToNext()) {
			CountryInfo  countryInfo = new CountryInfo();
			countryInfo.setCountry_en(c.getString(c.getColumnIndex("country_en")));
			countryInfo.setCountry_cn(c.getString(c.getColumnIndex("country_cn")));
			countryInfo.setDomain_name(c.getString(c.getColumnIndex("domain_name")));
			countryInfo.setPhone_code(c.getString(c.getColumnIndex("phone_code")));
			countryInfo.setTime_lag(c.getString(c.getColumnIndex("time_lag")));
			list.add(countryInfo);
		}
		c.close();
		return list;
	}

	/**
	 * Same row mapping as getCountryInfoByName, with no filter.
	 */
	public List<CountryInfo> getAllCountryInfo(){
		Cursor c = db.rawQuery("SELECT country_en,country_cn,domain_name,phone_code,time_lag FROM country_info ",null);
		List<CountryInfo> list = new ArrayList<CountryInfo>();
		while (c.moveToNext()) {
			CountryInfo  countryInfo = new CountryInfo();
			countryInfo.setCountry_en(c.getString(c.getColumnIndex("country_en")));
			countryInfo.setCountry_cn(c.getString(c.getColumnIndex("country_cn")));
			countryInfo.setDomain_name(c.getString(c.getColumnIndex("domain_name")));
			countryInfo.setPhone_code(c.getString(c.getColumnIndex("phone_code")));
			countryInfo.setTime_lag(c.getString(c.getColumnIndex("time_lag")));
			list.add(countryInfo);
		}
		c.close();
		return list;
	}





}
