/*
 * Runs a contest2min measurement of 120 s on ChartsActivityBasic, feeds it beats, then calls
 * getRankAndSendDataToServer(true) as the end of the contest does and rates with button 2. The
 * reply shows a place dialog, recognised by its medal view, whose text must be one fixed sentence
 * naming the relaxation index and the place out of the field. The place is parsed out of that text
 * and decides the medal: visible for places 1 to 3, invisible otherwise. The data sent for this
 * condition must be marked "(contest)".
 */
package com.zalvadex.stresslocator.view.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivityBasic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContestResultTest {

    @Test
    public void contestRatingSendsResultAndShowsPlace() throws Exception {
        ChartsActivityBasic a = Robolectric.buildActivity(ChartsActivityBasic.class,
                shadowOf(Measure.start("contest2min", "120")).getNextStartedActivity()).setup().get();
        Measure.feed(a, 160, 0.1);
        a.getRankAndSendDataToServer(true); // what the end of the contest's two minutes does
        a.findViewById(R.id.RankButton2).performClick();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.medal) != null);

        Dialog place = ShadowDialog.getLatestDialog();
        String text = ((TextView) place.findViewById(R.id.textDownload)).getText().toString();
        // (?s) lets \s* and .* cross line breaks, so leading whitespace or newlines in the text
        // still match.
        assertTrue(text, text.matches("(?s)\\s*Your relaxation index of \\d+ puts you in place \\d+ of \\d+ in the contest\\."));
        // replaceAll leaves only the captured number: "... in place 2 of 14 ..." becomes "2".
        int rank = Integer.parseInt(text.replaceAll("(?s).*in place (\\d+) of.*", "$1"));
        // Below third place the medal is INVISIBLE, not GONE, so it keeps its room in the layout.
        assertEquals(rank <= 3 ? View.VISIBLE : View.INVISIBLE, place.findViewById(R.id.medal).getVisibility());
        assertTrue(Measure.sent("contest2min").contains("(contest)"));
    }
}
