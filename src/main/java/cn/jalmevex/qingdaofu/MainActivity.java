/*
 * Hosts a three-page ViewPager of fragments, with a row of three text tabs and a thin indicator
 * image that slides under the selected tab. Tab clicks only call setCurrentItem on the pager. The
 * page-change listener then recolors the tabs and animates the indicator, using offset and
 * bottomLineWidth from InitWidth and the currIndex kept between selections. onCreate also applies
 * a saved language choice, runs the helper setups and schedules a half-hourly service alarm. The
 * "data" preference down_num decides whether that alarm is cancelled and whether AdConfig.destroy
 * runs on teardown.
 */
package cn.jalmevex.qingdaofu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalmevex.qingdaofu.fragment.AppMgrFragment;
import cn.jalmevex.qingdaofu.fragment.OptiClearFragment;
import cn.jalmevex.qingdaofu.fragment.ToolsFragment;
import cn.jalmevex.qingdaofu.util.AdConfig;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.RootUtil;
import cn.jalmevex.qingdaofu.view.PopupWindowMenu;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends FragmentActivity {

    /**
     * Indicator width in pixels, set once in InitWidth to a third of the screen width minus 30,
     * then read by every page selection.
     */
    private int bottomLineWidth;
    private ProgressDialog dialog;
    private ArrayList<Fragment> fragmentsList;
    private SharedPreferences haveRoot;
    private ImageView ivBottomLine;
    private ViewPager mPager;
    private ImageButton main_menu;
    private TextView tv_tab_app_mgr;
    private TextView tv_tab_opti_clear;
    private TextView tv_tab_tools;
    /**
     * Index (0 to 2) of the page selected last; onPageSelected reads it to pick the animation
     * start, then overwrites it.
     */
    private int currIndex = 0;
    /**
     * Half the gap between a third of the screen and the indicator width, so the indicator sits
     * centred under its tab; for example 1080 px gives (360 - 330) / 2 = 15.
     */
    private int offset = 0;
    /**
     * Time of the last back press that showed the exit toast; 0 until the first one.
     */
    private long exitTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title must be requested before setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // InitWidth runs before InitViewPager so offset and bottomLineWidth are set before any
        // page selection reads them.
        InitWidth();
        InitTextView();
        InitViewPager();
        this.main_menu = (ImageButton) findViewById(R.id.main_menu);
        this.main_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PopupWindowMenu(view, MainActivity.this).show(MainActivity.this.main_menu.getWidth());
            }
        });
        // The root check result is only logged here.
        boolean result = RootUtil.haveRoot();
        Log.v("MAIN", "haveRoot-----------" + result);
        setLanguage();
        AppConfig.enableNewReplyNotification(this, 1);
        AppConfig.updateOnlineConfig(this);
        AdConfig.initAd(this);
        startAlarm();
    }

    public void startAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("cn.jalmevex.qingdaofu.service.SPECIALSERVICE");
        // Request code 0 and flags 0 give the same PendingIntent that am.cancel below receives, so
        // that cancel removes the alarm just set.
        PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);
        long firstime = System.currentTimeMillis();
        // Repeat every 30 minutes, first run one interval from now
        am.setRepeating(AlarmManager.RTC, AlarmManager.INTERVAL_HALF_HOUR + firstime, AlarmManager.INTERVAL_HALF_HOUR, sender);
        // down_num comes from the "data" preferences with default 0; at 3 or more the repeating
        // alarm is cancelled right after being set, so none stays scheduled.
        int down_num = getSharedPreferences("data", 0).getInt("down_num", 0);
        if (down_num >= 3) {
            am.cancel(sender);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the popup anchored on main_menu and returns false, so no system options menu
        // appears.
        new PopupWindowMenu(this.main_menu, this).show(this.main_menu.getWidth());
        return false;
    }

    private void InitTextView() {
        this.tv_tab_opti_clear = (TextView) findViewById(R.id.tv_tab_opti_clear);
        this.tv_tab_app_mgr = (TextView) findViewById(R.id.tv_tab_app_mgr);
        this.tv_tab_tools = (TextView) findViewById(R.id.tv_tab_tools);
        // Indices 0, 1 and 2 match the order in which InitViewPager adds the fragments.
        this.tv_tab_opti_clear.setOnClickListener(new MyOnClickListener(0));
        this.tv_tab_app_mgr.setOnClickListener(new MyOnClickListener(1));
        this.tv_tab_tools.setOnClickListener(new MyOnClickListener(2));
    }

    private void InitViewPager() {
        this.mPager = (ViewPager) findViewById(R.id.viewPager);
        // The order of this list fixes the page positions: 0 opti clear, 1 app manager, 2 tools,
        // matching the tab labels.
        this.fragmentsList = new ArrayList<>();
        Fragment optiClearFragment = new OptiClearFragment();
        Fragment appMgrFragment = new AppMgrFragment();
        Fragment toolsFragment = new ToolsFragment();
        this.fragmentsList.add(optiClearFragment);
        this.fragmentsList.add(appMgrFragment);
        this.fragmentsList.add(toolsFragment);
        FragmentPagerAdapter pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), this.fragmentsList);
        this.mPager.setAdapter(pagerAdapter);
        this.mPager.setCurrentItem(0);
        // The listener is attached after setCurrentItem(0), so that first selection triggers no
        // recoloring or animation.
        this.mPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    private void InitWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int W = dm.widthPixels;
        int Temp = 30;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Worked example for W = 1080: width = 360 - 30 = 330 and leftMargin 15. The width uses
        // integer division and offset uses 3.0d, so for W = 1000 the width is 303 and offset is
        // (333.33 - 303) / 2 = 15.
        lp.width = (W / 3) - Temp;
        lp.height = 3;
        lp.leftMargin = 15;
        this.ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
        this.ivBottomLine.setLayoutParams(lp);
        // Reads back the width just assigned, so bottomLineWidth always equals lp.width.
        this.bottomLineWidth = this.ivBottomLine.getLayoutParams().width;
        this.offset = (int) (((W / 3.0d) - this.bottomLineWidth) / 2.0d);
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        public MyOnPageChangeListener() {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Distance between the same spot in neighbouring thirds: 2 * offset + width, for
            // example 2 * 15 + 330 = 360 = W / 3; curTwoX (720) reaches the third tab. X values
            // are relative to the indicator's laid-out place under tab 0.
            int curTranslateX = MainActivity.this.offset * 2 + MainActivity.this.bottomLineWidth;
            int curTwoX = curTranslateX * 2;
            TranslateAnimation trAnimation = null;
            // Each case animates from the old page's x to the new page's x and gives only the new
            // tab the tab_selected color.
            switch (position) {
                case 0:
                    if (MainActivity.this.currIndex == 1) {
                        trAnimation = new TranslateAnimation(curTranslateX, 0.0f, 0.0f, 0.0f);
                    } else if (MainActivity.this.currIndex == 2) {
                        trAnimation = new TranslateAnimation(curTwoX, 0.0f, 0.0f, 0.0f);
                    }
                    MainActivity.this.tv_tab_opti_clear.setTextColor(MainActivity.this.getResources().getColor(R.color.tab_selected));
                    MainActivity.this.tv_tab_app_mgr.setTextColor(MainActivity.this.getResources().getColor(R.color.white));
                    MainActivity.this.tv_tab_tools.setTextColor(MainActivity.this.getResources().getColor(R.color.white));
                    break;
                case 1:
                    if (MainActivity.this.currIndex == 0) {
                        trAnimation = new TranslateAnimation(0.0f, curTranslateX, 0.0f, 0.0f);
                    } else if (MainActivity.this.currIndex == 2) {
                        trAnimation = new TranslateAnimation(curTwoX, curTranslateX, 0.0f, 0.0f);
                    }
                    MainActivity.this.tv_tab_opti_clear.setTextColor(MainActivity.this.getResources().getColor(R.color.white));
                    MainActivity.this.tv_tab_app_mgr.setTextColor(MainActivity.this.getResources().getColor(R.color.tab_selected));
                    MainActivity.this.tv_tab_tools.setTextColor(MainActivity.this.getResources().getColor(R.color.white));
                    break;
                case 2:
                    if (MainActivity.this.currIndex == 0) {
                        trAnimation = new TranslateAnimation(0.0f, curTwoX, 0.0f, 0.0f);
                    } else if (MainActivity.this.currIndex == 1) {
                        trAnimation = new TranslateAnimation(curTranslateX, curTwoX, 0.0f, 0.0f);
                    }
                    MainActivity.this.tv_tab_opti_clear.setTextColor(MainActivity.this.getResources().getColor(R.color.white));
                    MainActivity.this.tv_tab_app_mgr.setTextColor(MainActivity.this.getResources().getColor(R.color.white));
                    MainActivity.this.tv_tab_tools.setTextColor(MainActivity.this.getResources().getColor(R.color.tab_selected));
                    break;
            }
            MainActivity.this.currIndex = position;
            // Fill-after keeps the indicator drawn at its end position after the 300 ms animation,
            // since the animation does not move its layout.
            trAnimation.setFillAfter(true);
            trAnimation.setDuration(300L);
            MainActivity.this.ivBottomLine.startAnimation(trAnimation);
        }
    }

    /**
     * Serves the prebuilt fragments by position, and the page count is the size of the list passed
     * in.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragmentsList;

        @Override
        public Fragment getItem(int position) {
            return this.fragmentsList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragmentsList = fragments;
        }

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return this.fragmentsList.size();
        }
    }

    /**
     * Selecting a page through the pager fires onPageSelected, which does the recoloring and the
     * animation.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        @Override
        public void onClick(View v) {
            MainActivity.this.mPager.setCurrentItem(this.index);
        }

        public MyOnClickListener(int index) {
            this.index = index;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences userSettings = getSharedPreferences("data", 0);
        // Same "data" counter and threshold of 3 that startAlarm uses to cancel the alarm.
        int down_num = userSettings.getInt("down_num", 0);
        if (down_num >= 3) {
            AdConfig.destroy(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // AppConfig receives matching pause and resume calls as the activity leaves and returns to
        // the foreground.
        AppConfig.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig.onResume(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // A press more than 2000 ms after the last one only shows the toast. A second press within
        // 2000 ms finishes. exitTime starts at 0, so the first press always toasts.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - this.exitTime > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.click_again_exit), Toast.LENGTH_SHORT).show();
                this.exitTime = currentTime;
            } else {
                finish();
            }
        } else {
            // Keys other than a back key-down get the default handling.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    public void setLanguage() {
        SharedPreferences userSettings = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Values 0 to 3 select device default, simplified Chinese, traditional Chinese and
        // English; any other value leaves the configuration unchanged.
        int language_flag = userSettings.getInt("qingdaofu_language", 0);
        switch (language_flag) {
            case 0:
                switchLanguage(Locale.getDefault());
                return;
            case 1:
                switchLanguage(Locale.SIMPLIFIED_CHINESE);
                return;
            case 2:
                switchLanguage(Locale.TRADITIONAL_CHINESE);
                return;
            case 3:
                switchLanguage(Locale.ENGLISH);
                return;
            default:
                return;
        }
    }

    public void switchLanguage(Locale locale) {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // The resources' own Configuration object is changed and then applied with
        // updateConfiguration, so later resource lookups through these resources use the new
        // locale.
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }
}
