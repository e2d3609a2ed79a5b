/*
 * Finds image files under a fixed set of storage folders, plus folders named by a config value,
 * and lists them with thumbnails so the user can delete them in bulk. A scan runs on ScanThread
 * and a delete run on ClearThread. Both report to the handler on the main thread with messages 0
 * to 4, and only the handler changes picFileList and the views. The volatile threadStop and
 * cleanStop flags end the worker loops from the buttons. totalSize and deleteSize carry byte
 * counts between the threads and the handler. The find button only starts a scan when the
 * channel_depth setting allows it.
 */
package cn.jalmevex.qingdaofu.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.util.AdConfig;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.LoadImageUtil;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;
import cn.dravimex.apps.UpdatePointsNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements UpdatePointsNotifier so that the points request made in onResume reports back through
 * getUpdatePoints, which fills pointTotal.
 */
public class DepthFindActivity extends Activity implements UpdatePointsNotifier {

	private Button back_bottom_btn, clear_bottom_btn, find_btn,
			stop_clear_btn, clear_finish_btn;
	private RelativeLayout layout_find_info;
	private LinearLayout list_layout;
	/**
	 * The adapter holds the same picFileList instance, so clearing or changing it and then
	 * notifying updates the list view. fileListTmp is a copy for ClearThread, so the handler's
	 * removals on message 3 do not shift the indices it walks.
	 */
	private List<String> picFileList, fileListTmp;	
	private ListView find_listview;
	private TextView finding_info;
	private String sdcardPath = "";
	/**
	 * totalSize sums the bytes of the images found, added by the scan thread. deleteSize starts at
	 * totalSize and counts down by each file removed, so it holds the bytes still left.
	 */
	private long totalSize = 0l, deleteSize = 0l;
	private volatile boolean threadStop = false;
	/**
	 * Set only when the handler gets message 2. The clear button refuses to start until then.
	 */
	private boolean threadFinish = false;
	private volatile boolean cleanStop = false;
	private int deleteNum = 0;
	private ScanThread scanThread;
	private ClearThread clearThread;
	private LinearLayout find_bottom_layout, result_null_layout;
	private ImageInfoAdapter adapter;
	private LoadImageUtil loadImageUtil = new LoadImageUtil();
	/**
	 * Starts at 0, so under channel "1" the download prompt shows until a positive total has been
	 * reported.
	 */
	private int pointTotal = 0;
	private String channel_depth = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.tools_depth_find);

		CommonService.goBack(this, R.string.tools_depth_find);

		sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		picFileList = new ArrayList<String>();		
		layout_find_info = (RelativeLayout) findViewById(R.id.layout_find_info);
		result_null_layout = (LinearLayout) findViewById(R.id.result_null_layout);
		find_bottom_layout = (LinearLayout) findViewById(R.id.find_bottom_layout);
		list_layout = (LinearLayout) findViewById(R.id.list_layout);
		find_listview = (ListView) findViewById(R.id.find_listview);
		ViewUtil.addFooterView(this, find_listview);
		finding_info = (TextView) findViewById(R.id.finding_info);
		// Falls back to "0" when no value is configured, and "0" lets scans run freely.
		channel_depth = AppConfig.getJsonParam(DepthFindActivity.this, "channel_depth", 
				AdConfig.getChannel(DepthFindActivity.this, "UMENG_CHANNEL"), "0");
		
		find_btn = (Button) findViewById(R.id.find_btn);
		find_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// "0" always scans, and "1" scans only when points have been reported. Any other
				// value makes the button do nothing.
				if("0".equals(channel_depth)){
					scanImageFile();
				}else if("1".equals(channel_depth)){
					if(pointTotal > 0){
						scanImageFile();						
					}else{
						MyAlertDialog.Builder builder = new MyAlertDialog.Builder(DepthFindActivity.this);
						builder.setTitle(getString(R.string.dialog_prompt_info));
						builder.setMessage(getString(R.string.user_currency_msg_dialog));
						builder.setPositiveButton(getString(R.string.download_txt),
							    new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) {
							        	AdConfig.showOfferWall(DepthFindActivity.this);
							        }
							    });
						builder.setNegativeButton(getString(R.string.dialog_cancel_btn),
							    new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) {						            
							            dialog.dismiss();
							        }
							    });
						builder.show();
					}
				}
			}
		});
		
		clear_bottom_btn = (Button) findViewById(R.id.clear_bottom_btn);
		clear_bottom_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing needs a finished scan that found at least one byte of images. A
				// finished scan with a total of 0 ignores the press without a message.
				if (threadFinish) {
					if (totalSize > 0) {
						MyAlertDialog.Builder builder = new MyAlertDialog.Builder(DepthFindActivity.this);
						builder.setTitle(getString(R.string.dialog_prompt_info));
						builder.setMessage(getString(R.string.clear_confirm_txt));
						builder.setPositiveButton(getString(R.string.dialog_confirm_btn),
							    new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) {
										// The ClearThread constructor runs here on the main
										// thread, so its snapshot of the list and its counter
										// reset come before the thread starts.
										clearThread = new ClearThread();
										stop_clear_btn.setVisibility(View.VISIBLE);
										back_bottom_btn.setVisibility(View.GONE);
										clearThread.start();
							        }
							    });
						builder.setNegativeButton(getString(R.string.dialog_cancel_btn), null);
						builder.show();
					}
				} else {
					ViewUtil.showMessage(DepthFindActivity.this,
							getString(R.string.opti_file_checking));
				}
			}
		});

		back_bottom_btn = (Button) findViewById(R.id.back_bottom_btn);
		back_bottom_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					Thread.sleep(500);
					// Checked by scanSdcard before each file, so a scan stops at the next file
					// rather than at once.
					threadStop = true;
					// The second pause gives the scan thread time to see the flag before the list
					// and the size are reset for the find screen.
					Thread.sleep(500);
					picFileList.clear();
					totalSize = 0;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					layout_find_info.setVisibility(View.VISIBLE);
					list_layout.setVisibility(View.GONE);
					find_listview.setVisibility(View.GONE);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		});

		stop_clear_btn = (Button) findViewById(R.id.stop_clear_btn);
		stop_clear_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// The bytes not yet deleted become the new total. A later clear of the rows
					// that are left then counts down from what remains.
					totalSize = deleteSize;
					cleanStop = true;
					Thread.sleep(500);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		});

		clear_finish_btn = (Button) findViewById(R.id.clear_finish_btn);
		clear_finish_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves the finished clear and returns to the find screen with an empty list.
				picFileList.clear();
				totalSize = 0;
				layout_find_info.setVisibility(View.VISIBLE);
				list_layout.setVisibility(View.GONE);
				find_listview.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 扫描图片文件
	 */
	public void scanImageFile() {

		// Resets the results, switches to the list screen and shows only the clear and back
		// buttons. Without a card, the list screen stays empty and no thread starts.
		picFileList.clear();
		totalSize = 0;
		layout_find_info.setVisibility(View.GONE);
		list_layout.setVisibility(View.VISIBLE);
		find_listview.setVisibility(View.VISIBLE);
		stop_clear_btn.setVisibility(View.GONE);
		clear_bottom_btn.setVisibility(View.VISIBLE);
		back_bottom_btn.setVisibility(View.VISIBLE);
		clear_finish_btn.setVisibility(View.GONE);
		if (CommonUtil.existSDcard()) {
			// Cleared before the new thread starts, so the clear button waits for this scan's
			// message 2.
			threadFinish = false;
			scanThread = new ScanThread();
			scanThread.start();
		} else {
			ViewUtil.showMessage(DepthFindActivity.this, getString(R.string.no_sdcard));
		}
	}

	/**
	 * The constructor waits for a scan stopped by back to end and drops its unhandled entries,
	 * then resets the stop flag so a new scan is not cancelled by that back press.
	 */
	class ScanThread extends Thread {
		public ScanThread() {
			if (scanThread != null) {
				try {
					scanThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.removeMessages(1);
				handler.removeMessages(2);
			}
			threadStop = false;
		}

		public void run() {
			// Scans each folder in turn. Message 2 is sent even when back stopped the scan early,
			// which also marks the scan finished.
			List<String> filterDir = filterAbsoluteDir();
			for (String dir : filterDir) {
				scanSdcard(dir);
			}
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Leaves only the finish button, so the user must confirm before returning to the find screen.
	 */
	public void finishClear() {
		clear_finish_btn.setVisibility(View.VISIBLE);
		stop_clear_btn.setVisibility(View.GONE);
		clear_bottom_btn.setVisibility(View.GONE);
		back_bottom_btn.setVisibility(View.GONE);
	}

	/**
	 * Deletes the snapshot of listed files one by one, until the list ends or stop is pressed.
	 */
	class ClearThread extends Thread {
		public ClearThread() {
			cleanStop = false;
			deleteSize = totalSize;
			deleteNum = 0;
			fileListTmp = new ArrayList<String>();
			fileListTmp.addAll(picFileList);
		}

		public void run() {
			// Only successful deletes lower deleteSize and send message 3 with the path. A failed
			// delete keeps its row and its bytes. For example, with files of 100 and 200 bytes and
			// a total of 300, if the first delete succeeds and the second fails, the count ends at
			// 200. Message 4 then shows that remainder instead of the finish state.
			for (int i = 0; !cleanStop && i < fileListTmp.size(); i++) {
				String picName = fileListTmp.get(i);
				File file = new File(picName);
				if (file != null && file.isFile()) {
					long fileLength = file.length();
					boolean flag = file.delete();
					if (flag) {
						deleteSize -= fileLength;
						deleteNum++;
						System.out.println("deleteSize==" + deleteSize);
						handler.obtainMessage(3, picName).sendToTarget();
					}
				}
			}
			handler.sendEmptyMessage(4);
		}
	}

	/**
	 * 扫描SD卡文件
	 * 
	 * @param path
	 */
	public void scanSdcard(String path) {

		// Recurses through every subdirectory. Each subdirectory is reported with message 0 before
		// it is entered. Back ends the loops at the next file.
		if (!threadStop) {
			File file = new File(path);
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// listFiles returns null for unreadable directories
				if (files == null) {
					return;
				}
				for (int i = 0; !threadStop && i < files.length; i++) {
					File child = files[i];
					String filePath = child.getAbsolutePath();
					if (child.isDirectory()) {
						handler.obtainMessage(0, filePath).sendToTarget();
						scanSdcard(filePath);
					} else if (child.isFile()) {
						if (child.isHidden()) {
							continue;
						}
						// Lower-casing lets names such as "A.JPG" match the lower-case suffixes.
						String name = child.getName().toLowerCase();
						if (isImageFile(name)) {
							String fileName = child.getAbsolutePath();
							// Written on the scan thread. The handler reads the sum when message 2
							// arrives, after the scan has ended.
							totalSize += child.length();
							handler.obtainMessage(1, fileName).sendToTarget();
						}
					}
				}
			}
		}
	}

	/**
	 * 判断是否为图片文件
	 * 
	 * @param name
	 * @return
	 */
	public boolean isImageFile(String name) {

		// A plain suffix test with no dot required. "a.jpeg" matches "jpeg", and "x.png_" matches
		// "png_". A name such as "mypng" also matches.
		boolean flag = false;
		String[] imagePfx = new String[] { "jpg", "jpg_", "bmp", "bmp_", "png",
				"png_", "jpeg", "jpeg_", "gif", "gif_", "gpeg", "gpeg_" };
		for (int i = 0; i < imagePfx.length; i++) {
			if (name.endsWith(imagePfx[i])) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 过滤指定扫描目录
	 * 
	 * @return
	 */
	public List<String> filterAbsoluteDir(){
		// Rebuilt on each call, with the config read again each time. The five fixed folders end
		// in a slash.
		List<String> list = new ArrayList<String>();
		//微信
		list.add(Environment.getExternalStorageDirectory().getAbsolutePath()+"/tencent/MicroMsg/"); 
		//QQ
		list.add(Environment.getExternalStorageDirectory().getAbsolutePath()+"/tencent/MobileQQ/");
		//新浪微博
		list.add(Environment.getExternalStorageDirectory().getAbsolutePath()+"/sina/");
		//陌陌
		list.add(Environment.getExternalStorageDirectory().getAbsolutePath()+"/immomo/");
		//人人
		list.add(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Renren/");		
		
		// Entries are separated by ';' and appended straight to the storage root, so each needs
		// its own leading slash. For example, "/a;/b" adds root + "/a" and root + "/b".
		String depthDir = AppConfig.getConfigParams(this, "depthDir", "");
		if(!"".equals(depthDir)){
			String[] depthDirArr = depthDir.split(";");
			for (int i = 0; i < depthDirArr.length; i++) {
				list.add(Environment.getExternalStorageDirectory().getAbsolutePath()+depthDirArr[i]);
			}
		}				

		return list;
	}
	
	/**
	 * 判断文件路径是否在指定扫描目录里面
	 * 
	 * @param pathname
	 * @return
	 */
	public boolean isFilterAbsoluteDir(String pathname){
		// True when the path starts with any of the listed folder strings. The loop checks every
		// entry without stopping early.
		boolean flag = false;
		List<String> filterDir = this.filterAbsoluteDir();
		for (String dirPath:filterDir) {
			if(pathname.startsWith(dirPath)){
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * 加载缩略图
	 * 
	 * @param path
	 */
	public void loadThumb(final String path, final ImageView imageView){
		// A cached bitmap is returned and shown at once. Otherwise the row is blank until the
		// callback sets the image, if the row still shows this path.
		imageView.setTag(path);
		// Clears any image a recycled row still shows from an earlier path.
		imageView.setImageBitmap(null);
		Bitmap cacheBitmap = loadImageUtil.loadBitmap(path, new LoadImageUtil.ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap bitmap) {
				if(bitmap != null && path.equals(imageView.getTag())){
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		
		if(cacheBitmap != null){
			imageView.setImageBitmap(cacheBitmap);
		}
	}

	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		// Stores the latest total reported after the points request. The find button reads it
		// under channel "1".
		this.pointTotal = pointTotal;		
	}

	@Override
	public void getUpdatePointsFailed(String error) {
	}

	/**
	 * Created with the activity on the main thread, so each message is handled there. 0 shows the
	 * folder being scanned, 1 adds a found file, 2 ends a scan, 3 removes a deleted file and 4
	 * ends a clear.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				String path = (String) msg.obj;
				finding_info.setText(getString(R.string.scanning)+path);
			}
			if (msg.what == 1) {
				String fileName = (String) msg.obj;
				picFileList.add(fileName);
				if(adapter == null){
					// The first file found creates the adapter over picFileList itself. Later
					// files only notify.
					adapter = new ImageInfoAdapter(DepthFindActivity.this,picFileList);
					find_listview.setAdapter(adapter);
				}else{
					find_listview.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					find_listview.setVisibility(View.VISIBLE);
				}
			}

			if (msg.what == 2) {
				threadFinish = true;
				// A total of 0 hides the list and shows the empty-result layout.
				if (totalSize > 0) {
					String info = getString(R.string.scan_finish_txt, picFileList.size(), CommonUtil.convertStorage(totalSize));
					finding_info.setText(info);
					result_null_layout.setVisibility(View.GONE);
				}else {
					find_listview.setVisibility(View.GONE);
					result_null_layout.setVisibility(View.VISIBLE);
				}
			}
			if (msg.what == 3) {
				String picName = (String) msg.obj;
				// Removes the first row with that path.
				picFileList.remove(picName);
				if(adapter != null){
					adapter.notifyDataSetChanged();
					// Shows how many rows are left and the bytes not yet deleted.
					String info = getString(R.string.deleting_txt, picFileList.size(), CommonUtil.convertStorage(deleteSize));
					finding_info.setText(info);
				}
			}
			if (msg.what == 4) {
				if(adapter != null){
					adapter.notifyDataSetChanged();
					// A positive remainder means clearing was stopped or some deletes failed, so
					// the finish state is not entered; back leads to the find screen again.
					if(deleteSize > 0){
						String delete_finish_txt = getString(R.string.delete_finish_txt, picFileList.size(), CommonUtil.convertStorage(deleteSize));
						finding_info.setText(delete_finish_txt);				
						stop_clear_btn.setVisibility(View.GONE);
						back_bottom_btn.setVisibility(View.VISIBLE);
					}else {
						finding_info.setText(getString(R.string.clear_finish));
						finishClear();
					}	
				}
			}
		}
	};

	/**
	 * listView的适配器
	 * 
	 */
	private class ImageInfoAdapter extends BaseAdapter {
		/**
		 * Reads rows straight from the list it was given, which is picFileList.
		 */
		private Context mContext;
		private LayoutInflater mInflater;
		private List<String> list;

		public ImageInfoAdapter(Context context, List<String> list) {
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and looks up the row views once, then reuses them from the tag when the
			// list view recycles a row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.tools_depth_list_item, null);

				holder.image_imageview = (ImageView) convertView.findViewById(R.id.image_imageview);
				holder.name_textview = (TextView) convertView.findViewById(R.id.name_textview);
				holder.file_size_textview = (TextView) convertView.findViewById(R.id.file_size_textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String pic = list.get(position);
			// Shows the file's full path.
			holder.name_textview.setText(pic);
			loadThumb(pic, holder.image_imageview);
			return convertView;
		}
	}

	/**
	 * Caches the row views so that getView does not search for them again on reuse.
	 */
	public class ViewHolder {
		public ImageView image_imageview;
		public TextView name_textview;
		public TextView file_size_textview;
	}

	@Override
	public void onPause() {
		AppConfig.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		// Asks for the points total on each resume. The answer arrives through getUpdatePoints.
		AdConfig.getPoints(this, this);
		AppConfig.onResume(this);
		super.onResume();
	}
}
