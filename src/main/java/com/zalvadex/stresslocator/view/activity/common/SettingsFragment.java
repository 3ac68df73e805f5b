/*
 * Shows the app's settings screen from the preferences XML, hides three categories, and keeps each
 * visible preference's summary in step with the stored values. onCreate loads the screen, shows
 * the stored gender in the list and wires the finish-alert and Debug handlers. onResume refreshes
 * summaries from SLSettingsModel and shared preferences. onSharedPreferenceChanged copies per-user
 * fields to keys suffixed with the selected_user index and rewrites summaries. The listener is
 * registered in onCreate and onResume and removed in onPause, so changes made while paused are not
 * handled here.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.utils.CalendarTime;
import com.zalvadex.stresslocatorcommon.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Context used for dialogs, translations and the send chooser; onResume overwrites it with
	 * getActivity(), so a value passed to setActivity lasts only until the next resume.
	 */
	protected Activity activity = null;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
    public void onCreate(final Bundle savedInstanceState)
    {
		Log.d("STLOC-","onCreate");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

		// The removed categories stay in the XML but never reach the screen, so findPreference
		// returns null for keys inside them; later lookups of optional keys are null-checked for
		// that case.
		this.getPreferenceScreen().removePreference(findPreference("second_category"));
		this.getPreferenceScreen().removePreference(findPreference("invisible_category"));
		this.getPreferenceScreen().removePreference(findPreference("invisible_paid_services"));

		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// Binds the settings singleton to these preferences before the no-argument getInstance()
		// calls below, such as the one in the finish-alert listener.
		SLSettingsModel.getInstance(prefs);


		// Read gender from preferences and show it on the list
		String gender = prefs.getString("Gender", "other");

		// Gender is stored under "Gender" but shown by "GenderList"; copying it here makes the
		// list show the stored choice, with "other" when none is stored.
		ListPreference lp = (ListPreference) findPreference("GenderList");
		if (lp != null) {
			Log.d("STLOC-","Gender = " + gender);
			lp.setValue(gender);
		}

		// Set callback for the finish alert list
		ListPreference finnishAlert = (ListPreference) findPreference("finnishAlert");
		if (finnishAlert != null) {
			Log.d("STLOC-","finnishAlert = " + finnishAlert.getEntry());
			// Saves the new choice through SLSettingsModel and commits it; returning true lets the
			// ListPreference persist the value as well.
			finnishAlert.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Log.d("STLOC-","finnishAlert = " + preference.toString() + ", new value = " + newValue);
					SLSettingsModel.getInstance().setFinnishAlert(newValue.toString());
					SLSettingsModel.getInstance().commit();
					Log.d("STLOC-","finnishAlert settings(2) = " + SLSettingsModel.getInstance().getFinnishAlert());
					return true;
				}
			});
			// Uses the entry label rather than the raw value as the summary.
			finnishAlert.setSummary(finnishAlert.getEntry());
			Log.d("STLOC-","finnishAlert settings = " + SLSettingsModel.getInstance().getFinnishAlert());
		}

		// Not null-checked, so a "Debug" preference must exist outside the removed categories.
		Preference debug = findPreference("Debug");
		debug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				shareForDeveloper();
				return false;
			}
		});
	}

	@Override
    public void onResume()
    {
     Log.d("STLOC-","onResume - SettingsFragment");
      super.onResume();

      // Registers again because onPause removed the listener.
      getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		SLSettingsModel settings = SLSettingsModel.getInstance(prefs);
		Preference pref = findPreference("pref_device");
		String device  = settings.getDevice();
		// Refreshes the field from the attached activity, so later dialogs and the Debug share use
		// the current one.
		activity = getActivity();
		// pref_device is not null-checked, so it must be on the screen; the stored device string
		// is shown through DeviceSettingActivity.translate.
		pref.setSummary(DeviceSettingActivity.translate(activity, device));
		Log.d("STLOC-","currentDevice = " + device);


		Preference breath = findPreference("current_breathing");
		if(breath != null){
			// Shows the label that settings holds for its current breathing index.
			String current_breathing = settings.getBreathing(settings.getCurrentBreathing());
			breath.setSummary(current_breathing);
		}


		Preference user = findPreference("current_user");
		String name = settings.getUser();
		user.setSummary(name);

		Preference program = findPreference("program");
		if(program != null){
			// This local string holds the stored program value, not the activity field; the
			// default "Contest" is mapped to its label by getActivitySummary.
			String activity = getPreferenceManager().getSharedPreferences().getString("program", "Contest");
			String strview = getActivitySummary(activity);
			program.setSummary(strview);
		}

		Preference length = findPreference("length");
		// Resets the model's length before the summary is read from the "length" preference
		// string.
		settings.setLength(-1);
		if(length != null){
			String str = getPreferenceManager().getSharedPreferences().getString("length", "120");
			// The length preference holds seconds as text; "120" gives 120/60 = 2 min., and
			// integer division drops the rest, so "150" also shows 2 min. A non-numeric value
			// throws NumberFormatException.
			int seconds = Integer.parseInt(str);
			int min = seconds/60;
			length.setSummary(min + " min.");
		}

		showEditTextSummary("Age");
		showEditTextSummary("Name");
		showEditTextSummary("Email");

		showListSummary("GenderList");
	}

	/**
	 * Sets the summary to the stored string, or "-" when the key has none; keys not on the screen
	 * are skipped.
	 */
	void showEditTextSummary(String key) {
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		if (pref != null) {
			Log.d("STLOC-", "showEditTextSummary key = " + key + ", value = " + pref.getText());
			String str = getPreferenceManager().getSharedPreferences().getString(key, "-");
			pref.setSummary(str);
		}
	}

	/**
	 * Shows the stored raw list value, not its entry label, as the summary.
	 */
	void showListSummary(String key) {
		ListPreference pref = (ListPreference) findPreference(key);
		if (pref != null) {
			String str = getPreferenceManager().getSharedPreferences().getString(key, "-");
			pref.setSummary(str);
		}
	}
    /**
     * Maps a stored program value to its label by position, so activityValues and activity must be
     * parallel arrays in the same order. Returns an empty string when detached, because fragment
     * resources need an attached activity.
     */
    protected String getActivitySummary(String activity){
        String strview = "";
    	Activity currActivity = getActivity();
    	if(currActivity == null){
            return "";
        }
        List<String> activityValues =  Arrays.asList(getResources().getStringArray(R.array.activityValues));
        List<String> list =  Arrays.asList(getResources().getStringArray(R.array.activity));
        int i = activityValues.indexOf(activity);
        if(i<0){ // unknown program falls back to the first entry
            i = 0;
        }
        strview = list.get(i);
        return strview;
    }

	@Override
    public void onPause()
    {
		Log.d("STLOC-","onPause");
		// Unregisters before super.onPause so no callback arrives while the fragment is paused.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        
		// Null when the key has no preference on screen; the instanceof checks below are false for
		// null, so such keys can only take the GenderList branch.
		Preference pref = findPreference(key);
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		Log.d("STLOC-","onSharedPreferenceChanged(1) key= " + key);

		if (key.equals("GenderList")) {
			Log.d("STLOC-","changed GenderList");
			// selected_user is the current user's index; the value is kept both unsuffixed and per
			// user, e.g. Gender2 for user 2.
			int position = prefs.getInt("selected_user", 0);
			ListPreference lp = (ListPreference) pref;
			if (lp != null) {
				editor.putString("Gender", lp.getValue());
				editor.putString("Gender" + position, lp.getValue());
				Log.d("STLOC-","Set Gender = " + lp.getValue());
			}
			editor.commit();
		}

		if (pref instanceof ListPreference || pref instanceof EditTextPreference)
		{
			int position = prefs.getInt("selected_user",0);
			

			// Copies the edited field into the selected user's slot, e.g. Name with selected_user
			// 1 goes to Name1. The commit fires this listener again for Name1, which has no
			// preference and so passes through without effect.
			if(key.equals("Name") || key.equals("Email") || key.equals("Age")){
				Log.d("STLOC-","User Set " + key + position + prefs.getString(key,"-"));
				editor.putString(key + position,prefs.getString(key,"-"));
				editor.commit();
			}



			// Same seconds-to-minutes display as onResume: "300" shows 5 min., and the default "0"
			// shows 0 min.
			if(key.equals("length")) {
				String value = sharedPreferences.getString(key, "0");
				int seconds = Integer.parseInt(value);
				int min = seconds/60;
				pref.setSummary(min + " min." );

			} else {
			

				if(key.equals("program")){
					// In a package whose name contains "free", choosing any program other than
					// measurement or contest2min shows the custom dialog titled with that entry
					// and resets the list to index 0.
					if(Global.strpackage.contains("free")){
                        String value = ((ListPreference)pref).getValue();
						if(value != null){
							Log.d("STLOC-","value = " + value);
							if(!value.equals("measurement") && !value.equals("contest2min")){
								Tools.showCustomDialog(0, 0, activity,
										((ListPreference)pref).getEntry().toString());
							((ListPreference)pref).setValueIndex(0);
							}
                        }
					}
					// Reads the value back from preferences after any reset above, so the summary
					// matches what is stored.
					pref.setSummary(getActivitySummary(sharedPreferences.getString(key, "")));
				}else{
					// Every other list or text key gets its summary through
					// DeviceSettingActivity.translate on the stored string.
					pref.setSummary(DeviceSettingActivity.translate(activity,sharedPreferences.getString(key, "")));
				}
			}
		}

		if(pref instanceof CheckBoxPreference){
			// Sharing the log and then unchecking the box makes the Debug checkbox act as a
			// one-shot button.
			if(key.equals("Debug")){
				shareForDeveloper();
				((CheckBoxPreference) pref).setChecked(false);
			}
		}
	}

	/**
	 * Writes a version line plus Log.logdata to a dated .txt under StressLocator/<name>/Screen on
	 * external storage, then offers it as an email attachment through a chooser. Any failure is
	 * only printed, and then no chooser appears.
	 */
	private void shareForDeveloper() {

        File dir = new File(Environment.getExternalStorageDirectory()+File.separator+"/StressLocator/" +
        		Global.getNAME() + "/Screen");

        // The mkdirs result is ignored; if the folder cannot be made, opening the stream throws
        // FileNotFoundException.
        dir.mkdirs();


		
		String extr = Environment.getExternalStorageDirectory().toString();

		File myPath = new File(extr,"/StressLocator/" + Global.getNAME() +  "/Screen/"
				+ "StressLocatorResult_" + CalendarTime.getActualDate() + ".txt");

		
		try {
			FileOutputStream fos = new FileOutputStream(myPath);
		
			String LINE_SEPARATOR = "\n";
			String logResult = ("version: StressLocator "+ Global.strversion + LINE_SEPARATOR + Log.logdata.toString());
			fos.write(logResult.getBytes());
			fos.flush();
			fos.close();

	     Intent emailIntent = new Intent(Intent.ACTION_SEND);

	     emailIntent.setType("message/rfc822");
	     emailIntent.putExtra(Intent.EXTRA_SUBJECT, "StressLocator - Developer report");
	     emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"developer@mail.example"}); 
	     emailIntent.putExtra(Intent.EXTRA_TEXT, "Please add your comment here: "); 
	     Uri log = Uri.parse(myPath.getAbsolutePath());
	     
	     emailIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + log));
	     
	     // Relies on the activity field having been set by onResume or setActivity.
	     activity.startActivity(Intent.createChooser(emailIntent, "Send options"));
	     
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
