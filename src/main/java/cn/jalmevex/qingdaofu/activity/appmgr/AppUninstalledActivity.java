/*
 * Lists user-installed apps with their size and version, and uninstalls the ticked ones in one
 * batch. getAllApp gathers the apps and their sizes on a worker thread, then posts message 0, and
 * the handler on the main thread builds the adapter. Selection is kept in two structures that must
 * stay in step: isSelected_tmp, which maps row position to ticked, and deleteApp, which holds the
 * ticked PackageInfo objects. uninstalled takes either a root path, which trims the current list
 * in place, or a per-package path that reloads everything. The adapter reads sizes from appSizes,
 * so a package must have a size entry before its row is bound.
 */
package cn.jalmevex.qingdaofu.activity.appmgr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.AppMgrUtil;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.RootUtil;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppUninstalledActivity extends Activity{
	private List<PackageInfo> appList;
	private AppUninstalledAdapter adapter;
	private ListView app_listview;
	private TextView appmgr_uninstalled_info;
	private Button submit_bottom_btn;
	private ProgressDialog dialog;
	private LinearLayout nothing_app_layout,appmgr_uninstalled_bottom_layout;
	/**
	 * Ticked state keyed by row position. After the first row tap, the adapter holds this same map
	 * object.
	 */
	private Map<Integer, Boolean> isSelected_tmp;
	/**
	 * The packages the bottom button uninstalls. The item click listener adds to it and removes
	 * from it, and both uninstall paths clear it.
	 */
	private List<PackageInfo> deleteApp;
	/** Each app's size by package name, filled by the loading thread; a reload fills it while rows may be bound. */
	private Map<String, Long> appSizes = new ConcurrentHashMap<String, Long>();
	private AppMgrUtil appMgrUtil;
	private SharedPreferences sharedata;
	/**
	 * Read from the "data" preferences with a default of 1. The root uninstall path is taken only
	 * when this is 1 and root is available.
	 */
	private int sys_confirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appmgr_uninstalled);
		CommonService.goBack(this, R.string.app_uninstalled);
		
		sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
		sys_confirm=sharedata.getInt("sys_confirm", 1);
		appMgrUtil=new AppMgrUtil(this);
		
		submit_bottom_btn=(Button)findViewById(R.id.submit_bottom_btn);
		submit_bottom_btn.setText(getString(R.string.onekey_uninstlled));
		submit_bottom_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing ticked, a prompt appears instead. Otherwise a confirm dialog shows
				// the count, and confirming runs uninstalled.
				if(deleteApp.size()>0){
					MyAlertDialog.Builder builder = new MyAlertDialog.Builder(AppUninstalledActivity.this);
				    builder.setTitle(getString(R.string.dialog_prompt_info));
				    builder.setMessage(getString(R.string.uninstlled_app_dialog_text,deleteApp.size()));
				    builder.setPositiveButton(getString(R.string.dialog_confirm_btn),new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	uninstalled();
				        }
				    });
				     builder.setNegativeButton(getString(R.string.dialog_cancel_btn),null);
				     builder.show();
				}else{
					ViewUtil.showMessage(AppUninstalledActivity.this, getString(R.string.select_app));					
				}
			}
		});
		appmgr_uninstalled_info=(TextView)findViewById(R.id.appmgr_uninstalled_info);
		nothing_app_layout=(LinearLayout)findViewById(R.id.nothing_app_layout);
		appmgr_uninstalled_bottom_layout=(LinearLayout)findViewById(R.id.appmgr_uninstalled_bottom_layout);
		appmgr_uninstalled_bottom_layout.setVisibility(View.GONE);
		
		app_listview=(ListView)findViewById(R.id.app_listview);
		ViewUtil.addFooterView(this, app_listview);
		isSelected_tmp = new HashMap<Integer, Boolean>();
		// Toggles the tapped row. For example, tapping row 2 twice first stores {2:true} and
		// appends app 2 to deleteApp, then stores {2:false} and removes it. The map is then handed
		// to the adapter and the list is redrawn, so the checkbox follows.
		app_listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if (isSelected_tmp.get(position)) {  
		            isSelected_tmp.put(position, false);  
		            if(deleteApp.size()>0){
		            	deleteApp.remove(appList.get(position));	
		            }
		        }else  {  
		            isSelected_tmp.put(position, true);  
		            deleteApp.add(appList.get(position));
		        }
				// From here on the adapter's isSelected is the isSelected_tmp object itself, until
				// the adapter's init replaces it.
				adapter.setIsSelected(isSelected_tmp);  
				adapter.notifyDataSetChanged();
			}
		});
		deleteApp=new ArrayList<PackageInfo>();
		getAllApp(0);
	}
	
	/**
	 * The progress dialog cannot be cancelled, and the handler dismisses it once message 0
	 * arrives. The worker then queries each package's size one at a time and posts message 0 when
	 * all are done.
	 */
	public void getAllApp(final int what){
		dialog=new ProgressDialog(this);
	    dialog.setMessage(getString(R.string.opti_dialog_loading));
	    dialog.setIndeterminate(true);
	    dialog.setCancelable(false);
	    dialog.show();
	    new Thread(){
	    	@Override
	    	public void run(){
	    		appList=appMgrUtil.getAllUserApps();
	    		for(PackageInfo info:appList){
	    			long appSize=0;
	    			try {
	    				// the size is delivered asynchronously; wait until the flag is set
	    				appMgrUtil.getPkgSize(info.applicationInfo.packageName);
	    				while (!appMgrUtil.flag) {
	    					Thread.sleep(1);
	    				}
	    				// app_size is read only after the flag is set, because getPkgSize delivers
	    				// the value elsewhere.
	    				appSize=appMgrUtil.app_size;
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    			appSizes.put(info.applicationInfo.packageName, appSize);
	    		}
	    		handler.sendEmptyMessage(0);
	    	}
	    }.start();
	}
	
	/**
	 * Root path: uninstalls on a worker thread, then posts message 1 with each package that
	 * returned 0, which the handler drops from appList before it refreshes the existing adapter in
	 * place. Other path: calls deleteApp for each package, then reloads the whole list, which
	 * rebuilds the adapter through message 0.
	 */
	public void uninstalled(){		
		if(RootUtil.haveRoot()&&sys_confirm==1){
			dialog=new ProgressDialog(this);
		    dialog.setMessage(getString(R.string.opti_dialog_uninstalled));
		    dialog.setIndeterminate(true);
		    dialog.setCancelable(false);
		    dialog.show();
		    new Thread(){
		    	@Override
		    	public void run(){
		    		// Only packages whose deleteAppRoot result is 0 are collected. The rest stay
		    		// in appList and lose their tick when the handler resets the positions.
		    		List<PackageInfo> deleted=new ArrayList<PackageInfo>();
		    		for(PackageInfo app:deleteApp){
						String package_name=app.applicationInfo.packageName;
						int isDelete=appMgrUtil.deleteAppRoot(package_name);
						Log.v("AppUninstalledActivity", "---"+package_name+"----"+isDelete);
						if(isDelete==0){
							deleted.add(app);
						}
					 }
					 // deleteApp is cleared here on the worker thread, before the handler runs.
					 deleteApp.clear();
					 handler.obtainMessage(1, deleted).sendToTarget();
		    	}
		    }.start();
		}else{
			// Calls deleteApp on each ticked package, clears the selection, then reloads the whole
			// list, so the adapter is rebuilt from fresh data.
			for(PackageInfo app:deleteApp){
				String package_name=app.applicationInfo.packageName;
				appMgrUtil.deleteApp(package_name);
			 }
			 deleteApp.clear();
			 getAllApp(1);
		}
	}
	
	/**
	 * Message 0 means a fresh load and builds a new adapter. Message 1 follows root uninstalls and
	 * reuses the adapter, whose list is the same appList object, after dropping the packages the
	 * worker uninstalled.
	 */
	private Handler handler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) {
        	// A fresh load binds a new adapter to appList and marks every position unticked.
        	if(msg.what==0){
	    		adapter = new AppUninstalledAdapter(AppUninstalledActivity.this,appList);
	    		app_listview.setAdapter(adapter);
	    		for(int i=0;i<appList.size();i++){
	    			isSelected_tmp.put(i, false);
	    		}
	    		// An empty list shows the empty-state layout and hides the bottom bar with its
	    		// count and button.
	    		if(appList.size()>0){
	    			appmgr_uninstalled_bottom_layout.setVisibility(View.VISIBLE);
		    		appmgr_uninstalled_info.setText(getString(R.string.uninstlled_app_cnt_text, appList.size()));
	    		}else{
	    			nothing_app_layout.setVisibility(View.VISIBLE);
	    			appmgr_uninstalled_bottom_layout.setVisibility(View.GONE);
	    		}
        	}
        	if(msg.what==1){
        		// The removed objects are the ones taken from appList by way of deleteApp, so
        		// removeAll finds them in the list.
        		appList.removeAll((List<PackageInfo>)msg.obj);
        		if(appList.size()>0){
	    			appmgr_uninstalled_bottom_layout.setVisibility(View.VISIBLE);
		    		appmgr_uninstalled_info.setText(getString(R.string.uninstlled_app_cnt_text, appList.size()));
	    		}else{
	    			nothing_app_layout.setVisibility(View.VISIBLE);
	    			appmgr_uninstalled_bottom_layout.setVisibility(View.GONE);
	    		}
        		// Positions are reset because removals shift the indexes. For example, with 5 apps
        		// and 2 removed, keys 0 to 2 become false, while keys 3 and 4 remain but lie
        		// beyond the row count.
        		for(int i=0;i<appList.size();i++){
        			isSelected_tmp.put(i, false);
        		}
        		// init gives the adapter a new all-false map sized to the shorter list, in place
        		// of the shared one. The next row tap hands isSelected_tmp back to it.
        		adapter.init(); 
        		adapter.notifyDataSetChanged();
        	}
        	// Dismisses the dialog created last, whether it came from loading or from a root
        	// uninstall.
        	if(dialog!=null){
        		dialog.dismiss();
        	}
        } 
    }; 
	
	/**
	 * Binds PackageInfo rows from the list it was given, which is the activity's appList, so the
	 * handler's removals show up here. It also reads sizes from the activity's appSizes map.
	 */
	public class AppUninstalledAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		private List<PackageInfo> list;
		public Map<Integer, Boolean> isSelected;
		
		public AppUninstalledAdapter(Context context,  List<PackageInfo> list){
			this.mContext=context;
			mInflater=LayoutInflater.from(context);
			this.list=list;
			init();
		}
		
		public void setIsSelected(Map<Integer, Boolean> isSelected) {
    		this.isSelected = isSelected;
		}
		
		public void init() {
			isSelected = new HashMap<Integer, Boolean>();
	        for (int i = 0; i < list.size(); i++) {  
	            isSelected.put(i, false);  
	        }  
		}
		
		private PackageInfo getPackageInfo(int i) {  
        	return list.get(i);  
    	} 
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.appmgr_uninstalled_item, null);
				holder.app_icon_imageview=(ImageView)convertView.findViewById(R.id.app_icon_imageview);
				holder.app_name_textview=(TextView)convertView.findViewById(R.id.app_name_textview);
				holder.app_size_textview=(TextView)convertView.findViewById(R.id.app_size_textview);
				holder.app_version_textview=(TextView)convertView.findViewById(R.id.app_version_textview);
				holder.item_checkbox=(CheckBox)convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			// The icon and label are loaded from the PackageManager on every bind, so nothing is
			// cached between rows.
			PackageManager pm=mContext.getPackageManager();
			PackageInfo packageInfo = getPackageInfo(position);
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			Drawable icon=appInfo.loadIcon(pm);
			String appName=appInfo.loadLabel(pm).toString();
			String packageName=appInfo.packageName;
			String versionCode=packageInfo.versionName;
			holder.app_icon_imageview.setImageDrawable(icon);
			holder.app_name_textview.setText(appName);
			String version=getString(R.string.app_version)+versionCode;
			holder.app_version_textview.setText(version);
			// The size is looked up by package name from the map filled during loading, and
			// convertStorage turns it into display text.
			long appSize=appSizes.get(packageName);
			String size_text=getString(R.string.app_size)+CommonUtil.convertStorage(appSize);
			holder.app_size_textview.setText(size_text);
			holder.item_checkbox.setChecked(isSelected.get(position));  
			// The checkbox cannot be clicked, so a touch reaches the row's item click listener,
			// which toggles the selection and redraws the list.
			holder.item_checkbox.setClickable(false);
			return convertView;
		}
	}
	
	public class ViewHolder{
		  public ImageView app_icon_imageview;
		  public TextView app_name_textview;
		  public TextView app_size_textview;
		  public TextView app_version_textview;
		  public CheckBox item_checkbox;
	}
	
	/**
	 * Both lifecycle callbacks are passed on to AppConfig.
	 */
	@Override
	public void onPause() {
		super.onPause();
		AppConfig.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppConfig.onResume(this);
	}
}
