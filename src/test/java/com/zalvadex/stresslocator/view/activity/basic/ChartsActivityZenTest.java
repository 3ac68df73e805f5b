/*
 * Runs a short zen session and follows the frequency it finds to the saved zen list. The length
 * -56 plus the zen screen's extra 60 s gives a 4 s run, during which Measure.feed supplies the
 * beats. The HMax label must read "<label> = value" with the value inside 0.15 to 0.4 Hz, the HF
 * band. The name dialog that follows stores the name and frequency as ZenName0 and frMaxHf0, and
 * tapping the first row of ZenListActivity must set Global.timeMaxHf to the matching period.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.StandIn;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.Measure;
import com.zalvadex.stresslocator.view.activity.common.ZenListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityZenTest {

    @Test
    public void resonanceFrequencyIsSavedToTheZenList() throws Exception {
        // Zen adds 60 s to the length: a 4 s run.
        Intent intent = shadowOf(Measure.start("zen", "-56")).getNextStartedActivity();
        assertEquals(ChartsActivityZen.class.getName(), intent.getComponent().getClassName());
        ChartsActivityZen a = Robolectric.buildActivity(ChartsActivityZen.class, intent).setup().get();
        Measure.feed(a, 160, 0.25);
        String shown = ((TextView) a.findViewById(R.id.HMax)).getText().toString();
        assertTrue(shown.startsWith(a.getString(R.string.frMaxHf) + " = "));
        // Double.parseDouble ignores the space after '=', so the substring needs no trimming.
        double found = Double.parseDouble(shown.substring(shown.indexOf('=') + 1));
        assertTrue(found >= 0.15 && found <= 0.4);
        // The dialog asking for a name appears only after the run ends, so the test waits for it.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("calm");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals("calm", prefs.getString("ZenName0", ""));
        float hz = prefs.getFloat("frMaxHf0", 0);
        // The preference is a float while the label was parsed as a double, hence the 1e-5
        // tolerance.
        assertEquals(found, hz, 1e-5);

        ZenListActivity list = Robolectric.buildActivity(ZenListActivity.class).setup().get();
        // Zeroing it first means the value after the click can only come from the tapped row.
        Global.timeMaxHf = 0;
        shadowOf((ListView) list.findViewById(R.id.listView1)).performItemClick(0);
        // The period in milliseconds: a saved 0.25 Hz gives 4000, with 1 ms of tolerance.
        assertEquals(1000 / hz, Global.timeMaxHf, 1);
    }
}
