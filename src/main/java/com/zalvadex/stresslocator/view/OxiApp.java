package com.zalvadex.stresslocator.view;

import android.app.Application;

import com.zalvadex.stresslocatorcommon.sensors.IOxiController;

/**
 * The application; holds the controller of the measurement prepared for the next charts screen.
 */
public class OxiApp extends Application {

    /**
     * Null until the first measurement starts. Each start replaces it.
     */
    public static IOxiController oxiViewControl = null;
}
