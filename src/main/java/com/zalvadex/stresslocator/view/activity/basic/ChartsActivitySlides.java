/*
 * Picks an intro slide layout from the stored view mode and program, then wires the two slide
 * panels to a shared flipper switcher and shows the first slide. The layout has to be set before
 * the switcher and panels are built, because their constructors look up the flipper and their
 * buttons in the current content view. Starting the chosen activity is left to the panels, which
 * read the same preferences again when clicked.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.Settings;

public class ChartsActivitySlides extends Activity {

    private Button contestButton;
    private LinearLayout physicalResult;
    private PanelSwitcher basicPanelSwitcher = null;
    private ResultTextSwitcher resultTextSwitcher = null;

    private PanelProgramSlide selector = null;
    private PanelProgramSlide1 selector1 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        SLSettingsModel settings = SLSettingsModel.getInstance(pfs);
        // GAME mode shows the astronaut layout. Its description is replaced only for the "dron"
        // and "hrvdron" programs, so any other program, including the "measurement" default, keeps
        // the layout's own text.
        if (settings.getViewDetails() == Settings.ViewDetails.GAME) {
            setContentView(R.layout.activity_slides_astronauts);
            String strActivity = pfs.getString("program", "measurement");
            TextView desc = (TextView) findViewById(R.id.text0);
            if (strActivity.equals("dron")) {
                // Within "dron", a device setting equal to "Generator" picks the plain piloting
                // text, and any other device gets the HRV variant.
                if (settings.getDevice().equals("Generator")) {
                    desc.setText(R.string.dron_piloting_desc);
                } else {
                    desc.setText(R.string.dron_piloting_hrv_desc);
                }
            } else if (strActivity.equals("hrvdron")) {
                desc.setText(R.string.dron_hrv_desc);
            }
        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_HA) {
            setGlgContent("instruction_HA");
        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_RFT) {
            setGlgContent("instruction_RFT");
        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_RT) {
            setGlgContent("instruction_RT");
        } else {
            setContentView(R.layout.activity_slides);
        }

        super.onCreate(savedInstanceState);

        physicalResult = (LinearLayout) findViewById(R.id.physical_layout);
        contestButton = (Button) findViewById(R.id.contest_button);

        // On a fresh activity instance these fields start null, so the switcher and both panels
        // are built here after the layout exists. Order matters: the panels take the switcher as
        // an argument.
        if (basicPanelSwitcher == null) {
            basicPanelSwitcher = new PanelSwitcher(this);
        }
        if (selector == null) {
            selector = new PanelProgramSlide(this, basicPanelSwitcher);
        } else {
            selector.setBasicPanelSwitcher(basicPanelSwitcher);
            selector.setChartsActivityBasic(this);
        }
        if (selector1 == null) {
            selector1 = new PanelProgramSlide1(this, basicPanelSwitcher);
        }
        // Always starts on the first slide, panel_slide0, whichever layout was chosen above.
        basicPanelSwitcher.showProgramPanel();
    }

    /**
     * Shows the shared GLG layout with the text of the string resource named by the key.
     */
    private void setGlgContent(String instruction) {
        setContentView(R.layout.activity_slides_glg);
        TextView desc = (TextView) findViewById(R.id.text0);
        // The key is resolved by name at run time, so a string resource with exactly that name
        // must exist in this app's package.
        desc.setText(getResources().getIdentifier(instruction, "string", getPackageName()));
    }
}
