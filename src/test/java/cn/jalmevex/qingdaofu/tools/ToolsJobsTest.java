/*
 * End-to-end Robolectric tests for each tool screen: number location, zip codes, IP location,
 * useful numbers, country codes, and the picture finder that scans and clears pictures under
 * certain app folders on external storage. Before every test a local LookupServer starts on a free
 * port, and its address goes into the system property LookupClient reads, so the number and IP
 * screens query it. After the test the server is stopped and the property is cleared. Screens are
 * driven by clicks and typed text. Work that runs off the main thread is awaited with waitFor on
 * the toast, visibility or row count it ends in.
 */
package cn.jalmevex.qingdaofu.tools;

import static cn.jalmevex.qingdaofu.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.activity.tools.CountryInfoActivity;
import cn.jalmevex.qingdaofu.activity.tools.DepthFindActivity;
import cn.jalmevex.qingdaofu.activity.tools.IpAddressActivity;
import cn.jalmevex.qingdaofu.activity.tools.PhoneBelongActivity;
import cn.jalmevex.qingdaofu.activity.tools.UsefulNumbersActivity;
import cn.jalmevex.qingdaofu.activity.tools.UsefulNumbersListActivity;
import cn.jalmevex.qingdaofu.activity.tools.ZipCodeActivity;
import cn.jalmevex.qingdaofu.service.tools.LookupClient;
import lookup.LookupServer;

/** One test per job of the tools tab, driven through its screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {
	/**
	 * Created in startLookup and stopped in stopLookup, once per test.
	 */
	private HttpServer server;

	@Before
	public void startLookup() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back through getAddress.
		server = LookupServer.start(0);
		System.setProperty(LookupClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopLookup() {
		server.stop(0);
		// Clearing the property keeps later tests in the same JVM from reaching a server that no
		// longer runs.
		System.clearProperty(LookupClient.BASE_URL_PROPERTY);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the button and waits until the given string is the latest toast. */
	static void clickExpectToast(final Activity a, int button, final int message) throws Exception {
		// Resetting first stops a toast with the same text, left from an earlier click, from
		// ending the wait at once.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		waitFor(() -> a.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> row(ListView list, int i) {
		// Adapters here hold one map per row, keyed by row view names such as tv_zipcode. Only the
		// Map type is checked at runtime; value types fail where the test casts them, as
		// countryCodes does with String.
		return (Map<String, Object>) list.getAdapter().getItem(i);
	}

	/** Rows of a list, without the footer ViewUtil adds. */
	static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// A screen that has not set its adapter yet counts as zero rows, so waitFor can poll
		// before loading ends. For example, four items with one footer give 3.
		return adapter == null ? 0 : adapter.getCount() - list.getFooterViewsCount();
	}

	@Test
	public void numberLocation() throws Exception {
		final PhoneBelongActivity a = Robolectric.buildActivity(PhoneBelongActivity.class).setup().get();
		EditText input = a.findViewById(R.id.input_phone_text);
		// Each refused input ends in a toast: first an empty field, then seven digits where eleven
		// are needed, then an eleven-digit number the lookup server does not know.
		clickExpectToast(a, R.id.input_phone_btn, R.string.input_phone_no);
		input.setText("1390532");
		clickExpectToast(a, R.id.input_phone_btn, R.string.input_phone_no_11);
		input.setText("13700000000");
		clickExpectToast(a, R.id.input_phone_btn, R.string.query_info_null);

		input.setText("13905321234");
		// A known number makes the result layout visible once the server's answer is handled.
		a.findViewById(R.id.input_phone_btn).performClick();
		waitFor(() -> a.findViewById(R.id.phone_result_layout).getVisibility() == View.VISIBLE);
		assertEquals("13905321234", text(a, R.id.tv_phone_no));
		assertEquals("山东 青岛", text(a, R.id.tv_phone_area));
		assertEquals("中国移动", text(a, R.id.tv_phone_supplier));
	}

	@Test
	public void zipCodes() throws Exception {
		ZipCodeActivity a = Robolectric.buildActivity(ZipCodeActivity.class).setup().get();
		ListView result = a.findViewById(R.id.searchListView);
		android.widget.AutoCompleteTextView field = a.findViewById(R.id.autotv_ziparea_text);
		// The area field's autocomplete adapter already holds 11 names when setup returns.
		assertEquals(11, field.getAdapter().getCount());
		clickExpectToast(a, R.id.search_ziparea_btn, R.string.input_area_name_required);

		field.setText("州");
		// In input mode the search matches any area whose name contains the text, and it needs no
		// waiting. "州" gives three rows, with 青州 first and 广州 last.
		a.findViewById(R.id.search_ziparea_btn).performClick();
		assertEquals(3, rows(result));
		assertEquals("山东 青州", row(result, 0).get("tv_ziparea"));
		assertEquals("262500", row(result, 0).get("tv_zipcode"));
		assertEquals("0536", row(result, 0).get("tv_areaccode"));
		assertEquals("广东 广州", row(result, 2).get("tv_ziparea"));

		// "select" mode: the province spinner fills the area spinner; search is exact
		a.findViewById(R.id.header_right_button).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.select_ziparea_layout).getVisibility());
		assertEquals(a.getString(R.string.input_type_txt), text(a, R.id.header_right_button));
		Spinner prov = a.findViewById(R.id.ziparea_province_spinner);
		Spinner area = a.findViewById(R.id.ziparea_area_spinner);
		// Provinces come in the order ZipCodeInfoService.getProvince gives, so index 1 is 山东.
		assertEquals("北京", prov.getSelectedItem());
		prov.setSelection(1);
		// Idling the main looper delivers the spinner's selection callback, which refills the area
		// spinner with 山东's four areas.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("山东", prov.getSelectedItem());
		assertEquals(4, area.getAdapter().getCount());
		area.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("青岛", area.getSelectedItem());
		// The second search button looks up the selected area by exact name, so only 青岛 is
		// returned.
		a.findViewById(R.id.search_ziparea_btn2).performClick();
		assertEquals(1, rows(result));
		assertEquals("山东 青岛", row(result, 0).get("tv_ziparea"));
		assertEquals("266000", row(result, 0).get("tv_zipcode"));
		assertEquals("0532", row(result, 0).get("tv_areaccode"));
	}

	@Test
	public void ipLocation() throws Exception {
		final IpAddressActivity a = Robolectric.buildActivity(IpAddressActivity.class).setup().get();
		EditText input = a.findViewById(R.id.input_ipaddr_text);
		// An empty field and an octet above 255 give the same input_ipaddr toast.
		clickExpectToast(a, R.id.input_ipaddr_btn, R.string.input_ipaddr);
		input.setText("114.114.300.1");
		clickExpectToast(a, R.id.input_ipaddr_btn, R.string.input_ipaddr);

		input.setText("114.114.114.114");
		a.findViewById(R.id.input_ipaddr_btn).performClick();
		waitFor(() -> a.findViewById(R.id.ipaddr_result_layout).getVisibility() == View.VISIBLE);
		assertEquals("114.114.114.114", text(a, R.id.tv_ipaddr));
		assertEquals("江苏省南京市 南京信风网络", text(a, R.id.tv_ipaddrinfo));
	}

	@Test
	public void usefulNumbers() throws Exception {
		UsefulNumbersActivity types = Robolectric.buildActivity(UsefulNumbersActivity.class).setup().get();
		ListView typeList = types.findViewById(R.id.lv_usefulphone);
		assertEquals(3, rows(typeList));
		assertEquals("通信服务", row(typeList, 1).get("phonetype_name"));
		typeList.performItemClick(null, 1, 1);
		Intent open = shadowOf(types).getNextStartedActivity();
		assertEquals(UsefulNumbersListActivity.class.getName(), open.getComponent().getClassName());

		// The started intent is passed on, so the list screen gets the same extras; its header
		// shows the type carried in them.
		final UsefulNumbersListActivity a = Robolectric.buildActivity(UsefulNumbersListActivity.class, open).setup().get();
		assertEquals("通信服务", text(a, R.id.head_name_textview));
		final ListView list = a.findViewById(R.id.lv_usefulphone_list);
		waitFor(() -> rows(list) == 3);
		assertEquals("中国联通", row(list, 1).get("tv_phone_name"));
		// Tapping a number opens the dialer with it filled in (ACTION_DIAL) rather than placing a
		// call.
		list.performItemClick(null, 1, 1);
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10010", dial.getDataString());
	}

	@Test
	public void countryCodes() throws Exception {
		CountryInfoActivity a = Robolectric.buildActivity(CountryInfoActivity.class).setup().get();
		final ListView list = a.findViewById(R.id.lv_country_info);
		// The country list loads off the main thread: 8 rows, with China first and a time
		// difference of 0.
		waitFor(() -> rows(list) == 8);
		assertEquals("中国[China]", row(list, 0).get("tv_country_name"));
		assertEquals("86", row(list, 0).get("tv_phonecode"));
		assertEquals(".cn", row(list, 0).get("tv_country_domain"));
		assertEquals("0", row(list, 0).get("tv_timelag"));

		clickExpectToast(a, R.id.search_country_btn, R.string.input_country_text);
		((TextView) a.findViewById(R.id.autotv_country_text)).setText("国");
		a.findViewById(R.id.search_country_btn).performClick();
		waitFor(() -> rows(list) == 6);
		for (int i = 0; i < 6; i++) {
			assertTrue(((String) row(list, i).get("tv_country_name")).contains("国["));
		}
	}

	@Test
	public void pictureFinder() throws Exception {
		// Storage must be mounted, or the scan stops with the no_sdcard toast, as ToolsRulesTest
		// shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		// The MicroMsg picture and the MobileQQ one are listed and later deleted. The text file,
		// the hidden file under sina and the one under DCIM are not.
		File wx = write(new File(root, "tencent/MicroMsg/abc/image2/1.jpg"), 1000);
		File qq = write(new File(root, "tencent/MobileQQ/photo/2.PNG_"), 500);
		File text = write(new File(root, "tencent/MobileQQ/photo/3.txt"), 100);
		File hidden = write(new File(root, "sina/.4.jpg"), 100);
		File elsewhere = write(new File(root, "DCIM/5.jpg"), 100);

		final DepthFindActivity a = Robolectric.buildActivity(DepthFindActivity.class).setup().get();
		a.findViewById(R.id.find_btn).performClick();
		// The two listed files of 1000 and 500 bytes give a count of 2 and "1.5KB".
		final String found = a.getString(R.string.scan_finish_txt, 2, "1.5KB");
		waitFor(() -> found.equals(text(a, R.id.finding_info)));
		final ListView list = a.findViewById(R.id.find_listview);
		assertEquals(2, rows(list));
		assertEquals(View.VISIBLE, list.getVisibility());

		// thumbnails of the listed pictures
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.image_imageview)).getDrawable() != null);

		a.findViewById(R.id.clear_bottom_btn).performClick();
		// Clearing asks for confirmation first; the positive button starts deleting the listed
		// files.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.clear_confirm_txt), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.getString(R.string.clear_finish).equals(text(a, R.id.finding_info)));
		// Only the two listed files are deleted; the other three stay.
		assertFalse(wx.exists());
		assertFalse(qq.exists());
		assertTrue(text.exists() && hidden.exists() && elsewhere.exists());
		assertEquals(View.VISIBLE, a.findViewById(R.id.clear_finish_btn).getVisibility());

		// Finish returns to the start view and hides the list.
		a.findViewById(R.id.clear_finish_btn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_find_info).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.list_layout).getVisibility());

		// the next scan can be cleared as well
		write(wx, 1000);
		a.findViewById(R.id.find_btn).performClick();
		waitFor(() -> a.getString(R.string.scan_finish_txt, 1, "1000.0B").equals(text(a, R.id.finding_info)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.clear_bottom_btn).getVisibility());
	}

	@Test
	public void pictureFinderClearThatLeavesPicturesOffersBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		write(new File(root, "sina/1.jpg"), 100);
		File gone = write(new File(root, "sina/2.jpg"), 100);
		final DepthFindActivity a = Robolectric.buildActivity(DepthFindActivity.class).setup().get();
		a.findViewById(R.id.find_btn).performClick();
		// Two 100-byte files give "200.0B".
		waitFor(() -> a.getString(R.string.scan_finish_txt, 2, "200.0B").equals(text(a, R.id.finding_info)));

		// another app removes a listed picture before the clear
		assertTrue(gone.delete());
		a.findViewById(R.id.clear_bottom_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The clear deletes only the file still present, so the message reports 1 file and
		// "100.0B". The stop button is then hidden and back is offered.
		waitFor(() -> a.getString(R.string.delete_finish_txt, 1, "100.0B").equals(text(a, R.id.finding_info)));
		assertEquals(View.GONE, a.findViewById(R.id.stop_clear_btn).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.back_bottom_btn).getVisibility());
	}

	@Test
	public void screensClosedWhileTheirWorkerRunsTakeTheDialogAlong() throws Exception {
		Intent numbers = new Intent().putExtra("phone_type", "通信服务");
		// The list screen needs the phone_type extra. Taking these two screens through create,
		// start and resume leaves their loading and its progress dialog running.
		closeWhileWorking(Robolectric.buildActivity(UsefulNumbersListActivity.class, numbers).create().start().resume());
		closeWhileWorking(Robolectric.buildActivity(CountryInfoActivity.class).create().start().resume());

		ActivityController<IpAddressActivity> ip = Robolectric.buildActivity(IpAddressActivity.class).setup();
		((EditText) ip.get().findViewById(R.id.input_ipaddr_text)).setText("114.114.114.114");
		// For the IP and number screens, the worker and its dialog start on the search click.
		ip.get().findViewById(R.id.input_ipaddr_btn).performClick();
		closeWhileWorking(ip);

		ActivityController<PhoneBelongActivity> phone = Robolectric.buildActivity(PhoneBelongActivity.class).setup();
		((EditText) phone.get().findViewById(R.id.input_phone_text)).setText("13905321234");
		phone.get().findViewById(R.id.input_phone_btn).performClick();
		closeWhileWorking(phone);
	}

	/** Destroys the screen before its worker's answer is handled; its progress dialog must not stay behind. */
	static void closeWhileWorking(ActivityController<?> screen) {
		// getLatestDialog returns the dialog shown last, so this must run right after the screen
		// opened its progress dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The screen is closed through pause and stop as on a device; by the end of destroy the
		// dialog must be dismissed.
		screen.pause().stop().destroy();
		assertFalse(dialog.isShowing());
	}

	/** A file of the given size that starts with a real 1x1 PNG. */
	static File write(File f, int size) throws Exception {
		// mkdirs creates the folders under external storage; its result is not checked.
		f.getParentFile().mkdirs();
		// Flag 0 is Base64.DEFAULT.
		byte[] png = android.util.Base64.decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
		FileOutputStream out = new FileOutputStream(f);
		out.write(png);
		// Zero bytes pad the file to size, so size below the PNG's length makes new byte[] throw
		// NegativeArraySizeException. Size 1000 gives a 1000-byte file, which is what the scan
		// totals count.
		out.write(new byte[size - png.length]);
		out.close();
		return f;
	}
}
