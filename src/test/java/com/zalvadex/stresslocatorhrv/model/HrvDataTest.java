/*
 * Builds 40 beats that alternate between 0.8 and 0.9 s, starting from 0.3 s. It asks HrvData for a
 * grid over their span and checks that every resampled interval lies between 0.79 and 0.91, so the
 * ends of the grid give no value outside the intervals.
 */
package com.zalvadex.stresslocatorhrv.model;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class HrvDataTest {

    /** The grid starts before the first beat and runs past the last: its ends hold the end intervals. */
    @Test
    public void resampledGridStaysWithinTheIntervalsAtBothEnds() {
        Settings.length = 120;
        HrvData hrv = new HrvData();
        Vector<HrvVector> beats = new Vector<>();
        double time = 0.3;
        for (int i = 0; i < 40; i++) {
            double rr = i % 2 == 0 ? 0.8 : 0.9;
            time += rr;
            beats.add(new HrvVector(70, rr, time, time));
        }
        // The span and start are cut to whole seconds. The first beat is at 1.1 and the last at
        // 0.3 + 20×0.8 + 20×0.9 = 34.3, so the length is (int) 33.2 = 33 and the start is 1.
        double[][] grid = hrv.get_new4HzTimeseries((int) (time - beats.firstElement().time), (int) beats.firstElement().time);
        for (double rr : hrv.resample(hrv.convertVectorToArray(beats), grid)[0]) {
            // The bounds allow 0.01 around the two interval values, 0.8 and 0.9.
            assertTrue("resampled " + rr, rr >= 0.79 && rr <= 0.91);
        }
    }
}
