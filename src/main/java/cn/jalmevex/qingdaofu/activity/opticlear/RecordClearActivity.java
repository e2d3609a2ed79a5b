/*
 * Shows two swipeable pages, SMS threads and the call log, under a two-tab header with a sliding
 * underline. onCreate points the header button at the contacts blacklist screen. It then sizes the
 * underline from the screen width, wires the tab labels and builds the pager. InitWidth must run
 * before the pager exists, because the page-change listener reads offset and bottomLineWidth. Each
 * page change recolours the tab labels and slides the underline from one tab to the other.
 */
package cn.jalmevex.qingdaofu.activity.opticlear;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.common.ContactsBlackActivity;
import cn.jalmevex.qingdaofu.fragment.CallLogFragment;
import cn.jalmevex.qingdaofu.fragment.ThreadClearFragment;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.util.AppConfig;

import java.util.ArrayList;

/**
 * 短信与通话记录清理
 * 
 */
public class RecordClearActivity extends FragmentActivity {

	private ViewPager mPager; // 页卡内容
	private ImageView ivTextBottomLine;// 字体底部滚动条
	/**
	 * Gap from the start of a half-screen tab to the underline, so the line sits centred under its
	 * tab.
	 */
	private int offset = 0;
	private int bottomLineWidth;
	/**
	 * The page selected last; onPageSelected compares against it to choose the slide direction.
	 */
	private int currIndex = 0;
	private TextView tv_tab_text1;// 短信
	private TextView tv_tab_text2;// 通话记录

	private ArrayList<Fragment> fragmentsList;
	private LinearLayout header_menu_layout;
	private ImageButton header_menu;
	private ImageButton main_menu;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opti_record_clear);

		CommonService.goBack(this, R.string.opti_record_clear);

		header_menu_layout = (LinearLayout) findViewById(R.id.header_menu_layout);
		header_menu_layout.setVisibility(View.VISIBLE);

		// The header's main_menu button is reused here as the blacklist entry.
		header_menu = (ImageButton) findViewById(R.id.main_menu);
		header_menu.setImageResource(R.drawable.black_list);
		header_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 黑名单
				Intent intent = new Intent();
				intent.setClass(RecordClearActivity.this,
						ContactsBlackActivity.class);
				startActivity(intent);
			}

		});

		InitWidth();
		InitTextView();
		InitViewPager();
	}

	// 计算底部滚动条的宽度与位置
	private void InitWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenW = dm.widthPixels;

		int spaceW = 80;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The line is half the screen less 80 pixels. For a 720-pixel screen that is 280 wide, and
		// offset becomes (360 - 280) / 2 = 40, matching the left margin.
		lp.width = screenW / 2 - spaceW;
		lp.height = 3;
		lp.leftMargin = 40;
		ivTextBottomLine = (ImageView) findViewById(R.id.iv_text_bottom_line);
		ivTextBottomLine.setLayoutParams(lp);
		// Read back from the layout params just set, so bottomLineWidth equals lp.width.
		bottomLineWidth = ivTextBottomLine.getLayoutParams().width;

		offset = (int) ((screenW / 2.0 - bottomLineWidth) / 2);// 计算偏移量
	}

	// 标题栏
	private void InitTextView() {
		tv_tab_text1 = (TextView) findViewById(R.id.tv_tab_text1);
		tv_tab_text1.setText(getString(R.string.sms_thread_clear_info));

		tv_tab_text2 = (TextView) findViewById(R.id.tv_tab_text2);
		tv_tab_text2.setText(getString(R.string.call_log_clear_info));

		// The indexes match the fragment order in InitViewPager.
		tv_tab_text1.setOnClickListener(new MyOnClickListener(0));
		tv_tab_text2.setOnClickListener(new MyOnClickListener(1));
	}

	// 页卡的内容
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.viewPager);
		fragmentsList = new ArrayList<Fragment>();

		Fragment smsFragment = new ThreadClearFragment();
		Fragment callLogFragment = new CallLogFragment();

		// List order sets the page indexes: 0 is the SMS thread page and 1 is the call log page.
		fragmentsList.add(smsFragment);
		fragmentsList.add(callLogFragment);

		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	public void onPause() {
		super.onPause();
		AppConfig.onPause(this);
	}

	public void onResume() {
		super.onResume();
		AppConfig.onResume(this);
	}

	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragmentsList;

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> fragments) {
			super(fm);
			this.fragmentsList = fragments;
		}

		@Override
		public int getCount() {
			return fragmentsList.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment objects built in InitViewPager.
			return fragmentsList.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}

	// 切换
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			// Selecting a different page triggers onPageSelected, which recolours the labels and
			// slides the line.
			mPager.setCurrentItem(index);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int index) {
			// Distance between the two underline positions, equal to half the screen: for 720
			// pixels, 2 × 40 + 280 = 360.
			int one = offset * 2 + bottomLineWidth;// 页卡1 -> 页卡2 偏移量

			Animation animation = null;
			// An animation is built only when the index differs from currIndex: 0 to 1 slides from
			// 0 to one, and 1 to 0 slides back.
			switch (index) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
					tv_tab_text1.setTextColor(getResources().getColor(
							R.color.tab_selected));
					tv_tab_text2.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(0, one, 0, 0);
					tv_tab_text1.setTextColor(getResources().getColor(
							R.color.white));
					tv_tab_text2.setTextColor(getResources().getColor(
							R.color.tab_selected));
				}
				break;
			}
			// Updated before the animation runs, so the next selection is compared against this
			// page.
			currIndex = index;
			// Fill-after keeps the line at its end position, since the animation does not move the
			// view itself.
			animation.setFillAfter(true);
			animation.setDuration(300);
			ivTextBottomLine.startAnimation(animation);
		}
	}

}
