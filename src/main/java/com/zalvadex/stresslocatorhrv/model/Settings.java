package com.zalvadex.stresslocatorhrv.model;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Settings {

	public static final String APP_LOG_PREFIX = "STLOC-";
	public static final String BLUETOOTH_SENSOR_DEFAULT = "";
	
	public static String version = "34";
	public static String strversion = "1.34";
		
	public static String strpackage = "com.zalvadex.stresslocator";
	
	// Bluetooth pairing name of the sensor device
	public static String PAIRING_NAME = "StressLocator";
	
	// type of a measurement:
    // prevention before_stress after_stress before_physical after_physical sleep
	public static String programType = "general_measure";   
	/**
	 * Stored as a string of seconds: 3300 s is 55 minutes.
	 */
	public static String duration = "3300";  // time in seconds (55 min)
	public static int USER_AGE = 0;
	
	
	public static boolean isTesting = false;
	
	private static String NAME = "unknown client";  // nick
	
	//enables logging of the time and RR values to log file
	public static boolean DATA_LOG = false;
	
	public static boolean CONTEST = true;
	
	public static boolean AUTOSEND = true;
	
	public static String sl9 = null;  // SL9 nick of the subject
	
	/**
	 * Window of heart beats used for averaging; default 120.
	 */
	public static int length = 120;   // number of heart beats for averaging
	
	public static boolean isRRLog = false;

	
	public static File selectedFile = null;
	

	public static int measure_index;   // measurement index - for filename
	

	public static String appDirectory;
	
	// external directory with mp3 files, overrides getMp3Directory(context) when set
	private static String mp3Directory = null;   
	

	
	
	public static String GUID;
	public static String EMAIL;
	
	public static boolean TIME_WINDOW_ENABLED = false;
	
	public static boolean VIEW_DETAILS_ENABLED = false;
	public static boolean HISTORY_ENABLED = false;
	
	public static boolean METRONOM_ENABLED = false;
	public static boolean PROGRAM_ENABLED = false;


	// crash values
	public static double crashTime = 150;

    public static int currentLevel = -1;
    public static int score = 0;
	
	public static String domain = "http://www.stress-locator.com";
	
	public static String bluetooth_sensor_key = "";
	public static String sensor_type_key = "";
	
	public static String sensor_type_value_zephyr = "ZEPHYR";
	public static String sensor_type_value_polar = "POLAR";
	
	public static boolean isZen = false;
	
	public static double timeMaxHf = 0;
	public static double timeMaxLf = 0;


	public static final int MAX_LEVEL = 6;
	
	public class ProgramType {
		public static final String PREVENTION = "prevention";
		public static final String BEFORE_STRESS = "before_stress";
		public static final String AFTER_STRESS = "after_stress";
		public static final String BEFORE_PHYSICAL = "before_physical";
		public static final String AFTER_PHYSICAL = "after_physical";
		public static final String SLEEP = "sleep";
		public static final String GENERAL_MEASURE = "general_measure";
		public static final String CONTEST_EX = "contest_exercise";
	}
	
	public class PaidServicesType {
		public static final String TIME_WINDOW = "time_window_enabled";
		public static final String VIEW_DETAILS = "view_details_enabled";
		public static final String HISTORY = "history_enabled";
		public static final String METRONOM = "metronom_enabled";
		public static final String PROGRAM = "program_enabled";
	}
	
	public class ViewDetails {
		public static final int BASIC = 0;
		public static final int EXPERT = 1;
		public static final int GAME = 2;
		public static final int ZEN = 3;
		public static final int MEDITATION = 4;
		public static final int GLG_HA = 5;
		public static final int GLG_RFT = 6;
		public static final int GLG_RT = 7;
	}


	/**
	 * Length of the resonance test in seconds: 15 while isTesting is set, otherwise 180.
	 */
	public static int getResonantTestLength() {
	    return isTesting ? 15 : 180;
	}

	/**
	 * nick (sl9 is used for glg packages)
	 */
	public static String getNAME() {
		// For packages whose name contains "glg" the nick comes from sl9, not NAME, so this can
		// return null when sl9 is unset; callers such as getUserDirectory then build a path ending
		// in "null".
		if (strpackage.contains("glg")) {  // need to check if sl9 is null!
			if (sl9 == null) Log.e(Settings.APP_LOG_PREFIX, "SL9 is null!!");
			return sl9;
		}
		
		return NAME;
	}
	
	public static void setNAME(String str) {
		NAME = str;
	}

	/**
	 * Per-user folder is appDirectory plus the nick, so it changes whenever the package rule in
	 * getNAME picks sl9 instead of NAME.
	 */
	public static String getUserDirectory() {
		return appDirectory + "/" + getNAME();
	}
	
	public static void setMp3Directory(String str) {
		mp3Directory = str;
	}
	
	/**
	 * Always the app's external files directory; the mp3Directory override is applied only in
	 * getMp3Files, not here.
	 */
	public static String getMp3Directory(Context context) {
		final String path = context.getApplicationContext().getExternalFilesDir("").getAbsolutePath();
		return path;
	}
	
	public static String getExternalMp3Directory() {
		return mp3Directory;
	}
	
	/**
	 * get mp3 files from the folder, or from the external mp3 directory if one is set
	 * @param context
	 * @param folder
	 * @return
	 */
	public static String[] getMp3Files(Context context, String folder) {
		final String path = getMp3Directory(context) + "/" + folder + "/";
		final String extPath = getExternalMp3Directory();
		Log.i(Settings.APP_LOG_PREFIX, "getMp3Files path = " + path + ", " + context.getExternalFilesDir("").getAbsolutePath());
		
		// A non-null external directory replaces the folder path entirely, so the folder argument
		// is ignored in that case.
		File f = new File((extPath != null) ? extPath : path);
        String[] files = new String[0];
        if (f.exists()) {
        	// File.list() returns null if the path is a plain file or cannot be read; no files then.
        	files = f.list();
        	if (files == null) {
        		files = new String[0];
        	}
        	Log.i(Settings.APP_LOG_PREFIX, "getMp3Files exists - list = " + files.length);
        }
        // Returns an empty array, never null, when the directory does not exist.
        return files;
	}
	
	/**
	 * Always returns NAME, unlike getNAME, which may return sl9.
	 */
	public static String getNick() {
		return NAME;
	}

		
}
