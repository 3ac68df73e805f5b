package com.zalvadex.stresslocatorhrv.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class OxiDataTest {

    /**
     * Settings.length is static and shared by the tests, so it is set again each time.
     */
    private static OxiData start(int source) {
        Settings.length = 120;
        OxiData oxi = OxiData.getInstance(new HrvData(), source);
        oxi.setLength(120);
        oxi.restartMeasure();
        return oxi;
    }

    private static OxiBtData sample(long ad, double time) {
        OxiBtData d = new OxiBtData();
        d.ad = ad;
        d.time = time;
        d.pulse = 75;
        d.spO2 = 97;
        return d;
    }

    /** RR sources send the interval in 1/1024 s; a jump of 0.5 s or more is not an interval. */
    @Test
    public void rrSourceKeepsIntervalsAfterTenBeatsAndDropsJumps() {
        OxiData oxi = start(SourceType.GATT);
        for (int i = 0; i < 20; i++) {
            // In 1/1024 s, 820 and 840 are 0.80 and 0.82 s.
            oxi.insert(sample(i % 2 == 0 ? 820 : 840, 0));
            if (i == 10) {
                // The first beats are not kept as intervals yet.
                assertEquals(0, oxi.getRrIntervals().size());
            }
        }
        assertTrue(oxi.getRrIntervals().size() >= 8);
        // The mean interval is 0.81 s, and 60 / 0.81 gives 74 beats per minute.
        assertEquals(74, Math.round(oxi.getPulse()));
        assertEquals(oxi.getRealTime(), oxi.getLastPulseTime(), 0); // each beat is a pulse

        // 2000/1024 is about 1.95 s, a jump of over 0.5 s, so it is dropped and every kept
        // interval stays under 0.83.
        oxi.insert(sample(2000, 0));
        for (int i = 0; i < 4; i++) {
            oxi.insert(sample(i % 2 == 0 ? 820 : 840, 0));
        }
        for (HrvVector v : oxi.getRrIntervals()) {
            assertTrue(v.intervalRR < 0.83);
        }

        OxiBtData strap = sample(800, 0); // a sample that carries its interval in rr
        strap.rr = 0.8;
        oxi.insert(strap);
        assertEquals(oxi.getRealTime(), oxi.getLastPulseTime(), 0);
    }

    /**
     * Wave sources: an interval is the time between peaks and must differ from the last by under
     * 0.15 s; a measurement after one that stopped mid-way works the same.
     */
    @Test
    public void waveSourceFindsPeakIntervalsAgainInTheNextMeasurement() {
        // The first run stops after 13 beats; the second must find peaks without leftovers from
        // it.
        OxiData oxi = start(SourceType.BTOXI);
        wave(oxi, 13);
        oxi.restartMeasure();
        wave(oxi, 20);
        Vector<HrvVector> rr = oxi.getRrIntervals();
        assertTrue(rr.size() >= 10);
        for (HrvVector v : rr) {
            // 0.82 plus or minus 0.035 covers both periods, 0.80 and 0.84.
            assertEquals(0.82, v.intervalRR, 0.035);
        }
    }

    /** A measurement after one whose window had moved on starts its series times at 0 again. */
    @Test
    public void nextMeasurementAfterAMovedWindowStartsAtZero() {
        OxiData oxi = start(SourceType.GATT);
        // 40 beats of about 0.81 s make about 32 s, so a 10 s window moves on.
        oxi.setLength(10);
        for (int i = 0; i < 40; i++) {
            oxi.insert(sample(i % 2 == 0 ? 820 : 840, 0));
        }
        oxi.restartMeasure();
        for (int i = 0; i < 14; i++) {
            oxi.insert(sample(i % 2 == 0 ? 820 : 840, 0));
        }
        assertEquals(0, oxi.getRrIntervals().firstElement().time, 0);
    }

    /** Beats of 0.80 and 0.84 s sampled every 10 ms. */
    private static void wave(OxiData oxi, int beats) {
        double t = 0;
        double phase = 0;
        for (int beat = 0; beat < beats; beat++) {
            double period = beat % 2 == 0 ? 0.80 : 0.84;
            // The 1e-9 keeps rounding in the summed 0.01 steps from adding an extra sample.
            for (double p = 0; p < period - 1e-9; p += 0.01) {
                // A sine between 20 and 100; its peaks mark the beats.
                oxi.insert(sample(Math.round(60 + 40 * Math.sin(phase)), t));
                t += 0.01;
                // The phase grows by 2π over one period, so each beat is one cycle.
                phase += 2 * Math.PI * 0.01 / period;
            }
        }
    }
}
