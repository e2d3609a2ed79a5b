/*
 * Builds a settings screen whose switches each read an int flag from the private "data"
 * preferences file when created and write 0 or 1 back with commit() whenever toggled. The switches
 * cover sensitive-action confirmation, update checks, ad blocking and interface language. onCreate
 * calls initLanguage first, which also registers the language receiver, then SysConfirm, then
 * wires the list rows and switches; onDestroy unregisters that receiver, so the two must stay
 * paired. The ad-blocking row appears only when a channel JSON parameter equals "1". Enabling it
 * depends on pointTotal, which getUpdatePoints fills asynchronously after onResume requests the
 * point balance.
 */
package cn.jalmevex.qingdaofu.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.opticlear.OptiWhiteListActivity;
import cn.jalmevex.qingdaofu.receiver.LanguageReceiver;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.util.AdConfig;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.RootUtil;
import cn.jalmevex.qingdaofu.view.MyAlertDialog;
import cn.dravimex.apps.UpdatePointsNotifier;

import java.util.Locale;

public class SettingsActivity extends Activity implements UpdatePointsNotifier {
    /**
     * Opened in onCreate before initLanguage and SysConfirm, which both read from it; the
     * listeners instead reopen the same "data" file to write.
     */
    private SharedPreferences sharedata;
    /**
     * Holds 0 or 1 for the confirmation switch; when no value is stored it defaults to 1 if root
     * was detected, else 0.
     */
    private int sys_confirm_data;
    private CheckBox check_switch_1;
    /**
     * 1 means update checking is on, 0 off; a missing key reads as 1.
     */
    private int check_version_data;
    private TextView check_version_info;
    private CheckBox check_switch_2;
    private CheckBox check_switch_3;
    private RelativeLayout setting_white_list;
    private RelativeLayout setting_contacts_black_mgr;
    /**
     * Index into the four-entry language list (0 auto, 1 simplified Chinese, 2 traditional
     * Chinese, 3 English); it is also the preselected item in the language dialog.
     */
    private int language_flag;
    private RelativeLayout launch_language;
    private TextView launch_language_info;
    private LanguageReceiver languageReceiver;
    /**
     * The same string is used for the receiver's filter and for the outgoing broadcast, so
     * changing it here changes both.
     */
    private final String action = "cn.dravimex.qingdaofu.action.LANGUAGE";
    private LinearLayout ad_layout;
    /**
     * Filled by RootUtil.haveRoot() in onCreate before SysConfirm reads it to pick its default.
     */
    private boolean haveRoot = false;
    private TextView block_ad_info;
    private View block_ad_view;
    private RelativeLayout block_ad_layout;

    private Handler mHandler = new Handler();// 创建Handler隶属于主线程
    private String displayPointsText = "";
    /**
     * Latest point balance from getUpdatePoints; it stays 0 until that callback runs, so turning
     * on ad blocking before then shows the offer dialog.
     */
    private int pointTotal = 0;

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings);
        CommonService.goBack(this, R.string.menu_settings);
        // 检测是否root
        haveRoot = RootUtil.haveRoot();// 有root权限就返回真，否则返回假
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // initLanguage and SysConfirm both read sharedata, so they must follow its assignment;
        // SysConfirm also needs haveRoot from the line above.
        initLanguage();
        // 系统敏感确认对话框
        SysConfirm();
        setting_white_list = (RelativeLayout) findViewById(R.id.setting_white_list);
        setting_white_list.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this,
                        OptiWhiteListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("white_type", "0");
                intent.putExtras(bundle);
                SettingsActivity.this.startActivity(intent);
            }

        });

        setting_contacts_black_mgr = (RelativeLayout) findViewById(R.id.setting_contacts_black_mgr);
        setting_contacts_black_mgr.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this,
                        ContactsBlackActivity.class);
                SettingsActivity.this.startActivity(intent);
            }

        });

        // 软件更新检测
        check_version_data = sharedata.getInt("check_version", 1);
        check_version_info = (TextView) findViewById(R.id.check_version_info);
        check_switch_2 = (CheckBox) findViewById(R.id.check_switch_2);
        // Only 1 and 0 are handled; any other stored value leaves the switch at its layout default
        // and the info text unset.
        if (check_version_data == 1) {
            check_switch_2.setChecked(true);
            check_version_info
                    .setText(getString(R.string.setting_check_version_on));
        } else if (check_version_data == 0) {
            check_switch_2.setChecked(false);
            check_version_info
                    .setText(getString(R.string.setting_check_version_off));
        }
        // Registered after the initial setChecked, so restoring the saved state does not write it
        // back.
        check_switch_2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences getdata = getSharedPreferences("data",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedata2 = getdata.edit();
                    sharedata2.putInt("check_version", 1);
                    sharedata2.commit();
                    check_version_info
                            .setText(getString(R.string.setting_check_version_on));
                } else {
                    SharedPreferences getdata = getSharedPreferences("data",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedata2 = getdata.edit();
                    sharedata2.putInt("check_version", 0);
                    sharedata2.commit();
                    check_version_info
                            .setText(getString(R.string.setting_check_version_off));
                }
            }
        });
        ad_layout = (LinearLayout) findViewById(R.id.ad_layout);
        // The ad-blocking switch below hides or shows this same ad_layout.
        AdConfig.showAdBar(this, ad_layout);

        // 是否屏蔽广告
        String channel_blockadBar = AppConfig.getJsonParam(this,
                "channel_blockadbar", AdConfig.getChannel(this, "UMENG_CHANNEL"),
                "0");
        block_ad_view = (View) SettingsActivity.this
                .findViewById(R.id.block_ad_view);
        block_ad_layout = (RelativeLayout) SettingsActivity.this
                .findViewById(R.id.block_ad_layout);
        // The channel parameter read above, looked up by the UMENG_CHANNEL channel with fallback
        // "0", must be exactly "1". Otherwise the ad-block row keeps its layout visibility, and
        // check_switch_3 and block_ad_info are never looked up.
        if ("1".equals(channel_blockadBar)) {
            block_ad_view.setVisibility(View.VISIBLE);
            block_ad_layout.setVisibility(View.VISIBLE);
            block_ad_info = (TextView) findViewById(R.id.block_ad_info);
            check_switch_3 = (CheckBox) findViewById(R.id.check_switch_3);
            // A missing key reads as 0 (ads not blocked); values other than 0 and 1 leave the
            // switch and text as laid out.
            int block_ad = sharedata.getInt("block_ad", 0);
            if (block_ad == 0) {
                check_switch_3.setChecked(false);
                block_ad_info.setText(getString(R.string.setting_block_ad_info));
            } else if (block_ad == 1) {
                check_switch_3.setChecked(true);
                block_ad_info.setText(getString(R.string.blocked_ad_info));
            }
            check_switch_3
                    .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton check3, boolean bn) {
                            if (bn) {
                                // Needs at least 10 points: with pointTotal 9 the switch is forced
                                // back off and the offer dialog is shown, while with 10 the block
                                // is saved. Unchecking here runs this listener again with bn
                                // false, which stores block_ad 0 and makes ad_layout visible
                                // before the dialog appears.
                                if (pointTotal < 10) {
                                    check_switch_3.setChecked(false);
                                    MyAlertDialog.Builder builder2 = new MyAlertDialog.Builder(
                                            SettingsActivity.this);

                                    builder2.setTitle(getString(R.string.dialog_prompt_info));

                                    builder2.setMessage(getString(R.string.user_currency_msg_dialog));

                                    builder2.setPositiveButton(
                                            getString(R.string.download_txt),
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    // Opens the offer wall through AdConfig; the balance
                                                    // is requested again in onResume when the user comes
                                                    // back.
                                                    AdConfig.showOfferWall(SettingsActivity.this);
                                                }
                                            });

                                    builder2.setNegativeButton(
                                            getString(R.string.dialog_cancel_btn),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder2.show();
                                } else {
                                    SharedPreferences getdata = getSharedPreferences(
                                            "data", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor sharedata2 = getdata
                                            .edit();
                                    // Persists the block, hides the ad bar and makes the switch
                                    // unclickable, so on this screen a tap cannot turn it back
                                    // off.
                                    sharedata2.putInt("block_ad", 1);
                                    sharedata2.commit();
                                    block_ad_info.setText(getString(R.string.blocked_ad_info));
                                    ad_layout.setVisibility(View.GONE);
                                    check_switch_3.setClickable(false);
                                }
                            } else {
                                // Reached both when the user turns the switch off and when the
                                // insufficient-points branch resets it with setChecked(false).
                                SharedPreferences getdata = getSharedPreferences(
                                        "data", Context.MODE_PRIVATE);
                                SharedPreferences.Editor sharedata2 = getdata
                                        .edit();
                                sharedata2.putInt("block_ad", 0);
                                sharedata2.commit();
                                block_ad_info
                                        .setText(getString(R.string.setting_block_ad_info));
                                ad_layout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * Loads the saved language index, wires the language row to a single-choice dialog, shows the
     * current language name and registers the language receiver. The row is set GONE here, so its
     * click handler only matters if something makes it visible again.
     */
    @SuppressWarnings("deprecation")
    public void initLanguage() {
        language_flag = sharedata.getInt("qingdaofu_language", 0);
        launch_language = (RelativeLayout) findViewById(R.id.launch_language);
        launch_language.setVisibility(View.GONE);
        launch_language.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // This order must match the indices stored as qingdaofu_language and the cases in
                // MyOnClickListener.
                final String[] sys_language = {
                        getString(R.string.language_auto),
                        getString(R.string.simplified_chinese),
                        getString(R.string.traditional_chinese),
                        getString(R.string.language_english),
                        };

                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(
                        SettingsActivity.this);
                builder.setTitle(getString(R.string.launch_language));

                // 单选列表相关API
                builder.setSingleChoiceItems(sys_language, language_flag,
                        new MyOnClickListener());
                builder.show();
            }
        });

        launch_language_info = (TextView) findViewById(R.id.launch_language_info);
        // An index outside 0 to 3 leaves the info text as laid out.
        if (language_flag == 0)
            launch_language_info.setText(getString(R.string.language_auto));
        else if (language_flag == 1)
            launch_language_info.setText(getString(R.string.simplified_chinese));
        else if (language_flag == 2)
            launch_language_info.setText(getString(R.string.traditional_chinese));
        else if (language_flag == 3)
            launch_language_info.setText(getString(R.string.language_english));
        // A fresh receiver is created and registered each time initLanguage runs; onDestroy
        // unregisters only the instance held in this field.
        languageReceiver = new LanguageReceiver();
        regReceiver();
    }

    /**
     * Changes the locale of this activity's Resources in place with updateConfiguration, keeping
     * the current display metrics. Strings fetched afterwards use the new locale, which is why the
     * info text set right after each call comes out in the chosen language.
     */
    public void switchLanguage(Locale locale) {
        // 获取资源对象的Resources
        Resources resources = getResources();
        // 获取Configuration对象
        Configuration config = resources.getConfiguration();
        // 获取屏幕参数：获取屏幕的默认设置
        DisplayMetrics dm = resources.getDisplayMetrics();
        /* 设置config的本地化参数 */
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    /**
     * Handles a pick in the language dialog: the item index selects the Locale and is saved as
     * qingdaofu_language, then the dialog is dismissed, the activity finished and the language
     * broadcast sent. Index 0 uses Locale.getDefault() at that moment.
     */
    public class MyOnClickListener implements
            android.content.DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
            case 0:
                switchLanguage(Locale.getDefault());
                launch_language_info
                        .setText(getString(R.string.language_auto));
                break;
            case 1:
                switchLanguage(Locale.SIMPLIFIED_CHINESE);
                launch_language_info
                        .setText(getString(R.string.simplified_chinese));
                break;
            case 2:
                switchLanguage(Locale.TRADITIONAL_CHINESE);
                launch_language_info
                        .setText(getString(R.string.traditional_chinese));
                break;
            case 3:
                switchLanguage(Locale.ENGLISH);
                launch_language_info
                        .setText(getString(R.string.language_english));
                break;
            }
            SharedPreferences getdata = getSharedPreferences("data",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedata2 = getdata.edit();

            // The stored index is what initLanguage reads back into language_flag the next time
            // the screen opens.
            sharedata2.putInt("qingdaofu_language", whichButton);
            sharedata2.commit();
            /* 用户选择按钮后关闭对话框 */
            dialog.dismiss();
            // finish() only schedules closing, so the broadcast below is still sent from this
            // activity while its receiver is still registered.
            SettingsActivity.this.finish();
            // 发送广播通知切换界面
            Intent intent = new Intent(action);
            SettingsActivity.this.sendBroadcast(intent);

        }
    }

    /**
     * Registers languageReceiver for the language action only; balanced by unregisterReceiver in
     * onDestroy.
     */
    public void regReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        registerReceiver(languageReceiver, filter);
    }

    /**
     * Picks the sys_confirm default from root detection (1 with root, 0 without), so haveRoot must
     * already be set; a stored value always overrides that default.
     */
    public void SysConfirm() {
        // 有root权限时默认开启
        int sys_confirm;
        if (haveRoot == true) {
            sys_confirm = 1;
        } else {
            sys_confirm = 0;
        }
        sys_confirm_data = sharedata.getInt("sys_confirm", sys_confirm);
        check_switch_1 = (CheckBox) findViewById(R.id.check_switch_1);
        if (sys_confirm_data == 0) {
            check_switch_1.setChecked(false);
        } else if (sys_confirm_data == 1) {
            check_switch_1.setChecked(true);
        }
        // Each toggle commits 1 or 0 at once; nothing else on this screen reacts to the change.
        check_switch_1
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            SharedPreferences getdata = getSharedPreferences(
                                    "data", Context.MODE_PRIVATE);
                            SharedPreferences.Editor sharedata2 = getdata
                                    .edit();
                            sharedata2.putInt("sys_confirm", 1);
                            sharedata2.commit();
                        } else {
                            SharedPreferences getdata = getSharedPreferences(
                                    "data", Context.MODE_PRIVATE);
                            SharedPreferences.Editor sharedata2 = getdata
                                    .edit();
                            sharedata2.putInt("sys_confirm", 0);
                            sharedata2.commit();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made through regReceiver in initLanguage.
        unregisterReceiver(languageReceiver);
    }

    @Override
    public void onPause() {
        AppConfig.onPause(this);
        super.onPause();
    }

    /**
     * Requests the point balance each time the screen resumes, with this activity as the
     * UpdatePointsNotifier, so pointTotal catches up after a visit to the offer wall.
     */
    @Override
    public void onResume() {
        //获取虚拟货币总金额
        AdConfig.getPoints(this, this);
        AppConfig.onResume(this);
        super.onResume();
    }

    /**
     * Callback for the points request: stores the total that gates ad blocking and builds the
     * display text from the user_currency string followed by the number.
     */
    @Override
    public void getUpdatePoints(String currencyName, int pointTotal) {
        displayPointsText = (new StringBuilder())
                .append(getString(R.string.user_currency)).append(pointTotal).toString();// 组装消息文本
        this.pointTotal = pointTotal;
    }

    /**
     * On failure the error text replaces the display string, while pointTotal keeps its previous
     * value.
     */
    @Override
    public void getUpdatePointsFailed(String error) {
        displayPointsText = error;
    }
}
