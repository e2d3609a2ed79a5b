/*
 * Small view helpers: a short toast, and a blank list footer whose height is given in
 * density-independent pixels.
 */
package cn.jalmevex.qingdaofu.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

public class ViewUtil {

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** A blank footer, so the list's last row can scroll clear of the bottom buttons. */
	public static void addFooterView(Activity activity, ListView listView) {
		View footer = new View(activity);
		// 60 dp turned into pixels: at density 2.0 the footer is 120 px tall, with any fraction
		// dropped by the int cast.
		int height = (int) (60 * activity.getResources().getDisplayMetrics().density);
		// AbsListView.LayoutParams are used because the footer becomes a child of the ListView.
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		listView.addFooterView(footer);
	}
}
