/*
 * Follows the health assessment from its instruction slide to the GLG charts screen, feeds it a
 * measurement through Measure, and waits for the result panel. It then checks the result table and
 * the expanded second table. It also checks the CSV history in the tester's folder, the stored max
 * level and the reported rating.
 */
package com.zalvadex.stresslocator.view.activity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivitySlides;
import com.zalvadex.stresslocator.view.activity.common.Measure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityGLGTest {

    @Test
    public void healthAssessmentShowsTableAndKeepsHistory() throws Exception {
        ChartsActivitySlides slides = Measure.start("glg_ha", "4");
        assertEquals(slides.getString(R.string.instruction_HA), ((TextView) slides.findViewById(R.id.text0)).getText().toString());
        Intent intent = shadowOf(slides).getNextStartedActivity();
        // The target comes from the package manager's resolution of the intent, which gives the
        // activity that would open whether or not the intent names its class.
        assertEquals(ChartsActivityGLG.class.getName(),
                slides.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ChartsActivityGLG a = Robolectric.buildActivity(ChartsActivityGLG.class, intent).setup().get();
        Measure.feed(a, 160, 0.25);
        // The first word of the total time must parse as an integer; a label without a leading
        // number fails with NumberFormatException.
        assertTrue(Integer.parseInt(((TextView) a.findViewById(R.id.total_time)).getText().toString().split(" ")[0]) > 100);
        Object[] ans = ((PieChart) a.findViewById(R.id.AnsPieChart)).getSeriesSet().toArray();
        assertEquals(a.infoPanel.getSnsValue(), ((Segment) ans[1]).getValue().intValue());
        StandIn.waitFor(() -> a.findViewById(R.id.glg_result).getVisibility() == View.VISIBLE);

        TableFixHeaders table = a.findViewById(R.id.table);
        // The table has four child views, and the first view inside the first child is the heart
        // rate header.
        assertEquals(4, table.getChildCount());
        assertEquals("HR [bpm]", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getText().toString());
        a.findViewById(R.id.resultShowMore).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.table2).getVisibility());
        File history = new File(Environment.getExternalStorageDirectory(), "StressLocator/tester/history_ha.csv");
        // At least two lines are required, so the check holds however many rows the file already
        // had.
        assertTrue(Files.readAllLines(history.toPath()).size() >= 2);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(a).getString("max_level", "0"));
        StandIn.waitFor(() -> Measure.sent("glg_ha").contains("your rating 0"));
    }
}
