/*
 * Drives the live info panel of the charts screen: it shows heart rate, SpO2, SDNN, concentration,
 * relaxation, physical stress and an index bar, and answers the IDataToServer getters. The
 * constructor finds the views in the activity, sets their scales, reads name, age and settings
 * from the default shared preferences, builds a StressAlg for the user's age and starts the shared
 * ElementThread. Callers first pass new results to update(HrvResults), which stores them and feeds
 * StressAlg. Each call to update(int) then starts a short worker that derives the shown values and
 * adds view/value pairs to the synchronized insertion-ordered linkedElements queue. ElementThread
 * removes one pair every 250 ms and applies it on the UI thread.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.IDataToServer;
import com.zalvadex.stresslocatorhrv.model.SourceType;
import com.zalvadex.stresslocatorhrv.model.StressAlg;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

@SuppressLint("NewApi")
public class ChartsActivityInfoPanel implements IDataToServer {
    /**
     * Source id compared with SourceType constants; it decides whether the SpO2 views are marked
     * unavailable and whether update(int) fills them.
     */
    private int sourceType;
    private Activity activity  = null;
    /**
     * Set after the first exception in ElementThread so that later ones are not logged; the
     * constructor resets it.
     */
    private boolean isShowedException = false;

    private TextView relaxationText = null; //TextView with percentage relaxation

    private TextView relaxationText1 = null; //second TextView with percentage relaxation
    private TextView concentrationText = null; //TextView with percentage concentration

    private TextView concentrationText1 = null; //second TextView with percentage concentration

    private ProgressBar ConcentrationBar = null; //Progress bar for concentration

    private ProgressBar ConcentrationBar1 = null; //second ProgressBar for concentration
    private ProgressBar RelaxationBar = null;  //ProgressBar for relaxation

    private ProgressBar RelaxationBar1 = null;  //second ProgressBar for relaxation

    private ProgressBar physicalStress = null; //ProgressBar in the scale of physical stres in section Physical Stress
    private TextView textHrMean = null; //TextView with hr value in section block Heart Rate
    private ProgressBar hrMean = null; //ProgressBar in Section Heart Rate
    private ProgressBar SpO2Progress = null; //ProgressBar in section SpO2
    /**
     * Latest SpO2 read from the results; it is used only for the sources that report SpO2.
     */
    private int SpO2;
    private TextView textSpO2 = null; //TextView with value SpO2 in section







    private ProgressBar SDNNProgress = null; //ProgressBar in the section SDNN
    private TextView textsdnn = null; //TextView with SDNN value

    private TextView perc= null; //character%
    private TextView textPhysicalStress = null; //TextView with percentage physical stress in the section Physical Stress
    private StressAlg stressAlg = null; //Instance of StressAlgorithm class


    private ProgressBar glgIndexBar = null;
    private final TextView glgIndexBarText;
    private SLSettingsModel settings = null; //SLSettingsModel instance
    /**
     * Shown index that moves one step per update(int) toward 100 times hrvResults.getEI(); ri does
     * the same with getRI().
     */
    private int ei = 0;
    private int ri = 0; //index of relaxation

    private HrvResults hrvResults = null; //latest HRV results used for the visualization

    private int lastHeartRate = 0; //last shown heart beat
    /**
     * Last value queued to the SpO2 bar, so the bar is only updated when SpO2 changes.
     */
    private int lastSpO2 = 0;

    private int lastSDNN = 0; //last shown value SDNN

    private int lastConc = 0; //last shown value concentration

    private int lastRel = 0; //last shown value relaxation

    private int lastComputedPhysicalStress = 0; //last shown value physical stress

    /**
     * Static, so one consumer thread is shared by every panel; startThread stops the previous one
     * before it starts a new one.
     */
    private static ElementThread elementThread = null; //thread
    /**
     * Uses the condition from the settings, or "general_measure" when there are no settings.
     */
    @Override
    public String getYourCondition() {
        if (settings != null) {
            return settings.getYourCondition();}
        return "general_measure";
    }
    private boolean isExercise = false;
    public void setIsExercise(){
    }

    /**
     * Turns the settings length into a string through the "" + concatenation, or gives "120" when
     * there are no settings.
     */
    @Override
    public String getLentgh() {
        if (settings != null) {
            return "" + settings.getLentgh();
        }
        return "120";
    }

    /**
     * The getters for SNS, PNS and heart rate read hrvResults directly, so they expect
     * update(HrvResults) to have been called first.
     */
    @Override
    public int getSnsValue() {
        return hrvResults.LfNorm;
    } //only the LfNorm

    @Override
    public int getPnsValue() {
        return hrvResults.HfNorm;
    } //only the HfNorm

    /**
     * Both stress getters use the parameters that StressAlg last got in update(HrvResults).
     */
    @Override
    public int getPhysicalStressIndex() {
        return stressAlg.computePhysicalStressIndex();
    }

    @Override
    public int getMentalStressIndex() {
        return stressAlg.computeMentalStressIndex();
    }
    /**
     * Gives the raw peak ratio, not the log-scaled value shown on the bars, and 0 before any
     * results arrive.
     */
    @Override
    public int getConcentration() {
        return hrvResults != null ? hrvResults.LfPeakRatio : 0;
    }

    @Override
    public int getRelaxation() {
        return hrvResults != null ? hrvResults.HfPeakRatio : 0;
    }

// Pending UI update: a view and the value to show in it
    private class NElement {
        private View view = null;
        /**
         * Holds a String for text views and an Integer for progress bars, which matches the casts
         * made in ElementThread.
         */
        private Object value = null;

        public NElement(View view, Object value) {
            this.view = view;
            this.value = value;
        }

        public View getView() {
            return view;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Queue of pending UI updates, filled by the update threads and drained one item per tick by
     * ElementThread; both hold its lock. NElement does not override equals, so every added element
     * is kept, including repeated updates for the same view.
     */
    Set<NElement> linkedElements = Collections.synchronizedSet(new LinkedHashSet<NElement>());

    class ElementThread extends Thread {

        private NElement next;
        /**
         * Read only at the top of the loop, so after exit() the thread may still apply one more
         * queued update after its sleep.
         */
        private boolean isExit = false;

// Every 250 ms takes one queued update and applies it on the UI thread
        @Override
        public void run() {
            while (!isExit) {
                try {
                    // The 250 ms pace allows at most four view changes per second; a single
                    // update(int) can queue up to 18 items, which then take about 4.5 s to show.
                    sleep(250);
                } catch (InterruptedException e1) {
                    // An interrupt is only printed and the loop goes on.
                    e1.printStackTrace();
                }
                try {
                    // The iterator is used under the queue's lock, so an update thread's add waits
                    // until the item is taken out.
                    if (linkedElements.size() > 0) {
                        synchronized (linkedElements) {
                            Iterator<NElement> i = linkedElements.iterator();

                            if (i != null) {
                                try {
                                    // LinkedHashSet keeps insertion order, so this takes the
                                    // oldest pending update.
                                    next = i.next();
                                } catch (NoSuchElementException e) {
                                    break;
                                }
                                if (i == null) break;
                            } else {
                                Log.e("STLOC-", "linkedElements.iterator = null");
                                break;
                            }
                            // The item is removed while the lock is held, so the view is applied
                            // outside the lock without blocking the producers.
                            i.remove();
                        }
                        final View view = next.getView();
                        if (view != null) {
                            final Object value = next.getValue();
                            // The classes are compared exactly, so a subclass such as
                            // AppCompatTextView matches only its own branch, and any other view
                            // type falls through to the log line.
                            if (view.getClass().equals(TextView.class)) {
                                // The views may only be changed on the UI thread, so each change
                                // is posted there with runOnUiThread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TextView) view).setText((String) value);


                                    }
                                });
                            } else if (view.getClass().equals(ProgressBar.class)) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ProgressBar) view).setProgress((Integer) value);
                                    }
                                });
                            } else if (view.getClass().equals(AppCompatTextView.class)) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((AppCompatTextView) view).setText((String) value);
                                    }
                                });
                            } else {
                                Log.i("STLOC-", "NEEXISTUJICI TYP - " + view.getClass().getName() + " value = " + value);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, such as a wrong value type in a cast, ends only the current
                    // tick; the loop keeps running.
                    if (!isShowedException) {
                        isShowedException = true;
                        Log.e("STLOC-", "Exception = " + ex.getMessage());
                    }
                }
            }
        }

        public void exit() {
            isExit = true;
        }

    }

    //Constructor initializes views and starts a thread servicing visualization.
    public ChartsActivityInfoPanel(Activity _activity, int sourceType ) {
        // Reset here, so the first exception after a new panel is created is logged again.
        isShowedException = false;
        activity = _activity;
        this.sourceType = sourceType;
        relaxationText = (TextView) activity.findViewById(R.id.relaxationText);

        relaxationText1 = (TextView) activity.findViewById(R.id.relaxationText1);
        concentrationText = (TextView) activity.findViewById(R.id.concentrationText);

        concentrationText1 = (TextView) activity.findViewById(R.id.concentrationText1);
        // findViewById returns null for the views that the current layout lacks, so every later
        // use of these fields is guarded by a null check.
        ConcentrationBar = (ProgressBar) activity
                .findViewById(R.id.concentrationBar);
        ConcentrationBar1 = (ProgressBar) activity
                .findViewById(R.id.concentrationBar1);

        RelaxationBar = (ProgressBar) activity
                .findViewById(R.id.relaxationBar);

        RelaxationBar1 = (ProgressBar) activity
                .findViewById(R.id.relaxationBar1);

        physicalStress = (ProgressBar) activity.findViewById(R.id.progressBar1);
        textHrMean = (TextView) activity.findViewById(R.id.progress_HR); //section HeartRate

        hrMean = (ProgressBar) activity.findViewById(R.id.progressBarHR);
        // With max 150, a heart rate of 150 or more fills the bar.
        if (hrMean != null) {
            hrMean.setMax(150);
        }

        SpO2Progress = (ProgressBar) activity.findViewById(R.id.progressBarSpO2);
        if (SpO2Progress != null) {
            // The range is 50 because update(int) sends SpO2 - 50, so SpO2 values from 50 to 100
            // map onto 0 to 50; for example, 97 gives 47.
            SpO2Progress.setMax(50);
        }
        textSpO2 = (TextView) activity.findViewById(R.id.progress_SpO2);

        SDNNProgress = (ProgressBar) activity.findViewById(R.id.progressBarSDNN); //section SDNN (ProgressBar)
        if (SDNNProgress != null) {
            // SDNN is sent unscaled, so any value of 150 or more shows as a full bar.
            SDNNProgress.setMax(150);
        }
        textsdnn = (TextView) activity.findViewById(R.id.progress_SDNN);
        perc  = (TextView) activity.findViewById(R.id.perc);     //text percent
        // The camera, Zephyr and GATT sources provide no SpO2, so its text shows the unavailable
        // label and the percent sign is blanked.
        if ((sourceType == SourceType.CAMOXI)||(sourceType == SourceType.ZEPHYR)||(sourceType == SourceType.GATT)){
            if (textSpO2  != null) {
                textSpO2.setText(R.string.unavailable);
                perc.setText("");
            }
        }
       // Zephyr also marks the plethysmogram chart title as unavailable; the lookup below returns
       // the same SpO2 view that was found above.
       if (sourceType == SourceType.ZEPHYR) {

            XYPlot plethysmogram = (XYPlot) activity.findViewById(R.id.plethChart);
            if (plethysmogram != null)
            {
                plethysmogram.setTitle(activity.getString(R.string.plethysmogram_unavailable));

            }
            textSpO2 = (TextView) activity.findViewById(R.id.progress_SpO2);
            if (textSpO2 != null) {
                textSpO2.setText(R.string.unavailable);
                perc.setText("");
            }
    }

        textPhysicalStress  = (TextView) activity.findViewById(R.id.progress_percent1);    //TextView percentage physical stress

        TextView name  = (TextView) activity.findViewById(R.id.name_info);
        TextView age  = (TextView) activity.findViewById(R.id.age_info);

        // With readAgain false, the defaults from the preferences XML are only written the first
        // time, so values the user has set are kept.
        PreferenceManager.setDefaultValues(activity, R.xml.preferences,
                false);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);

        // Settings feed getYourCondition, getLentgh and the program choice between ei and ri in
        // update(int).
        settings = SLSettingsModel.getInstance(prefs);

        if (name != null) {
            name.setText(prefs.getString("Name", ""));
        }
        if (age != null) {
            // The text shows the stored age as is, or "-1" when none is stored.
            age.setText(prefs.getString("Age", "-1"));
        }
        // Age is stored as a string; "-1" is used when it is not set, blank or not a number.
        int ages;
        try {
            ages = Integer.valueOf(prefs.getString("Age", "-1"));
        } catch (NumberFormatException e) {
            ages = -1;
        }
        stressAlg = new StressAlg(ages);    //we get the users age and initialize the StressAlgorithm class with this age

        glgIndexBar = (ProgressBar) activity.findViewById(R.id.glgIndex);
        if (glgIndexBar != null)
        {
            // The range is 100 because gi comes from ei or ri, which track 100 times an index.
            glgIndexBar.setMax(100);
        }
        glgIndexBarText  = (TextView) activity.findViewById(R.id.glgBarText1);
        if(glgIndexBarText != null) {
            // The dash stays until the first update(int) queues a value.
            glgIndexBarText.setText("-");
        }
        // Started last, after every view has been looked up, because the consumer reads these
        // fields.
        startThread();
    }

    public HrvResults getHrvResults() {
        return hrvResults;
    }

    /**
     * Restarts the consumer: it drops any pending updates, stops the thread left by an earlier
     * panel and starts a fresh one.
     */
    private void startThread() {
        // Clearing first keeps stale updates for old views from being applied by the new thread.
        linkedElements.clear();
        if (elementThread != null) // restart thread
        {
            elementThread.exit();
        }
        elementThread = new ElementThread();
        elementThread.start();
    }

    //Stores the latest HRV results
    public void update(HrvResults _hrvResults) {
        // update(int) returns without doing anything while this is still null.
        hrvResults = _hrvResults;
        // StressAlg keeps its own parameters, and the stress getters use them.
        stressAlg.updateParameters(_hrvResults); //update the parameters StressAlgorithm class
    }

    @Override
    public int getHeartRate() {

        return hrvResults.meanHeartRate;
    }

    //Computes the shown values from the latest HRV results and queues them for the UI
    public void update(final int previousMeasureState) {
        // Nothing is queued until update(HrvResults) has supplied results.
        if (hrvResults == null)
            return;
        // Each call starts its own thread, so the computation and queueing run off the caller's
        // thread.
        new Thread() {

            @Override
            public void run() { // for a fast process starts in a separate thread

                int computedPhysicalStress = stressAlg.computePhysicalStressIndex();
                // The ratio is log-scaled and ratios below 1 are clamped to 1: a ratio of 1 gives
                // 0, and 100 gives ln(100)*15 = 69.08, which truncates to 69. Ratios above about
                // 786 exceed 100 and are capped further down.
                int conc = (int) (Math.log(hrvResults.LfPeakRatio < 1 ? 1
                        : hrvResults.LfPeakRatio) * 15);
                int rel = (int) (Math.log(hrvResults.HfPeakRatio < 1 ? 1
                        : hrvResults.HfPeakRatio) * 15);

                // The index moves by one each call and does not jump: with target 0.3*100 = 30 and
                // ei = 0, it becomes 1. Once it reaches the target, the else branch makes it
                // alternate between 29 and 30.
                if (ei < (100 * hrvResults.getEI())) ei++;
                else ei--;
                if (ri < (100 * hrvResults.getRI())) ri++;
                else ri--;
                        int gi = 0;
                        // The "glg_rt" program shows ri; every other program shows ei.
                        if (settings.getProgram().equals("glg_rt")) {
                            gi = ri;
                        }else {
                            gi = ei;
                        }
                        if (glgIndexBar != null ) {
                            // The index bar and its text are queued on every call, whether or not
                            // the value changed.
                            NElement nElement = new NElement(glgIndexBar, new Integer(gi));
                            linkedElements.add(nElement);
                        }
                        if (glgIndexBarText != null) {
                            NElement nElement = new NElement(glgIndexBarText, Integer.toString(gi));
                            linkedElements.add(nElement);
                        }

                        // The heart rate is queued only when it differs from the last shown value;
                        // since lastHeartRate starts at 0, a first reading of 0 is not queued.
                        if (textHrMean != null
                                && hrvResults.meanHeartRate != lastHeartRate) {

                            Log.i("STLOC-", "textHrMean = "
                                    + hrvResults.meanHeartRate);

                            lastHeartRate = hrvResults.meanHeartRate;

                            NElement nElement = new NElement(textHrMean,
                                    Integer.toString(hrvResults.meanHeartRate));
                            linkedElements.add(nElement);
                            if (hrMean != null) {
                                NElement nElement1 = new NElement(hrMean,
                                        new Integer(hrvResults.meanHeartRate));
                                linkedElements.add(nElement1);
                            }
                        }
                        // The camera, Zephyr, GATT and generator sources have no SpO2, so its text
                        // keeps the unavailable label set by the constructor or the activity.
                        if (sourceType != SourceType.CAMOXI && sourceType != SourceType.ZEPHYR && sourceType != SourceType.GATT && sourceType != SourceType.GENERATOR) {
                            SpO2 = hrvResults.spo2;
                            if (textSpO2 != null) {
                                // The SpO2 text is queued on every call, but the bar only when
                                // SpO2 changes.
                                NElement nElement = new NElement(textSpO2, "" + Integer.toString(SpO2));
                                linkedElements.add(nElement);
                            }
                            if (SpO2Progress != null && lastSpO2 != SpO2) {
                                lastSpO2 = SpO2;
                                NElement nElement = new NElement(SpO2Progress, new Integer(SpO2 - 50));
                                linkedElements.add(nElement);
                            }
                        }
                        if (textsdnn != null) {
                            // The SDNN text is queued on every call, but the bar only when SDNN
                            // changes.
                            NElement nElement = new NElement(textsdnn, ""+ Integer.toString(hrvResults.SDNN));
                            linkedElements.add(nElement);
                        }
                        if (SDNNProgress != null && lastSDNN != hrvResults.SDNN) {
                            lastSDNN = hrvResults.SDNN;
                            NElement nElement = new NElement(SDNNProgress, new Integer(hrvResults.SDNN));
                            linkedElements.add(nElement);
                        }

                        // In the biofeedback measure state the percent sign is left off the
                        // concentration and relaxation texts.
                        String append = previousMeasureState == ChartsActivity.MeasureState.IN_PROGRES_BIOFEEDBACK
                                ? "" : " %";


                        // concentration
                        int mconc = conc;
                        // The log value is capped at 100 to fit the bars and the percent text.
                        if (mconc > 100) {
                            mconc = 100;
                        }
                        // All four concentration views are queued together, and only when the
                        // capped value differs from the one last shown.
                        if (lastConc != mconc) {
                            lastConc = mconc;

                            if (ConcentrationBar != null) {

                                NElement nElement = new NElement(ConcentrationBar,
                                        new Integer(mconc));
                                linkedElements.add(nElement);
                            }
                            if (ConcentrationBar1 != null) {
                                NElement nElement = new NElement(ConcentrationBar1, new Integer(mconc));
                                linkedElements.add(nElement);
                            }
                            if (concentrationText != null) {
                                NElement nElement = new NElement(concentrationText, Integer.toString(mconc)
                                        + append);
                                linkedElements.add(nElement);
                            }
                            if (concentrationText1 != null) {
                                NElement nElement = new NElement(concentrationText1, Integer.toString(mconc) + append);
                                linkedElements.add(nElement);
                            }
                        } // end concentration

                        // relaxation
                        int mrel = rel;
                        // The same cap and change check as for concentration, but on the HF peak
                        // ratio.
                        if (mrel > 100) {
                            mrel = 100;
                        }
                        if (lastRel != mrel) {
                            lastRel = mrel;

                            if (RelaxationBar != null) {
                                NElement nElement = new NElement(RelaxationBar, new Integer(mrel));
                                linkedElements.add(nElement);
                            }
                            if (RelaxationBar1 != null) {

                                NElement nElement = new NElement(RelaxationBar1, new Integer(mrel));
                                linkedElements.add(nElement);
                            }
                            if (relaxationText != null) {

                                NElement nElement = new NElement(relaxationText, Integer.toString(mrel) + append);
                                linkedElements.add(nElement);
                            }
                            if (relaxationText1 != null) {
                                NElement nElement = new NElement(relaxationText1, Integer.toString(mrel)
                                        + append);
                                linkedElements.add(nElement);
                            }
                        } // end relaxation

                        // We put the calculated value in the physical stress Progress and textPhysicalStress
                        if (lastComputedPhysicalStress != computedPhysicalStress) {
                            lastComputedPhysicalStress = computedPhysicalStress;
                            if (physicalStress != null) {
                                NElement nElement = new NElement(physicalStress, new Integer(
                                        computedPhysicalStress));
                                linkedElements.add(nElement);
                            }
                            if (textPhysicalStress != null) {
                                NElement nElement = new NElement(textPhysicalStress, Integer.toString(computedPhysicalStress) + " %");
                                linkedElements.add(nElement);
                            }
                        } // end physical stress

                    }
        }.start();
    }
}
