/*
 * Wraps one SharedPreferences instance behind a process-wide singleton that reads and writes the
 * wizard and option settings. Getters read straight from the preferences, while every setter only
 * queues a change on a shared editor, so writes are stored only after commit(). Device names, user
 * names and breathing patterns are kept as indexed lists: each entry lives under a base key plus
 * an index, and the list length is stored under its own key. Several getters turn the stored
 * device and program strings into numeric codes or flags.
 */
package com.zalvadex.stresslocator.model;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

/**
 * Model for xml settings from the wizard and from the options.
 */
public class SLSettingsModel
{
	public static final String DEVICE_DEFAULT = "Camera";
	public static final String USER = "Name";
	/**
	 * Shared singleton; stays null until getInstance(SharedPreferences) first runs.
	 */
	private static SLSettingsModel instance = null;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;


	private SLSettingsModel() {
	}

	/**
	 * Creates the singleton on first use, then on every call rebinds it to the given preferences
	 * with a new editor, so changes queued on the previous editor can no longer be reached through
	 * commit().
	 */
	public static SLSettingsModel getInstance(
	        SharedPreferences sharedPrefs)
	{
		if (instance == null)
			instance = new SLSettingsModel();
		instance.setPrefs(sharedPrefs);
		return instance;
	}

	/**
	 * Returns null if the one-argument overload has not been called yet.
	 */
	public static SLSettingsModel getInstance()
	{
		return instance;
	}

	/**
	 * Sets prefs and the editor to allow changing and saving of the shared
	 * preferences
	 *
	 * @param sharedPrefs
	 *            SharedPreferences
	 */
	private void setPrefs(SharedPreferences sharedPrefs)
	{
		this.prefs = sharedPrefs;
		this.editor = sharedPrefs.edit();
	}

	public String getDevice()
	{
		String res = prefs.getString("Device", DEVICE_DEFAULT);
		return res;
	}

	/**
	 * Queues the selected device; like every setter here it is stored only after commit().
	 */
	public void setDevice(String sDevice)
	{
		editor.putString("Device",sDevice);
		Log.d("STLOC-INFO", "Device:" + sDevice);		
	}
	
	public int getDeviceListSize() {
		return prefs.getInt("list_dev_size", 0);
	}

	/**
	 * The list length is kept under its own key and is not changed by setDevice(int, String) or
	 * removeDevice, so callers must keep it in step with the entries.
	 */
	public void setDeviceListSize(int size) {
		editor.putInt("list_dev_size", size);
	}
	
	/**
	 * Entries use key "Device" plus the index, e.g. index 3 is stored as "Device3", separate from
	 * the plain "Device" key that holds the current selection.
	 */
	public void setDevice(int prosIdx, String sDevice) {
		editor.putString("Device"+prosIdx, sDevice);
	}

	/**
	 * Returns "not exists" for an index that was never stored or was removed.
	 */
	public String getDevice(int prosIdx) {
		return prefs.getString("Device"+prosIdx, "not exists");
	}
	
	public void removeDevice(int prosIdx ) {
		editor.remove("Device"+prosIdx);
	}
	
	public int getUserListSize() {
		return prefs.getInt("list_size", 0);
	}

	public void setUserListSize(int size) {
		editor.putInt("list_size", size);
	}
	
	public void setUser(int prosIdx, String sUser) {
		editor.putString("Name"+prosIdx, sUser);
	}

	public String getUser(int prosIdx) {
		return prefs.getString("Name"+prosIdx, "not exists");
	}
	
	public void removeUser(int prosIdx ) {
		editor.remove("Name"+prosIdx);
	}

	/**
	 * Writes all queued changes to storage synchronously.
	 */
	public void commit() {
		editor.commit();		
		Log.d("STLOC-INFO", "Device commit");
	}

	public String getUser()
	{
		String res = prefs.getString("Name", "not exists");
		return res;
	}

	/**
	 * Maps the selected device to a source code: "Camera" (also the default when unset) gives 2,
	 * "Microphone" 5, "Gatt" 6, "Generator" 7, and "StressLocator" or "BerryMed" in any letter
	 * case give 1, e.g. "BERRYMED" lowercases to "berrymed" and yields 1; any other name keeps 4.
	 * Only those two names are compared case-insensitively.
	 */
	public int getSourceType()
	{
		int res = 4;
		String input = prefs.getString("Device", DEVICE_DEFAULT);
		if (input.equals("Camera"))
			res = 2;
		else if (input.equals("Microphone"))
			res = 5;
		else if (input.toLowerCase(Locale.getDefault()).equals("stresslocator") || input.toLowerCase(Locale.getDefault()).equals("berrymed"))
			res = 1;
		else if (input.equals("Gatt"))
			res = 6;
		else if (input.equals("Generator"))
			res = 7;
		return res;
	}

	public boolean isSkipWizard()
	{
		return prefs.getBoolean("skip", false);
	}

	/**
	 * Maps the program to a view code: measurement, contest2min and breathing give 0, expert 1,
	 * zen 3, meditation 4, and any other value 2.
	 */
	public int getViewDetails()
	{
		String strActivity = prefs.getString("program", "measurement");
		if (strActivity.equals("measurement") || strActivity.equals("contest2min"))
			return 0;
		else if (strActivity.equals("expert"))
			return 1;
		else if (strActivity.equals("breathing"))
			return 0;
		else if (strActivity.equals("zen"))
			return 3;
		else if (strActivity.equals("meditation")) {
			return 4;
		}
		else
			return 2;
	}

	/**
	 * True for any program other than the five listed, so both contest2min and unrecognised values
	 * count as contests.
	 */
	public boolean isContest()
	{
		String strActivity = prefs.getString("program", "measurement");
		Log.d("STLOC-INFO", "3strActivity:" + strActivity);
		if (strActivity.equals("measurement") ||	strActivity.equals("expert") ||	strActivity.equals("breathing") || strActivity.equals("zen") || strActivity.equals("meditation"))
			return false;
		else
			return true;
	}
	
	/**
	 * False only for measurement, expert and zen; contest2min, breathing, meditation and any other
	 * value return true.
	 */
	public boolean isBreathing()
	{
		String strActivity = prefs.getString("program", "measurement");
		
		Log.d("STLOC-INFO", "1strActivity:"+strActivity);
		if (strActivity.equals("measurement"))
			return false;
		else 
		if (strActivity.equals("contest2min"))
			return true;
		else
		if (strActivity.equals("expert"))
			return false;
		else 
		if (strActivity.equals("breathing"))
			return true;
		else 
		if (strActivity.equals("zen"))
			return false;
		else	
			return true;
		
		
	}

	/**
	 * Picks the session length: contests always use 120, otherwise a positive value from setLength
	 * wins, otherwise the stored string is parsed, which throws NumberFormatException if it is not
	 * an integer.
	 */
	public int getLentgh()
	{
		int res;
		if (isContest()) {
			res = 120;
		}
		else if (temporaryLength > 0) {
			res = temporaryLength;
		} 
		else {
			String length = prefs.getString("length", "120");
			Log.d("STLOC-INFO", "length = " +length);
			res = Integer.parseInt(length);
		}
		
		return res;
	}

	/**
	 * In-memory override that is never saved to preferences; -1, 0 or any negative value means no
	 * override.
	 */
	private int temporaryLength = -1;

	public void setLength(int time) {
		temporaryLength = time;
	}
	
	public String getBreathingDuration(){
		return prefs.getString("duration", "3000"); 
	}

	public String getYourCondition()
	{
		String strActivity = prefs.getString("your_condition", "general_measure");
		Log.d("STLOC-INFO", "2strActivity:" + strActivity);
		return strActivity;
	}

	public boolean isQuickConnect()
	{
		return prefs.getBoolean("quick_connect", false);
	}

	public boolean isSkipSlide()
	{
		
		return prefs.getBoolean("skip_slide", false);
		
	}
	public boolean isRRLog() {
		return prefs.getBoolean("RRlog", false);
	}

	public void setBreathing(int ind, String breathing) {
			editor.putString("breathing_name"+ind, breathing);		
	}
	
	public String getBreathing(int ind) {
		return prefs.getString("breathing_name"+ind, "");
	}
	
	public void setCurrentBreathing(int ind) {
		editor.putInt("current_breathing", ind);		
	}
	
	/**
	 * Returns -1 when no pattern has been selected.
	 */
	public int getCurrentBreathing() {
		return prefs.getInt("current_breathing", -1);
	}
	
	/**
	 * Pattern timings use the base key plus the index, e.g. "inhale2", and read back as 0 when
	 * absent.
	 */
	public void setInhale(int ind, int d) {
		editor.putInt("inhale"+ind, d);		
	}
	
	public void setExhale(int ind, int d) {
		editor.putInt("exhale"+ind, d);		
	}
	
	public void setHold1(int ind, int d) {
		editor.putInt("hold1"+ind, d);		
	}
	
	public void setHold2(int ind, int d) {
		editor.putInt("hold2"+ind, d);		
	}
	public int getInhale(int ind) {
		return prefs.getInt("inhale"+ind, 0);
	}
	
	public int getExhale(int ind) {
		return prefs.getInt("exhale"+ind, 0);
	}
	
	public int getHold1(int ind) {
		return prefs.getInt("hold1"+ind, 0);
	}
	
	public int getHold2(int ind) {
		return prefs.getInt("hold2"+ind, 0);
	}
	
	public int getBreathingListSize() {
		return prefs.getInt("list_breathing_size", 0);
	}
	
	public void setBreathingListSize(int size) {
		editor.putInt("list_breathing_size", size);
	}
	
}
