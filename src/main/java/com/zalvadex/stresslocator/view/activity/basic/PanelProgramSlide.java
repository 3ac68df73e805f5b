/*
 * Sets up the first intro slide of ChartsActivitySlides. For the CAMOXI source only a next button
 * is shown, and it moves the flipper to the second slide. For other sources a start button
 * launches the activity chosen by startIntent. With the skip-slide setting, a background thread
 * waits 600 ms and then takes that same step on the UI thread.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.SourceType;

class PanelProgramSlide extends PanelProgramSlideCommon{
    /**
     * Read once in the constructor. The delayed skip step uses this stored value instead of
     * reading settings again.
     */
    private int sourceType;

    public PanelProgramSlide(ChartsActivitySlides chartsActivityBasic, PanelSwitcher basicPanelSwitcher) {
        activity = chartsActivityBasic;
        this.basicPanelSwitcher = basicPanelSwitcher;
        // Looked up in the activity's current content view, so the slides layout must already be
        // set.
        Button startFromSlideButton = (Button)activity.findViewById(R.id.start_from_slide);
        pfs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SLSettingsModel settings = SLSettingsModel.getInstance(pfs);
        sourceType = settings.getSourceType();
        startFromSlideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(settings);
            }
        });
        Button nextSlideButton = (Button)activity.findViewById(R.id.next_slide);

        nextSlideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the field rather than the constructor argument, so a switcher replaced
                // through setBasicPanelSwitcher receives later clicks.
                PanelProgramSlide.this.basicPanelSwitcher.showSlide1Panel();
            }
        });

        if (sourceType == SourceType.CAMOXI) {
            nextSlideButton.setVisibility(View.VISIBLE);
            startFromSlideButton.setVisibility(View.INVISIBLE);
        } else {
            nextSlideButton.setVisibility(View.INVISIBLE);
            startFromSlideButton.setVisibility(View.VISIBLE);
        }
        if (settings.isSkipSlide()) {
            // The 600 ms wait runs on its own thread so onCreate is not blocked. An interruption
            // is only logged, and the step still runs.
            Thread timerThread = new Thread() {
                public void run() {
                    try {
                        sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The flipper change or activity start is posted to the UI thread, since it
                    // comes from the timer thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sourceType == SourceType.CAMOXI) {
                                PanelProgramSlide.this.basicPanelSwitcher.showSlide1Panel();
                            } else startIntent(settings);

                        }
                    });
                }
            };
            timerThread.start();
        }
    }


    @Override
    public void setBasicPanelSwitcher(PanelSwitcher basicPanelSwitcher) {
        this.basicPanelSwitcher = basicPanelSwitcher;
    }

    @Override
    public void setChartsActivityBasic(ChartsActivitySlides chartsActivityBasic) {
        activity = chartsActivityBasic;
    }
}
