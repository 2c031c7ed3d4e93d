/*
 * Keeps two values in the private preferences file "apprater": a launch count and a flag that,
 * once set, ends both counting and prompting. app_launched is meant to run once per launch; each
 * call raises the count and, from the fifth on, shows the dialog again. Either button sets the
 * flag, and Rate also opens the store page for this package.
 */
package com.talvarex.kxps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, from the named launch on, asks the listener to rate the app until
 * one of the answers is given. A dialog closed with Back asks again at a later launch.
 */
public class AppRater {
	/**
	 * The count includes the current launch: the first call stores 1, so the fifth call is the
	 * first to reach 5 and show the dialog.
	 */
	private static final int LAUNCHES_UNTIL_PROMPT = 5;
	private static final String PREFS = "apprater";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";

	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once the flag is set the count is neither read nor raised again.
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}
		int launchCount = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		// The count is saved before any dialog shows, so a cancelled dialog still leaves the
		// launch counted; the count keeps growing past 5 and each later launch prompts.
		prefs.edit().putInt(LAUNCH_COUNT, launchCount).commit();
		if (launchCount < LAUNCHES_UNTIL_PROMPT) {
			return;
		}
		// The dialog is built on the caller's context, so that context must be able to show a
		// window, such as the launching activity.
		new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.app_name))
			.setMessage("If you enjoy listening, please take a moment to rate the app. Thanks for your support!")
			.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The flag is written before the store is opened, so the prompt stays off even
					// if no store activity can start.
					prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Declining sets the same flag as rating, but starts nothing.
					prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				}
			})
			.show();
	}
}
