/*
 * Covers ChartsActivityBasic from several sides. open() goes through Measure.start, checks that
 * the intent it started targets ChartsActivityBasic and builds the activity from that intent;
 * shown() runs the looper until a text view has been filled. The first test runs a full 25 s
 * measurement with the Generator device and then its rating, sharing and exit buttons. The second
 * checks that stopping and starting again keeps the exercise metronome playing and that destroying
 * the screen releases its receiver and timer. The rest feed hand-built HrvResults to the result
 * texts and smileys, and call StressAlg directly to fix its age bands, curve switch and clamps.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.view.activity.common.MainActivity;
import com.zalvadex.stresslocator.view.activity.common.Measure;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.StressAlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityBasicTest {

    /**
     * length is the run length in seconds as a string and device names the source of beats;
     * Measure.start returns the activity whose next started intent leads to the charts screen.
     */
    private static ChartsActivityBasic open(String length, String device) throws Exception {
        Intent intent = shadowOf(Measure.start("measurement", length, device)).getNextStartedActivity();
        assertEquals(ChartsActivityBasic.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChartsActivityBasic.class, intent).setup().get();
    }

    /** Runs the main looper until the view shows a text (the generator paces itself) and gives it. */
    private static String shown(ChartsActivityBasic a, int id) throws Exception {
        TextView view = a.findViewById(id);
        // 2000 checks 20 ms apart allow about 40 s, against about 10 s for the default 500,
        // because the generator delivers beats in real time.
        StandIn.waitFor(() -> view.getText().length() > 0, 2000);
        return view.getText().toString();
    }

    /** The measurement with the built-in generator: the screen starts it; stop, then the window's end. */
    @Test
    public void measurementShowsResultsAndSendsRating() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("RRlog", true).commit();
        SLSettingsModel.getInstance(prefs).setSendRRData(true); // a health assessment run earlier in this process turns it off
        ChartsActivityBasic a = open("25", "Generator");
        TextView playStop = a.findViewById(R.id.play_stop_btn);

        int hr = Integer.parseInt(shown(a, R.id.progress_HR));
        // Taking the middle of that range, a 900 ms beat read as 900/1024 s is 0.879 s, or 60 /
        // 0.879 ≈ 68 bpm; the ends, 800 and 1000 ms, give about 77 and 61.
        assertTrue("HR " + hr, Math.abs(hr - 68) <= 6); // a beat every 800-1000 ms, read as 1/1024 s
        assertTrue(Integer.parseInt(shown(a, R.id.progress_SDNN)) > 0);
        assertEquals(a.getString(R.string.unavailable), shown(a, R.id.progress_SpO2)); // the generator gives no SpO2
        assertTrue(shown(a, R.id.progress_percent1).endsWith(" %"));
        assertTrue(a.plethChart.getPulseSeries().size() > 0);
        Object[] time = ((PieChart) a.findViewById(R.id.TimePie)).getSeriesSet().toArray();
        // The array is taken while the run is going, so its first segment is at least 1 here and
        // is read again after the stop, where it must equal the length 25 passed to open().
        assertTrue(((Segment) time[0]).getValue().doubleValue() >= 1);

        assertEquals(a.getString(R.string.stop_measure), playStop.getText().toString()); // the screen started it
        // One click both stops the run and turns the button back to start.
        playStop.performClick();
        assertEquals(a.getString(R.string.start_measure), playStop.getText().toString());
        assertTrue(Measure.shared(a).contains(";"));
        // The rating hint exists only once the run has finished, so the results panel checks wait
        // for it.
        StandIn.waitFor(() -> a.findViewById(R.id.rating_hint) != null);
        ViewFlipper panels = a.findViewById(R.id.panelFlipper);
        assertEquals(R.id.panel_results, panels.getCurrentView().getId());
        assertNotEquals("", ((TextView) a.findViewById(R.id.physical_info_text)).getText().toString());
        assertNotEquals("", ((TextView) a.findViewById(R.id.conc_relax_info_text)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.html_text_statistics)).getText().toString().contains("SDNN"));
        assertEquals(25, ((Segment) time[0]).getValue().intValue());

        a.findViewById(R.id.RankButton3).performClick();
        // The rating goes to the server; Measure.sent is polled until the record for this
        // condition carries "your rating 3".
        StandIn.waitFor(() -> Measure.sent("measurement").contains("your rating 3"));

        a.findViewById(R.id.share_btn).performClick();
        // After the share button the shared data starts with the PNG file signature, so an image
        // is shared rather than the ";"-separated text seen after the stop.
        assertTrue(Measure.shared(a).startsWith("\u0089PNG"));
        a.findViewById(R.id.cloud_btn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        // The exercise button flips the panel flipper from the results panel to the exercise
        // panel.
        a.findViewById(R.id.excersise_btn).performClick();
        assertEquals(R.id.panel_exercise, panels.getCurrentView().getId());
        Measure.button(a, R.string.exit).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** A blank age opens the screen; stop and start again: the metronome plays on; leaving ends the receiver and timer. */
    @Test
    public void restartedAndLeftScreenKeepsNothingStale() throws Exception {
        // The blank age is written after the intent is made but before the activity is built, so
        // the screen reads it on creation.
        Intent intent = shadowOf(Measure.start("measurement", "600")).getNextStartedActivity();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Age", "").commit();
        ActivityController<ChartsActivityBasic> c = Robolectric.buildActivity(ChartsActivityBasic.class, intent).setup();
        ChartsActivityBasic a = c.get();
        // The activity's exerciseController, its handler and mp, and the activity's timer are
        // reached by field name; renaming any of them breaks this test.
        Object exercise = ReflectionHelpers.getField(a, "exerciseController");
        Handler animationStart = ReflectionHelpers.getField(exercise, "handler");
        MediaPlayer metronome = ReflectionHelpers.<Vector<MediaPlayer>>getField(exercise, "mp").get(0);
        // In EMULATE mode a call in the wrong state puts the player into its error state, so
        // isPlaying would turn false if the restart left the player in a bad state.
        shadowOf(metronome).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as on a device
        animationStart.dispatchMessage(animationStart.obtainMessage(0)); // as the exercise animation starts
        assertTrue(metronome.isPlaying());
        // First click stops the run, second starts it again; the animation start after that must
        // still find a player that can play.
        a.findViewById(R.id.play_stop_btn).performClick();
        a.findViewById(R.id.play_stop_btn).performClick();
        animationStart.dispatchMessage(animationStart.obtainMessage(0));
        assertTrue(metronome.isPlaying());

        Timer timer = ReflectionHelpers.getField(a, "timer");
        // The lifecycle is walked in order so the activity's own pause, stop and destroy code
        // runs.
        c.pause().stop().destroy();
        // The receiver for RR_DATA must be unregistered, or a later screen would get beats sent to
        // a dead activity.
        assertTrue(shadowOf(a.getApplication()).getReceiversForIntent(new Intent("com.example.bluetooth.le.RR_DATA")).isEmpty());
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, which is
        // how the cancel is detected.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() { } }, 1000)); // cancelled
    }

    /**
     * Sets the two peak ratios, with SDNN 200 and mean heart rate 60 held fixed, pushes them to
     * the info panel and the text switcher, then compares the shown text and both smileys'
     * drawables.
     */
    private static void assertResult(ChartsActivityBasic a, int conc, int relax, int text, int concSmiley, int relaxSmiley) {
        HrvResults r = new HrvResults();
        r.LfPeakRatio = conc;
        r.HfPeakRatio = relax;
        r.SDNN = 200;
        r.meanHeartRate = 60;
        a.infoPanel.update(r);
        new ResultTextSwitcher(a, a.infoPanel).showResultsText(r);
        assertEquals(a.getString(text), ((TextView) a.findViewById(R.id.conc_relax_info_text)).getText().toString());
        assertEquals(concSmiley, smiley(a, R.id.concentrationSmiley));
        assertEquals(relaxSmiley, smiley(a, R.id.relaxSmiley));
    }

    private static int smiley(ChartsActivityBasic a, int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so smileys
        // compare by R.drawable id.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resultTextsFollowTheBands() throws Exception {
        ChartsActivityBasic a = open("600", "Gatt");
        // 19 and 20 lie on either side of the lowest band edge, 40 and 69 share one band, and 70
        // starts the top one.
        assertResult(a, 19, 20, R.string.conc_relax_12, R.drawable.smiley_bad, R.drawable.smiley_mid_blue);
        assertResult(a, 20, 19, R.string.conc_relax_21, R.drawable.smiley_mid_blue, R.drawable.smiley_bad);
        assertResult(a, 40, 69, R.string.conc_relax_33, R.drawable.smiley_good_blue, R.drawable.smiley_good_blue);
        assertResult(a, 70, 70, R.string.conc_relax_44, R.drawable.smiley_good_green, R.drawable.smiley_good_green);
        // Mean heart rate 60 gives physical state 1; the tense case below, 90 with every other
        // field left at its default, gives state 5.
        assertEquals(a.getString(R.string.physicalState1), ((TextView) a.findViewById(R.id.physical_info_text)).getText().toString());

        HrvResults tense = new HrvResults();
        tense.meanHeartRate = 90;
        a.infoPanel.update(tense);
        new ResultTextSwitcher(a, a.infoPanel).showResultsText(tense);
        assertEquals(a.getString(R.string.physicalState5), ((TextView) a.findViewById(R.id.physical_info_text)).getText().toString());
    }

    /**
     * Builds a StressAlg for one age and feeds it a single result with SDNN, mean heart rate and
     * normalised LF and HF.
     */
    private static StressAlg stress(int age, int sdnn, int hr, int lf, int hf) {
        HrvResults r = new HrvResults();
        r.SDNN = sdnn;
        r.meanHeartRate = hr;
        r.LfNorm = lf;
        r.HfNorm = hf;
        StressAlg alg = new StressAlg(age);
        alg.updateParameters(r);
        return alg;
    }

    /** StressAlg: the age bands (10, 20, 40), the switch to the exponential fit, the clamps of both indexes. */
    @Test
    public void stressIndexesFollowAgeBandsAndClamps() {
        // Pairs of age and expected physical index at SDNN 50 and heart rate 60; 9/10, 19/20 and
        // 39/40 sit on each side of a band edge: under 10 gives 74, 10 to 19 gives 80, 20 to 39
        // gives 93, 40 gives 95.
        int[][] ageIndex = {{9, 74}, {10, 80}, {19, 80}, {20, 93}, {39, 93}, {40, 95}};
        for (int[] c : ageIndex) {
            assertEquals("age " + c[0], c[1], stress(c[0], 50, 60, 0, 0).computePhysicalStressIndex());
        }
        assertEquals(95, stress(30, 47, 60, 0, 0).computePhysicalStressIndex()); // cubic up to 47 ms
        assertEquals(92, stress(30, 48, 60, 0, 0).computePhysicalStressIndex()); // exponential above
        assertEquals(0, stress(30, 10, 60, 0, 0).computePhysicalStressIndex()); // load over 100
        assertEquals(100, stress(30, 50, 0, 0, 0).computePhysicalStressIndex()); // no heart rate: load under 0

        // At SDNN 50 and heart rate 60: LF/HF 50/50 gives 41 and 80/20 gives 84; 100/1 is clamped
        // to 100, while 20/80 and 50 with no HF both give 0.
        assertEquals(41, stress(30, 50, 60, 50, 50).computeMentalStressIndex());
        assertEquals(84, stress(30, 50, 60, 80, 20).computeMentalStressIndex());
        assertEquals(100, stress(30, 50, 60, 100, 1).computeMentalStressIndex());
        assertEquals(0, stress(30, 50, 60, 20, 80).computeMentalStressIndex());
        assertEquals(0, stress(30, 50, 60, 50, 0).computeMentalStressIndex());
    }
}
