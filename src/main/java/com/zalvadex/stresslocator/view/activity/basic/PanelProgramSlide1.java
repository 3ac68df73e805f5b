/*
 * Sets up the second intro slide, reached from the first slide for the CAMOXI source. Its single
 * start button launches the activity that startIntent picks from the settings read at
 * construction. The button is looked up in ChartsActivitySlides' current layout, so that layout
 * must contain start_from_slide1 before this panel is built.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

class PanelProgramSlide1 extends PanelProgramSlideCommon {

    public PanelProgramSlide1(ChartsActivitySlides chartsActivityBasic,
                              PanelSwitcher basicPanelSwitcher) {
        activity = chartsActivityBasic;
        pfs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SLSettingsModel settings = SLSettingsModel.getInstance(pfs);
        Button startFromSlide1Button = (Button)activity.findViewById(R.id.start_from_slide1);
        Drawable[] cd = startFromSlide1Button.getCompoundDrawables();
        int counter = 0;
        for (int i = 0; i < cd.length; i++)
            if (cd[i] != null) counter++;
        // The listener captures the settings instance from construction along with this panel's
        // pfs, which startIntent reads for the GAME and GLG modes.
        startFromSlide1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(settings);
            }
        });

    }

    @Override
    public void setBasicPanelSwitcher(PanelSwitcher basicPanelSwitcher) {

    }
    @Override
    public void setChartsActivityBasic(ChartsActivitySlides chartsActivityBasic) {
        // Later clicks start their intent from this activity.
        activity = chartsActivityBasic;
    }
}
