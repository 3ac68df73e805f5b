/*
 * Keeps its counters in the "apprater" preferences. Each app_launched call adds one to
 * launch_count and, on the first call, stores date_firstlaunch. Once Rate or No, thanks sets
 * dontshowagain, counting and prompting stop for good. The dialog appears only when the launch
 * count has reached LAUNCHES_UNTIL_PROMPT and DAYS_UNTIL_PROMPT days have passed since the first
 * launch. Remind me later just closes it, so it appears again on each later launch.
 */
package com.zalvadex.stresslocator.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zalvadex.stresslocator.R;

/**
 * Counts the app's launches and the days since the first one; after enough of both it asks the
 * user to rate the app, and "Rate" opens the app's store page.
 */
public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	/**
	 * Milliseconds in one day; the L makes the product long, so 3 * DAY is 259,200,000 ms.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		// The launch is counted before the check, so the seventh launch gives 7, which already
		// meets LAUNCHES_UNTIL_PROMPT.
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no first launch has been stored yet, so the time of this launch starts the wait.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		// Both counters are written before the check, so a launch that shows the dialog is still
		// counted.
		editor.commit();
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		final String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
						// Rate and No, thanks both set this flag, so either of them ends all later
						// prompts.
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.setNeutralButton("Remind me later", null)
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
	}
}
