/*
 * Gives the app its own nested Builder type over the platform AlertDialog builder; it adds
 * nothing, so dialogs built through it behave like platform ones.
 */
package cn.jalmevex.qingdaofu.view;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's confirm and choice dialog. Its Builder is the platform's AlertDialog builder.
 */
public class MyAlertDialog {

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
