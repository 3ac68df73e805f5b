/*
 * Gives typed access to app settings in SharedPreferences through one lazily created instance.
 * getInstance(prefs) must run first: it creates the instance and binds it to the given preferences
 * with a new editor. getInstance() only returns that instance, which is null if never set up.
 * Getters read prefs directly. Most setters only stage values on the editor, and these are
 * invisible to getters until commit(). setLength, setResonantFrequencyTest and setSendRRData keep
 * in-memory state instead. The stored "program" string drives getViewDetails, isContest,
 * isBreathing and, through isContest, getLentgh.
 */
package com.zalvadex.stresslocatorcommon.model;

import android.content.SharedPreferences;

import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.Settings;
import com.zalvadex.stresslocatorhrv.model.SourceType;

import java.util.Date;
import java.util.Locale;

public class SLSettingsModel {

    public static final String USER = "Name";
    /**
     * Device name used when "Device" is unset; getSourceType maps "Camera" to CAMOXI.
     */
    public static String DEVICE_DEFAULT = "Camera";
    private static final String PROGRAM = "program";

    private static SLSettingsModel instance;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * -1 means unset; any positive value from setLength overrides the stored length in getLentgh.
     * It is not saved to prefs.
     */
    private int temporaryLength = -1;

    /**
     * In-memory flag, starts true and is not stored in preferences.
     */
    private boolean resonantFrequencyTest = true;

    private boolean sendRRData = true;

    private SLSettingsModel() {
    }

    public static SLSettingsModel getInstance(SharedPreferences prefs) {
        if (instance == null) {
            instance = new SLSettingsModel();
        }
        // Every call rebinds and takes a new editor, so edits staged on the previous editor
        // without commit are no longer reachable through this instance.
        instance.setPrefs(prefs);
        return instance;
    }

    /**
     * Returns null until getInstance(prefs) has run once.
     */
    public static SLSettingsModel getInstance() {
        return instance;
    }

    private void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
        editor = prefs.edit();
    }

    public String getDevice() {
        String result = prefs.getString("Device", DEVICE_DEFAULT);
        return result;
    }
    public void setDevice(String sDevice) {
        editor.putString("Device", sDevice);
        Log.d ("STLOC-INFO", "Device:"+sDevice);
    }

    public String getProgram() {
        // The default here is "no", while the other program readers default to "measurement".
        return prefs.getString(PROGRAM, "no");
    }

    public int getDeviceListSize () {
        return prefs.getInt("list_dev_size", 0);
    }
    public void setDeviceListSize(int size) {
        editor.putInt("list_dev_size", size);
    }

    /**
     * Indexed device list "Device0", "Device1", …, separate from the single "Device" key.
     */
    public void setDevice(int index, String sDevice) {
        editor.putString("Device"+index, sDevice);
    }


    public void setDeviceListVersion(int sDeviceListVersion) {
        editor.putInt("device_list_version", sDeviceListVersion);
    }
    public int getDeviceListVersion() {
        return prefs.getInt("device_list_version", 0);
    }

    public String getDevice(int index) {
        return prefs.getString("Device"+index, "not exists");
    }
    public void removeDevice(int index) {
        editor.remove("Device"+index);
    }

    /**
     * "list_size" and "Name"+index are the same keys MultiUsersManager uses, so writes here change
     * the user list it loads.
     */
    public int getUserListSize () {
        return prefs.getInt("list_size", 0);
    }
    public void setUserListSize(int size) {
        editor.putInt("list_size", size);
    }

    public void setUser(int index, String sUser) {
        editor.putString("Name"+index, sUser);
    }

    public String getUser(int index) {
        return prefs.getString("Name"+index, "not exists");
    }
    public void removeUser(int index) {
        editor.remove("Name"+index);
    }

    /**
     * The only method that persists staged edits.
     */
    public void commit() {
        editor.commit();
        Log.d ("STLOC-INFO", "Device commit");
    }

    public int getViewDetails() {
        int res;
        String strActivity = prefs.getString(PROGRAM, "measurement");

        // Unknown programs fall to GAME; the default "measurement", "contest2min" and "breathing"
        // all give BASIC.
        if (strActivity.equals("measurement") || strActivity.equals("contest2min")) {
            res =  Settings.ViewDetails.BASIC;
        } else if (strActivity.equals("expert")) {
            res = Settings.ViewDetails.EXPERT;
        } else if (strActivity.equals("breathing")) {
            res = Settings.ViewDetails.BASIC;
        } else if (strActivity.equals("zen")) {
            res = Settings.ViewDetails.ZEN;
        } else if (strActivity.equals("meditation")) {
            res = Settings.ViewDetails.MEDITATION;
        } else if (strActivity.equals("glg_ha")) {
            res = Settings.ViewDetails.GLG_HA;
        } else  if (strActivity.equals("glg_rft")) {
            res = Settings.ViewDetails.GLG_RFT;
        } else  if (strActivity.equals("glg_rt")) {
            res = Settings.ViewDetails.GLG_RT;
        } else {
            res =  Settings.ViewDetails.GAME;
        }

        return res;
    }

    public void setProgram(String mParamActivity) {
        editor.putString(PROGRAM, mParamActivity);
    }

    /**
     * True for "contest2min" and for any program not listed. The "glg" check uses contains, so
     * "glg_ha" or any name containing "glg" gives false, while "xyz" gives true.
     */
    public boolean isContest() {
        boolean res;
        String strActivity = prefs.getString(PROGRAM, "measurement");
        Log.d ("STLOC-INFO", "3strActivity:"+strActivity);
        if (strActivity.equals("measurement")) {
            res =  false;
        } else
        if (strActivity.equals("contest2min")) {
            res =  true;
        } else if (strActivity.equals("expert")) {
            res =  false;
        } else if (strActivity.equals("breathing")) {
            res =  false;
        } else if (strActivity.equals("zen")) {
            res =  false;
        } else if (strActivity.equals("meditation")) {
            res =  false;
        } else if (strActivity.contains("glg")) {
            res =  false;
        } else  {
            res =  true;
        }


        return res;

    }

    /**
     * Only measurement, expert and zen give false; everything else, including meditation and the
     * glg_* programs, gives true.
     */
    public boolean isBreathing() {
        boolean res;
        String strActivity = prefs.getString(PROGRAM, "measurement");
        Log.d ("STLOC-INFO", "1strActivity:"+strActivity);
        if (strActivity.equals("measurement")) {
            res =  false;
        } else
        if (strActivity.equals("contest2min")) {
            res =  true;
        } else if (strActivity.equals("expert")) {
            res =  false;
        } else if (strActivity.equals("breathing")) {
            res =  true;
        } else if (strActivity.equals("zen")) {
            res =  false;
        } else  {
            res =  true;
        }




        return res;

    }

    public boolean isSkipWizard() {
        boolean isSkip = prefs.getBoolean("skip", false);

        return isSkip;

    }

    public String getUser() {
        return prefs.getString(USER, "not exists");
    }

    public String getEmail() {
        return prefs.getString("Email", "-");
    }

    /**
     * Most names must match exactly. "stresslocator" and "berrymed" match in any case under the
     * default locale, and anything unmatched becomes ZEPHYR.
     */
    public int getSourceType() {
        String result = prefs.getString("Device", DEVICE_DEFAULT);
        int resInt;
        if (result.equals("Camera")) {
            resInt = SourceType.CAMOXI;
        } else if (result.equals("Microphone")) {
            resInt = SourceType.MICOXI;
        } else if (result.toLowerCase(Locale.getDefault()).equals("stresslocator") || result.toLowerCase(Locale.getDefault()).equals("berrymed")) {
            resInt = SourceType.BTOXI;
        } else if (result.equals("Gatt")) {
            resInt = SourceType.GATT;
        } else if (result.equals("Generator")) {
            resInt = SourceType.GENERATOR;
        } else if (result.equals("usb")) {
            resInt = SourceType.USBOXI;
        } else if (result.equals("ble")) {
            resInt = SourceType.BLE;
        } else {
            resInt = SourceType.ZEPHYR;
        }
        return resInt;
    }

    /**
     * Contest mode wins over everything and returns 120, then a positive temporaryLength, then the
     * stored string. Example: program "contest2min" after setLength(300) still returns 120. A
     * non-numeric stored value makes parseInt throw.
     */
    public int getLentgh() {
        int length;
        if (isContest()) {
            length = 120;
        } else if (temporaryLength > 0) {
            length = temporaryLength;
        } else {
            String lentgh = prefs.getString("length", "120");
            Log.d("STLOC-INFO", "length = " + lentgh);
            length = Integer.parseInt(lentgh);
        }
        return length;
    }

    /**
     * Also sets the static Settings.length; neither value is written to preferences.
     */
    public void setLength(int time) {
        Settings.length = time;
        temporaryLength = time;
    }

    public String getYourCondition() {
        String strActivity = prefs.getString("your_condition", "general_measure");
        Log.d ("STLOC-INFO", "2strActivity:"+strActivity);
        return strActivity;
    }


    public boolean isQuickConnect () {
        boolean isQuickConnect = prefs.getBoolean("quick_connect", false);
        return isQuickConnect;
    }

    public void setQuickConnect(boolean isQuickConnect) {
        editor.putBoolean("quick_connect", isQuickConnect);
    }

    public boolean isSkipSlide() {
        boolean isSkipSlide = prefs.getBoolean("skip_slide", false);
        return isSkipSlide;
    }

    public boolean isRRLog () {
        boolean isRRLog = prefs.getBoolean("RRlog", false);
        return isRRLog;
    }

    public void setBreathing(int index, String string) {
        editor.putString("breathing_name"+index, string);
    }

    public String getBreathing(int index) {
        return prefs.getString("breathing_name"+index, "");
    }

    public void setCurrentBreathing(int index) {
        editor.putInt("current_breathing", index);
    }
    public int getCurrentBreathing() {
        return prefs.getInt("current_breathing", -1);
    }

    public void setInhale(int index, int number) {
        editor.putInt("inhale"+index, number);
    }
    public void setExhale(int index, int number) {
        editor.putInt("exhale"+index, number);
    }
    public void setHold1(int index, int number) {
        editor.putInt("hold1"+index, number);
    }
    public void setHold2(int index, int number) {
        editor.putInt("hold2"+index, number);
    }

    public int getInhale(int index) {
        return prefs.getInt("inhale"+index, 0);
    }
    public int getExhale(int index) {
        return prefs.getInt("exhale"+index, 0);
    }
    public int getHold1(int index) {
        return prefs.getInt("hold1"+index, 0);
    }
    public int getHold2(int index) {
        return prefs.getInt("hold2"+index, 0);
    }

    public int getBreathingListSize () {
        return prefs.getInt("list_breathing_size", 0);
    }
    public void setBreathingListSize(int size) {
        editor.putInt("list_breathing_size", size);
    }

    /**
     * Stored as text; setBreathingDuration writes the int as a decimal string.
     */
    public String getBreathingDuration() {
        String duration = prefs.getString("duration", "3000");
        Log.d ("STLOC-INFO", "getBreathingDuration:"+duration);
        return duration;
    }

    public void setBreathingDuration(int duration) {
        Log.d ("STLOC-INFO", "setBreathingDuration:"+duration);
        editor.putString("duration", ""+duration);
    }

    public void setMp3Path(String path) {
        Log.d ("STLOC-INFO", "setMp3Path:"+path);
        editor.putString("mp3Path", path);

    }

    /**
     * Each read pushes the path, possibly null, into Settings.setMp3Directory.
     */
    public String getMp3Path() {
        String path = prefs.getString("mp3Path", null);
        Settings.setMp3Directory(path);
        return path;
    }

    public void setResonantFrequencyCount(int count) {
        Log.d ("STLOC-INFO", "setResonantFrequencyCount:"+count);
        editor.putInt("resonantFrTestCount", count);
    }

    public int getResonantFrequencyCount() {
        int count = prefs.getInt("resonantFrTestCount", 0);
        return count;
    }

    /**
     * Stamps the current epoch milliseconds as text and resets the minute counter to 0, all staged
     * until commit.
     */
    public void setResonantFrequency(String resonantFrequency) {
        Log.d ("STLOC-INFO", "setResonantFrequency:"+resonantFrequency);
        editor.putString("resonantFrequency", resonantFrequency);

        Date d = new Date ();
        editor.putString("resonantFrTestDate", String.valueOf (d.getTime()));
        editor.putInt("resonantFrTestMinute", 0);
    }

    /**
     * Adds to the committed value. Two calls without a commit between them both start from it, so
     * with 10 stored, adding 5 twice stages 15, not 20.
     */
    public void addMinutesFromLastResonancyTest(int minutes) {
        int duration = prefs.getInt("resonantFrTestMinute", 0);
        editor.putInt("resonantFrTestMinute", duration+minutes);
    }

    public int getMinutesFromLastResonancyTest() {
        int duration = prefs.getInt("resonantFrTestMinute", 0);
        return duration;
    }

    /**
     * The "0" default is the epoch, so with no test recorded this counts days since 1970. Integer
     * division floors partial days, and 86,400,000 ms per day fits in an int.
     */
    public int getDaysFromLastResonancyTest() {
        String duration = prefs.getString("resonantFrTestDate", "0");
        Date d = new Date(Long.parseLong(duration));
        Date dCurr = new Date ();
        int days = (int)((dCurr.getTime() - d.getTime())/(1000*60*60*24));
        return days;
    }

    public Date getDateOfLastResonancyTest() {
        // The "-1" default gives a Date one millisecond before the epoch.
        String duration = prefs.getString("resonantFrTestDate", "-1");
        Date d = new Date(Long.parseLong(duration));
        return d;
    }

    public String getResonantFrequency() {
        String resonantFrequency = prefs.getString("resonantFrequency", "5.5");
        Log.d ("STLOC-INFO", "getResonantFrequency:"+resonantFrequency);
        return resonantFrequency;
    }

    public void setResonantFrequencyTest(boolean resonantFrequencyTest) {
        this.resonantFrequencyTest = resonantFrequencyTest;
    }
    public boolean isResonantFrequencyTest() {
           return  resonantFrequencyTest;
    }

    public String getFinnishAlert() {
        String finnishAlert = prefs.getString("finnishAlert", "no");
        Log.d ("STLOC-INFO", "getFinnishAlert:"+finnishAlert);
        return finnishAlert;
    }
    public void setFinnishAlert(String newValue) {
        editor.putString("finnishAlert", newValue);
    }


    public boolean isSendRRData() {
        // In-memory only; starts true and is not saved to preferences.
        return sendRRData;
    }

    public void setSendRRData(boolean  sendRRData) {
        this.sendRRData = sendRRData;
    }

    public void setSl9 (String sl9) {
        // This is the unindexed "sl9" key that MultiUsersManager writes for the selected user.
        editor.putString("sl9", sl9);
    }
}
