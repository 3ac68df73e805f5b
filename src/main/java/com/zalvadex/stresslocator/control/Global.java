package com.zalvadex.stresslocator.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.File;

/**
 * Global state of the app. The fields are the statics of Settings, so values written here are
 * seen by the measurement code that reads Settings.
 */
public class Global extends Settings {

	private static final String APP_DIRECTORY = "StressLocator";

	/**
	 * Loads the user and option values from the preferences into the global fields.
	 */
	public static void updatePreferences(SharedPreferences prefs) {
		// A missing name reads as "unknown client", and a missing GUID or email reads as "-".
		setNAME(prefs.getString("Name", "unknown client"));
		sl9 = prefs.getString("sl9", null);
		GUID = prefs.getString("GUID", "-");
		EMAIL = prefs.getString("Email", "-");
		try {
			// Age is stored as text. A missing value or one that is not a number becomes 0 instead
			// of throwing.
			USER_AGE = Integer.parseInt(prefs.getString("Age", "0"));
		} catch (NumberFormatException e) {
			USER_AGE = 0;
		}
		try {
			// Same rule as age: a missing or non-numeric index becomes 0.
			measure_index = Integer.parseInt(prefs.getString("measure_index", "0"));
		} catch (NumberFormatException e) {
			measure_index = 0;
		}
		AUTOSEND = prefs.getBoolean("autosend", true);
		isRRLog = prefs.getBoolean("RRlog", false);
		programType = prefs.getString("your_condition", ProgramType.GENERAL_MEASURE);
		TIME_WINDOW_ENABLED = prefs.getBoolean(PaidServicesType.TIME_WINDOW, false);
		VIEW_DETAILS_ENABLED = prefs.getBoolean(PaidServicesType.VIEW_DETAILS, false);
		HISTORY_ENABLED = prefs.getBoolean(PaidServicesType.HISTORY, false);
		METRONOM_ENABLED = prefs.getBoolean(PaidServicesType.METRONOM, false);
		PROGRAM_ENABLED = prefs.getBoolean(PaidServicesType.PROGRAM, false);
		// Rebuilt on each load as the external storage root plus the app folder name.
		appDirectory = Environment.getExternalStorageDirectory() + File.separator + APP_DIRECTORY;
	}

	/**
	 * Name of the app's folder on the external storage.
	 */
	public static String getAppDirectoryName(Context context) {
		// The context is not read, so callers may pass null.
		return APP_DIRECTORY;
	}
}
