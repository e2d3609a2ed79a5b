/*
 * Gathers device and app data for a cleaning tool and acts on it: memory and storage totals,
 * per-package cache sizes, running processes grouped by package, and receivers of the
 * boot-completed broadcast. Cache sizes and cache clearing call hidden PackageManager methods by
 * reflection, and their results arrive later on observer callbacks; getTotalCache polls the shared
 * count that mStatsObserver raises. getUserProcessInfo returns the user process list and, as a
 * side effect, rebuilds the sysProcessList field that getSysProcessInfo hands out.
 * killBackgroundProcess uses a root shell when RootUtil reports root and the ActivityManager
 * otherwise, while setComponentEnabled always runs pm through su.
 */
package cn.jalmevex.qingdaofu.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.info.BroadcatAppInfo;
import cn.jalmevex.qingdaofu.service.info.ProcessInfo;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.Constants;
import cn.jalmevex.qingdaofu.util.RootUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OptiSystemUtil {
	private static final String TAG = "OptiSystemUtil";

	private Context mContext;
	private ActivityManager mActivityManager;
	private PackageManager mPackageManager = null;
	/**
	 * Stays null until getUserProcessInfo first runs, and each later run replaces it; holds the
	 * processes not collected into the user list.
	 */
	private List<ProcessInfo> sysProcessList;
	/**
	 * Running sum of cacheSize from every stats callback since getTotalCache last reset it.
	 */
	public long totalCacheSize = 0;
	/**
	 * Number of stats callbacks received; it is volatile because the observer thread raises it
	 * while getTotalCache polls it.
	 */
	public volatile int count = 0;
	/**
	 * Cache size from the most recent callback only, so with several queries in flight it belongs
	 * to whichever package answered last.
	 */
	public long appCacheSize = 0;
	/**
	 * Cleared by each queryPkgCacheSize call and set by the callback, letting a caller see that an
	 * answer has arrived since the last query.
	 */
	public boolean app_flag = false;

	/**
	 * Keeps the context and looks up both system services once, so every later method shares them.
	 */
	public OptiSystemUtil(Context context) {
		this.mContext = context;
		this.mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		this.mPackageManager = context.getPackageManager();
	}

	/**
	 * 获取所有安装的app
	 */
	public List<PackageInfo> getAllApps() {
		return mPackageManager.getInstalledPackages(0);
	}
	
	/**
	 * 获取ram可用内存大小
	 */
	public long getRamFreeMemSize(){
		// The free-memory figure counts cached memory as available, so it is the sum of the
		// reader's free and cached sizes.
		MemInfoReader miReader = new MemInfoReader();
		miReader.readMemInfo();
		return miReader.getFreeSize() + miReader.getCachedSize();
	}
	
	/**
	 * 获取ram总内存大小
	 */
	public long getRamTotalMemSize(){
		MemInfoReader miReader = new MemInfoReader();
		miReader.readMemInfo();
		return miReader.getTotalSize();
	}
	
	/**
	 * 获取ram可用内存大小
	 */
	public long getRamAvailMemSize() {
		// Asks the ActivityManager rather than MemInfoReader, so its figure can differ from
		// getRamFreeMemSize.
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}

	/**
	 * 获取手机内部存储大小
	 */
	public long getDataDirectorySize(){
		File tmpFile = Environment.getDataDirectory();
		if (tmpFile == null) {
			return 0;
        }
		String strDataDirectoryPath = tmpFile.getPath();  
        // StatFs reports the whole data partition, so the result is its total capacity, not its
        // free space.
        StatFs statFs = new StatFs(strDataDirectoryPath);
        long blockSize = statFs.getBlockSize();  
        long blockCount = statFs.getBlockCount();  
        // Both factors are long before multiplying, so a partition of 1,000,000 blocks of 4096
        // bytes yields 4,096,000,000 without int overflow.
        return  blockSize*blockCount;  
	} 
	
	public long getTotalCache() {
		// Reset before querying because mStatsObserver only ever adds to this total and count.
		totalCacheSize = 0;
		count = 0;
		// The return value is the number of packages queried, which is how many callbacks the wait
		// below expects.
		int total = queryToatalCache();
		// The sizes answer later on another thread, so this waits (off the main thread) until
		// every queried package has answered.
		while (count < total) {
			// The loop ends only once count reaches total, so it depends on exactly one callback
			// arriving for each queried package.
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return totalCacheSize;
	}
	
	public int queryToatalCache() {
		if (mPackageManager == null)
			mPackageManager = mContext.getPackageManager();

		// The flags also include packages that were uninstalled but kept their data, and every
		// returned package is queried.
		List<ApplicationInfo> apps = mPackageManager
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES
						| PackageManager.GET_ACTIVITIES);

		for (ApplicationInfo info : apps) {
			String pkgName = info.packageName;
			try {
				// Each call only starts an asynchronous query; the size arrives later through
				// mStatsObserver.
				queryPkgCacheSize(pkgName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The caller waits for this many callbacks, including packages whose query threw above.
		return apps.size();
	}
	
	public void queryPkgCacheSize(String pkgName) {
		app_flag = false;
		if (TextUtils.isEmpty(pkgName))
			return;

		try {
			String strGetPackageSizeInfo = "getPackageSizeInfo";
			// getPackageSizeInfo(String, IPackageStatsObserver) is not public API, so it is found
			// by reflection at runtime; any failure, including a missing method, is logged and the
			// package gets no callback.
			Method getPackageSizeInfo = mPackageManager.getClass().getMethod(
					strGetPackageSizeInfo, String.class, IPackageStatsObserver.class);
			getPackageSizeInfo.invoke(mPackageManager, pkgName, mStatsObserver);
		} catch (Exception ex) {
			Log.wtf(TAG, "queryPkgSize()-->NoSuchMethodException");
			ex.printStackTrace();
		}
	}
	
	/**
	 * A single observer serves every query, so all packages add into the same totalCacheSize and
	 * count.
	 */
	public IPackageStatsObserver.Stub mStatsObserver = new IPackageStatsObserver.Stub() {
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {

			// Adds to the total before raising count, so a poller that sees the new count also has
			// this package's size included.
			totalCacheSize += pStats.cacheSize;
			appCacheSize = pStats.cacheSize;
			count++;
			app_flag = true;
		}

	};
	
	/**
	 * 获取用户正在运行进程
	 */
	public List<ProcessInfo> getUserProcessInfo(){
    	List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
    	// Rebuilt on every call, so getSysProcessInfo afterwards reflects this latest scan.
    	sysProcessList = new ArrayList<ProcessInfo>();
		List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();
		PackageManager pm = mContext.getPackageManager();
		OptiClearSystemService optiClearSystemService = new OptiClearSystemService();
		// With no extra argument this loads the list that keeps processes out of the user list;
		// the "0" list below filters the other list.
		List<String> filterStrList = optiClearSystemService.getFilterApp(mContext);
		List<String> sysFilterStrList = optiClearSystemService.getFilterApp(mContext,"0");
		List<String> list_tmp = new ArrayList<String>();
		List<String> list_tmp_sys = new ArrayList<String>();
		for(ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessList){
			ApplicationInfo app_info;
			String app_name;
			int pid = appProcessInfo.pid;
			int uid = appProcessInfo.uid;
			String processName = appProcessInfo.processName; 
			int[] myMempid = new int[] { pid };  
			// Queries one pid at a time, so index 0 is that process's PSS in KB.
			Debug.MemoryInfo[] memoryInfo = mActivityManager.getProcessMemoryInfo(myMempid);
			int memSize = memoryInfo[0].getTotalPss();
			String pkgName;
			// A process name such as "com.example.app:remote" maps to the package
			// "com.example.app"; a name without a colon is used whole.
			if(processName.indexOf(":")>-1){
				pkgName = processName.substring(0,processName.indexOf(":"));
			}else{
				pkgName = processName;
			}
			if(!CommonService.filterPackageName(filterStrList, processName)){
				/*判断该应用是否存在于PackageManager*/
				try {  
					app_info = pm.getApplicationInfo(pkgName, 0);  
                } catch (PackageManager.NameNotFoundException e) {  
                	// Processes whose package is unknown to the PackageManager are left out of
                	// both lists.
                	continue;  
                }  
				Drawable icon = app_info.loadIcon(pm);
				app_name = app_info.loadLabel(pm).toString();
				//非系统进程列表
				if(!app_info.sourceDir.startsWith("/system")){
					// A second process of an already collected package is merged into its entry
					// rather than listed again.
					if(list_tmp.contains(pkgName)) {
						List<ProcessInfo> processInfoList_tmp = new ArrayList<ProcessInfo>();
						ProcessInfo processInfo_tmp;
						String pkgName_tmp;
						List<Integer> pid_tmp;
						List<Integer> uid_tmp;
						List<String> processName_list_tmp;
						int memSize_tmp;
						// The list is rebuilt in its original order; only the matching entry
						// changes, gaining the pid, uid and process name and adding the PSS, so
						// processes of 10,000 KB and 5,000 KB give one entry of 15,000 KB.
						for(int k=0; k<processInfoList.size(); k++) {
							processInfo_tmp = processInfoList.get(k);
							pkgName_tmp = processInfo_tmp.getPkgName();
							pid_tmp = processInfo_tmp.getPid();
							uid_tmp = processInfo_tmp.getUid();
							processName_list_tmp = processInfo_tmp.getProcessName_list();
							memSize_tmp = processInfo_tmp.getMemSize();
							if(pkgName_tmp.equals(pkgName)){
								pid_tmp.add(pid);
								processInfo_tmp.setPid(pid_tmp);
								uid_tmp.add(uid);
								processInfo_tmp.setUid(uid_tmp);
								memSize_tmp = memSize_tmp + memSize;
								processInfo_tmp.setMemSize(memSize_tmp);
								processName_list_tmp.add(processName);
								processInfo_tmp.setProcessName_list(processName_list_tmp);
							}
							processInfoList_tmp.add(processInfo_tmp);
						}
						processInfoList.clear();
						processInfoList.addAll(processInfoList_tmp);
					}else {
						List<Integer> pidList = new ArrayList<Integer>();
						pidList.add(pid);
						List<Integer> uidList = new ArrayList<Integer>();
						uidList.add(uid);
						List<String> processNameList = new ArrayList<String>();
						processNameList.add(processName);
						ProcessInfo processInfo = new ProcessInfo();
						processInfo.setPid(pidList);
						processInfo.setUid(uidList);
						processInfo.setMemSize(memSize);
						processInfo.setProcessName_list(processNameList);
						processInfo.setPkgName(pkgName);
						processInfo.setIcon(icon);
						processInfo.setName(app_name);
						// Type "1" marks entries of the user list; entries of the other list get
						// "0".
						processInfo.setType("1");
						list_tmp.add(pkgName);
						processInfoList.add(processInfo);
					}
				}
			}
			
			//系统3方进程列表,去除同名子进程
			if (!list_tmp.contains(pkgName)
					&& !CommonService.filterPackageName(sysFilterStrList, processName)) {
				try {  
					app_info = pm.getApplicationInfo(pkgName, 0);  
                } catch (PackageManager.NameNotFoundException e) {  
                	continue;  
                }  
				Drawable icon = app_info.loadIcon(pm);
				app_name = app_info.loadLabel(pm).toString();
				// Keyed by package name, so sub-processes of a package already listed here are
				// merged the same way as in the user list.
				if(!list_tmp_sys.contains(pkgName)) {
					ProcessInfo processInfo = new ProcessInfo();
					List<Integer> pidList = new ArrayList<Integer>();
					pidList.add(pid);
					processInfo.setPid(pidList);
					List<Integer> uidList = new ArrayList<Integer>();
					uidList.add(uid);
					processInfo.setUid(uidList);
					processInfo.setMemSize(memSize);
					List<String> processNameList =new ArrayList<String>();
					processNameList.add(processName);
					processInfo.setProcessName_list(processNameList);
					processInfo.setPkgName(pkgName);
					processInfo.setIcon(icon);
					processInfo.setName(app_name);
					processInfo.setType("0");
					list_tmp_sys.add(pkgName);
					sysProcessList.add(processInfo);
				} else {
					List<ProcessInfo> processInfoList_tmp = new ArrayList<ProcessInfo>();
					ProcessInfo processInfo_tmp;
					String pkgName_tmp;
					List<Integer> pid_tmp;
					List<Integer> uid_tmp;
					int memSize_tmp;
					List<String> processName_list_tmp;
					for (int k = 0; k < sysProcessList.size(); k++) {
						processInfo_tmp = sysProcessList.get(k);
						pkgName_tmp = processInfo_tmp.getPkgName();
						pid_tmp = processInfo_tmp.getPid();
						uid_tmp = processInfo_tmp.getUid();
						memSize_tmp = processInfo_tmp.getMemSize();
						processName_list_tmp = processInfo_tmp.getProcessName_list();
						if (pkgName_tmp.equals(pkgName)) {
							pid_tmp.add(pid);
							processInfo_tmp.setPid(pid_tmp);
							uid_tmp.add(uid);
							processInfo_tmp.setUid(uid_tmp);
							memSize_tmp = memSize_tmp + memSize;
							processInfo_tmp.setMemSize(memSize_tmp);
							processName_list_tmp.add(processName);
							processInfo_tmp.setProcessName_list(processName_list_tmp);
						}
						processInfoList_tmp.add(processInfo_tmp);
					}
					sysProcessList.clear();
					sysProcessList.addAll(processInfoList_tmp);
				}
			}
		}
		
		return processInfoList;
    }
	
	/**
	 * 获取系统行程
	 */
	public List<ProcessInfo> getSysProcessInfo(){
		// Only scans when no list exists yet; to refresh, call getUserProcessInfo.
		if(sysProcessList == null){
			getUserProcessInfo();
		}
    	return sysProcessList;
    }

	/** 查询进程占用的内存 */
	public static int[] getRunningAppRam(
			final ActivityManager activityManager, final int[] pids) {
		Debug.MemoryInfo[] memoryInfos = activityManager
				.getProcessMemoryInfo(pids);
		int[] pss = new int[memoryInfos.length];
		// Entry i holds the PSS in KB of the pid at index i of pids.
		for (int i = 0; i < memoryInfos.length; i++)
			pss[i] = memoryInfos[i].getTotalPss();
		return pss;
	}
	
	
	/**
	 * 清理后台进程
	 */
	public int killBackgroundProcess(List<ProcessInfo> processInfoList){
		int processCount = 0;
		/*判断是否获取root权限*/
		boolean haveRoot = RootUtil.haveRoot();
		// Without root each process name of each entry goes to killBackgroundProcesses, and the
		// count rises per non-null entry whatever the outcome.
		if(!haveRoot){
			
			for(int i=0; i<processInfoList.size(); i++){
				ProcessInfo info = processInfoList.get(i);
				if(null != info){
					List<String> processName_list = info.getProcessName_list();
					for(int k=0; k<processName_list.size(); k++){
						String processName = processName_list.get(k);
						if(null == processName || processName.length() <= 0){
							continue;
						}
						mActivityManager.killBackgroundProcesses(processName);	
					}
					processCount++;
				}
			}
			
			return processCount;
		}
		
		boolean flag = false;
		// Reuses op2.jar from the app's files directory when present; otherwise copies it from the
		// raw resource, and a failed copy makes the method return 0.
		File cmdFile = mContext.getFileStreamPath("op2.jar");
		if (cmdFile != null && cmdFile.exists()) {
			flag = true;
		} else {
			StringBuilder filePath = new StringBuilder();
			filePath.append(Constants.FILE_PATH).append("/op2.jar");
			flag = CommonUtil.copyFile(mContext, R.raw.op2, filePath.toString());
		}

		if(flag){
			StringBuffer command = new StringBuffer();
			command.append("#!/system/bin/sh ").append("\n");
			// The CLASSPATH always points at the getFileStreamPath location, even when the jar was
			// just copied to the Constants.FILE_PATH path.
			command.append("export CLASSPATH=" + cmdFile.getAbsolutePath());
			command.append("\n");
			for(int i=0; i<processInfoList.size(); i++){
				ProcessInfo info = processInfoList.get(i);
				if(null != info){
					// One command line per non-null entry, passing its package name.
					command.append("/system/bin/app_process /system/bin com.fractalist.mobile.LFS -fs "+info.getPkgName());
					command.append("\n");
				}
				
			}
            System.out.println("command----" + command.toString());
            // All lines run in a single root shell; a non-zero exit code returns 0 because
            // processCount has not been raised yet.
            int retCode = RootUtil.execRootCmd(command.toString());
            
            if (retCode != 0) {
                Log.v(TAG, "kill failure, retCode=" + retCode);
                return processCount;
            }
            // On success every entry counts, including null ones that produced no command.
            processCount = processInfoList.size();
            return processCount;
		}		
		return 0;
	}
	
	
	/**
	 * 获取开机广播列表
	 */
	public List<ResolveInfo> getAllBroadcatList(){
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // GET_DISABLED_COMPONENTS keeps receivers that are currently disabled in the result.
        return mPackageManager.queryBroadcastReceivers(intent,PackageManager.GET_DISABLED_COMPONENTS);
    }
	public List<ResolveInfo> getEnabledBroadcatList(){
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Without the disabled-components flag, disabled receivers are left out, so this lists
        // only enabled ones; GET_SIGNATURES only adds signature data.
        return mPackageManager.queryBroadcastReceivers(intent,PackageManager.GET_SIGNATURES);
    }
	
	/**
	 * 获取用户开机广播列表
	 */
	public List<BroadcatAppInfo> getUserBroadcatList(){
		List<ResolveInfo> resolveInfoList = getAllBroadcatList();
    	List<BroadcatAppInfo> broadcatAppInfoList = new ArrayList<BroadcatAppInfo>();
    	List<String> sourceDir_user = new ArrayList<String>();
    	OptiClearSystemService optiClearSystemService = new OptiClearSystemService();
    	List<String> filterList = optiClearSystemService.getFilterApp(mContext,"2");
    	for(int i=0; i<resolveInfoList.size(); i++){
    		BroadcatAppInfo broadcatAppInfo;
    		ResolveInfo resolveInfo = resolveInfoList.get(i);
    		// The apk path decides user versus system: anything under /system is skipped.
    		ApplicationInfo appinfo = resolveInfo.activityInfo.applicationInfo;  
    		if(!appinfo.sourceDir.startsWith("/system")){
    			String sourceDir = appinfo.sourceDir;
    			String pkg_name = appinfo.packageName;
    			// Keyed by sourceDir, so only the first boot receiver of each app is reported,
    			// even when it has several.
    			if(!sourceDir_user.contains(sourceDir)){
    				broadcatAppInfo = new BroadcatAppInfo();
    				broadcatAppInfo.setResolveInfo(resolveInfo);
    				ComponentName mComponentName = new ComponentName(resolveInfo.activityInfo.packageName,  
                    							resolveInfo.activityInfo.name);
    				// The stored status is the PackageManager state as a string, for example "0"
    				// default, "1" enabled or "2" disabled.
    				int status = mPackageManager.getComponentEnabledSetting(mComponentName);
    				broadcatAppInfo.setStatus(String.valueOf(status));
    				// Apps named in the "2" filter list are flagged as safe; the rest are not.
    				if(filterList.contains(pkg_name)){
    					broadcatAppInfo.setSafeStatus(true);
    				}else{
    					broadcatAppInfo.setSafeStatus(false);
    				}
    				broadcatAppInfoList.add(broadcatAppInfo);
    				sourceDir_user.add(sourceDir);
    			}
    		}
    	}
        return broadcatAppInfoList;
    }
	
	
	/**
	 * 获取用户开机广播列表
	 */
	public List<ResolveInfo> getUserEnableBroadcatList(){
		// Same per-app reduction as getUserBroadcatList, but over enabled receivers only and with
		// no filter or status.
		List<ResolveInfo> resolveInfoList = getEnabledBroadcatList();
    	List<ResolveInfo> resolveInfoList_user = new ArrayList<ResolveInfo>();
    	List<String> sourceDir_user = new ArrayList<String>();
    	for(int i=0; i<resolveInfoList.size(); i++){
    		ResolveInfo resolveInfo = resolveInfoList.get(i);
    		ApplicationInfo appinfo = resolveInfo.activityInfo.applicationInfo;  
    		if(!appinfo.sourceDir.startsWith("/system")){
    			String sourceDir = appinfo.sourceDir;
    			if(!sourceDir_user.contains(sourceDir)){
    				resolveInfoList_user.add(resolveInfo);
    				sourceDir_user.add(sourceDir);
    			}
    		}
    	}
        return resolveInfoList_user;
    }

	
	public void setUserEnableBroadcat(ResolveInfo resolveInfo){
		// This single-argument form always disables.
		setComponentEnabled(resolveInfo,false);
	}
	
	public void setUserEnableBroadcat(ResolveInfo resolveInfo, boolean enabled){
		setComponentEnabled(resolveInfo,enabled);
	}
	
	public void setUserEnableBroadcatList(List<ResolveInfo> resolveInfoList){
		for(int i=0; i<resolveInfoList.size(); i++){
    		ResolveInfo resolveInfo = resolveInfoList.get(i);
    		// Disables each receiver given, with no /system check, and ignores each result.
    		setComponentEnabled(resolveInfo,false);
    	}
	}
	/**
	 * 禁用应用的广播
	 */
	public void setUserEnableBroadcatList(){
    	// Unlike getUserEnableBroadcatList this does not reduce to one receiver per app, so every
    	// enabled boot receiver of each non-/system app is disabled.
    	List<ResolveInfo> resolveInfoList = getEnabledBroadcatList();
    	for(int i=0; i<resolveInfoList.size(); i++){
    		ResolveInfo resolveInfo = resolveInfoList.get(i);
    		ApplicationInfo appinfo = resolveInfo.activityInfo.applicationInfo;  
    		if(!appinfo.sourceDir.startsWith("/system")){
    			setComponentEnabled(resolveInfo,false);
    		}
    	}
    }
	
	
	/**
     * 清理内部存储
     */
    
    public void clearCache() {
        try {
        	if (mPackageManager == null)
				mPackageManager = mContext.getPackageManager();
			String methodName = "freeStorageAndNotify";
        	// freeStorageAndNotify(long, IPackageDataObserver) is hidden API, so it is looked up
        	// by reflection and any failure is only printed.
        	Class<?>[] parameterTypes = {long.class,
		          IPackageDataObserver.class
		          };
            Method clearCache= mPackageManager.getClass().getMethod(methodName,parameterTypes);
            Long freeStorageSize = getDataDirectorySize();//读出要清理多少数据到长整型中。
            // Passing the full data-partition size asks the system to free as much cache as it
            // can; the observer does nothing, so the method returns without waiting for the
            // result.
            clearCache.invoke(mPackageManager,freeStorageSize,new IPackageDataObserver.Stub() {
               @Override

               public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
               }
            });
        } catch (Exception e) {
        e.printStackTrace();
        }
    }
    
    /**
     * 清理最近打开应用的缓存
     */
    
    public void deleteAppCacheFiles(String pkg) {
        try {
        	if (mPackageManager == null)
				mPackageManager = mContext.getPackageManager();
			String methodName = "deleteApplicationCacheFiles";
        	// Looks up the hidden deleteApplicationCacheFiles(String, IPackageDataObserver) method
        	// by reflection; a failure is only printed.
        	Class<?>[] parameterTypes = {String.class,
		          IPackageDataObserver.class
		          };
            Method clearCache= mPackageManager.getClass().getMethod(methodName,parameterTypes);
            // Clears the cache of the one package named, and the empty observer means the method
            // does not wait for it.
            clearCache.invoke(mPackageManager,pkg,new IPackageDataObserver.Stub() {
               @Override

               public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
               }
            });
        } catch (Exception e) {
        e.printStackTrace();
        }
    }
    
    public boolean setComponentEnabled(ResolveInfo resolveInfo,boolean enabled){
        Process process = null;  
        DataOutputStream dos = null;  
        boolean ret = false;  
        String pkg = resolveInfo.activityInfo.packageName;  
        String cls = resolveInfo.activityInfo.name;  
        // quote the component so the root shell treats it as a single argument
        String component = "'" + (pkg + "/" + cls).replace("'", "'\\''") + "'";
        try { 
            // Commands are written to the stdin of su, so the method works only where su exists
            // and grants root.
            process = Runtime.getRuntime().exec("su");  
            dos = new DataOutputStream(process.getOutputStream());  
            String command = "export LD_LIBRARY_PATH=/vendor/lib:/system/lib  \n";  
            dos.flush();  
            // The library path is exported first so that pm, started from this shell, can load the
            // system libraries.
            dos.writeBytes(command);  
           if(enabled){
        	    command = "pm enable " + component + " \n";
           }else{
        	   command = "pm disable " + component + " \n";
           }
            dos.writeBytes(command);  
            // exit makes the shell finish, so waitFor below can return.
            dos.writeBytes("exit \n");  
            dos.flush();  
            try {  
                process.waitFor();  
            } catch (InterruptedException ex) {  
                ex.printStackTrace();  
            }  
            
            // Succeeds only when the shell exits with 0, which is the exit code of the last
            // command run; an IOException leaves it false.
            if(process.exitValue() == 0) ret = true;  
        } catch (IOException e) {
            e.printStackTrace();
        }finally {  
            // Both cleanups run on every path so the su process and its stream do not outlive the
            // call.
            if(dos != null) {  
                try {  
                    dos.close();  
                } catch (IOException ex) {  
                    ex.printStackTrace();  
                }  
            }  
            if(process != null) process.destroy();  
        }  
        return ret;  
    }  
	
	
}
