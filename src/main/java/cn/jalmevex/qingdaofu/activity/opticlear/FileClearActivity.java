/*
 * Scans external storage for five kinds of removable files: the thumbnail cache, .tmp files, empty
 * top-level folders, .apk files and .log files. It shows one list row per kind and deletes the
 * kinds the user selects. getFile starts two background threads: one collects installed package
 * names and walks the card recursively, the other lists the thumbnail folder and empty folders.
 * Each thread reports to the main-thread handler, with message 0 for path progress and messages 1
 * and 2 when it is done. fileTypeArr, fileTypeInfoArr, iconIdArr and statusCodeArr share row order
 * 0..4, and statusCodeArr is the selection state read by the adapter, the clear button and
 * FileClearAsyncTask. Rows, checkboxes and the clear button respond only after both scans report,
 * and after a clear the button becomes a back button.
 */
package cn.jalmevex.qingdaofu.activity.opticlear;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.ApkFileUtil;
import cn.jalmevex.qingdaofu.service.AppMgrUtil;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.info.ApkInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 文件清理页面
public class FileClearActivity extends Activity {
    private TextView file_info;
    private ListView file_listview;
    private Button   file_clear_bottom_btn;

    /**
     * Adapter over the five fixed rows; changes to fileTypeInfoArr or statusCodeArr appear on
     * screen only after notifyDataSetChanged is called on it.
     */
    private FileAdapter adapter;

    private ApkFileUtil apkFileUtil;
    private AppMgrUtil appMgrUtil;

    // 过滤目录
    private List<String> filterDir;
    /**
     * Regex patterns from filterMatches(), tested by isFilterMatches against every path the
     * recursive scan visits.
     */
    private List<String> filterMatches;

    // 手机SD卡目录
    private String sdcardPath;
    private String[] fileTypeArr     = null; // 文件类型
    /**
     * Row text per category, filled with a "checking" placeholder in init and replaced by the
     * handler and scanFinish; entries may hold font tags because getView renders them through
     * Html.fromHtml.
     */
    private List<String> fileTypeInfoArr = null; // 文件类型汇总信息

    /**
     * Filled on the scan thread before scanSdcard starts, so every APK found can be looked up here
     * by package name.
     */
    private List<String> installApps;     // 已安装的应用
    private List<String> emptyDirList;    // 空目录列表
    private List<String> dcimCacheList;   // 缩略图缓存列表
    private List<String> logFileList;     // 日志文件列表
    private List<String> tmpFileList;     // 临时文件列表

    private List<ApkInfo> apkList;        // APK文件列表

    /**
     * Byte totals summed during scanning and formatted with CommonUtil.convertStorage for the row
     * text; nothing lowers them after deletion.
     */
    private long   logFileSize = 0;    // 日志文件大小
    private long   tmpFileSize = 0;    // 临时文件大小
    private long dcimCacheSize = 0;   // dcim缓存
    private long   apkListSize = 0;    // apk文件大小

    /**
     * Rows are indexed 0 thumbnails, 1 temp files, 2 empty folders, 3 APKs, 4 logs. The handler
     * and scanFinish preset 1 for rows 1, 2 and 4 when they found something, while rows 0 and 3
     * reach 1 only through their checkbox confirmation dialog.
     */
    private int[] statusCodeArr = new int[5]; // 0 默认  1 已选中 2 已处理
    /**
     * Indexed by row position, so this order must stay aligned with fileTypeArr and statusCodeArr.
     */
    private int[] iconIdArr = new int[]{R.drawable.file_clean_thumbnail, R.drawable.file_clean_system, R.drawable.file_clean_folder,  R.drawable.file_clean_apk, R.drawable.file_clean_log}; // 文件类型图标

    /**
     * thumbScanDone is set when message 1 arrives (thumbnail and empty-folder check) and
     * sdScanDone when message 2 arrives (full card scan). Row clicks, the checkboxes and the clear
     * button only act once both are true.
     */
    private boolean thumbScanDone = false;
    private boolean sdScanDone = false;

    /**
     * Created by FileClearAsyncTask.onPreExecute and closed by dissmiss() once deletion ends.
     */
    private ProgressDialog dialog;

    int y = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before init, which looks up views in it.
        setContentView(R.layout.opti_file_clear);
        CommonService.goBack(this,R.string.opti_file_clear);
        // init must run before getFile, which uses the button, appMgrUtil, sdcardPath and the
        // lists that init creates.
        init();
        getFile();
    }

    private void init() {
        // The filter lists are built first because scanSdcard consults them on every entry.
        filterDir = this.filterAbsoluteDir();
        filterMatches = this.filterMatches();
        sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        dcimCacheList = new ArrayList<String>();
        emptyDirList = new ArrayList<String>();
        logFileList = new ArrayList<String>();
        tmpFileList  = new ArrayList<String>();
        installApps = new ArrayList<String>();
        apkList = new ArrayList<ApkInfo>();
        apkFileUtil = new ApkFileUtil(this);
        appMgrUtil = new AppMgrUtil(this);
        // These five labels fix the row count, since the adapter's getCount returns this array's
        // length.
        fileTypeArr = new String[]{getString(R.string.opti_file_type1), getString(R.string.opti_file_type2), getString(R.string.opti_file_type3), getString(R.string.opti_file_type4), getString(R.string.opti_file_type5)};
        fileTypeInfoArr = new ArrayList<String>();
        // One placeholder per row, so getView can read any position before the scans report.
        for(int i=0;i<fileTypeArr.length;i++)
            fileTypeInfoArr.add(getString(R.string.opti_file_checking));
        file_info = (TextView) findViewById(R.id.file_info);
        file_listview = (ListView) findViewById(R.id.file_listview);
        ViewUtil.addFooterView(this,file_listview);
        adapter = new FileAdapter(this);
        file_listview.setAdapter(adapter);
        file_listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // Clicks are ignored until both scan messages have arrived, because the lists are
                // still being filled on background threads.
                if(thumbScanDone && sdScanDone) {
                    if (position == 0) { // 缩略图缓存
                        // Each branch copies its category's paths into an array and shows them in
                        // a dialog with a null item listener; an empty category opens no dialog.
                        String[] dcimCacheArr = dcimCacheList.toArray(new String[dcimCacheList.size()]);
                        if (dcimCacheArr != null && dcimCacheArr.length > 0) {
                            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(FileClearActivity.this);
                            builder.setTitle(getString(R.string.opti_file_type1));
                            builder.setItems(dcimCacheArr, null);
                            builder.show();
                        }
                    } else if (position == 1) { // 系统临时文件
                        String[] tmpFileArr = tmpFileList.toArray(new String[tmpFileList.size()]);
                        if (tmpFileArr != null && tmpFileArr.length > 0) {
                            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(FileClearActivity.this);
                            builder.setTitle(getString(R.string.opti_file_type2));
                            builder.setItems(tmpFileArr, null);
                            builder.show();
                        }
                    } else if (position == 2) { // 空文件目录
                        String[] emptyDirArr = emptyDirList.toArray(new String[emptyDirList.size()]);
                        if (emptyDirArr != null && emptyDirArr.length > 0) {
                            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(FileClearActivity.this);
                            builder.setTitle(getString(R.string.opti_file_type3));
                            builder.setItems(emptyDirArr, null);
                            builder.show();
                        }
                    } else if (position == 3) { // apk文件
                        // The APK row builds its path list from ApkInfo objects, and the array is
                        // sized to apkList, so the length check below depends only on the list
                        // size.
                        String[] apkFileArr = new String[apkList.size()];
                        ApkInfo apkinfo;
                        for (int i = 0; i < apkList.size(); i++) {
                            apkinfo = apkList.get(i);
                            if (apkinfo != null && apkinfo.getFilePath() != null)
                                apkFileArr[i] = apkinfo.getFilePath();
                        }
                        if (apkFileArr != null && apkFileArr.length > 0) {
                            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(FileClearActivity.this);
                            builder.setTitle(getString(R.string.opti_file_type4));
                            builder.setItems(apkFileArr, null);
                            builder.show();
                        }
                    } else if (position == 4) { // 日志文件
                        String[]   logFileArr = logFileList.toArray(new String[logFileList.size()]);
                        if (logFileArr != null && logFileArr.length > 0) {
                            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(FileClearActivity.this);
                            builder.setTitle(getString(R.string.opti_file_type5));
                            builder.setItems(logFileArr, null);
                            builder.show();
                        }
                    }
                }
            }
        });
        file_clear_bottom_btn = (Button) findViewById(R.id.file_clear_bottom_btn);
        file_clear_bottom_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selection check comes before the scan check, so with every status at 0 the
                // "select" message appears even while scanning is still running.
                if(statusCodeArr[0] == 0 && statusCodeArr[1] == 0 && statusCodeArr[2] == 0 && statusCodeArr[3] == 0 && statusCodeArr[4] == 0){
                    ViewUtil.showMessage(FileClearActivity.this,getString(R.string.opti_file_select));
                    return;
                }
                if(thumbScanDone && sdScanDone) {
                    // When every list is empty, nothing remains to delete and only the "none"
                    // message is shown.
                    if(dcimCacheList.size() ==0 && emptyDirList.size() == 0 && logFileList.size() == 0 && tmpFileList.size() == 0 && apkList.size() == 0){
                        ViewUtil.showMessage(FileClearActivity.this,getString(R.string.opti_file_none));
                        return;
                    }
                    MyAlertDialog.Builder builder = new MyAlertDialog.Builder(FileClearActivity.this);
                    builder.setTitle(getString(R.string.dialog_prompt_info));
                    builder.setMessage(getString(R.string.opti_file_prompt_info2));
                    // Deletion starts only from the positive button; the negative button has no
                    // listener and just closes the dialog.
                    builder.setPositiveButton(getString(R.string.dialog_confirm_btn),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    FileClearAsyncTask task = new FileClearAsyncTask();
                                    task.execute();
                                }
                            });
                    builder.setNegativeButton(getString(R.string.dialog_cancel_btn), null);
                    builder.show();
                }else{
                    ViewUtil.showMessage(FileClearActivity.this,getString(R.string.opti_file_checking));
                    return;
                }
            }
        });
    }

    // 后台AsyncTask
    private class FileClearAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // setCancelable(false) keeps the back key from closing the progress dialog while files
            // are being deleted.
            dialog = new ProgressDialog(FileClearActivity.this);
            dialog.setMessage(getString(R.string.opti_dialog_text));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A category is processed only when its status is 1; afterwards its list is cleared
            // and its status set to 2. For example, statuses {0,1,1,0,1} delete the temp files,
            // empty folders and logs, and leave the thumbnail and APK lists untouched.
            if(statusCodeArr[0] == 1) {
                for (int i = 0; i < dcimCacheList.size(); i++) {
                    File delfile = new File(dcimCacheList.get(i));
                    if (delfile.exists())
                        delfile.delete();
                }
                // The list is cleared whatever each delete() returned, so failed deletions are not
                // reported.
                dcimCacheList.clear();
                statusCodeArr[0] = 2;
            }
            if(statusCodeArr[1] == 1) {
                for (int i = 0; i < tmpFileList.size(); i++) {
                    File delfile = new File(tmpFileList.get(i));
                    if (delfile.exists())
                        delfile.delete();
                }
                tmpFileList.clear();
                statusCodeArr[1] = 2;
            }
            if(statusCodeArr[2] == 1) {
                for (int i = 0; i < emptyDirList.size(); i++) {
                    // File.delete removes a directory only when it is empty, so a folder that
                    // gained content since the scan survives.
                    File delfile = new File(emptyDirList.get(i));
                    if (delfile.exists())
                        delfile.delete();
                }
                emptyDirList.clear();
                statusCodeArr[2] = 2;
            }
            if(statusCodeArr[3] == 1) {
                for (int i = 0; i < apkList.size(); i++) {
                    ApkInfo apkinfo = apkList.get(i);
                    if (apkinfo != null && apkinfo.getFilePath() != null) {
                        File delfile = new File(apkinfo.getFilePath());
                        // The isFile guard means only paths that are still regular files get
                        // deleted.
                        if (delfile.exists() && delfile.isFile())
                            delfile.delete();
                    }
                }
                apkList.clear();
                statusCodeArr[3] = 2;
            }
            if(statusCodeArr[4] == 1) {
                for (int i = 0; i < logFileList.size(); i++) {
                    File delfile = new File(logFileList.get(i));
                    if (delfile.exists() && delfile.isFile())
                        delfile.delete();
                }
                logFileList.clear();
                statusCodeArr[4] = 2;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so it can close the dialog and refresh the
            // list here.
            dissmiss();
            adapter.notifyDataSetChanged();
            // Replacing the click listener means this screen offers no second clear; the button
            // now only finishes the activity.
            file_clear_bottom_btn.setText(getString(R.string.back));
            file_clear_bottom_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            super.onPostExecute(result);
        }
    }

    /**
     * Starts the scan; when CommonUtil.existSDcard() is false no thread starts, both done flags
     * stay false, and the checkboxes stay hidden.
     */
    public void getFile() {
        // 开始扫描sdcard
        file_clear_bottom_btn.setText(getString(R.string.clear_bottom_btn));
        // ===== 检测是否存在SD卡 =====
        if (CommonUtil.existSDcard()) {
            new Thread() {
                public void run() {
                    // 已安装应用列表
                    List<PackageInfo>  allApps = appMgrUtil.getAppList();
                    // Package names are gathered before the walk so installApps is complete
                    // whenever scanSdcard checks an APK.
                    for(PackageInfo app:allApps) {
                        String packageName = app.packageName;
                        installApps.add(packageName);
                    }
                    scanSdcard(sdcardPath);
                    // Message 2 is sent only after the whole recursive walk has returned.
                    handler.sendEmptyMessage(2);
                }
            }.start();
            // Runs concurrently with the walk thread, so messages 1 and 2 can arrive in either
            // order.
            getdcimCache();
        }
    }

    public void getdcimCache() {
        new Thread() {
            public void run() {
                // Only direct children of the thumbnails folder are counted; each child's path is
                // added and its length summed, with no recursion.
                File dirDcimCache = new File(sdcardPath + "/DCIM/.thumbnails/");
                File file;
                if (dirDcimCache.isDirectory()) {
                    File[] dirDcimCacheFiles = dirDcimCache.listFiles();
                    for (int i = 0; i < dirDcimCacheFiles.length; i++) {
                        file = dirDcimCacheFiles[i];
                        dcimCacheList.add(file.getAbsolutePath());
                        dcimCacheSize += file.length();
                    }
                }
                // 空文件夹
                File sdDirFile = new File(sdcardPath);
                if (sdDirFile.isDirectory()) {
                    File[] dirfiles = sdDirFile.listFiles();
                    for(int i=0;i<dirfiles.length;i++){
                        file = dirfiles[i];
                        if(file.isDirectory())
                            if(file != null && file.listFiles() != null && file.listFiles().length == 0)
                                emptyDirList.add(file.getAbsolutePath());
                    }
                }
                try {
                    // Delays message 1 by one second after both checks finish.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    /**
     * Created as a field while the activity is built on the main thread, so this Handler uses the
     * main looper and handleMessage can update views that the scan threads must not touch.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                String path = (String) msg.obj;
                // Message 0 carries the directory path currently being scanned in msg.obj.
                file_info.setText(getString(R.string.scanning) + path);
            }
            if (msg.what == 1) {
                thumbScanDone = true;
                if (dcimCacheList.size() > 0) {
                    // Row 0's status is never preset here, so the thumbnail row starts unchecked.
                    fileTypeInfoArr.set(0, getString(R.string.opti_file_info1,dcimCacheList.size(),CommonUtil.convertStorage(dcimCacheSize)));
                } else {
                    fileTypeInfoArr.set(0, "<font color='green'>" + getString(R.string.opti_file_none) + "</font>");
                }
                if (emptyDirList.size() > 0) {
                    // The empty-folder row passes 0 as the size argument, and its status is preset
                    // to 1 so it starts selected.
                    fileTypeInfoArr.set(2, getString(R.string.opti_file_info1,emptyDirList.size(),0));
                    statusCodeArr[2] = 1;
                } else {
                    fileTypeInfoArr.set(2, "<font color='green'>" + getString(R.string.opti_file_none) + "</font>");
                    statusCodeArr[2] = 0;
                }
                adapter.notifyDataSetChanged();
            }
            if (msg.what == 2) {
                sdScanDone = true;
                scanFinish();
            }
        }
    };

    // 扫描SD卡(递归)
    public void scanSdcard(String path) {
        // Depth-first walk: each entry is filtered, then directories are reported and recursed
        // into, while files are sorted by suffix into the APK, temp and log collections.
        File sdDirFile = new File(path);
        File file;
        if (sdDirFile.isDirectory()) {
            File[] dirfiles = sdDirFile.listFiles();
            int i;
            for (i = 0; i < dirfiles.length; i++) {
                file = dirfiles[i];
                // Filters run before the isDirectory test, so a skipped directory is never
                // descended. The Android prefix ends in "/", so "<root>/Android" itself is
                // entered, but "<root>/Android/data" matches the prefix and is skipped.
                String filePath = file.getAbsolutePath();
                // 过滤目录
                if (this.isFilterAbsoluteDir(filePath))
                    continue;
                if (isFilterMatches(filePath))
                    continue;
                // 检测目录是否可读
                if (!this.checkDir(filePath))
                    continue;
                // 文件夹
                if (file.isDirectory()) {
                    // Progress messages are posted only for directories, not for individual files.
                    handler.obtainMessage(0, filePath).sendToTarget();
                    this.scanSdcard(filePath);
                }
                // 文件
                else if (file.isFile()) {
                    // The suffix is compared in lower case, so "Game.APK" counts as an APK; the
                    // first matching suffix decides the category.
                    if(file.getName().toLowerCase().endsWith(".apk")) {
                        // A null result from getApkFileInfo means the file is neither listed nor
                        // added to apkListSize.
                        ApkInfo apkinfo = apkFileUtil.getApkFileInfo(file.getAbsolutePath());
                        if (apkinfo != null) {
                            apkListSize += file.length();
                            // Installed status is membership of the package name in installApps,
                            // and every APK starts unselected.
                            boolean installed = installApps.contains(apkinfo.getPackageName());
                            apkinfo.setInstalled(installed);
                            apkinfo.setSelected(false);
                            apkList.add(apkinfo);
                        }
                    }else if(file.getName().toLowerCase().endsWith(".tmp")) {
                            tmpFileList.add(file.getAbsolutePath());
                            tmpFileSize += file.length();
                    }else if(file.getName().toLowerCase().endsWith(".log")) {
                        logFileList.add(file.getAbsolutePath());
                        logFileSize += file.length();
                    }
                }
            }
        }
    }

    /**
     * Returns false only for a directory whose listFiles() returns null, meaning unreadable; files
     * and nonexistent paths return true.
     */
    public boolean checkDir(String path) {
        File file = new File(path);
        if (file.isDirectory()) { // 是目录
            File[] files = file.listFiles();
            if (files == null) // 不可读
                return false;
        }
        return true;
    }

    // 过滤目录
    public boolean isFilterAbsoluteDir(String path) {
        // The loop does not stop at the first hit; the result is true if any prefix matches.
        boolean flag = false;
        for (String str : filterDir) {
            if (path.startsWith(str))
                flag = true;
        }
        return flag;
    }

    /**
     * The entries are regular expressions, which is why the dots are escaped.
     */
    public List<String> filterMatches() {
        List<String> list = new ArrayList<String>();
        list.add("thumbs\\.db"); // Thumbs.db
        list.add("thumb\\.db"); // Thumb.db
        return list;
    }

    // 跳过的文件
    private boolean isFilterMatches(String path) {
        // String.matches requires the entire path to match a pattern; the result is true if any
        // pattern matches.
        boolean flag = false;
        for (String str : filterMatches) {
            if (path.matches(str))
                flag = true;
        }
        return flag;
    }

    /**
     * Three prefixes under the storage root, each ending in "/", which isFilterAbsoluteDir
     * compares with startsWith.
     */
    public List<String> filterAbsoluteDir() {
        List<String> list = new ArrayList<String>();
        list.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/qingdaofu/");
        list.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/");
        list.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/");
        return list;
    }

    /**
     * Called from the handler on message 2, so it runs on the main thread. It presets rows 1 and 4
     * to selected when they found something, while row 3's status is left as is, so APKs stay
     * unselected until confirmed.
     */
    public void scanFinish() {
        file_info.setText(getString(R.string.opti_file_finish));
        if (tmpFileList.size() > 0) {
            fileTypeInfoArr.set(1, getString(R.string.opti_file_info1,tmpFileList.size(),CommonUtil.convertStorage(tmpFileSize)));
            statusCodeArr[1] = 1;
        } else {
            fileTypeInfoArr.set(1, "<font color='green'>" + getString(R.string.opti_file_none) + "</font>");
            statusCodeArr[1] = 0;
        }
        if (apkList.size() > 0) {
            fileTypeInfoArr.set(3, getString(R.string.opti_file_info1,apkList.size(), CommonUtil.convertStorage(apkListSize)));
        } else {
            fileTypeInfoArr.set(3, "<font color='green'>" + getString(R.string.opti_file_none) + "</font>");
        }
        if (logFileList.size() > 0) {
            fileTypeInfoArr.set(4,getString(R.string.opti_file_info1, logFileList.size(),CommonUtil.convertStorage(logFileSize)));
            statusCodeArr[4] = 1;
        } else {
            fileTypeInfoArr.set(4, "<font color='green'>" + getString(R.string.opti_file_none) + "</font>");
            statusCodeArr[4] = 0;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Safe to call when no dialog was created; any exception from dismiss is caught and printed.
     */
    public void dissmiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no data of its own; each row reads the activity's arrays at its position.
     */
    private class FileAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FileAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Always five rows, one per file category.
            return fileTypeArr.length;
        }

        public Object getItem(int position) {
            // Rows are identified only by position, so item and id carry nothing.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is supplied; its child views are
            // cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.opti_file_clear_item,null);
                holder.icon_imageview = (ImageView) convertView.findViewById(R.id.icon_imageview);
                holder.file_type_textview = (TextView) convertView.findViewById(R.id.file_type_textview);
                holder.file_info_textview = (TextView) convertView.findViewById(R.id.file_info_textview);
                holder.item_checkbox      = (CheckBox) convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String fileType     = fileTypeArr[position];
            String fileTypeInfo = fileTypeInfoArr.get(position);
            holder.file_type_textview.setText(fileType);
            // Html.fromHtml is needed because the info strings may carry font tags for the green
            // "none" text.
            holder.file_info_textview.setText(Html.fromHtml(fileTypeInfo));
            int resId = iconIdArr[position];
            holder.icon_imageview.setImageResource(resId);
            int statusCode = statusCodeArr[position];
            // A recycled row still carries its previous listener, which must not see this redraw.
            holder.item_checkbox.setOnCheckedChangeListener(null);
            // Status 0 unchecks the box, 2 unchecks it and overrides the info text with the
            // success message, and any other value checks it.
            if(statusCode == 0)
                holder.item_checkbox.setChecked(false);
            else if(statusCode == 2){
                holder.item_checkbox.setChecked(false);
                holder.file_info_textview.setText(Html.fromHtml("<font color='green'>" + getString(R.string.opti_file_clean_success) + "</font>"));
            }else
                holder.item_checkbox.setChecked(true);
            // The checkbox stays hidden, with no listener attached, until both scans are done.
            if(thumbScanDone && sdScanDone){
                holder.item_checkbox.setVisibility(View.VISIBLE);
                final int i = position;
                holder.item_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                        if(isChecked){
                            // Rows 0 and 3 ask for confirmation first, and their status becomes 1
                            // only in the positive-button handler; other rows become 1 at once,
                            // and unchecking any row sets 0.
                            if(i == 0){
                                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(FileClearActivity.this);
                                builder.setTitle(getString(R.string.dialog_prompt_info));
                                builder.setMessage(getString(R.string.opti_file_prompt_info1));
                                builder.setPositiveButton(getString(R.string.dialog_confirm_btn),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                statusCodeArr[i] = 1;
                                            }
                                        });
                                builder.show();
                            }else if(i == 3){
                                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(FileClearActivity.this);
                                builder.setTitle(getString(R.string.dialog_prompt_info));
                                builder.setMessage(getString(R.string.opti_file_prompt_info3));
                                builder.setPositiveButton(getString(R.string.dialog_confirm_btn),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                statusCodeArr[i] = 1;
                                            }
                                        });
                                builder.show();
                            }else
                                statusCodeArr[i] = 1;
                        }else
                            statusCodeArr[i] = 0;
                    }
                });
            }else {
                holder.item_checkbox.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Holds one row's child views so recycled rows skip repeated findViewById lookups.
     */
    public class ViewHolder {
        public ImageView icon_imageview;
        public TextView file_type_textview;
        public TextView file_info_textview;
        public CheckBox item_checkbox;
    }

    @Override
    public void onResume() {
        // Forwards the resume to AppConfig, paired with the pause call in onPause.
        super.onResume();
        AppConfig.onResume(this);
    }

    public void onPause() {
        // Forwards the pause to AppConfig after the superclass call, mirroring onResume.
        super.onPause();
        AppConfig.onPause(this);
    }

}
