/*
 * Creates and fills the app's SQLite database file through the platform's SQLiteOpenHelper, using
 * version 1. When the file does not exist yet, onCreate creates six tables and seeds filter_app
 * and app_white_list in one transaction. It then calls initData, which runs SQL lines read from
 * the asset "data". initCountryDate is a separate entry point that onCreate does not call. Both
 * loaders read assets through the AssetManager that the constructor stores.
 */
package cn.jalmevex.qingdaofu.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DBHelper extends SQLiteOpenHelper{

	//数据库操作工具类
	//数据库名称
	private static final String DATABASE_NAME = "qingdaofu.db";
	//数据库版本
	private static final int DATABASE_VERSION = 1;
	//资源管理器
	private AssetManager assets = null;
	
	
	/**
	 * The AssetManager is captured here because initData and initCountryDate read their SQL
	 * scripts through it after construction.
	 */
	public DBHelper(Context context) {
		// A null cursor factory selects the default cursor. Because the version is fixed at 1,
		// onCreate runs only when the database file is first created.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		//获取资源管理器
		assets = context.getAssets();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建表filter_app
		db.execSQL("CREATE TABLE filter_app (package_name varchar," +
				"type varchar) ");
		
		//创建应用程序配置 表app_config
		db.execSQL("CREATE TABLE app_config (cfg_name varchar," +
				"cfg_value varchar) ");//应用程序配置 表
		
		//创建白名单 
		db.execSQL("CREATE TABLE app_white_list (app_name varchar," +
				"app_package_name varchar," +
				"type varchar) ");//app白名单,
		
		// No rows are inserted into contacts_black_list, zip_area_code or useful_phone anywhere in
		// onCreate.
		db.execSQL("CREATE TABLE contacts_black_list (contacts_name varchar," +
				"contacts_number varchar," +
				"type varchar) ");//联系人黑名单
		
		db.execSQL("CREATE TABLE zip_area_code (province VARCHAR, area VARCHAR, " +
				"zip_code VARCHAR, area_code VARCHAR)");
		db.execSQL("CREATE TABLE useful_phone (phone_type VARCHAR, phone_name VARCHAR, phone_no VARCHAR)");
		try {
			// All seed inserts share one transaction, so they commit together. If any insert
			// throws, setTransactionSuccessful is skipped and endTransaction rolls every seed row
			// back.
			db.beginTransaction(); 

			//初始化filter_app数据
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"system","0"});
			// Each filter_app row pairs a package name or prefix with a type flag of "0" or "1".
			// "com.android.providers." keeps its trailing dot, so it reads as a prefix rather than
			// a full package name.
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"android","0"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.providers.","0"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.phone","0"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.MtpApplication","0"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.systemui","0"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.settings","0"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.server.vpn.enterprise","0"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.smspush","0"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.mms","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.vending","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.bluetooth","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.android.deskclock","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.google.android.gms","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.google.android.deskclock","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.google.android.apps.maps","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.google.android.location","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.google.android.gsf","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.zdworks.android.zdclock","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.zdworks.android.pad.zdclock","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.zdworks.android.festival.zdclock","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.sec.android.widgetapp.digitalclock","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.sec.android.widgetapp.buddiesnow","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.sec.android.provider.logsprovider","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.bel.android.dspmanager","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.meizu.cloud","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.sonyericsson.android.support","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.sonyericsson.digitalclockwidget","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.google.process.gapps","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.sec.pcw.device","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.svox.pico","1"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.noshufou.android.su","1"});
			// The app's own package is stored with type "0", like the platform entries above.
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"cn.jalmevex.qingdaofu","0"});
			db.execSQL("INSERT INTO filter_app VALUES(?,?)", new Object[]{"com.samsung.inputmethod","0"});

			
			//初始化app_white_list数据
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"FM 收音机","com.sec.android.app.fm","0"});
			// Every app_white_list seed row is a display name, a package name and type "0".
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"Google 帐户管理器","com.google.android.gsf.login","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"TouchWiz 主页","com.sec.android.smando.launcher","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"软件包访问帮助程序","com.android.defcontainer","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"Google 搜索","com.google.android.googlequicksearchbox","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"地图","com.google.android.apps.maps","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"任务管理器","com.sec.android.app.controlpanel","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"LogsProvider","com.sec.android.provider.logsprovider","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"联系人","com.android.contacts","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"超级用户","com.noshufou.android.su","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"Pico TTS","com.svox.pico","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"Key Chain","com.android.keychain","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"图库","com.android.gallery3d","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"media","com.cooliris.media","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"supersu","eu.chainfire.supersu","0"});
			db.execSQL("INSERT INTO app_white_list VALUES(?,?,?)", new Object[]{"搜狗输入法","com.sohu.inputmethod.sogou","0"});
	        
			//设置事物处理成功
			db.setTransactionSuccessful();
			
		}finally {
			//结束事物
			db.endTransaction();
		}
		
		// initData runs only after the seed transaction has ended, so its statements are not part
		// of that explicit transaction.
		initData(db);
	}

	/**
	 * With this empty body, raising DATABASE_VERSION would change no tables and insert no rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * 初始化数据库
	 */
	public void initData(SQLiteDatabase db){
		 
		 
		// The asset is read line by line with the platform default charset, and each non-empty
		// line becomes one execSQL call. An IOException is printed and swallowed, so the lines
		// already executed stay applied. A failing statement throws out of execSQL uncaught and
		// escapes through onCreate.
		try {
				InputStream inputStream = assets.open("data");
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				String sql = "" ;
				while ((sql = br.readLine()) != null) {
					// Only truly empty lines are skipped. A line holding only spaces still reaches
					// the trimming step and execSQL.
					if(!"".equals(sql))
					{
						//去掉每行最后一个字符后执行
						String sqlUpdate = sql.substring(0, sql.length() - 1);
						db.execSQL(sqlUpdate);
					}
				}
				br.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	
	//创建country_info表并导入数据
	public void initCountryDate(SQLiteDatabase db){

		// country_info is created without IF NOT EXISTS, so a second call on the same database
		// throws from execSQL. This method must run at most once per database file.
		try {
			db.beginTransaction(); 
			db.execSQL("CREATE TABLE country_info(country_en VARCHAR," +
			"country_cn VARCHAR," +
			"domain_name VARCHAR," +
			"phone_code VARCHAR," +
			"time_lag VARCHAR)");
			
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
		
		try {
			// The asset "data_country_info" uses the same one-statement-per-line format as "data".
			// Each non-empty line loses its final character before execSQL, and an IOException is
			// printed and swallowed.
			InputStream inputStream = assets.open("data_country_info");
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String sql = "" ;
			while ((sql = br.readLine()) != null) {
				if(!"".equals(sql))
				{
					String sqlUpdate = sql.substring(0, sql.length() - 1);
					db.execSQL(sqlUpdate);
				}
			}
			br.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
