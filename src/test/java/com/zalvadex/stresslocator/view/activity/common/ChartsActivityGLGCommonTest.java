/*
 * Checks the nervousness verdict ChartsActivityGLG stores when a measurement ends. results() wraps
 * fixed HrvResults (heart rate 70, SDNN 40 and a chosen LfPeakRatio) in an HrvControl whose
 * getHrvResults is overridden. The test starts a glg_ha screen, feeds it beats, sets mytime,
 * pushes three results with ratios 2, 100 and 4, and then sends DONE through the activity's
 * handler and idles the looper so the end-of-measurement code runs. The first history entry must
 * hold the final sum and a nervous value of 0.
 */
package com.zalvadex.stresslocator.view.activity.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvadex.stresslocator.view.activity.game.ChartsActivityGLG;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorhrv.model.HrvResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityGLGCommonTest {

    private static HrvControl results(int lfPeakRatio) {
        final HrvResults r = new HrvResults();
        r.LfPeakRatio = lfPeakRatio;
        r.meanHeartRate = 70;
        r.SDNN = 40;
        return new HrvControl(null, null) {
            @Override
            public HrvResults getHrvResults() {
                return r;
            }
        };
    }

    @Test
    public void nervousnessComparesTheMedianSumWithTheLast() throws Exception {
        ChartsActivityGLG a = Robolectric.buildActivity(ChartsActivityGLG.class,
                shadowOf(Measure.start("glg_ha", "600")).getNextStartedActivity()).setup().get();
        Measure.feed(a, 30, 0.25);
        a.mytime = 31;
        // The middle ratio is far out of line; sorted, the sums are 10, 20, 69, so the median
        // ignores that outlier.
        for (int ratio : new int[] {2, 100, 4}) {
            a.updateHrvCharts(results(ratio));
        }
        // Posting DONE to the activity's own handler runs the same end path a finished measurement
        // would, on the main looper.
        a.eventHandler.sendEmptyMessage(ChartsActivity.MeasureState.DONE);
        shadowOf(Looper.getMainLooper()).idle();
        // sums 10, 69, 20: the median 20 equals the last sum
        assertEquals(0, a.dHistory[0].nervous);
        assertEquals(20, a.dHistory[0].finalSum);
    }
}
