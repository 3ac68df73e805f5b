/*
 * Extends the shared main menu so that, once the parent has run its own setup, every paid service
 * is switched on; opening device settings is sent to SettingsActivityV2.
 */
package com.zalvadex.stresslocatorpro.view.activity.common;

import android.content.Intent;
import android.os.Bundle;

import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.SettingsActivityV2;
import com.zalvadex.stresslocatorhrv.model.Settings;

/**
 * main menu
 */
public class MainActivity extends com.zalvadex.stresslocator.view.activity.common.MainActivity {
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                // The parent setup runs first, so the paid-service flags below are written after
                // it and are the values left in place.
                super.onCreate(savedInstanceState);
                
                // enable all paid services
                super.setPaiedServicesEnabled(Settings.PaidServicesType.HISTORY, true);
        		super.setPaiedServicesEnabled(Settings.PaidServicesType.METRONOM, true);
        		super.setPaiedServicesEnabled(Settings.PaidServicesType.PROGRAM, true);
        		super.setPaiedServicesEnabled(Settings.PaidServicesType.TIME_WINDOW, true);
        		super.setPaiedServicesEnabled(Settings.PaidServicesType.VIEW_DETAILS, true);
        		
        		// apply the enabled services to the global properties
        		Global.METRONOM_ENABLED = true;
        		// Only the metronome and program flags are copied into Global; the other three
        		// services are set only through setPaiedServicesEnabled.
        		Global.PROGRAM_ENABLED = true;
        }
        

        
		/**
		 * open device settings
		 */
		@Override
	    public void openDeviceActivity() {
			Intent i = new Intent(MainActivity.this, SettingsActivityV2.class);
		    startActivity(i);
		}
}
