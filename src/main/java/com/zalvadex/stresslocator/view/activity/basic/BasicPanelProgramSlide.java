/*
 * Wires the start button of the program slide to a measurement start in the given charts activity.
 * The constructor inspects the button's drawables once, and each click rereads the shared
 * preferences, so a changed time window or contest setting takes effect on the next press.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

class BasicPanelProgramSlide {

    private Activity activity = null;
    private BasicPanelSwitcher basicPanelSwitcher = null;
    private boolean isPro;

    public BasicPanelProgramSlide(final ChartsActivity chartsActivityBasic, BasicPanelSwitcher basicPanelSwitcher) {
        this.activity = chartsActivityBasic;
        this.basicPanelSwitcher = basicPanelSwitcher;
        Button startButton = (Button) activity.findViewById(R.id.start_from_slide);
        isPro = true;
        int drawablesIndex = 0;
        // getCompoundDrawables returns four slots (left, top, right, bottom); isPro becomes false
        // only when exactly two of them hold a drawable.
        Drawable[] buttonDrawalbles = startButton.getCompoundDrawables();
        for (int index = 0; index < buttonDrawalbles.length; index++)
            if (buttonDrawalbles[index] != null)
                drawablesIndex++;
        if (drawablesIndex == 2)
            isPro = false;
        startButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SLSettingsModel settings = SLSettingsModel.getInstance(prefs);
                boolean isContest = settings.isContest();
                Log.d("STLOC-", prefs.getString("time_window", "xxxx") + ", isContest=" + isContest);
                // The time window preference is stored as a string; a missing key gives 120, and a
                // non-numeric value makes parseInt throw NumberFormatException inside the click.
                int timeWin = Integer.parseInt(prefs.getString("time_window", "120"));
                Global.programType = "prevention";
                // The branch calls the constructor's chartsActivityBasic parameter, so
                // setChartsActivityBasic changes only the activity used for preferences, not the
                // one started here.
                if (isContest)
                    chartsActivityBasic.startExcersise(null, timeWin);
                else
                    chartsActivityBasic.playOrStopMeasure(null, timeWin);

            }
        });

    }

    public void setBasicPanelSwitcher(BasicPanelSwitcher basicPanelSwitcher) {
        this.basicPanelSwitcher = basicPanelSwitcher;
    }

    public void setChartsActivityBasic(ChartsActivity chartsActivityBasic) {
        this.activity = chartsActivityBasic;
    }

}
