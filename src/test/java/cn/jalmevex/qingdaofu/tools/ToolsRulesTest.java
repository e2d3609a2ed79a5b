/*
 * Robolectric tests for the rules under the tools screens, called directly rather than through
 * clicks. They check how the lookup services read the local server's answer and give null for an
 * unknown key or an unreachable server. They also check how the zip code service matches areas by
 * part or by whole name, and which file name endings the picture finder takes as pictures.
 * Finally, they show how the picture finder stops without storage or, on a paid channel, without
 * points.
 */
package cn.jalmevex.qingdaofu.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;


import com.sun.net.httpserver.HttpServer;
import com.umeng.standin.UmengAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.tools.DepthFindActivity;
import cn.jalmevex.qingdaofu.service.tools.LookupClient;
import cn.jalmevex.qingdaofu.service.tools.ipAddress.IpAddrService;
import cn.jalmevex.qingdaofu.service.tools.phoneBelong.PhoneBelongInfo;
import cn.jalmevex.qingdaofu.service.tools.phoneBelong.PhoneBelongService;
import cn.jalmevex.qingdaofu.service.tools.zipCode.ZipCodeInfo;
import cn.jalmevex.qingdaofu.service.tools.zipCode.ZipCodeInfoService;
import lookup.LookupServer;

/** The rules the tools jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {

	@Test
	public void lookupServicesReadTheAnswerAndGiveNullForUnknownOrUnreachable() throws Exception {
		// Port 0 picks a free port. The finally block clears the base URL property so later tests
		// do not use a stopped server.
		HttpServer server = LookupServer.start(0);
		try {
			System.setProperty(LookupClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
			// Spaces around the number are accepted, and the lookup still finds 北京.
			PhoneBelongInfo info = new PhoneBelongService().getPhoneNoInfo(" 18910001234 ");
			assertEquals("北京", info.getProvince());
			assertEquals("北京", info.getCity());
			assertEquals("中国电信", info.getSupplier());
			// A number the server does not know gives null rather than an empty PhoneBelongInfo.
			assertNull(new PhoneBelongService().getPhoneNoInfo("13700000000"));
			assertEquals("山东省 联通", new IpAddrService().getIpAddrInfo("202.102.134.68").getLocation());
			assertNull(new IpAddrService().getIpAddrInfo("1.2.3.4"));

			// nothing listens on the port any more
			server.stop(0);
			assertNull(new PhoneBelongService().getPhoneNoInfo("13905321234"));
			assertNull(new IpAddrService().getIpAddrInfo("114.114.114.114"));
		} finally {
			server.stop(0);
			System.clearProperty(LookupClient.BASE_URL_PROPERTY);
		}
	}

	@Test
	public void zipQueriesFuzzyByPartAndExactByName() {
		Context ctx = RuntimeEnvironment.getApplication();
		ZipCodeInfoService service = new ZipCodeInfoService();
		// Provinces come in a fixed order, the same one the zip screen's spinner shows.
		assertArrayEquals(new String[] { "北京", "山东", "江苏", "广东" }, service.getProvince(ctx));
		assertArrayEquals(new String[] { "南京", "苏州" }, service.getAreaNameByProv(ctx, "江苏"));

		// getCountBySrot matches any area containing the text: "青" gives 青岛, then 青州.
		List<ZipCodeInfo> fuzzy = service.getCountBySrot(ctx, "青");
		assertEquals(2, fuzzy.size());
		assertEquals("青岛", fuzzy.get(0).getArea());
		assertEquals("青州", fuzzy.get(1).getArea());

		List<ZipCodeInfo> exact = service.getZipAreaByName(ctx, "青岛");
		assertEquals(1, exact.size());
		assertEquals("山东", exact.get(0).getProvince());
		assertEquals("266000", exact.get(0).getZip_code());
		assertEquals("0532", exact.get(0).getArea_code());
		// getZipAreaByName needs the whole name, so "青" alone matches nothing.
		assertTrue(service.getZipAreaByName(ctx, "青").isEmpty());
	}

	@Test
	public void pictureNameEndings() {
		DepthFindActivity a = Robolectric.buildActivity(DepthFindActivity.class).setup().get();
		// Lower-case endings, and the same endings followed by an underscore, count as pictures.
		for (String name : new String[] { "a.jpg", "a.jpg_", "a.bmp", "a.png_", "a.jpeg", "a.gif", "a.gif_", "a.gpeg_" }) {
			assertTrue(name, a.isImageFile(name));
		}
		// Upper case, an ending that is not at the end of the name, and "jpg" without its dot
		// before it are all refused.
		for (String name : new String[] { "a.JPG", "a.jpg.bak", "a.txt", "jpg.amr" }) {
			assertFalse(name, a.isImageFile(name));
		}
	}

	@Test
	public void pictureFinderWithoutStorageSaysNoSdcard() throws Exception {
		// Storage is not set to mounted here, so the scan stops at once with the no_sdcard toast.
		DepthFindActivity a = Robolectric.buildActivity(DepthFindActivity.class).setup().get();
		a.findViewById(R.id.find_btn).performClick();
		assertEquals(a.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureFinderOnPaidChannelWithoutPointsOffersTheOfferWall() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Here the value is a JSON string holding the channel map, unlike the nested object the
		// settings test stores. No points are awarded, so the currency dialog holds the scan back.
		UmengAgent.putConfigParams(ctx, new JSONObject().put("channel_depth", "{\"qingdaofu\":\"1\"}"));
		DepthFindActivity a = Robolectric.buildActivity(DepthFindActivity.class).setup().get();
		a.findViewById(R.id.find_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.user_currency_msg_dialog), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets posted work run. The started activity is then read from the application,
		// which starts the offer wall, not from the screen.
		shadowOf(Looper.getMainLooper()).idle();
		Intent offers = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(offers.getStringExtra("URL").contains("offers"));
		// The list never appears, since no scan ran.
		assertEquals(android.view.View.GONE, a.findViewById(R.id.list_layout).getVisibility());
	}
}
