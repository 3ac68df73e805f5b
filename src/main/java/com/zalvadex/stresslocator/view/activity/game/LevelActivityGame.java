/*
 * Lets the player pick one of six levels. onCreate builds the radio buttons from the max_level and
 * current_level preferences. onNext writes the checked level back as current_level and then opens
 * the next screen, which reads that value when it starts; the program preference decides which
 * screen that is.
 */
package com.zalvadex.stresslocator.view.activity.game;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;

public class LevelActivityGame
        extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_level);
        final SharedPreferences defaultSettings = 	PreferenceManager
                .getDefaultSharedPreferences(this);

        // Both levels are stored as strings holding 0-based indices, so a value that is not a
        // number makes parseInt throw.
        final int max_level = Integer.parseInt(defaultSettings.getString("max_level", "0"));
        final int curr_level = Integer.parseInt(defaultSettings.getString("current_level", "0"));
        Log.d("STLOC-level", "max = " + max_level + ", curr = " + curr_level);
        TextView hiddenText = (TextView)findViewById(R.id.hiddenText);
        boolean free = false;
        if (hiddenText != null && hiddenText.getText().equals("pro")) {
            free = false;
        }

        String strActivity = PreferenceManager.getDefaultSharedPreferences(this).getString("program", "measurement");

        final ViewGroup hourButtonLayout = (ViewGroup)findViewById(R.id.radioGroupLevel);

        // Create a new radio button for each level
        for (int i = 0; i < 6; i++) {
            RadioButton radioButton = new RadioButton(this);
            // Using the index as the view id lets onNext store getCheckedRadioButtonId directly as
            // the level. If curr_level is outside 0 to 5, no button starts checked.
            radioButton.setId(i);
            radioButton.setText(getString(R.string.level)+" "+Integer.toString(i+1));
            radioButton.setTextSize(12);
            radioButton.setChecked(i == curr_level);
            // Outside the hrvdron program, levels above the unlocked maximum are disabled. For
            // example, max_level 2 leaves levels 1 to 3 enabled and greys out 4 to 6; setAlpha
            // needs API 11.
            if (!strActivity.equals("hrvdron") && (i > max_level || (i > 0 && free))) {
                radioButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= 11) {
                    radioButton.setAlpha(0.5f);
                }
            }
            hourButtonLayout.addView(radioButton);
        }



    }

    public void onNext(View view) {
        RadioGroup levelRadioGroup = (RadioGroup)findViewById(R.id.radioGroupLevel);
        SharedPreferences defaultSettings = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor mSharedPreferencesEditor = defaultSettings.edit();

        final int checkedId = levelRadioGroup.getCheckedRadioButtonId();
        Log.d("STLOC-level", "checked = " + checkedId);

        mSharedPreferencesEditor.putString("current_level", "" + checkedId);
        // commit writes synchronously, so the level is saved before the next activity reads it.
        mSharedPreferencesEditor.commit();

        String strActivity = defaultSettings.getString("program", "measurement");
        Intent intent;
        // The game programs go to ChartsActivityGame; any other program starts an activity through
        // an action string.
        if (strActivity.equals("safetheastronauts") || strActivity.equals("game")) {
            intent = new Intent(this, ChartsActivityGame.class);
        } else {
            intent = new Intent("com.parrot.rollingspiderpiloting.MainActivity");
        }
        startActivity(intent);
    }

    public void unlock(View view) {
        String url = "https://play.google.com/store/apps/details?id=com.example.safeastronautspay";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
}
