/*
 * Checks the rules the ad features follow, through Robolectric: per-channel JSON config values and
 * their fallbacks, the blocked-ad preference, the point threshold for blocking, the point gate on
 * the picture finder, extra search folders from config, the special push service and the splash
 * update check. Each test sets state through the "data" preferences, AppConnect points or the
 * online helper from AdsJobsTest. It then builds a screen or service and asserts on views, dialogs
 * or notifications. tearDown clears the UpdateAgent version that the splash test sets, so that
 * version does not carry into later tests.
 */
package cn.jalmevex.qingdaofu.ads;

import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static cn.jalmevex.qingdaofu.ads.AdsJobsTest.clickPositive;
import static cn.jalmevex.qingdaofu.ads.AdsJobsTest.nextStarted;
import static cn.jalmevex.qingdaofu.ads.AdsJobsTest.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import cn.dravimex.apps.AppConnect;
import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.SplashActivity;
import cn.jalmevex.qingdaofu.activity.common.SettingsActivity;
import cn.jalmevex.qingdaofu.activity.tools.DepthFindActivity;
import cn.jalmevex.qingdaofu.activity.tools.PhoneBelongActivity;
import cn.jalmevex.qingdaofu.service.SpecialService;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.view.QingdaofuAdView;
import com.umeng.standin.UpdateAgent;

/** The rules the ads jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {
    /**
     * The Robolectric application that every test reads preferences from and passes to AppConfig
     * and AppConnect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // A version of 0 with no name or URL undoes the newer version offered by the splash test.
        UpdateAgent.setLatestVersion(0, null, null);
    }

    @Test
    public void jsonParamTakesTheChannelsValueElseTheDefault() throws Exception {
        // Before any online value exists for channel_depth, the given default "0" comes back.
        assertEquals("0", AppConfig.getJsonParam(app, "channel_depth", "qingdaofu", "0"));
        // A value that is not JSON does not fail the call: the default is still returned.
        online("channel_depth", "not json");
        assertEquals("0", AppConfig.getJsonParam(app, "channel_depth", "qingdaofu", "0"));
        online("channel_depth", "{\"qingdaofu\":\"1\",\"other\":\"2\"}");
        // Once the value is a JSON object, the key named by the channel gives the value, so
        // "qingdaofu" reads "1". A channel missing from the object, here "market", falls back to
        // "0".
        assertEquals("1", AppConfig.getJsonParam(app, "channel_depth", "qingdaofu", "0"));
        assertEquals("0", AppConfig.getJsonParam(app, "channel_depth", "market", "0"));
        // getConfigParams also returns its default, here the empty string, for a key that was
        // never set online.
        assertEquals("", AppConfig.getConfigParams(app, "depthDir", ""));

        // A channel_blockadbar object that lacks this app's channel must leave the block-ads row
        // in settings hidden.
        online("channel_blockadbar", "{\"other\":\"1\"}");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.block_ad_layout).getVisibility());
    }

    @Test
    public void blockedAdsShowNoBar() {
        // block_ad at 1 in the "data" preferences is enough for a screen to add nothing to its
        // ad_layout.
        app.getSharedPreferences("data", 0).edit().putInt("block_ad", 1).commit();
        PhoneBelongActivity screen = Robolectric.buildActivity(PhoneBelongActivity.class).setup().get();
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.ad_layout)).getChildCount());
    }

    @Test
    public void settingsRefusesBlockingBelowTenPoints() throws Exception {
        // The channel turns the block option on, but 9 points are fewer than the test allows for
        // blocking.
        online("channel_blockadbar", "{\"qingdaofu\":\"1\"}");
        AppConnect.getInstance(app).awardPoints(9);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox block = settings.findViewById(R.id.check_switch_3);
        // Ticking with too few points must show a dialog and untick the box again. It must also
        // leave block_ad at 0 and keep the ad bar visible.
        block.setChecked(true);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(block.isChecked());
        assertEquals(0, app.getSharedPreferences("data", 0).getInt("block_ad", 0));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void pictureFinderNeedsPointsWhenItsChannelSaysSo() throws Exception {
        // With channel_depth at "1" and no points, the find button first asks in a dialog.
        // Accepting it starts QingdaofuAdView.
        online("channel_depth", "{\"qingdaofu\":\"1\"}");
        DepthFindActivity finder = Robolectric.buildActivity(DepthFindActivity.class).setup().get();
        finder.findViewById(R.id.find_btn).performClick();
        clickPositive();
        assertEquals(QingdaofuAdView.class.getName(), nextStarted().getComponent().getClassName());

        // Clearing the recorded dialogs lets the null check below see only what the second finder
        // shows.
        ShadowAlertDialog.reset();
        // One point is enough for the finder to skip the dialog and show its result list directly.
        AppConnect.getInstance(app).awardPoints(1);
        finder = Robolectric.buildActivity(DepthFindActivity.class).setup().get();
        finder.findViewById(R.id.find_btn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, finder.findViewById(R.id.list_layout).getVisibility());
    }

    @Test
    public void pictureFinderAlsoSearchesTheOnlineFolders() throws Exception {
        // Storage must read as mounted so the 100-byte picture can be written under the external
        // directory, in a folder named only by the online depthDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pic = new File(Environment.getExternalStorageDirectory(), "mypics/a.jpg");
        pic.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pic)) { out.write(new byte[100]); }
        // depthDir "/mypics" names the folder just made, so the single file found must come
        // through it.
        online("depthDir", "/mypics");
        DepthFindActivity finder = Robolectric.buildActivity(DepthFindActivity.class).setup().get();
        finder.findViewById(R.id.find_btn).performClick();
        ListView found = finder.findViewById(R.id.find_listview);
        // The result arrives later than the click, so waitFor repeats the check until the list
        // holds exactly one row, not counting footers.
        waitFor(() -> found.getAdapter() != null
                && found.getAdapter().getCount() - found.getFooterViewsCount() == 1);
    }

    @Test
    public void specialPushPostsNothingWithoutAnAd() {
        // down_num starts at 2 so the test can show that a start with no ad to push leaves the
        // counter untouched.
        app.getSharedPreferences("data", 0).edit().putInt("down_num", 2).commit();
        // startCommand(0, 1) starts the service with no flags and start id 1.
        Robolectric.buildService(SpecialService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(2, app.getSharedPreferences("data", 0).getInt("down_num", 0));
    }

    @Test
    public void splashSkipsTheUpdateCheckWhenSettingsTurnedItOff() {
        // Wi-Fi plus a newer version 2 on offer make an update possible. With check_version at 0,
        // the splash must still show no dialog at all.
        Ads.network(ConnectivityManager.TYPE_WIFI);
        UpdateAgent.setLatestVersion(2, "2.0", "http://127.0.0.1:8788/qingdaofu-2.0.apk");
        app.getSharedPreferences("data", 0).edit().putInt("check_version", 0).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
