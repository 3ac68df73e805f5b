/*
 * Holds one process-wide NalevkaSettings in a static field that is created at class load and can
 * be replaced.
 */
package com.zalvadex.stresslocatorcommon.sensors;

public class SharedApplicationContext {
	private static NalevkaSettings settings = new NalevkaSettings();

	public static NalevkaSettings getSettings() {
		return settings;
	}

	public static void setSettings(NalevkaSettings settings) {
		SharedApplicationContext.settings = settings;
	}
}
