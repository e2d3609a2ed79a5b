/*
 * Scans four kinds of clutter in parallel when the screen opens and then clears the ticked kinds
 * with one tap: user background processes (with free RAM), total cache size, autorun broadcast
 * receivers not marked safe, and SMS threads and call logs whose numbers are on the contacts
 * blacklist. Each scan runs in its own AsyncTask, stores its result in fields and calls scanResult
 * with code 101 to 104 on the main thread. showScanResult fills that row and sets its flag. Only
 * when all four flags are set does the button start oneKeyClear and the rows open per-category
 * screens. oneKeyClear works on a background thread and posts handler messages 1 to 4 to update
 * rows, then 9 to close the dialog.
 */
package cn.jalmevex.qingdaofu.activity.opticlear;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.service.ContactsBlackService;
import cn.jalmevex.qingdaofu.service.OptiRecordUtil;
import cn.jalmevex.qingdaofu.service.OptiSystemUtil;
import cn.jalmevex.qingdaofu.service.info.BroadcatAppInfo;
import cn.jalmevex.qingdaofu.service.info.CallLogInfo;
import cn.jalmevex.qingdaofu.service.info.ContactsBlackInfo;
import cn.jalmevex.qingdaofu.service.info.ProcessInfo;
import cn.jalmevex.qingdaofu.service.info.ThreadInfo;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.RootUtil;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 一键清理，包括进程、缓存、自启动项和黑名单通话记录
 */

public class OneKeyOptiClearActivity extends Activity {

	private RotateAnimation rotateAnimation;
	private ImageView scan_imageView;
	private Button clear_btn;
	private TextView clear_text;
	/**
	 * Each row's text goes through three stages: the scanning text set in onCreate, the scan
	 * result from showScanResult, and the cleared result from updateResult.
	 */
	private TextView scan_status_info1, scan_status_info2, scan_status_info3,scan_status_info4;

	private RelativeLayout onekey_clear_item_layout1, onekey_clear_item_layout2, onekey_clear_item_layout3, onekey_clear_item_layout4;
	/**
	 * Checked states are saved under app config keys and read by the clearing thread; a box is
	 * hidden when its scan found nothing or once its category has been cleared.
	 */
	private CheckBox check_btn1, check_btn2, check_btn3, check_btn4;

	/**
	 * Unfiltered receiver list from getUserBroadcatList; autorunLoad copies only the qualifying
	 * entries into resolveInfoList.
	 */
	private List<BroadcatAppInfo> broadcatAppInfoList;
	/**
	 * Receivers picked for disabling, whose size is the count shown in row 3; created in onCreate
	 * before autorunLoad runs, and only ever appended to.
	 */
	private List<ResolveInfo> resolveInfoList;
	private List<ProcessInfo> processInfoList;
	
	/**
	 * Tick images that updateResult shows in place of a row's checkbox after that category is
	 * cleared.
	 */
	private ImageView check_ImageView1,check_ImageView2,check_ImageView3,check_ImageView4;
	
	/**
	 * SMS threads whose recipient number is blacklisted; deleted by thread id in oneKeyClear, and
	 * their count is shown after clearing.
	 */
	private List<ThreadInfo> deleteThreadList;
	/**
	 * One entry per matching call log record, so a number called three times appears three times;
	 * the row-4 call count is this size.
	 */
	private List<String> deleteNumList;

	/**
	 * availMem and totalMem are only used to show free RAM as a percentage in row 1.
	 */
	private long availMem;
	private long totalMem;
	/**
	 * Copied from optiSystemUtil once the cache scan completes; zero hides row 2's checkbox and
	 * skips cache clearing.
	 */
	private long totalCacheSize = 0;
	/**
	 * Stored checkbox settings: "1" means checked, "0" unchecked, and an empty string means never
	 * set.
	 */
	private String opti_check_btn1_cfg = "", opti_check_btn2_cfg = "",opti_check_btn3_cfg = "", opti_check_btn4_cfg = "";

	private OptiSystemUtil optiSystemUtil;
	private OptiRecordUtil optiRecordUtil;

	/**
	 * A new dialog is made for each oneKeyClear run and closed when message 9 arrives.
	 */
	private ProgressDialog dialog;
	/**
	 * Count returned by killBackgroundProcess, shown in green in row 1 after clearing.
	 */
	private int killProcessCnt = 0;
	/**
	 * Decides whether the autorun row can be ticked and cleared; it must be set before
	 * initCheckBoxBtn reads it.
	 */
	private boolean haveRoot = false;
	private ContactsBlackService contactsBlackService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题栏
		setContentView(R.layout.opti_onekey_clear_system);

		CommonService.goBack(this, R.string.opti_scan_clear);

		haveRoot = RootUtil.haveRoot();// 有root返回true，否则返回false

		clear_btn = (Button) findViewById(R.id.clear_btn);

		scan_imageView = (ImageView) findViewById(R.id.scan_imageView);
		scan_imageView.setVisibility(View.VISIBLE);
		// Spins the scan icon about its own centre once every 2 seconds, forever and at a steady
		// speed, until scanResult stops it when all four scans are done.
		rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(2000);
		rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
		rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		LinearInterpolator lin = new LinearInterpolator();
		rotateAnimation.setInterpolator(lin);
		scan_imageView.startAnimation(rotateAnimation);

		clear_text = (TextView) findViewById(R.id.clear_text);
		clear_text.setText(R.string.scan_status_info);
		// No click listener is set yet, so tapping the button does nothing until every scan has
		// reported.
		clear_btn.setText(R.string.please_wait);

		scan_status_info1 = (TextView) findViewById(R.id.scan_status_info1);
		scan_status_info1.setText(R.string.scan_status_info);
		scan_status_info2 = (TextView) findViewById(R.id.scan_status_info2);
		scan_status_info2.setText(R.string.scan_status_info);
		scan_status_info3 = (TextView) findViewById(R.id.scan_status_info3);
		scan_status_info3.setText(R.string.scan_status_info);
		scan_status_info4 = (TextView) findViewById(R.id.scan_status_info4);
		scan_status_info4.setText(R.string.scan_status_info);

		// Runs after haveRoot is known, because the autorun checkbox's start state and listener
		// depend on it.
		initCheckBoxBtn();

		// Must exist before autorunLoad and showScanResult(103), which both use it without a null
		// check.
		resolveInfoList = new ArrayList<ResolveInfo>();
		optiSystemUtil = new OptiSystemUtil(this);
		optiRecordUtil = new OptiRecordUtil(this);
		contactsBlackService = new ContactsBlackService();
		
		// 开线程扫描进程
		processLoad();

		// 开线程扫描缓存
		cacheLoad();
		
		// 开线程扫描自启动
		autorunLoad();
		
		// 开线程扫描通话记录
		recordLoad();
	}

	/**
	 * Created on the main thread, so handleMessage runs there, letting the clearing thread change
	 * views only by sending message codes.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Codes 101 to 104 repeat what scanResult does, for a scan result delivered as a
			// message instead of a direct call.
			if (msg.what == 101 || msg.what == 102 || msg.what == 103 || msg.what == 104) {
				boolean flag = showScanResult(msg.what);
				if (flag) {
					clear_text.setText(R.string.scan_system_finish);
					clear_btn.setText(R.string.opti_clear_btn);
					if (scan_imageView != null) {
						scan_imageView.clearAnimation();
						scan_imageView.setVisibility(View.GONE);
					}
					clear_btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							oneKeyClear();// 一键清理
						}
					});
					initItem();
				}
			} else if (msg.what == 1) {
				updateResult(1);
			} else if (msg.what == 2) {
				updateResult(2);
			} else if (msg.what == 3) {
				updateResult(3);
			} else if (msg.what == 4) {
				updateResult(4);
			} else if (msg.what == 9) {
				// After clearing, the button keeps its label but now shows a finished message and
				// closes the screen.
				clear_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ViewUtil.showMessage(OneKeyOptiClearActivity.this,getString(R.string.onekey_finish));
						finish();
					}
				});
				if (dialog != null){
					// An exception from dismiss is printed and ignored, so the button handler set
					// above still stays in place.
					try {
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	
			}
		};
	};

	/**
	 * 扫描后台进程
	 */
	
	public void processLoad(){
		// Clearing the flag makes the clear button wait again for this scan's result.
		flag1 = false;
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				// Memory figures are read in the background with the process list;
				// showScanResult(101) turns them into a free-RAM percentage.
				availMem = optiSystemUtil.getRamAvailMemSize();
				totalMem = optiSystemUtil.getRamTotalMemSize();

				// 第1步扫描所有后台进程列表
				processInfoList = optiSystemUtil.getUserProcessInfo();
				return null;
			};
			protected void onPostExecute(Void result) {
				scanResult(101);
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * 扫描缓存数据
	 */
	
	public void cacheLoad(){
		flag2 = false;
		// 开线程执行
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Gets the expected number of results; the loop below spins until
				// optiSystemUtil.count reaches it (for example 40), and only then reads
				// totalCacheSize.
				int count = optiSystemUtil.queryToatalCache();

				// 等待缓存统计完成
				while (true) {
					if (count == optiSystemUtil.count) {
						break;
					}
				}

				totalCacheSize = optiSystemUtil.totalCacheSize;
				return null;
			}

			protected void onPostExecute(Void result) {
				scanResult(102);
				super.onPostExecute(result);
			};
		}.execute();
	}
		
	/**
	 * 扫描自动启动项
	 */
	
	public void autorunLoad(){
		flag3 = false;
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				broadcatAppInfoList = optiSystemUtil.getUserBroadcatList();

				for (BroadcatAppInfo broadcatAppInfo : broadcatAppInfoList) {
					ResolveInfo resolveInfo = broadcatAppInfo.getResolveInfo();
					String status = broadcatAppInfo.getStatus();
					boolean safeStatus = broadcatAppInfo.isSafeStatus();

					// Keeps receivers whose status is "0" or "1" and that are not flagged safe;
					// for example status "1" with safeStatus false is kept, while any other status
					// is skipped whatever its safe flag.
					if ("0".equals(status) || "1".equals(status)) {
						if (!safeStatus) {
							resolveInfoList.add(resolveInfo);
						}
					}
				}
				return null;
			};

			protected void onPostExecute(Void result) {
				scanResult(103);
				super.onPostExecute(result);
			};
		}.execute();
	}
	
	/**
	 * 扫描黑名单的短信和通话记录
	 */
	public void recordLoad(){
		
		flag4 = false;
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {	
                         // New lists on each run, so row 4 and oneKeyClear see only this scan's
                         // matches.
                         deleteThreadList = new ArrayList<ThreadInfo>();
                         deleteNumList = new ArrayList<String>();
                                // 以下是黑名单管理
 						blackNumList = new ArrayList<String>();
 						List<ContactsBlackInfo> list = contactsBlackService.getContactsBlackList(OneKeyOptiClearActivity.this);
 						for (ContactsBlackInfo contactsBlackInfo : list) {
 							String phoneNumber = contactsBlackInfo.getContacts_number();
 							blackNumList.add(phoneNumber);
 						}

 						// With an empty blacklist both delete lists stay empty and msg_count keeps
 						// its earlier value, so row 4 reports nothing to clear.
 						if (blackNumList != null && blackNumList.size() > 0) {
 							if (allthread != null && allthread.size() > 0) {
 								allthread.clear();
 							}
 							if (deleteThreadList != null && deleteThreadList.size() > 0) {
 								deleteThreadList.clear();
 							}
 							/*** 以下是短信部分 ***/
 							allthread = optiRecordUtil.queryAllThread();
 							// Reset before summing: two blacklisted threads with message counts
 							// "3" and "5" give 8, the message count row 4 shows.
 							msg_count =0;

 							for (ThreadInfo threadInfo : allthread) {
 								String message_count = threadInfo.getMessage_count();
 								String recipient_ids = threadInfo.getRecipient_ids();

 								// The number found from the thread's recipient ids must equal a
 								// blacklist entry exactly, since List.contains compares with
 								// equals.
 								String number = optiRecordUtil.getPhoneNo(recipient_ids);
 								if (blackNumList.contains(number)) {
 									deleteThreadList.add(threadInfo);
 									msg_count += Integer.parseInt(message_count);
 								}
 							}

 							/*** 以下是通话记录部分 ***/
 							callLogInfoList = optiRecordUtil.queryAllCallLog();
 							for (CallLogInfo callLogInfo : callLogInfoList) {
 								String number = callLogInfo.getNumber();
 								// Adds the number once per matching record, not once per distinct
 								// number.
 								if (blackNumList.contains(number)) {
 									deleteNumList.add(number);
 								}
 							}
 						}
 					
				return null;
			};
			protected void onPostExecute(Void result) {
				scanResult(104);
				super.onPostExecute(result);
			}
		}.execute();
	}
   /**
    * Total messages in blacklisted threads; row 4's scan text shows this, while the cleared text
    * shows the thread count.
    */
   private int msg_count;
   private List<CallLogInfo> callLogInfoList;
   /**
    * All SMS threads from queryAllThread; only the blacklisted ones are copied into
    * deleteThreadList.
    */
   private List<ThreadInfo> allthread;
	   private List<String> blackNumList;
	/**
	 * 初始化单项清理
	 */
	public void initItem() {
		// Called once all scans are done, so a row opens its per-category screen only after
		// results are shown.
		onekey_clear_item_layout1 = (RelativeLayout) findViewById(R.id.onekey_clear_item_layout1);
		onekey_clear_item_layout1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(OneKeyOptiClearActivity.this, ProcessClearActivity.class);
				startActivity(intent);
			}
		});

		onekey_clear_item_layout2 = (RelativeLayout) findViewById(R.id.onekey_clear_item_layout2);
		onekey_clear_item_layout2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(OneKeyOptiClearActivity.this, CacheClearActivity.class);
				startActivity(intent);
			}
		});

		onekey_clear_item_layout3 = (RelativeLayout) findViewById(R.id.onekey_clear_item_layout3);
		onekey_clear_item_layout3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(OneKeyOptiClearActivity.this, AutorunClearActivity.class);
				startActivity(intent);
			}
		});

		onekey_clear_item_layout4 = (RelativeLayout) findViewById(R.id.onekey_clear_item_layout4);
		onekey_clear_item_layout4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(OneKeyOptiClearActivity.this, RecordClearActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * 初始化checkBoxBtn
	 */
	private void initCheckBoxBtn() {
		// 第1个复选框进程
		check_btn1 = (CheckBox) findViewById(R.id.check_btn1);
		// An unset ("") or "1" value ticks the box; "0" unticks it; any other value leaves the
		// layout's default.
		opti_check_btn1_cfg = CommonService.getAppConfig(this, "opti_check_btn1_cfg");
		if ("".equals(opti_check_btn1_cfg) || "1".equals(opti_check_btn1_cfg)) {
			check_btn1.setChecked(true);
		} else if ("0".equals(opti_check_btn1_cfg)) {
			check_btn1.setChecked(false);
		}

		// The listener is added only after the start state is set, so loading the stored value
		// does not write it back.
		check_btn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					CommonService.updateAppConfig(OneKeyOptiClearActivity.this, "opti_check_btn1_cfg", "1");
				} else {
					CommonService.updateAppConfig(OneKeyOptiClearActivity.this, "opti_check_btn1_cfg", "0");
				}
			}
		});

		check_btn2 = (CheckBox) findViewById(R.id.check_btn2);
		opti_check_btn2_cfg = CommonService.getAppConfig(this, "opti_check_btn2_cfg");
		if ("".equals(opti_check_btn2_cfg) || "1".equals(opti_check_btn2_cfg)) {
			check_btn2.setChecked(true);
		} else if ("0".equals(opti_check_btn2_cfg)) {
			check_btn2.setChecked(false);
		}

		check_btn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					CommonService.updateAppConfig(OneKeyOptiClearActivity.this, "opti_check_btn2_cfg", "1");
				} else {
					CommonService.updateAppConfig(OneKeyOptiClearActivity.this, "opti_check_btn2_cfg", "0");
				}
			}
		});

		check_btn3 = (CheckBox) findViewById(R.id.check_btn3);
		opti_check_btn3_cfg = CommonService.getAppConfig(this, "opti_check_btn3_cfg");
		// Without root the box always starts unticked, whatever value is stored.
		if (haveRoot) {
			if ("".equals(opti_check_btn3_cfg) || "1".equals(opti_check_btn3_cfg)) {
				check_btn3.setChecked(true);
			} else if ("0".equals(opti_check_btn3_cfg)) {
				check_btn3.setChecked(false);
			}
		} else {
			check_btn3.setChecked(false);
		}

		check_btn3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Without root the setting is never written; the user gets a notice and the box is
				// forced back to unticked.
				if (haveRoot) {
					if (isChecked) {
						CommonService.updateAppConfig(OneKeyOptiClearActivity.this, "opti_check_btn3_cfg", "1");
					} else {
						CommonService.updateAppConfig(OneKeyOptiClearActivity.this, "opti_check_btn3_cfg", "0");
					}
				} else {
					ViewUtil.showMessage(OneKeyOptiClearActivity.this, getString(R.string.no_haveroot_info));
					check_btn3.setChecked(false);
				}
			}
		});

		check_btn4 = (CheckBox) findViewById(R.id.check_btn4);
		// Unlike the first three, an unset value leaves this box unticked; only a stored "1" ticks
		// it.
		check_btn4.setChecked(false);
		opti_check_btn4_cfg = CommonService.getAppConfig(this, "opti_check_btn4_cfg");
		if ("1".equals(opti_check_btn4_cfg)) {
			check_btn4.setChecked(true);
		} else if ("".equals(opti_check_btn4_cfg) || "0".equals(opti_check_btn4_cfg)) {
			check_btn4.setChecked(false);	
		}

		check_btn4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking asks for confirmation first, and "1" is saved only on confirm; cancel
				// unticks the box and saves "0", and that untick also runs this listener's else
				// branch, which saves "0" again.
				if (isChecked) {
					MyAlertDialog.Builder builder = new MyAlertDialog.Builder(OneKeyOptiClearActivity.this);
					builder.setMessage(getString(R.string.select_onekey_record_confirm));
					builder.setTitle(getString(R.string.dialog_prompt_info));
					builder.setPositiveButton(getString(R.string.dialog_confirm_btn), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							CommonService.updateAppConfig(OneKeyOptiClearActivity.this, "opti_check_btn4_cfg", "1");
						}
					});
					builder.setNegativeButton(getString(R.string.dialog_cancel_btn), new android.content.DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							check_btn4.setChecked(false);
							CommonService.updateAppConfig(OneKeyOptiClearActivity.this, "opti_check_btn4_cfg", "0");
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else {
					CommonService.updateAppConfig(OneKeyOptiClearActivity.this, "opti_check_btn4_cfg", "0");
				}
			}
		});
		// Fetched here with the checkboxes so updateResult can show them later.
		check_ImageView1 = (ImageView)findViewById(R.id.check_ImageView1);
		check_ImageView2 = (ImageView)findViewById(R.id.check_ImageView2);
		check_ImageView3 = (ImageView)findViewById(R.id.check_ImageView3);
		check_ImageView4 = (ImageView)findViewById(R.id.check_ImageView4);
	}
	
	/**
	 * One flag per scan, set in showScanResult; the clear button turns on only when all four are
	 * true.
	 */
	private boolean flag1 = false,flag2 = false,flag3 = false,flag4 = false;
	/**
	 *  扫描结果显示
	 */
	public void scanResult(int retCode){
		// Called on the main thread from each task's onPostExecute; only the call that completes
		// the set switches the screen to clearing mode.
		boolean flag = showScanResult(retCode);
		if (flag) {
			clear_text.setText(R.string.scan_system_finish);
			clear_btn.setText(R.string.opti_clear_btn);
			if (scan_imageView != null) {
				scan_imageView.clearAnimation();
				scan_imageView.setVisibility(View.GONE);
			}
			clear_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					oneKeyClear();// 一键清理
				}
			});
			initItem();
		}
	}
	/**
	 * 显示扫描结果
	 */
	public boolean showScanResult(int retCode) {
		
		boolean flag = false;
		if(retCode == 101){
			// "##%" multiplies by 100 and drops decimals: 512 MB free of 2048 MB gives 0.25, shown
			// as "25%".
			DecimalFormat percentFormat = new DecimalFormat("##%");// 不保留小数点
			double percentMem = availMem * 1.0d / (totalMem * 1.0d);
			int processCnt = 0;
			if(processInfoList!=null){
				processCnt = processInfoList.size();
			}
			// No processes hides the checkbox; oneKeyClear also skips killing when the list is
			// empty.
			if (processCnt > 0) {
				String processCntHtml = "<font color='red'>" + processCnt + "</font>";
				String availMemPercentHtml = "<font color='red'>" + percentFormat.format(percentMem) + "</font>";
				scan_status_info1.setText(Html.fromHtml(getString(R.string.scan_status_info1, processCntHtml, availMemPercentHtml)));
			} else {
				check_btn1.setVisibility(View.GONE);
				scan_status_info1.setText(getString(R.string.opti_status_clear_no1));
			}
			flag1 = true;
		}else if(retCode == 102){
			// 显示 scan_status_info2
			if (totalCacheSize > 0) {
				// Formatter.formatFileSize turns the byte total into a readable size such as
				// megabytes for the red highlight.
				String cacheSizeHtml = "<font color='red'>" + Formatter.formatFileSize(this, totalCacheSize)+ "</font>";
				scan_status_info2.setText(Html.fromHtml(getString(R.string.scan_status_info2, cacheSizeHtml)));
			} else {
				check_btn2.setVisibility(View.GONE);
				scan_status_info2.setText(getString(R.string.opti_status_clear_no2));
			}
			flag2 = true;
		}else if(retCode == 103){
			if (resolveInfoList.size() > 0) {
				String autorunCntHtml = "<font color='red'>" + resolveInfoList.size() + "</font>";
				scan_status_info3.setText(Html.fromHtml(getString(R.string.scan_status_info3, autorunCntHtml)));
			} else {
				check_btn3.setVisibility(View.GONE);
				scan_status_info3.setText(getString(R.string.opti_status_clear_no3));
			}
			flag3 = true;
		}else if(retCode == 104){
			// Shown when either SMS threads or call records matched; the text gives the summed
			// message count and the number of call records.
			if ((deleteNumList.size() > 0) || (deleteThreadList.size() > 0)) {
				String msgCountHtml = "<font color='red'>" + msg_count + "</font>";
				String callCountHtml = "<font color='red'>" + deleteNumList.size() + "</font>";
				scan_status_info4.setText(Html.fromHtml(getString(R.string.scan_status_info4, msgCountHtml,callCountHtml)));
			} else {
				check_btn4.setVisibility(View.GONE);
				scan_status_info4.setText(getString(R.string.opti_status_clear_no4));
			}
			flag4 = true;
		}
		
		// True only when every scan has reported, and on any later call as well.
		if(flag1 && flag2 && flag3 && flag4){
			flag = true;
		}
		return flag;
	}

	/**
	 * 一键清理开线程加载dialog,执行完毕销毁
	 */
	public void oneKeyClear() {
		// Indeterminate and not cancelable, so the user waits until message 9 dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.opti_dialog_text));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		// Clearing work runs off the main thread; each step reports to the handler, which updates
		// the views.
		new Thread() {
			public void run() {
				// 第2步，批量关闭所有后台进行
				if (processInfoList.size() > 0) {
					if (check_btn1.isChecked()) {
						killProcessCnt = optiSystemUtil.killBackgroundProcess(processInfoList);
						handler.sendEmptyMessage(1);
					}
				}

				if (totalCacheSize > 0) {
					if (check_btn2.isChecked()) {
						optiSystemUtil.clearCache();
						handler.sendEmptyMessage(2);
					}
				}
				
				// 批量关闭所有可请零广播列表
				if(haveRoot) {
					if (resolveInfoList.size() > 0) {
						if (check_btn3.isChecked()) {
							optiSystemUtil.setUserEnableBroadcatList();
							handler.sendEmptyMessage(3);
						}
					}
				}else{
					handler.sendEmptyMessage(3);
				}
				
			     // 批量一键通话记录功能
	              if((deleteNumList.size()>0)||(deleteThreadList.size()>0)){
	            	  if(check_btn4.isChecked()){
	            			// Threads are deleted by id, and a null or empty id is skipped.
	            			for (ThreadInfo threadInfo : deleteThreadList) {
	            				String threadId = threadInfo.getId();
	            				if (threadId != null && !"".equals(threadId)) {
	            					optiRecordUtil.deleteThread(threadId);
	            				}
	            			}
	            			
	            			// A number that appears several times is passed to
	            			// deleteCallLogByNumber once per entry.
	            			for (String number : deleteNumList) {
	            				if (number != null && !"".equals(number)) {
	            					optiRecordUtil.deleteCallLogByNumber(number);
	            				}
	            			}
	            			handler.sendEmptyMessage(4);
	            	  }
	              }
	              // Always sent last; the handler takes messages in order, so row updates are
	              // applied before the dialog closes.
	              handler.sendEmptyMessage(9);
			}
		}.start();
	}

	/**
	 * 更新清理后的扫描结果
	 */
	public void updateResult(int row) {
		// Rows are updated only for categories that were cleared, with green counts taken from the
		// scan results instead of a new measurement.
		switch (row) {
		 case 1:
			 String info_param1 = "<font color='green'>" + killProcessCnt + "</font>";
		     scan_status_info1.setText(Html.fromHtml(getString(R.string.opti_status_clear_info1, info_param1)));
			 check_btn1.setVisibility(View.GONE);
			 check_ImageView1.setVisibility(View.VISIBLE);
			 break;
		 case 2:
			 // Shows the size found by the scan, not a new measurement after clearCache.
			 String info_param2 = "<font color='green'>" + Formatter.formatFileSize(this, totalCacheSize) + "</font>";
			 scan_status_info2.setText(Html.fromHtml(getString(R.string.opti_status_clear_info2, info_param2)));
			 check_btn2.setVisibility(View.GONE);
			 check_ImageView2.setVisibility(View.VISIBLE);
			 break;
		 case 3:
			 // Without root only the checkbox is hidden; the scan text stays and no tick image
			 // appears.
			 if (haveRoot) {
				String info_param3 = "<font color='green'>" + resolveInfoList.size() + "</font>";
				scan_status_info3.setText(Html.fromHtml(getString(R.string.opti_status_clear_info3, info_param3)));
				check_btn3.setVisibility(View.GONE);
				check_ImageView3.setVisibility(View.VISIBLE);
			 } else {
				check_btn3.setVisibility(View.GONE);
			 }
			 break;
			 
		 case 4:
			 // Shows the number of deleted threads, not the summed message count shown after the
			 // scan.
			 String info_param4 = "<font color='green'>" +deleteThreadList.size() + "</font>";
			 String info_param5 = "<font color='green'>" + deleteNumList.size() + "</font>";
			 scan_status_info4.setText(Html.fromHtml(getString(R.string.opti_status_clear_info4, info_param4,info_param5)));
			 check_btn4.setVisibility(View.GONE);
			 check_ImageView4.setVisibility(View.VISIBLE);
			 break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passes this screen's pause to AppConfig, paired with the resume call below.
		AppConfig.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppConfig.onResume(this);
	}

}
