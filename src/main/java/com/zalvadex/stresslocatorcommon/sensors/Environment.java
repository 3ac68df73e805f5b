/*
 * Static Android API-level checks that pick BLE code paths; the M result is cached once when the
 * class loads, and the others are evaluated on every call.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.os.Build;

public class Environment {

	/**
	 * Android 6.0 (M) or newer.
	 */
	private static boolean MOrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	
	public static boolean isLollipopOrGreater(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	
	public static boolean isJellyBean43OrGreater(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
	

	public static boolean isMOrGreater() {
		return MOrGreater;
	}
}
