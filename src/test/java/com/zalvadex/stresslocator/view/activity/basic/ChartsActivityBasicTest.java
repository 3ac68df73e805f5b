package com.zalvadex.stresslocator.view.activity.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.view.activity.common.Measure;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.HrvResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityBasicTest {

    private static ChartsActivityBasic open(String length) throws Exception {
        Intent intent = shadowOf(Measure.start("measurement", length)).getNextStartedActivity();
        assertEquals(ChartsActivityBasic.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChartsActivityBasic.class, intent).setup().get();
    }

    @Test
    public void measurementShowsResultsAndSendsRating() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("RRlog", true).commit();
        SLSettingsModel.getInstance(prefs).setSendRRData(true); // a health assessment run earlier in this process turns it off
        ChartsActivityBasic a = open("4");
        Measure.feed(a, 160, 0.25);
        StandIn.waitFor(() -> a.findViewById(R.id.rating_hint) != null);
        assertTrue(Measure.shared(a).contains(";"));

        assertNotEquals("", ((TextView) a.findViewById(R.id.physical_info_text)).getText().toString());
        assertNotEquals("", ((TextView) a.findViewById(R.id.conc_relax_info_text)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.html_text_statistics)).getText().toString().contains("SDNN"));
        Object[] time = ((PieChart) a.findViewById(R.id.TimePie)).getSeriesSet().toArray();
        assertEquals(4, ((Segment) time[0]).getValue().intValue());

        a.findViewById(R.id.RankButton3).performClick();
        StandIn.waitFor(() -> Measure.sent("measurement").contains("your rating 3"));

        a.findViewById(R.id.share_btn).performClick();
        assertTrue(Measure.shared(a).startsWith("\u0089PNG"));
        a.findViewById(R.id.cloud_btn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
    }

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
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resultTextsFollowTheBands() throws Exception {
        ChartsActivityBasic a = open("600");
        assertResult(a, 19, 20, R.string.conc_relax_12, R.drawable.smiley_bad, R.drawable.smiley_mid_blue);
        assertResult(a, 20, 19, R.string.conc_relax_21, R.drawable.smiley_mid_blue, R.drawable.smiley_bad);
        assertResult(a, 40, 69, R.string.conc_relax_33, R.drawable.smiley_good_blue, R.drawable.smiley_good_blue);
        assertResult(a, 70, 70, R.string.conc_relax_44, R.drawable.smiley_good_green, R.drawable.smiley_good_green);
        assertEquals(a.getString(R.string.physicalState1), ((TextView) a.findViewById(R.id.physical_info_text)).getText().toString());

        HrvResults tense = new HrvResults();
        tense.meanHeartRate = 90;
        a.infoPanel.update(tense);
        new ResultTextSwitcher(a, a.infoPanel).showResultsText(tense);
        assertEquals(a.getString(R.string.physicalState5), ((TextView) a.findViewById(R.id.physical_info_text)).getText().toString());
    }
}
