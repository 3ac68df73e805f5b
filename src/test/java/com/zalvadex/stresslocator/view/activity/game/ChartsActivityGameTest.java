/*
 * Plays the rocket game, fed either by a USB oximeter broadcast or by the generator, and checks
 * that it ends in the crash message once Global.crashTime runs out. The first test also covers the
 * level screen's unlock and next buttons, the score and report in contest mode, and the links to
 * the contest screen and the full game. The other tests check that generator beats move the rocket
 * and that a paused and resumed game still ends without any pulse.
 */
package com.zalvadex.stresslocator.view.activity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocator.view.activity.common.Measure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ChartsActivityGameTest {
    /**
     * Phase counter of the generated pleth wave. It keeps counting across pulseWave calls so that
     * consecutive broadcasts continue one wave, and JUnit's new instance per test starts it at 0.
     */
    private int sample;

    @After
    public void restore() {
        // crashTime is static and the tests lower it, so it is set back after every test to keep
        // the short deadlines from reaching other tests.
        Global.crashTime = 150;
    }

    @Test
    public void rocketFollowsThePulseAndCrashesWhenTheTimeIsOut() throws Exception {
        Global.crashTime = 4;
        Global.CONTEST = true;
        // Starting the score at -1 makes the later wait on a positive score pass only after this
        // game has written a score.
        Global.score = -1;
        Intent intent = shadowOf(Measure.start("game", "120", "usb")).getNextStartedActivity();
        assertEquals(LevelActivityGame.class.getName(), intent.getComponent().getClassName());
        LevelActivityGame level = Robolectric.buildActivity(LevelActivityGame.class, intent).setup().get();
        assertEquals(0, ((RadioGroup) level.findViewById(R.id.radioGroupLevel)).getCheckedRadioButtonId());
        Measure.button(level, R.string.unlock).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.safeastronautspay",
                shadowOf(level).getNextStartedActivity().getDataString());
        Measure.button(level, R.string.next).performClick();

        ChartsActivityGame a = Robolectric.buildActivity(ChartsActivityGame.class,
                shadowOf(level).getNextStartedActivity()).setup().get();
        // The broadcast is sent inside the condition, so each check delivers another batch of
        // pulse data until the crash view appears.
        StandIn.waitFor(() -> {
            a.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_SPO2_DATA_AVAILABLE")
                    .putExtra("com.example.bluetooth.le.EXTRA_DATA", pulseWave(20)));
            return a.findViewById(R.id.selectedUser) != null;
        });
        assertEquals(a.getString(R.string.lunar_crash), ((TextView) a.findViewById(R.id.selectedUser)).getText().toString());
        StandIn.waitFor(() -> Global.score > 0 && a.findViewById(R.id.contest_button).getVisibility() == View.VISIBLE);
        // The crash leaves the stored max level at "0".
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(a).getString("max_level", "0"));

        // In contest mode, the report sent after OK is marked "(contest)".
        a.findViewById(R.id.buttonOK).performClick();
        StandIn.waitFor(() -> Measure.sent("game").contains("(contest)"));
        a.findViewById(R.id.contest_button).performClick();
        assertEquals(ContestActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Measure.button(a, R.string.full_game).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.zalvadex.safeastronautslight",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** The Generator's beats come as intervals; each counts as a pulse, so the rocket moves before the crash. */
    @Test
    public void rocketFollowsTheGeneratorsBeats() throws Exception {
        Global.crashTime = 16;
        Global.score = -1;
        Intent intent = shadowOf(Measure.start("game", "120", "Generator")).getNextStartedActivity();
        LevelActivityGame level = Robolectric.buildActivity(LevelActivityGame.class, intent).setup().get();
        Measure.button(level, R.string.next).performClick();
        ChartsActivityGame a = Robolectric.buildActivity(ChartsActivityGame.class,
                shadowOf(level).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> a.findViewById(R.id.selectedUser) != null, 2000);
        assertTrue("score " + Global.score, Global.score > 0);
    }

    /** No pulse comes and the screen is left and resumed: the game still ends at its deadline. */
    @Test
    public void gameWithoutPulseEndsAfterAPause() throws Exception {
        Global.crashTime = 1;
        Global.CONTEST = true;
        Intent intent = shadowOf(Measure.start("game", "120", "usb")).getNextStartedActivity();
        LevelActivityGame level = Robolectric.buildActivity(LevelActivityGame.class, intent).setup().get();
        Measure.button(level, R.string.next).performClick();
        ChartsActivityGame a = Robolectric.buildActivity(ChartsActivityGame.class,
                shadowOf(level).getNextStartedActivity()).setup().pause().resume().get();
        StandIn.waitFor(() -> a.findViewById(R.id.selectedUser) != null, 1000);
        assertEquals(a.getString(R.string.lunar_crash), ((TextView) a.findViewById(R.id.selectedUser)).getText().toString());
    }

    /** The USB oximeter's packets (sync and signal, pleth, flags, pulse 75, SpO2 97) of a pulse wave. */
    private byte[] pulseWave(int n) {
        // Each call of the supplier gives the next pleth sample, 60 ± 40, which lies between 20
        // and 100, with one full cycle every 48 samples.
        return Measure.oximeterPackets(n, () -> 60 + 40 * Math.sin(2 * Math.PI * sample++ / 48), 75, 97);
    }
}
