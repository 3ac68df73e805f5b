/*
 * Sends each log call to android.util.Log and also appends it to the static logdata buffer as a
 * line of date, tag, a tab-dash-tab separator and the text. The overloads that take an exception
 * append that exception's message to the text.
 */
package com.zalvadex.stresslocatorcommon.utils;

import java.util.Date;

public class Log {
	
	private static final int MAX=400000;
	public static StringBuffer logdata = new StringBuffer(MAX);

	public static void i(String tag, String s) {
		saveData(tag, s);
		android.util.Log.i(tag,s);
	}

	private static void saveData(String tag, String s) {
		Date day=new Date();
		// Once the buffer is within 500 characters of MAX, it is replaced by an empty one and this
		// message is not stored, though the caller still passes it to the platform log.
		if (logdata.length()>(MAX - 500))
			logdata=new StringBuffer(MAX);
		else {
			logdata.append(day.toString());
			logdata.append(tag);
			logdata.append("\t-\t");
			logdata.append(s);
			logdata.append("\n");
		}
	}
	
	public static void d(String tag, String s) {
		saveData(tag, s);
		android.util.Log.d(tag,s);
	}

	public static void e(String tag, String s) {
		saveData(tag, s);
		android.util.Log.e(tag,s);
	}

	
	public static void w(String tag, String s) {
		saveData(tag, s);
		android.util.Log.e(tag, s);
	}
	public static void i(String tag, String s, Exception e) {
		i(tag, s + e.getMessage());
	}

	public static void d(String tag, String s, Exception e) {
		d(tag, s + e.getMessage());
	}

	public static void e(String tag, String s, Exception e) {
		e(tag, s + e.getMessage());
	}

}
