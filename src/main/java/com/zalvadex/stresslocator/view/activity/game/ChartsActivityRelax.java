/*
 * Runs a relaxation exercise screen on top of ChartsActivity. onCreate reads the chosen level from
 * the default shared preferences, starts a half-second Timer and begins a measurement at once.
 * Each HRV update turns 100 minus LfNorm into a target and steps a progress bar value toward it
 * through handler, so the bar moves gradually instead of jumping. Timer ticks run on the UI
 * thread; each one advances mytime, adds to ctime at a level-dependent rate while the signal is
 * detected, and then refreshes signalStatus from the hrvControl saved by updateHrvCharts. onPause
 * cancels the Timer and onResume builds a new one, and mytime keeps counting from where it
 * stopped.
 */
package com.zalvadex.stresslocator.view.activity.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.SignalStatus;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;

import java.util.Timer;
import java.util.TimerTask;

public class ChartsActivityRelax extends ChartsActivity {
    private LinearLayout physicalResult;
    private Button contestButton;
    private ProgressBar rocketBar;
    private TextView barText;

    /**
     * Set to null in onPause; onResume takes that null as the sign that a new Timer is needed.
     */
    MyTimerTask myTimerTask;
    Timer timer;
    /**
     * Seconds counted by the timer ticks, 0.5 per tick; the time label shows this count, not the
     * sensor time.
     */
    protected double mytime=0;

    protected static final double deltaTime=0.5;
    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs there
     * and may touch views; it shows mytime in whole seconds.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            time.setText(Integer.toString((int)mytime) + " s");
            onTimeUpdate();
        }
    };
    private int currentLevel;
    @Override
    public void showCurrentOxiData(long ad) {
        if (getPlethChart() != null) {
            if (oxiData!=null) msTime = oxiData.getRealTime();

            // The label refresh fires only when the sensor real time passes the stored whole value
            // by more than one. For example, with sTime 4 and msTime 5.2 a message is sent and
            // sTime becomes 5, so the label updates about once per unit of real time rather than
            // on every sample.
            if (msTime>sTime+1){
                sTime=(int) (msTime);

                timeHandler.sendEmptyMessage(0);
            }
            getPlethChart().update(ad);
            if (ad==Integer.MAX_VALUE) Log.d("STLOC-INFO","ad"+ad);

        }
    }
    @Override
    protected void getRankAndSendDataToServer(boolean isContest) {
        isResultContest = isContest;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charts_activity_relax);
        init();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        settings = SLSettingsModel.getInstance(prefs);
        // The level is stored as a string, and a non-numeric value makes parseInt throw. The value
        // is also copied to Global.currentLevel and picks the tick rate in MyTimerTask.
        currentLevel=Integer.parseInt(prefs.getString("current_level", "0"));
        Global.currentLevel=currentLevel;
        // Level indices above 2 hide the second exercise panel.
        if (currentLevel>2) {

            LinearLayout exercisePanel=(LinearLayout) findViewById(R.id.panel_exercise2);
            exercisePanel.setVisibility(View.INVISIBLE);
        }
        playStop.setVisibility(View.INVISIBLE);
        physicalResult = (LinearLayout)findViewById(R.id.physical_layout);
        contestButton = (Button) findViewById(R.id.contest_button);
        rocketBar = (ProgressBar) findViewById(R.id.rocketBar1);
        barText = (TextView) findViewById(R.id.rocketBarText1);
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        mytime=0;
        timer.schedule(myTimerTask, 2000, 500); // run each 0.5s, first run after 2s
        phase=0;
        // Starts the measurement right away with the configured length; the length comes from
        // getSettings(), so this call stays after the settings are loaded.
        playOrStopMeasure(null);
    }
    /**
     * Button handler that swaps the meditation title and text for the breathing exercise; onRelax2
     * does the same for the sensing exercise.
     */
    public void onRelax1(View v) {

        TextView medTitle = (TextView)findViewById(R.id.meditation_title);
        TextView medText = (TextView)findViewById(R.id.meditation_text);
        medTitle.setText(R.string.meditation_breathing_title);
        medText.setText(R.string.meditation_breathing);

    }
    public void onRelax2(View v) {

        TextView medTitle = (TextView)findViewById(R.id.meditation_title);
        TextView medText = (TextView)findViewById(R.id.meditation_text);
        medTitle.setText(R.string.meditation_sensing_title);
        medText.setText(R.string.meditation_sensing);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled Timer cannot be rescheduled, so the ticks that onPause stopped go on with a
        // new one.
        if (myTimerTask == null) {
            // Reached only after onPause. The first onResume after onCreate finds the task that
            // onCreate made, so it starts no second Timer.
            timer = new Timer();
            myTimerTask = new MyTimerTask();
            timer.schedule(myTimerTask, 2000, 500);
        }
    }
    @Override
    public void exit(View v) {
        // Cancelling here and again in onPause does no harm, since Timer.cancel may be called more
        // than once.
        timer.cancel();
        super.exit(v);
    }
    @Override
    public void onPause() {
        timer.cancel();
        myTimerTask = null;
        super.onPause();
    }

    private int phase=0;
    @Override
    public void startExcersise(View v, int time) {
        playStop.setVisibility(View.INVISIBLE);
        // The old measurement is reset before a new one of the given length starts. Marking the
        // state as biofeedback afterwards sends onMeasureResult into its biofeedback branch.
        super.resetMeasure();
        super.startNewMeasure(time);
        previousMeasureState=MeasureState.IN_PROGRES_BIOFEEDBACK;
    }
    @Override
    public void playOrStopMeasure(View v) {
        // This override always starts a fresh exercise of the configured length; it does not
        // toggle.
        startLunar();
        startExcersise(v, getSettings().getLentgh());
        new asyncTaskUpdateProgress().execute();
    }
    private void startLunar(){
    }
    @Override
    public void playOrStopMeasure(View v, int time) {
        super.playOrStopMeasure(v, time);
    }

    @Override
    protected void onRestartMeasure() {
        // Shows the physical result panel again and hides the contest button before the base class
        // restarts the measurement.
        if (physicalResult != null) {
            physicalResult.setVisibility(View.VISIBLE);
        }
        if (contestButton != null) {
            contestButton.setVisibility(View.GONE);
        }
        super.onRestartMeasure();
    }

    @Override
    protected void onMeasureResult() {
        // The measurement is stopped first, and the base result handling runs only after the
        // branch below.
        super.stopMeasure();
        switch (previousMeasureState) {
            case MeasureState.IN_PROGRES_BIOFEEDBACK:
                if (physicalResult != null) {
                    physicalResult.setVisibility(View.GONE);
                }
                if (Global.CONTEST){
                }

                // Falls through to the IN_PROGRES case unless this is a non-contest run with
                // AUTOSEND on. In contest mode with AUTOSEND the next case calls
                // getRankAndSendDataToServer, and with AUTOSEND off the next case does nothing.
                if (!Global.CONTEST && Global.AUTOSEND){
                    break;
                }
            case MeasureState.IN_PROGRES:

                if (Global.AUTOSEND) {
                getRankAndSendDataToServer(false);
                }
                break;
            default: break;
        }
        super.onMeasureResult();
    }

    private void contestButtonShow() {
        if (contestButton != null) {
            contestButton.setVisibility(View.VISIBLE);
            final Context relax=this;
            contestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMeasure(null);
                    Intent intent = new Intent(relax, ContestActivity.class);
                    startActivity(intent);
                }
            });
        }


    }
    private float percentOfStarting=0;
    @Override
    public synchronized void updateHrvCharts(HrvControl hrvControl){

        // Kept so the timer ticks can read the signal status from it.
        this.hrvControl=hrvControl;
        // Stays 0 when there is no control or no results yet, which makes the bar drift down by
        // one per update.
        int conc=0;

        if (hrvControl!=null) {
            HrvResults hrvResults = hrvControl.getHrvResults();
            if (hrvResults!=null) {
                conc=100-hrvResults.LfNorm;
            }
        }
        int delta = conc-lastConc;
        if ((conc-lastConc)>20){
        }
        if (signalStatus == SignalStatus.DETECTED){
        }
        // lastConc only ever rises, so it holds the highest value seen.
        if (conc > lastConc){
            lastConc=conc;
        }
        if (oxiData!=null){
            oxiData.getRealTime();
        }
        {
            // bar value moves toward the current level in small steps
            final Message msg = handler.obtainMessage();
            // The bar value falls by 1 per update. It rises by 3 while it is more than 10 below
            // the target and by 1 after that: from 0 toward 50 it goes 3, 6, ..., 39, 42, then 43
            // up to 50.
            if (percentOfStarting>conc){
                percentOfStarting-=1;
            } else  if (percentOfStarting<conc){
                if (percentOfStarting+10<conc) {
                    percentOfStarting += 3;
                } else {
                    percentOfStarting+=1;
                }
            }
            // Capped at 100 before it is sent as the bar value.
            if (percentOfStarting>100) percentOfStarting=100;
            msg.arg1 = (int)percentOfStarting;
            handler.sendMessage(msg);
        }
        {
            final Message msg = handlerDebug.obtainMessage();
            handlerDebug.sendMessage(msg);
        }
        // The base class update runs after the bar message is queued.
        super.updateHrvCharts(hrvControl);
    }

    private SignalStatus lastSignalStatus=SignalStatus.UNKNOWN;

    private HrvControl hrvControl=null;

    private double ctime=0;
    private int phase2time=0;
    /**
     * Each tick reads this before refreshing it, so a tick's rate uses the status seen on the
     * previous tick. It is WAITING while no hrvControl has arrived.
     */
    private SignalStatus signalStatus=SignalStatus.UNKNOWN;
    @Override
    protected void onTimeUpdate() {
        super.onTimeUpdate();
    }

    @Override
    public void showNextPulse(IOxiData _oxiData, IHrvData hrvData) {
            // Saved for showCurrentOxiData and the timer ticks, which both check it for null
            // before use.
            oxiData = _oxiData;

            if (getPlethChart() != null) {
                getPlethChart().peakTime();
                infoTextHandler.sendEmptyMessage(0);
                if (oxiData.getTime() != 0) {
                    if (pieTime != null) {
                    }
                }
            }
    }


    private int lastConc;

    /**
     * Runs on the main thread and applies the stepped value from updateHrvCharts to the bar and
     * its label.
     */
    final Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {

            int current = msg.arg1;
            barText.setText(Integer.toString(current));
            rocketBar.setProgress(current);

        } };

    final Handler handlerDebug=new Handler(){

        @Override
        public void handleMessage(Message msg) {

        } };
    /**
     * Runs on the Timer's own thread, so each tick posts its work with runOnUiThread and every
     * field it changes is written on the UI thread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mytime+=deltaTime;

                    if (signalStatus==SignalStatus.DETECTED){
                        double rate=0;
                        // During the first 30 s of mytime, ctime grows at full speed, 0.5 per
                        // tick. After that the rate falls with the level: level 2 adds 0.5 × 0.16
                        // = 0.08 per tick, and a level outside 0 to 5 adds nothing.
                        if (mytime>30) {
                            switch (currentLevel) {
                                case 0:
                                    rate=0.41;
                                    break;
                                case 1:
                                    rate=0.24;
                                    break;
                                case 2:
                                    rate=0.16;
                                    break;
                                case 3:
                                    rate=0.14;
                                    break;
                                case 4:
                                    rate=0.08;
                                    break;
                                case 5:
                                    rate=0.05;
                                    break;
                                default:
                                    break;
                            }
                        } else rate=1.0;
                        ctime+=deltaTime*rate;
                    }
                    if ((oxiData!=null)&&(pieTime!=null))pieTime.updateCounter((int)mytime);
                    // Reset to WAITING on each tick and replaced by the control's status when a
                    // control exists.
                    signalStatus=SignalStatus.WAITING;
                    if (hrvControl!=null) signalStatus=hrvControl.getSignalStatus();
                }
            }); }

    }

    public class asyncTaskUpdateProgress extends AsyncTask<Void, Integer, Void> {
        int progress;
        protected void onPreExecute() {
            progress=0;
        }

        protected Void doInBackground(Void... values) {
            return null;
        }

        protected void onProgressUpdate(Integer ... values){
        }

        protected void onPostExecute(Void result) {
        }

    }


}
