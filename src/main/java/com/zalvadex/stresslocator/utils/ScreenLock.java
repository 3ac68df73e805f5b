package com.zalvadex.stresslocator.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Keeps the screen in its current orientation while a measurement runs.
 */
public class ScreenLock {

    public static void lockOrientation(Activity activity) {
        // Keeps the orientation the screen has now, until the activity requests another one.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
