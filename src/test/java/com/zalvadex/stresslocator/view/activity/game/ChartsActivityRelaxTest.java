/*
 * Launches the meditation program through Measure.start, checks that the activity it starts is
 * ChartsActivityRelax, and then runs that activity under Robolectric with the same intent. A pause
 * and resume come first. The test clicks the last view that shows the sensing title, feeds data
 * through Measure.feed, and checks the meditation text, the progress bar and its label. It then
 * waits for the share button and for mytime.
 */
package com.zalvadex.stresslocator.view.activity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.view.activity.common.Measure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityRelaxTest {

    @Test
    public void textsAndBarFollowTheMeditation() throws Exception {
        // getNextStartedActivity reads the intent that the object returned by Measure.start passed
        // to startActivity. The activity below is built from that same intent, so its extras reach
        // onCreate.
        Intent intent = shadowOf(Measure.start("meditation", "4")).getNextStartedActivity();
        assertEquals(ChartsActivityRelax.class.getName(), intent.getComponent().getClassName());
        // Left and resumed at once: the seconds go on counting.
        ChartsActivityRelax a = Robolectric.buildActivity(ChartsActivityRelax.class, intent).setup().pause().resume().get();

        ArrayList<View> buttons = new ArrayList<>();
        a.findViewById(R.id.charts_layout).findViewsWithText(buttons, a.getString(R.string.meditation_sensing_title), View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText can match more than one view with the title text, so the test clicks
        // the match found last in the layout's traversal.
        buttons.get(buttons.size() - 1).performClick();
        assertEquals(a.getString(R.string.meditation_sensing), ((TextView) a.findViewById(R.id.meditation_text)).getText().toString());

        Measure.feed(a, 160, 0.25);
        int bar = ((ProgressBar) a.findViewById(R.id.rocketBar1)).getProgress();
        // The bar must have moved above 0, and its label must show the same plain integer: a
        // progress of 37 must read "37".
        assertTrue(bar > 0);
        assertEquals(Integer.toString(bar), ((TextView) a.findViewById(R.id.rocketBarText1)).getText().toString());
        // The share button and mytime are checked through StandIn.waitFor rather than asserted at
        // once.
        StandIn.waitFor(() -> a.findViewById(R.id.share_btn).getVisibility() == View.VISIBLE);
        StandIn.waitFor(() -> a.mytime > 0);
    }
}
