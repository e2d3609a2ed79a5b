/*
 * Wraps package-manager work on installed apps: listing user and system packages, deciding whether
 * an app can move between internal and external storage, moving it with a root shell script,
 * uninstalling it in several ways, and measuring its size. A static initializer reads platform
 * constants by reflection once, and check compares installLocation values against them. getPkgSize
 * only starts a size query. The answer arrives later in mStatsObserver, which writes app_size and
 * then sets flag, so callers poll flag after calling getPkgSize. deleteSystemAppRoot backs up the
 * APK and tries a normal uninstall. If the package is still there, it removes it again or deletes
 * its files under /system as root.
 */
package cn.jalmevex.qingdaofu.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.Constants;
import cn.jalmevex.qingdaofu.util.RootUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AppMgrUtil {
	/**
	 * These stay 0 unless the static block fills them. All lookups share one try, so a throw at
	 * any lookup leaves that field and every later one at 0.
	 */
	private static int FLAG_FORWARD_LOCK = 0;
	private static int FLAG_EXTERNAL_STORAGE = 0;
	private static int INSTALL_LOCATION_PREFER_EXTERNAL = 0;
	private static int INSTALL_LOCATION_AUTO = 0;
	private static int INSTALL_LOCATION_UNSPECIFIED = 0;
	private static int APP_INSTALL_EXTERNAL = 0;
	/**
	 * This is the device-wide default install location from the package manager service. check
	 * compares it with APP_INSTALL_EXTERNAL for apps that declare no preference.
	 */
	private static int getInstallLocation = 0;
	static {
		try {
			Class applicationInfoClass = Class
					.forName("android.content.pm.ApplicationInfo");
			// Field.getInt ignores its object argument for a static field, so passing the Class
			// object works.
			FLAG_FORWARD_LOCK = applicationInfoClass.getField(
					"FLAG_FORWARD_LOCK").getInt(applicationInfoClass);
			FLAG_EXTERNAL_STORAGE = applicationInfoClass.getField(
					"FLAG_EXTERNAL_STORAGE").getInt(applicationInfoClass);

			Class packageInfoClass = Class
					.forName("android.content.pm.PackageInfo");
			INSTALL_LOCATION_PREFER_EXTERNAL = packageInfoClass.getField(
					"INSTALL_LOCATION_PREFER_EXTERNAL").getInt(packageInfoClass);
			INSTALL_LOCATION_AUTO = packageInfoClass.getField(
					"INSTALL_LOCATION_AUTO").getInt(packageInfoClass);
			INSTALL_LOCATION_UNSPECIFIED = packageInfoClass.getField(
					"INSTALL_LOCATION_UNSPECIFIED").getInt(packageInfoClass);

			Class packageHelperClass = Class
					.forName("com.android.internal.content.PackageHelper");
			APP_INSTALL_EXTERNAL = packageHelperClass.getField(
					"APP_INSTALL_EXTERNAL").getInt(packageHelperClass);
			Class<?> activityThreadClazz = Class
					.forName("android.app.ActivityThread");
			Class<?> iPMClazz = Class.forName("android.content.pm.IPackageManager");
			// getPackageManager is static, so the receiver argument is ignored. The result is the
			// IPackageManager object that getInstallLocation is invoked on.
			Object currentActivityThread = activityThreadClazz.getMethod(
					"getPackageManager").invoke(activityThreadClazz.getClass());
			getInstallLocation = (Integer) iPMClazz.getMethod(
					"getInstallLocation").invoke(currentActivityThread);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private PackageManager pm = null;
	private ActivityManager mActivityManager;
	/**
	 * Both fields are volatile because mStatsObserver writes them on a binder thread while the
	 * caller's thread polls them.
	 */
	public volatile long app_size = 0;
	public volatile boolean flag = false;
	private Context mContext;
	/**
	 * Caches the PackageManager and ActivityManager. Every method below uses pm, so the context
	 * must stay valid for this object's life.
	 */
	public AppMgrUtil(Context context) {
		mContext = context;
		pm = context.getPackageManager();
		mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	
	/**
	 * 获取应用可移动的主方法
	 * @param info
	 * @return -1 不可移动，0 可移至SD卡，1 可移回手机内存
	 */
	@SuppressLint("NewApi")
	public int checkMove(ApplicationInfo info) {
		int flag = -1;
		try {
			Class enviromentClazz = Class.forName("android.os.Environment");
			// When external storage is emulated on internal flash, moving gains nothing, so -1 is
			// returned without checking the app. If the reflective call throws, flag also stays
			// -1.
			boolean isSdCardEmulate = (Boolean) enviromentClazz.getMethod("isExternalStorageEmulated").invoke(enviromentClazz.getClass());
			if (isSdCardEmulate) {
				flag = -1;
			} else {
				if (check(info)) {
					// Example: on non-emulated storage, an app installed on external storage
					// passes check through its FLAG_EXTERNAL_STORAGE bit and gets 1, meaning it
					// can move back.
					if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
						flag = 1;
					} else {
						flag = 0;
					}
				} else {
					flag = -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/*
	 * 是否支持移动
	 */
	private boolean check(ApplicationInfo info) {
			boolean canBe = false;
			int installLocation = 0;
			try {
				// installLocation is read from the hidden field. If the lookup fails, it stays 0
				// and is compared as 0 below.
				installLocation = info.getClass().getDeclaredField("installLocation").getInt(info);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			// An app already on external storage always counts as movable, because it can be moved
			// back.
			if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				canBe = true;
			} else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				if (installLocation == INSTALL_LOCATION_PREFER_EXTERNAL || installLocation == INSTALL_LOCATION_AUTO) {
					canBe = true;
				} else if (installLocation == INSTALL_LOCATION_UNSPECIFIED) {
					// An app with no declared preference follows the device default read in the
					// static block.
					if (getInstallLocation == APP_INSTALL_EXTERNAL) {
						canBe = true;
					}
				}
			}
			return canBe;
	}
		
	/**
	 * Writes an interface token and the service name into a parcel and sends transaction code 2 to
	 * the binder from getServiceLookupBinder. The binder in the reply is returned.
	 */
	public IBinder getBinder(String serviceName) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken("android.os.bp");
		data.writeString(serviceName);
		try {
			getServiceLookupBinder().transact(2, data, reply, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		IBinder ibinder = reply.readStrongBinder();
		// The reply must be read before recycling. Both parcels go back to the pool only after the
		// binder is taken out.
		reply.recycle();
		data.recycle();
		return ibinder;
	}

	public IBinder getServiceLookupBinder() {
		IBinder ibinder = null;
		try {
			// Loads the hidden ServiceManager through the context class loader without
			// initializing it. Its static getService is then called with a fixed name. The result
			// is null if any reflection step throws.
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager", false, Thread.currentThread()
							.getContextClassLoader());
			Method getIBinderServiceMethod = serviceManagerClass.getMethod("getService", String.class);
			ibinder = (IBinder) getIBinderServiceMethod.invoke(serviceManagerClass, "bp8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ibinder;
	}
	
	@SuppressWarnings("rawtypes")
	public Object getPackageManagerProxy() {
		Object proxy = null;
		try {
			IBinder ibinder = getBinder("package");
			// Turns the binder for "package" into an IPackageManager proxy through
			// Stub.asInterface. It returns null on any failure.
			Class stubClass = Class.forName("android.content.pm.IPackageManager$Stub");
			Method asInterfaceMethod = stubClass.getMethod("asInterface",new Class[] { IBinder.class });
			proxy = asInterfaceMethod.invoke(null, new Object[] { ibinder });

		} catch (Exception e) {
			e.printStackTrace();
		}
		return proxy;
	}
	
	public int movePackage(String sPackageName, int moveFlags) {
		int exitValue = -1;
		String jarFileStr = Constants.FILE_PATH + "/op2.jar";
		// The jar is copied from the raw resource only when it is not already in the app's files
		// directory. The flag says whether a usable copy exists.
		File jarFile = mContext.getFileStreamPath("op2.jar");
        boolean flag = false;
        if (jarFile != null && jarFile.exists()) {
        	flag = true;
        } else {
        	flag = CommonUtil.copyFile(mContext, R.raw.op2, jarFileStr);
        }
		if(flag) {
			String moveOption = "";
	    	String pkgName = sPackageName;
			// moveFlags 1 gives -movemem and 2 gives -movesd. Any other value passes an empty
			// option. Example: movePackage("a.b", 2) runs "... -movesd a.b".
			if(moveFlags == 1) {
				moveOption = "-movemem";
			} else if(moveFlags == 2) {
				moveOption = "-movesd";
			}
			String jarPath = jarFile.getAbsolutePath();
	    	StringBuffer sbf = new StringBuffer();
	        sbf.append("#!/system/bin/sh "); 
	        sbf.append("\n");
	        sbf.append("export CLASSPATH="+jarPath);
	        sbf.append("\n");
	        sbf.append("/system/bin/app_process /system/bin com.fractalist.mobile.LFS "+moveOption+" "+pkgName);
	        sbf.append("\n");
	        // Returns the root shell's exit value. It stays -1 when the jar could not be provided.
	        exitValue = RootUtil.execRootCmd(sbf.toString());
	        System.out.println("exitValue----"+exitValue);
		}
		return exitValue;
    }
	
	/*
	 * 删除非系统应用
	 */
	public void deleteApp(String package_name) {
		// Opens the system uninstall confirmation and returns at once. The outcome is never
		// reported back to this class.
		Uri packageURI = Uri.parse("package:" + package_name);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		mContext.startActivity(uninstallIntent);
	}
	
	public IPackageStatsObserver.Stub mStatsObserver = new IPackageStatsObserver.Stub() {
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {
			// Sums the three sizes, for example cache 1000 + code 5000 + data 2000 = 8000. The
			// succeeded argument is ignored. app_size is written before flag, so a reader that
			// sees flag true also sees the sum.
			app_size = pStats.cacheSize + pStats.codeSize + pStats.dataSize;
			flag = true;
		}
	};
	
	/*
	 * 删除非系统应用 使用Root权限
	 */
	public int deleteAppRoot(String package_name) {
		int exitValue = -1;
		// Runs the package manager's uninstall command through the root shell and returns its exit
		// value.
		String command ="pm uninstall " + package_name;
		exitValue = RootUtil.execRootCmd(command);
		Log.v("AppMgrUtil" , "command=" + command) ;
		return exitValue;
	}
	
	/*
	 * 删除系统应用 使用Root权限
	 */
	public int deleteSystemAppRoot(PackageInfo info) {
		ApplicationInfo appInfo = info.applicationInfo;
		String package_name = appInfo.packageName;
		int exitValue = -1;
		String orig_path = appInfo.sourceDir;
		// The APK is backed up before anything is removed.
		CommonUtil.backup(orig_path, Constants.BACKUP_SYSAPP_PATH);
		int uninstallResult = deleteAppRoot(package_name);
		try {
			// If the package manager still knows the package after the uninstall, its source path
			// decides what happens next.
			ApplicationInfo tempinfo = pm.getApplicationInfo(package_name, 0);
			if(tempinfo != null) {
				String sourceDir = tempinfo.sourceDir;
				// The odex path comes from swapping the extension, for example /system/app/Foo.apk
				// becomes /system/app/Foo.odex. Only files that exist get an rm command.
				String odex_path = sourceDir.replace(".apk", ".odex");
				// A package that is still present outside /system gets a second root uninstall.
				// Its result becomes the return value.
				if(!sourceDir.startsWith("/system")) {
					exitValue = deleteAppRoot(package_name);
				} else {
					File apkFile = new File(sourceDir);
					File odexFile = new File(odex_path);
					List<String> commandList = new ArrayList<String>();
					if(apkFile.exists()) {
						commandList.add("rm -r " + sourceDir);
					}
					if(odexFile.exists()) {
						commandList.add("rm -r " + odex_path);
					}
					exitValue = RootUtil.execRootCmd(commandList);
					// Only a non-zero exit from the removal commands reaches deleteBackupFile.
					if(exitValue != 0) {
						CommonUtil.deleteBackupFile(sourceDir);
					}
				}
			} else {
				exitValue = uninstallResult;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// pm no longer knows the package, so the uninstall's own result stands.
			exitValue = uninstallResult;
		}
		return exitValue;
	}
	
	public List<PackageInfo> getAppList() {
		return pm.getInstalledPackages(0);
	}
	
	/**
	 * 获取用户应用的所有应用信息。
	 */
	public List<PackageInfo> getAllUserApps() {
		String pkgName = mContext.getPackageName();
        List<PackageInfo> apps = new ArrayList<PackageInfo>();
        List<PackageInfo> paklist = pm.getInstalledPackages(0);
        for(int i=0; i < paklist.size(); i++){
            PackageInfo pak = paklist.get(i);
            String packageName = pak.applicationInfo.packageName;
            // Masking with FLAG_SYSTEM yields 0 or the flag bit, so <=0 keeps only non-system
            // packages. This app's own package is skipped.
            if(((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <=0) && !pkgName.equals(packageName)){
                apps.add(pak);
            }
        }
        return apps;
	}
	
	/**
	 * 获取系统应用的所有应用信息。
	 */
	public List<PackageInfo> getAllSystemApps() {
        String pkgName = mContext.getPackageName();
        List<PackageInfo> apps = new ArrayList<PackageInfo>();
        List<PackageInfo> paklist = pm.getInstalledPackages(0);
        for(int i=0; i < paklist.size(); i++){
            PackageInfo pak = paklist.get(i);
            String packageName = pak.applicationInfo.packageName;
            // This is the complement of getAllUserApps, also leaving out this app. Updated system
            // apps still carry FLAG_SYSTEM and land here.
            if((((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)) && !pkgName.equals(packageName)){
                apps.add(pak);
            }
        }
        return apps;
	}
	
	public void getPkgSize(String pkgName) throws Exception{
		// flag is reset first so a result from an earlier call cannot be mistaken for this one.
		// For an empty name, it returns with flag still false.
		flag = false;
		if(TextUtils.isEmpty(pkgName)){
			return;
		}
		try {
			String strGetPackageSizeInfo = "getPackageSizeInfo";
			// Calls the hidden getPackageSizeInfo reflectively. The sizes arrive later through
			// mStatsObserver. Reflection errors are printed and rethrown to the caller.
			Method getPackageSizeInfo = pm.getClass().getMethod(strGetPackageSizeInfo,
					new Class[]{String.class,IPackageStatsObserver.class});
			getPackageSizeInfo.invoke(pm,new Object[]{pkgName,mStatsObserver});
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	public void installFiles(String sFilePath,String sPackageName) {
		File fileInstall = new File(sFilePath);
		Uri uri = Uri.fromFile(fileInstall);
	}
	
	public void uninstall(String sPackageName) { 
		if (TextUtils.isEmpty(sPackageName)) { 
			return; 
		} 
		// Calls the hidden deletePackage with flags 0. The result goes to mDeleteObserver, which
		// ignores it. Errors are printed and swallowed.
		try { 
			String deletePackage = "deletePackage";
			Method method = pm.getClass().getMethod(deletePackage, new Class[] {  String.class,IPackageDeleteObserver.class,  int.class }); 
			method.invoke(pm, new Object[] { sPackageName, mDeleteObserver, 0 }); 
		} catch (Exception ex) { 
			ex.printStackTrace();
		} 
	} 
	
	public void uninstall1() throws IllegalArgumentException,
	IllegalAccessException, InvocationTargetException,
	NoSuchMethodException, ClassNotFoundException { 
		// 删除回调 
		PackageDeleteObserver observer = new PackageDeleteObserver(); 
		// 反射获取PackageManager的字段
		Class<?> classType = Class.forName("android.content.pm.PackageManager"); 
		// 第三个参数是int类型 也就是   调用 deletePackage需要的参数   我们需要获取 
		Field[] fields = classType.getDeclaredFields(); 
		// code stays 0 when no declared field is named DONT_DELETE_DATA.
		int code = 0; 
		for (int i = 0; i < fields.length; i++) { 
			Field field = fields[i]; 
			if (field.getName().equals("DONT_DELETE_DATA")) { 
				code = (Integer) field.get(pm); 
			} 
		} 
		// 反射调用此方法 获取public abstract void deletePackage(String packageName,  IPackageDeleteObserver observer, int flags);  
		Method getDeleteInfo = pm.getClass().getDeclaredMethod(
				"deletePackage",
				new Class[] { String.class,
						IPackageDeleteObserver.class, int.class });
		// 执行删除  参数：包名 回调 类型值   
		getDeleteInfo.invoke(pm, "com.huz.alert", observer, code); 
	} 
	
	/**
	 * Both observers and PackageDeleteObserver have empty callbacks, so any result they receive is
	 * discarded.
	 */
	public IPackageDeleteObserver.Stub mDeleteObserver = new IPackageDeleteObserver.Stub() {
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
        }
    }; 
    public IPackageInstallObserver.Stub installObserver = new  IPackageInstallObserver.Stub() {
    	public void packageInstalled(String packageName, int returnCode) {
    	}
    };
    class PackageDeleteObserver extends IPackageDeleteObserver.Stub { 
    	public void packageDeleted(String packageName, int returnCode) throws RemoteException {
    	}
    } 

    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
}
