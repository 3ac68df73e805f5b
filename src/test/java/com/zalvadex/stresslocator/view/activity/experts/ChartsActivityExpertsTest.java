/*
 * Runs the expert charts screen on a measurement started through Measure. It checks that the four
 * XY plots and the pie chart fill up, that stopping shows the locate step, and that a rating is
 * reported. A second test feeds HrvChart and PulseChart directly with an update that yields no
 * points.
 */
package com.zalvadex.stresslocator.view.activity.experts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.view.activity.common.Measure;
import com.zalvadex.stresslocator.view.charts.HrvChart;
import com.zalvadex.stresslocator.view.charts.PulseChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityExpertsTest {

    @Test
    public void chartsAreFedLive() throws Exception {
        Intent intent = shadowOf(Measure.start("expert", "120")).getNextStartedActivity();
        assertEquals(ChartsActivityExperts.class.getName(), intent.getComponent().getClassName());
        ChartsActivityExperts a = Robolectric.buildActivity(ChartsActivityExperts.class, intent).setup().get();
        Measure.feed(a, 160, 0.25);

        // Points are summed over every series of each plot, so a plot passes as soon as any one of
        // its series has a point. The resource entry name labels a failure.
        for (int id : new int[] {R.id.psdChart, R.id.hrvChart, R.id.pulseChart, R.id.poincareChart}) {
            int points = 0;
            for (Object series : ((XYPlot) a.findViewById(id)).getSeriesSet()) {
                points += ((XYSeries) series).size();
            }
            assertTrue(a.getResources().getResourceEntryName(id), points > 0);
        }
        Object[] ans = ((PieChart) a.findViewById(R.id.AnsPieChart)).getSeriesSet().toArray();
        // The pie's second segment must carry the same value as the info panel's SNS reading,
        // compared as an int.
        assertEquals(a.infoPanel.getSnsValue(), ((Segment) ans[1]).getValue().intValue());

        a.findViewById(R.id.play_stop_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.locate_btn).getVisibility());
        a.findViewById(R.id.locate_btn).performClick();
        a.findViewById(R.id.RankButton1).performClick();
        StandIn.waitFor(() -> Measure.sent("expert").contains("your rating 1"));
    }

    /** An update with no interval before its last time leaves the charts empty. */
    @Test
    public void chartsTakeAnUpdateWithNothingToPlot() {
        // Every media source reports a duration of 1000 ms and no preparation delay, so any media
        // the activity sets up prepares without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChartsActivityExperts a = Robolectric.buildActivity(ChartsActivityExperts.class).setup().get();
        HrvChart hrv = new HrvChart(a);
        PulseChart pulse = new PulseChart(a);
        // Each of the four rows holds a single value and both charts take the same input, so the
        // sum is zero only if neither chart adds a point.
        hrv.update(new double[][] {{0.8}, {0}, {75}, {5}}, 5);
        pulse.update(new double[][] {{0.8}, {0}, {75}, {5}}, 5);
        assertEquals(0, hrv.getHrvSeries().size() + pulse.getHrvSeries().size());
    }
}
