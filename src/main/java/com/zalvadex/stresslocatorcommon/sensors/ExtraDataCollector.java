/*
 * Holds only the constants for an extra-data broadcast and the HR and SpO2 bounds; the class has
 * no state or behavior.
 */
package com.zalvadex.stresslocatorcommon.sensors;

public class ExtraDataCollector {

	public static final String ACTION_EXTRA_DATA_UPDATE = "ACTION_EXTRA_DATA_UPDATE";
	public static final String EXTRA_DATA_HR = "EXTRA_DATA_HR";

	public static final int HR_MIN = 20;
	public static final int HR_MAX = 250;

	// SpO2
	public static final int SPO2_MIN = 0;

	public static final int SPO2_MAX = 100;

	public ExtraDataCollector() {

	}

}
