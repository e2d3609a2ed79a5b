/*
 * Robolectric tests of app start and the main screen. start follows the launcher intent to
 * SplashActivity, pumps the looper until the splash starts its next screen and builds MainActivity
 * from that very intent. The other tests build MainActivity directly to check tab switching by tap
 * and swipe, the double-back exit and the menu popup, plus the splash ignoring back. The text
 * helpers walk the current pager page recursively and collect each TextView's text as one indented
 * line, which the first test prints and checks.
 */
package cn.jalmevex.qingdaofu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.providers.DeviceRecordsProvider;
import com.sun.net.httpserver.HttpServer;

import lookup.LookupServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import cn.jalmevex.qingdaofu.activity.common.SettingsActivity;

/**
 * The start: the launcher opens the splash, which hands over to the main screen. Run alone
 * (README) it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches the splash as the launcher would and returns the main screen it opens. */
    static MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry must resolve to SplashActivity, so the test fails if
        // another activity becomes the entry point.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        // The splash hands over asynchronously, so the looper is pumped until a started intent
        // appears; the one-element array lets the lambda store it.
        MainLooper.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertTrue(splash.isFinishing());
        // The looper is idled once more after setup, so work the main screen posted while starting
        // has run before anything is checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of each row of the shown page. */
    private static String rows(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        StringBuilder rows = new StringBuilder();
        collect(pager.getChildAt(pager.getCurrentItem()), rows);
        return rows.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A TextView is a leaf that adds one line; any ViewGroup is walked child by child in
        // order; other views add nothing.
        if (view instanceof TextView) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void splashOpensMainScreenWithTabsAndRows() throws Exception {
        // The run's device data and lookup service, as the screens behind the rows use them.
        Robolectric.setupContentProvider(DeviceRecordsProvider.class, DeviceRecordsProvider.AUTHORITIES);
        // Port 0 lets the system choose a free port; the property then carries the real port to
        // the app's lookup code.
        HttpServer lookup = LookupServer.start(0);
        System.setProperty("qingdaofu.lookup.url", "http://127.0.0.1:" + lookup.getAddress().getPort());
        MainActivity main = start();
        String tabs = text(main.getWindow().getDecorView(), R.id.tv_tab_opti_clear) + " | "
                + text(main.getWindow().getDecorView(), R.id.tv_tab_app_mgr) + " | "
                + text(main.getWindow().getDecorView(), R.id.tv_tab_tools);
        String rows = rows(main);
        System.out.println("Main screen\n tabs: " + tabs + "\n rows:\n" + rows);
        // The three tab labels are expected in the app's default texts, joined in the order read
        // above.
        assertEquals("优化清理 | 软件管理 | 实用工具", tabs);
        assertTrue(rows, rows.contains(main.getString(R.string.opti_system_btn_text)));
        assertTrue(rows, rows.contains(main.getString(R.string.opti_process_clear)));

        // Opening the main screen schedules a repeating alarm; 1800000 ms is a 30-minute interval.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(1800000L, alarm.interval);
        lookup.stop(0);
        System.clearProperty("qingdaofu.lookup.url");
    }

    @Test
    public void splashIgnoresBack() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // onKeyDown returning true means the splash consumed back, and it must stay open.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void tabTapAndSwipeSwitchPageAndColours() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        TextView optiClear = (TextView) main.findViewById(R.id.tv_tab_opti_clear);
        TextView tools = (TextView) main.findViewById(R.id.tv_tab_tools);
        int selected = main.getResources().getColor(R.color.tab_selected);

        // Tapping the third tab moves the pager to index 2 and recolours the tabs; idling delivers
        // the page change before the checks.
        tools.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(selected, tools.getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.white), optiClear.getCurrentTextColor());
        assertNotNull(main.findViewById(R.id.tools_zip_code));
        // The indicator line under the tabs has an animation attached after the switch.
        assertNotNull(main.findViewById(R.id.iv_bottom_line).getAnimation());

        // Setting the item directly imitates a swipe; the tab colours must follow the pager and
        // not only taps.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(selected, ((TextView) main.findViewById(R.id.tv_tab_app_mgr)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.white), tools.getCurrentTextColor());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows the toast and does not finish; a second press right after it
        // does.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.click_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuButtonOpensPopupWhoseSettingsItemOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No popup exists before the menu button is pressed, so the latest-popup lookup below
        // cannot return an earlier one.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        main.findViewById(R.id.main_menu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.menu_setting).performClick();
        // Choosing the settings item dismisses the popup as well as starting SettingsActivity.
        assertFalse(popup.isShowing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
