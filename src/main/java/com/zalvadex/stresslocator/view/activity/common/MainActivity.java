/*
 * Launch screen. On creation it records the version and package name in Global, ensures a random
 * GUID is stored in preferences, and stores a key taken from the launching intent. It then resends
 * queued queries and, when any of four runtime permissions is missing, asks for them after an
 * explanation dialog. Buttons open settings, contest, history, about and purchase screens, and
 * starting a measurement passes through a user-info check before opening SettingsActivityV2. Each
 * resume refreshes Global from the preferences.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.control.StressLocatorHttpClient;
import com.zalvadex.stresslocator.utils.AppRater;
import com.zalvadex.stresslocator.utils.UserTool;

import java.util.UUID;

public class MainActivity extends Activity
{
    protected SharedPreferences.Editor editor = null;
    protected SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        final String applicationName = getResources().getString(R.string.app_name);
        Log.d("STLOC-", applicationName);
        try
        {
            // A NameNotFoundException leaves the Global version and package values as they were.
            String versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            Global.strversion = versionName;

            int version = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            Global.version = "" + version;
            Log.d("STLOC-", versionName);
            String packageName = getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
            Global.strpackage = packageName;
            Log.d("STLOC-", packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("STLOC-", getResources().getConfiguration().locale.getCountry());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // With readAgain false the defaults are written only once and never overwrite user values;
        // they are applied before the preferences are read.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // "-" stands for no GUID, so a new random one is made only on the first launch; commit
        // writes it synchronously, so later reads in this launch see it.
        if (prefs.getString("GUID", "-").equals("-"))
        {
            UUID uuid = UUID.randomUUID();
            String randomUUIDString = uuid.toString();
            Log.d("STLOC-GUID", "GUID: " + randomUUIDString);
            editor.putString("GUID", randomUUIDString);
            editor.commit();
        }

        // A result of "-" is treated as no key and leaves any stored sl9 unchanged.
        String sl9 = Tools.readAndStoreKeyFromIntent(this);
        if (!sl9.equals("-"))
        {
            Log.d("STLOC-SL9", "sl9: " + sl9);
            editor.putString("sl9", sl9);
            editor.commit();
        }

        StressLocatorHttpClient.sendStoredQueries();
        AppRater.app_launched(this);


        final String[] PERMISSIONS = getPermissions();
        // OK requests all four permissions with request code 1; onRequestPermissionsResult is
        // empty, so the outcome is not acted upon here.
        if(!hasPermissions(this, PERMISSIONS)){
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.permission_explation))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, 1);
                        }
                    })
                    .show();
        }
    }

    protected String[] getPermissions() {
        final String[] PERMISSIONS = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return PERMISSIONS;
    }

    /**
     * Returns false at the first permission not granted. Below API 23, or with a null context or
     * array, it returns true, since such versions grant permissions at install time; an empty
     * array also gives true.
     */
    public static boolean hasPermissions(Context context, String ... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("STLOC-BT", "onDestroy MAIN!!!!!!!!!!");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void settings(View v)
    {
        Intent intent = new Intent(this, SettingsActivityV2.class);
        startActivity(intent);
    }

    public void contest(View v)
    {
        Intent intent = new Intent(this, ContestActivity.class);
        startActivity(intent);
    }

    public void history(View v)
    {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);
    }

    public void about(View v)
    {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void startMeasure(View v) {
        checkUserInfo();
    }


    public void openDeviceActivity() {
        Intent intent = new Intent(this, SettingsActivityV2.class);
        startActivity(intent);
    }

    public void buy(View v) {
        DeviceActivityDialog.buyItent(this);
    }


    public void checkUserInfo() {
        // SettingsActivityV2 opens only when UserTool.checkUserInfo returns true.
        if (UserTool.checkUserInfo(prefs, this, SettingsActivityV2.class, true))
        {
            openDeviceActivity();
        }
    }




    /**
     * The dialog's checkbox starts checked; OK stores its state under "autosend", commits, closes
     * the dialog and opens SettingsActivityV2.
     */
    protected void checkAutoSendOption() {
        final Dialog dialog = new Dialog(this, R.style.popup_theme);
        dialog.setContentView(R.layout.main_autodatasend_dialog);

        final CheckBox autoSend = (CheckBox) dialog.findViewById(R.id.checkBoxAutoSend);
        autoSend.setChecked(true);

        Button dialogButton = (Button) dialog.findViewById(R.id.DialogButtonOK);

        dialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (autoSend.isChecked())
                    editor.putBoolean("autosend", true);
                else
                    editor.putBoolean("autosend", false);
                editor.commit();

                dialog.dismiss();

                openDeviceActivity();
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("STLOC-INFO", "resume");

        // Runs on every return to this screen, so preference changes made while away are picked
        // up.
        Global.updatePreferences(prefs);
    }

    /**
     * Stores the flag under the given key through the editor created in onCreate and commits it at
     * once.
     */
    protected void setPaiedServicesEnabled(String paidServicesType, boolean isEnabled)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        editor.putBoolean(paidServicesType, isEnabled);
        editor.commit();
    }
}
