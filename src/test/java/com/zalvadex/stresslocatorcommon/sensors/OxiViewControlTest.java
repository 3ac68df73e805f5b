/*
 * Checks that the Settings.length read at startMeasure, not the one read at prepareMeasure,
 * governs the analysis. The length is set to 30 after prepareMeasure, and 90 RR updates
 * alternating 820 and 840 follow. The kept intervals must then span at most 31, and the 30-second
 * grid from HrvData must step by 0.6.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvadex.stresslocatorhrv.model.HrvData;
import com.zalvadex.stresslocatorhrv.model.HrvVector;
import com.zalvadex.stresslocatorhrv.model.OxiData;
import com.zalvadex.stresslocatorhrv.model.Settings;
import com.zalvadex.stresslocatorhrv.model.SourceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class OxiViewControlTest {

    /** A length chosen at Play (after the source was prepared) sets the RR window and the resampling step. */
    @Test
    public void lengthChosenAtPlayReachesTheAnalysis() {
        // Settings.length is a static shared across tests, so it is set here and put back at the
        // end.
        Settings.length = 120;
        HrvData hrv = new HrvData();
        OxiData oxi = OxiData.getInstance(hrv, SourceType.GATT);
        OxiViewControl control = new OxiViewControl(oxi, new HrvControl(oxi, hrv), new OxiResponseHandler(oxi, hrv), null);
        control.prepareMeasure(SourceType.GATT);

        Settings.length = 30;
        control.startMeasure();
        // In the 1/1024 s units stated in the OxiData tests, 820 and 840 are about 0.80 and 0.82
        // s. So 90 beats run about 73 s, well past the 30 s window.
        for (int i = 0; i < 90; i++) {
            control.getEventSource().updateRR(i % 2 == 0 ? 820 : 840, 0);
        }
        Vector<HrvVector> rr = oxi.getRrIntervals();
        assertTrue(rr.lastElement().time - rr.firstElement().time <= 31);
        double[][] grid = hrv.get_new4HzTimeseries(30, 0);
        // Neighbouring entries of grid[1] must lie 0.6 apart when the length is 30.
        assertEquals(0.6, grid[1][1] - grid[1][0], 1e-9);
        Settings.length = 120;
    }
}
