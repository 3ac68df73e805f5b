/*
 * Runs a measurement session that either goes straight to a timed exercise in contest mode or
 * shows the zen panel. When the result arrives, it asks the user to name the state and appends the
 * measured peak frequencies to a numbered preference list. onCreate builds the panel switcher,
 * result text switcher, hints and slide selector after the base setup, sets the global program
 * type and immediately starts measuring through playOrStopMeasure, whose isPlay flag alternates
 * between starting and stopping. Once sTime passes 90, each chart update also refreshes four peak
 * labels, and the result handler stores values derived from the peaks in Global.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;

public class ChartsActivityZen extends ChartsActivity {

    private Button contestButton;
    private LinearLayout physicalResult;
    private TextView hmax, hrelmax, lmax, lrelmax;
    private String m_Text;

    private BasicPanelSwitcher basicPanelSwitcher = null;
    private ResultTextSwitcher resultTextSwitcher = null;

    private BasicPanelProgramSlide selector = null;

    private boolean isPlay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below depend on this layout being set first.
        setContentView(R.layout.charts_activity_zen);

        super.onCreate(savedInstanceState);
        init();

        // The play/stop control stays hidden until startExcersise shows it.
        playStop.setVisibility(View.GONE);

        physicalResult = (LinearLayout) findViewById(R.id.physical_layout);
        contestButton = (Button) findViewById(R.id.contest_button);
        hmax = (TextView) findViewById(R.id.HMax);
        hrelmax = (TextView) findViewById(R.id.HRelMax);
        lmax = (TextView) findViewById(R.id.LMax);
        lrelmax = (TextView) findViewById(R.id.LRelMax);

        if (basicPanelSwitcher == null) {
            basicPanelSwitcher = new BasicPanelSwitcher(this, exerciseController);
        }
        if (resultTextSwitcher == null) {
            resultTextSwitcher = new ResultTextSwitcher(this, infoPanel);
        }
        if (hints == null) {
            hints = new ChartsActivityHintsBasic(this);
        }
        if (selector == null) {
            selector = new BasicPanelProgramSlide(this, basicPanelSwitcher);
        } else {
            selector.setBasicPanelSwitcher(basicPanelSwitcher);
            selector.setChartsActivityBasic(this);
        }

        SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        SLSettingsModel settings = SLSettingsModel.getInstance(pfs);
        boolean isContest = settings.isContest();
        Log.d("STLOC-", pfs.getString("time_window", "xxxx") + ", isContest=" + isContest);

        // Global.programType is set before the first measurement toggle below.
        Global.programType = "prevention";
        if (isContest) {
            basicPanelSwitcher.showExcersisePanel();
        } else {
            basicPanelSwitcher.showZenPanel();
        }
        // isPlay is still false here, so this call starts a measurement. Contest mode goes to
        // startExcersise with the stored length, and other modes start with the length plus 60.
        playOrStopMeasure(null);
    }

    @Override
    public void startExcersise(View v, int time) {
        // Resets before starting, so a fresh measure of time+60 begins; for example, a length of
        // 120 runs for 180. Marking previousMeasureState as biofeedback sends onMeasureResult into
        // its contest/auto-send branch.
        playStop.setVisibility(View.VISIBLE);
        super.resetMeasure();
        super.startNewMeasure(time + 60);
        basicPanelSwitcher.showExcersisePanel();
        previousMeasureState = MeasureState.IN_PROGRES_BIOFEEDBACK;
    }


    /**
     * Toggles isPlay; the same length+60 duration goes to the base call both when starting and
     * when stopping (startExcersise adds the 60 itself).
     */
    @Override
    public void playOrStopMeasure(View v) {
        SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        SLSettingsModel settings = SLSettingsModel.getInstance(pfs);
        boolean isContest = settings.isContest();
        // Preferences are re-read on each call, so a contest flag changed elsewhere takes effect
        // at the next start.
        if (isPlay) {
            isPlay = false;
            playOrStopMeasure(null, getSettings().getLentgh() + 60);
        } else {
            isPlay = true;
            if (isContest)
                startExcersise(null, getSettings().getLentgh());
            else playOrStopMeasure(null, getSettings().getLentgh() + 60);
        }
    }


    @Override
    public void playOrStopMeasure(View v, int time) {
        super.playOrStopMeasure(v, time);
    }

    @Override
    protected void onRestartMeasure() {
        // Restores the non-contest view (zen panel, physical result shown, contest button hidden),
        // undoing what the biofeedback case of onMeasureResult changed.
        basicPanelSwitcher.showZenPanel();
        physicalResult.setVisibility(View.VISIBLE);
        contestButton.setVisibility(View.GONE);
        super.onRestartMeasure();
    }


    @Override
    protected void onMeasureResult() {
        // Measurement is stopped before branching on the state recorded when it started. Plain
        // IN_PROGRES only auto-sends. A biofeedback run hides the physical result, then either
        // sends with the contest flag and shows the contest button, or auto-sends when not in a
        // contest.
        super.stopMeasure();
        switch (previousMeasureState) {
            case MeasureState.IN_PROGRES:
                if (Global.AUTOSEND) {
                    super.getRankAndSendDataToServer(false);
                }
                break;
            case MeasureState.IN_PROGRES_BIOFEEDBACK:
                physicalResult.setVisibility(View.GONE);
                if (Global.CONTEST) {
                    super.getRankAndSendDataToServer(true);
                    contestButtonShow();
                }
                if (!Global.CONTEST && Global.AUTOSEND) {
                    super.getRankAndSendDataToServer(false);
                }
                break;
            default:
                break;
        }

        // Built but show() is never called on it, so this toast is not displayed (a text toast
        // has no view to style on newer systems).
        Toast toast = Toast.makeText(this,
                "frHf = " + frMaxHf + ", relHf = " + frMaxHfReliability +
                        " \nfrLf = " + frMaxLf + ", relLf = " + frMaxLfReliability, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);


        // Cleared before the dialog, so a cancelled dialog leaves m_Text empty.
        m_Text = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Name of your condition.");
// Set up the input
        final EditText input = new EditText(this);
        // Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
// Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_Text = input.getText().toString();
                SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(ChartsActivityZen.this);
                SharedPreferences.Editor editor = pfs.edit();
                // list_zen_size is both the count and the next free index. With size 2, this
                // writes ZenName2, frMaxHf2 and frMaxLf2 and stores 3. The unindexed "ZenName"
                // holds the most recent name.
                int size = pfs.getInt("list_zen_size", 0);
                editor.putString("ZenName", m_Text);
                editor.putInt("list_zen_size", size + 1);
                editor.putString("ZenName" + size, m_Text);
                // Stored in Hz, as the Zen list reads them.
                editor.putFloat("frMaxHf" + size, (float) frMaxHf);
                editor.putFloat("frMaxHfReliability", (float) frMaxHfReliability);
                editor.putFloat("frMaxLf" + size, (float) frMaxLf);
                editor.putFloat("frMaxLfReliability", (float) frMaxLfReliability);
                // commit writes synchronously, so the new count and entries are stored before the
                // click handler returns.
                editor.commit();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show returns at once, so the globals below are set before the user has entered a name.
        builder.show();
        // isZen ends true only if both peak frequencies are positive. A non-positive peak leaves
        // its period global unchanged. For example, frMaxHf of 0.25 gives timeMaxHf = 1000 / 0.25
        // = 4000.
        Global.isZen = true;
        if (frMaxHf > 0)
            Global.timeMaxHf = 1000. / frMaxHf;
        else Global.isZen = false;
        if (frMaxLf > 0)
            Global.timeMaxLf = 1000. / frMaxLf;
        else Global.isZen = false;
        super.onMeasureResult();
    }


    @Override
    public synchronized void updateHrvCharts(HrvControl hrvControl) {
        super.updateHrvCharts(hrvControl);
        // Labels refresh only after sTime passes 90. runOnUiThread posts the text changes to the
        // UI thread whatever thread calls this synchronized update.
        if (sTime > 90) {
            runOnUiThread(new Runnable() {
                public void run() {
                    hmax.setText(getString(R.string.frMaxHf) + " = " + frMaxHf);
                    hrelmax.setText(getString(R.string.frMaxHfRel) + " = " + frMaxHfReliability);
                    lmax.setText(getString(R.string.frMaxLf) + " = " + frMaxLf);
                    lrelmax.setText(getString(R.string.frMaxLfRel) + " = " + frMaxLfReliability);

                }
            });
        }
    }

    private void contestButtonShow() {
        // setOnClickListener replaces any earlier listener, so showing the button again does not
        // stack handlers. A click closes the measurement before opening the contest screen.
        contestButton.setVisibility(View.VISIBLE);
        final Context zen = this;
        contestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMeasure(null);
                Intent intent = new Intent(zen, ContestActivity.class);
                startActivity(intent);
            }
        });
    }

}
