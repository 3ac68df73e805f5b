/*
 * Checks the flow that starts from the settings screen's start button. With the stored device set
 * to the generator, a click makes a WakerOxiGenerator the shared event source of
 * OxiApp.oxiViewControl and opens the slides screen. That screen's own start button then opens the
 * basic charts screen.
 */
package com.zalvadex.stresslocator.view.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivityBasic;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivitySlides;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start step of SettingsActivityV2. */
@RunWith(RobolectricTestRunner.class)
public class StartMeasureTest {

    @Test
    public void startPreparesSourceAndOpensSlidesThenProgram() {
        // The preference is written with commit(), which writes synchronously, before the activity
        // is built. The settings screen therefore reads "Generator" when it starts, so the source
        // chosen on the click is the generator.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Device", "Generator").commit();
        SettingsActivityV2 settings = Robolectric.buildActivity(SettingsActivityV2.class).setup().get();
        settings.findViewById(R.id.start_measure_btn).performClick();
        assertTrue(OxiApp.oxiViewControl.getEventSource() instanceof WakerOxiGenerator);

        Intent slidesIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChartsActivitySlides.class.getName(), slidesIntent.getComponent().getClassName());
        // The recorded intent is replayed into a fresh slides activity, so that activity gets
        // whatever extras the settings screen put on it.
        ChartsActivitySlides slides = Robolectric.buildActivity(ChartsActivitySlides.class, slidesIntent).setup().get();
        slides.findViewById(R.id.start_from_slide).performClick();
        assertEquals(ChartsActivityBasic.class.getName(), shadowOf(slides).getNextStartedActivity().getComponent().getClassName());
    }
}
