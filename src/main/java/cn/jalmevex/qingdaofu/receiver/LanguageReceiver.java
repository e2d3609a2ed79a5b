/*
 * Starts MainActivity on every broadcast it receives, whatever the intent carries, since onReceive
 * never reads the intent.
 */
package cn.jalmevex.qingdaofu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jalmevex.qingdaofu.MainActivity;

/**
 * Receives the language broadcast that SettingsActivity sends after a choice and brings the main
 * screen back up, so that MainActivity.onCreate applies the saved language.
 */
public class LanguageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent main = new Intent(context, MainActivity.class);
		// NEW_TASK is required because a receiver's context is not an activity; CLEAR_TOP removes
		// any activities stacked above an existing MainActivity.
		main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(main);
	}
}
