/*
 * Builds a preference screen from R.xml.preferences and hides three of its entries. Changing the
 * email clears an email-sent flag. Two entries are enabled only while time_window_enabled is true.
 * onCreate builds the screen and the listener. onResume re-reads the flag each time the screen
 * comes back.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;

import com.zalvadex.stresslocator.R;

public class SettingsActivity extends PreferenceActivity 
{
	protected SharedPreferences preferences;
	
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// hide some preferences
		PreferenceScreen screen = (PreferenceScreen)findPreference("screen");
		
		// Removing these only takes them off the screen; their stored values stay in the shared
		// preferences.
		screen.removePreference(findPreference("invisible_category"));
		screen.removePreference(findPreference("invisible_paid_services"));
		screen.removePreference(findPreference("program_values"));
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    Preference emailPreference = findPreference("Email");
	    // Any new email value clears email_was_send, and returning true lets the preference store
	    // the new value.
	    emailPreference.setOnPreferenceChangeListener(
	        new Preference.OnPreferenceChangeListener () 
	        {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newVal) 
	            {
	            	String newEmail = (String)newVal;
	            	Log.d("STLOC-email", newEmail +","+preference.toString());
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putBoolean("email_was_send", false);
	                // commit writes synchronously, so the flag is saved before the listener
	                // returns.
	                editor.commit();	            	
	                return true;
	            }

	        });
	    
	    
	    // list_size is only logged, with 0 when the key is missing.
	    int size= prefs.getInt("list_size", 0);	        
	    Log.d("STLOC-settings", "size = " +size);

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume(){
    	super.onResume();

    	// This runs on every resume, so a changed time_window_enabled is picked up when the screen
    	// returns; a missing key counts as false and disables both entries.
    	final SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(this);
         	    	
    
    	//usando getPreferenceScreen
    	getPreferenceScreen().findPreference("multiusers").setEnabled(
    														prefs.getBoolean("time_window_enabled", false) );
    	
    	getPreferenceScreen().findPreference("sl9").setEnabled(
				prefs.getBoolean("time_window_enabled", false) );
    	 
    }

    
    
}
