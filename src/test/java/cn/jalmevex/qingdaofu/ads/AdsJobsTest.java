/*
 * Robolectric tests that drive each advertising, update, feedback, analytics and push feature
 * through the real screens. Helpers wait for the banner WebView to load, store online config
 * values, take started intents, press dialog buttons and open items of the main menu popup. Tests
 * that need network answers start an Ads.Server under a system property. tearDown stops it and
 * resets the latest update version, so nothing carries into the next test. The data preferences
 * hold block_ad and down_num, which several tests read or set to steer the app.
 */
package cn.jalmevex.qingdaofu.ads;

import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.dravimex.apps.AdInfo;
import cn.dravimex.apps.AppConnect;
import cn.jalmevex.qingdaofu.MainActivity;
import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.SplashActivity;
import cn.jalmevex.qingdaofu.activity.appmgr.AppRecommendActivity;
import cn.jalmevex.qingdaofu.activity.common.MyActivity;
import cn.jalmevex.qingdaofu.activity.common.SettingsActivity;
import cn.jalmevex.qingdaofu.activity.common.SpecialActivity;
import cn.jalmevex.qingdaofu.activity.tools.IpAddressActivity;
import cn.jalmevex.qingdaofu.activity.tools.PhoneBelongActivity;
import cn.jalmevex.qingdaofu.activity.tools.ZipCodeActivity;
import cn.jalmevex.qingdaofu.service.SpecialService;
import cn.jalmevex.qingdaofu.util.AdConfig;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.view.QingdaofuAdView;
import com.umeng.standin.FeedbackActivity;
import com.umeng.standin.UmengAgent;
import com.umeng.standin.UpdateAgent;

/** One test per job of issue 3, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {
    static final String AD_SERVER = "qingdaofu.ad.server";
    private final Application app = RuntimeEnvironment.getApplication();
    private Ads.Server server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Resetting to version 0 keeps job6's newer-version offer from showing in later tests.
        UpdateAgent.setLatestVersion(0, null, null);
    }

    static WebView banner(Activity activity) throws InterruptedException {
        LinearLayout adLayout = activity.findViewById(R.id.ad_layout);
        // The banner is ready when the ad layout holds exactly one RelativeLayout whose first
        // child, a WebView, has loaded data; the return walks the same path.
        waitFor(() -> adLayout.getChildCount() == 1
                && shadowOf((WebView) ((RelativeLayout) adLayout.getChildAt(0)).getChildAt(0))
                .getLastLoadDataWithBaseURL() != null);
        return (WebView) ((RelativeLayout) adLayout.getChildAt(0)).getChildAt(0);
    }

    static void online(String key, String value) throws Exception {
        // Stores the pair as an online config parameter of the application, so screens reading it
        // react without any server.
        UmengAgent.putConfigParams(RuntimeEnvironment.getApplication(), new JSONObject().put(key, value));
    }

    static Intent nextStarted() {
        // Each call consumes the next started activity from the application's shadow, so
        // successive calls see successive intents.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs whatever the dialog's handler posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private View menu(MainActivity main, int item) {
        main.findViewById(R.id.main_menu).performClick();
        // Opens the main menu popup and returns the given item from the newest popup window.
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item);
    }

    @Test
    public void job1_bannerShowsOnTheFourScreensWithoutAServer() throws Exception {
        Class<?>[] screens = {SettingsActivity.class, PhoneBelongActivity.class, IpAddressActivity.class,
                ZipCodeActivity.class};
        for (Class<?> screen : screens) {
            // The cast lets one loop build each of the four screen classes.
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            WebView banner = banner(activity);
            assertEquals("http://127.0.0.1:8787/ad/show?cn.jalmevex.qingdaofu",
                    shadowOf(banner).getLastLoadDataWithBaseURL().baseUrl);
            assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("offers?"));
            // -2 is WRAP_CONTENT, so the banner's container takes the height of its content.
            assertEquals(-2, ((View) banner.getParent()).getLayoutParams().height);
        }
    }

    @Test
    public void job2_offerWallFromSettingsDialogRecommendMoreAndBannerLink() throws Exception {
        // The online value is JSON keyed by channel; qingdaofu is the channel job11 reads from the
        // manifest.
        online("channel_blockadbar", "{\"qingdaofu\":\"1\"}");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.check_switch_3)).setChecked(true);
        clickPositive();
        Intent offers = nextStarted();
        assertEquals(QingdaofuAdView.class.getName(), offers.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8787/offers?cn.jalmevex.qingdaofu", offers.getStringExtra("URL"));
        QingdaofuAdView wall = Robolectric.buildActivity(QingdaofuAdView.class, offers).setup().get();
        // The wall's content view is a single WebView that loads the URL passed in the intent.
        assertEquals(offers.getStringExtra("URL"), shadowOf((WebView) ((ViewGroup) wall.findViewById(android.R.id.content))
                .getChildAt(0)).getLastLoadedUrl());

        WebView banner = banner(settings);
        // A link the banner tries to load is intercepted by its WebViewClient and opens the wall
        // instead.
        shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, offers.getStringExtra("URL"));
        assertEquals(QingdaofuAdView.class.getName(), nextStarted().getComponent().getClassName());

        AppRecommendActivity recommend = Robolectric.buildActivity(AppRecommendActivity.class).setup().get();
        Button more = recommend.findViewById(R.id.header_right_button);
        // The more button is visible by default; job8 shows the online value adwall_more at 0
        // hiding it.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(QingdaofuAdView.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void job3_pointsTheTestAwardsLetSettingsBlockAds() throws Exception {
        online("channel_blockadbar", "{\"qingdaofu\":\"1\"}");
        // With points awarded beforehand, checking the switch blocks ads at once: no dialog,
        // block_ad saved as 1 and the ad layout gone.
        AppConnect.getInstance(app).awardPoints(10);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.check_switch_3)).setChecked(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, app.getSharedPreferences("data", 0).getInt("block_ad", 0));
        assertEquals(View.GONE, settings.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void job4_recommendWallListsTheAdsAndClicksOrDownloadsThem() throws Exception {
        server = new Ads.Server(AD_SERVER);
        // Only /down gets a body, so the download succeeds while any other path gets 404.
        server.bodies.put("/down", "apk");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.app_info_recommend).performClick();
        Intent wall = nextStarted();
        assertEquals(AppRecommendActivity.class.getName(), wall.getComponent().getClassName());

        // Before any ad info is added, the screen shows its empty layout and hides the list.
        AppRecommendActivity empty = Robolectric.buildActivity(AppRecommendActivity.class, wall).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.nothing_app_layout).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.app_listview).getVisibility());

        AppConnect.getInstance(app).addAdInfo(new AdInfo("a1", "天气通", "看天气", null));
        AppConnect.getInstance(app).addAdInfo(new AdInfo("a2", "记账本", "记好每笔账", null));
        // A new screen is built after adding because the list is filled at setup; row 1 is the
        // second ad added.
        AppRecommendActivity recommend = Robolectric.buildActivity(AppRecommendActivity.class, wall).setup().get();
        ListView list = recommend.findViewById(R.id.app_listview);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("记账本", ((TextView) row.findViewById(R.id.app_name_textview)).getText().toString());
        assertEquals("记好每笔账", ((TextView) row.findViewById(R.id.app_info_textview)).getText().toString());
        // Clicking row 0 opens the detail page of a1, while the download button of row 1 requests
        // a2 and then starts an install intent for the file.
        shadowOf(list).performItemClick(0);
        assertTrue(nextStarted().getStringExtra("URL").endsWith("ad/detail?id=a1"));
        row.findViewById(R.id.item_download_btn).performClick();
        // The download runs in the background, so the looper is pumped until both the request and
        // the install intent appear; peek leaves that intent for nextStarted below to consume.
        waitFor(() -> server.asked("/down?id=a2&name=") && shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", nextStarted().getType());
    }

    @Test
    public void job5_menuRecommendsTheAppInAShareChooser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, R.id.menu_recommend).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("清道夫"));
    }

    @Test
    public void job6_updateCheckOffersANewerVersionAndTellsTheUserTheResult() {
        // With wifi and version 2 available, the splash offers the update in a dialog by itself.
        Ads.network(ConnectivityManager.TYPE_WIFI);
        UpdateAgent.setLatestVersion(2, "2.0", "http://127.0.0.1:8788/qingdaofu-2.0.apk");
        Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(offer).getTitle().toString());

        // With no newer version, the manual check's toast depends on the network: wifi, mobile and
        // none map in order to the latest-version, no-wifi and timeout messages.
        UpdateAgent.setLatestVersion(0, null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] network = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        int[] told = {R.string.update_latest_version, R.string.update_no_wifi, R.string.update_timeout};
        for (int i = 0; i < network.length; i++) {
            Ads.network(network[i]);
            menu(main, R.id.menu_update).performClick();
            assertEquals(main.getString(told[i]), ShadowToast.getTextOfLatestToast());
        }
        // The manual checks show no dialog, so the latest one is still the splash's offer.
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void job7_feedbackFromTheMenuWithRepliesAnnouncedAsMainAsks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating the main screen stores 1 under reply_notification; the -1 default tells that
        // value apart from an absent one.
        assertEquals(1, app.getSharedPreferences("umeng_feedback", 0).getInt("reply_notification", -1));
        menu(main, R.id.menu_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void job8_onlineValuesRefreshedFromTheServerChangeTheRecommendWall() throws Exception {
        server = new Ads.Server("qingdaofu.umeng.server");
        // /config turns adwall_more to 0, which the main screen fetches in the background.
        server.bodies.put("/config", "{\"adwall_more\":\"0\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The default 1 comes back until the fetched value is stored, so the wait ends once the
        // refresh has landed.
        waitFor(() -> "0".equals(AppConfig.getConfigParams(app, "adwall_more", "1")));
        AppRecommendActivity recommend = Robolectric.buildActivity(AppRecommendActivity.class).setup().get();
        assertEquals(View.GONE, recommend.findViewById(R.id.header_right_button).getVisibility());
    }

    @Test
    public void job9_sessionsAndCrashesGoToTheAnalyticsStandIn() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pausing ends the session, recording a session count, the page class and a duration in
        // the analytics preferences.
        splash.pause();
        android.content.SharedPreferences stats = app.getSharedPreferences("umeng_analytics", 0);
        assertEquals(1, stats.getInt("sessions", 0));
        assertEquals(SplashActivity.class.getName(), stats.getString("page", null));
        assertTrue(stats.contains("duration"));
        // Calling the default handler directly imitates a crash; its message must end up under
        // error.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        assertTrue(stats.getString("error", "").contains("boom"));
    }

    @Test
    public void job10_specialPushPostsTheNextAdAndItsScreenDownloadsIt() throws Exception {
        server = new Ads.Server(AD_SERVER);
        // The queued ad info is what the push posts; the server serves no ad list here.
        AppConnect.getInstance(app).addAdInfo(new AdInfo("s1", "专题应用", "限时推荐", null));
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm the main screen scheduled carries the service intent; resolving it yields the
        // concrete service class to build.
        Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        ResolveInfo found = app.getPackageManager().resolveService(alarm, 0);
        Robolectric.buildService(SpecialService.class, new Intent(alarm)
                .setClassName(app, found.serviceInfo.name)).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's tap intent opens SpecialActivity with the ad's id as ADID.
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SpecialActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("s1", tap.getStringExtra("ADID"));
        SpecialActivity special = Robolectric.buildActivity(SpecialActivity.class, tap).setup().get();
        // SpecialActivity requests the download of s1 and finishes itself; the looper is pumped
        // until both have happened.
        waitFor(() -> server.asked("/down?id=s1&name=") && special.isFinishing());

        MyActivity my = Robolectric.buildActivity(MyActivity.class, tap).setup().get();
        // MyActivity built from the same intent downloads again, making two /down requests for s1;
        // tapping its content view then closes it.
        waitFor(() -> server.requests.stream().filter(r -> r.startsWith("/down?id=s1")).count() == 2);
        ((ViewGroup) my.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(my.isFinishing());

        // Each posted ad counts one in down_num; at 3 a new main screen leaves no push scheduled.
        for (int push = 2; push <= 3; push++) {
            // Start ids 2 and 3 follow the first push, making three pushes in all.
            Robolectric.buildService(SpecialService.class).create().startCommand(0, push);
        }
        assertEquals(3, app.getSharedPreferences("data", 0).getInt("down_num", 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void job11_initAdConnectsDestroyClosesAndChannelIsTheManifests() throws Exception {
        server = new Ads.Server(AD_SERVER);
        // One ad per line, its fields separated by |, in the same order as the AdInfo constructor
        // arguments used elsewhere, with an empty last field.
        server.bodies.put("/ad/list", "a1|天气通|看天气|\n");
        // With down_num already at 3, as in job10, this main screen schedules no push, leaving
        // only the ad connection at work.
        app.getSharedPreferences("data", 0).edit().putInt("down_num", 3).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppConnect connected = AppConnect.getInstance(app);
        // The instance is kept for comparison after destroy; its list is filled from /ad/list in
        // the background.
        waitFor(() -> connected.getAdInfoList().size() == 1);
        assertEquals("天气通", connected.getAdInfoList().get(0).getAdName());
        // The channel is read from the manifest under the given key.
        assertEquals("qingdaofu", AdConfig.getChannel(app, "UMENG_CHANNEL"));
        // Destroying the main screen closes the connection, so the next getInstance returns a
        // different object.
        main.pause().stop().destroy();
        assertNotSame(connected, AppConnect.getInstance(app));
    }
}
