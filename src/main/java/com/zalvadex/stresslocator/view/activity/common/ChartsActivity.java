/*
 * Runs a timed pulse-oximeter measurement screen: it takes samples from the camera, from broadcast
 * RR values, or from raw bytes decoded by a DataParser and PackageParser pair, and draws the
 * plethysmogram, elapsed time and HRV results. init() reads the source type from settings and
 * wires the matching input, then creates the chart, info panel, pie timer and exercise helpers.
 * Decoded samples are wrapped in OxiBtData and pushed to the controller's event source, and the
 * controller answers through the IOxiViewSubscriber callbacks. A Timer task tracks elapsed seconds
 * and, once the time window passes, posts DONE to eventHandler, which shows the result buttons,
 * plays the gong and stops the data. init() is expected to run before any measurement, because it
 * fills the controller, views and helpers that later calls use.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.control.StressLocatorHttpClient;
import com.zalvadex.stresslocator.utils.ScreenLock;
import com.zalvadex.stresslocator.utils.UserTool;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.charts.PieTime;
import com.zalvadex.stresslocator.view.charts.PlethChart;
import com.zalvadex.stresslocatorcommon.model.DataToServer;
import com.zalvadex.stresslocatorcommon.model.OximeterData.DataParser;
import com.zalvadex.stresslocatorcommon.model.OximeterData.PackageParser;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.Settings;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiController;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.IOxiViewSubscriber;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.SourceType;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays two listener roles: it is the controller's view subscriber for processed data, and the
 * PackageParser listener for decoded oximeter values that it passes back into the controller.
 */
public class ChartsActivity extends AppCompatActivity implements
        IOxiViewSubscriber, PackageParser.OnDataChangeListener {

    /**
     * Created on the first decoded package in USBOXI or BLE mode; the onSpO2* callbacks read it,
     * and they are only raised by this parser.
     */
    private PackageParser mPackageParser;
    /**
     * Set only for USBOXI and BLE sources; the receiver checks it for null before handing it
     * bytes.
     */
    private DataParser mDataParser;

    /**
     * Stops the timer from sending DONE more than once per measurement. startCounter sets it to
     * IN_PROGRES; the timer task and exit() set it to DONE.
     */
    private int lastCounterState = 1;

    /**
     * Runs on the Timer thread every 500 ms. It computes elapsed seconds from the wall clock and
     * then moves the UI work to the main thread. Example: start at 10,000 ms and now at 131,500 ms
     * gives 121.5 s, which with a 120 s window sends DONE.
     */
    class MyTimerTaskCA extends TimerTask {
        public void run() {

            if (isCounterRunning) {
                // Written on the timer thread and read on the UI thread, which is why the field is
                // volatile.
                counterTime = (System.currentTimeMillis() - counterTimeStartMS) / 1000.0;
                if (pieTime != null) {
                    ChartsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pieTime.updateCounter((int) counterTime);
                            // In the EXPERT and GLG_RFT view details the timer never ends the
                            // measurement; in those modes only the user can stop it.
                            if (counterTime >= CURRENT_TIME_WINDOW && settings.getViewDetails() != Settings.ViewDetails.EXPERT
                                    && settings.getViewDetails() != Settings.ViewDetails.GLG_RFT && ChartsActivity.this.lastCounterState != MeasureState.DONE) {
                                Log.i("STLOC-", "send MeasureState.DONE");
                                eventHandler.sendEmptyMessage(MeasureState.DONE);
                                lastCounterState = MeasureState.DONE;
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * These values serve as msg.what codes for eventHandler and as the values of
     * previousMeasureState and lastCounterState.
     */
    public class MeasureState {
        public final static int DONE = 0;
        public final static int IN_PROGRES = 1;
        public final static int IN_PROGRES_BIOFEEDBACK = 2;
    }

    protected static final int EXTRA_WAIT_TIME = 3;
    protected final static double deltaTime = 0.5;

    private final static String LOGTAG = "STLOC-";

    private long counterTimeStartMS = 0;
    /**
     * Elapsed seconds, including fractions, since counterTimeStartMS. It stays 0.0 after
     * resetCounter until the next tick while counting.
     */
    private volatile double counterTime = 0.0;
    private boolean isCounterRunning = false;

    /**
     * Created once by startCounter and reused for later measurements; onDestroy cancels it.
     */
    Timer timer = null;
    MyTimerTaskCA myTimerTaskCA = null;

    protected Button playStop;
    protected Button share;
    protected Button locate;
    protected Button cloud;

    public int measure_index;

    /**
     * A Handler built without a Looper binds to the thread that creates it. The activity is
     * constructed on the main thread, so panel updates posted from data callbacks run on the UI
     * thread.
     */
    protected Handler infoTextHandler = new Handler() {
        public void handleMessage(Message msg) {
            infoTextHandlerFunction();
        }
    };

    /**
     * Uses infoPanel and pieTime without null checks, so it relies on init() having created them.
     */
    protected void infoTextHandlerFunction() {
        infoPanel.update(previousMeasureState);
        pieTime.update();
    }

    // Display TIME
    Handler timeHandler = new Handler() {
        // Posted by showCurrentOxiData each time sTime advances, so the label always shows the
        // newest whole second.
        public void handleMessage(android.os.Message msg) {
            if (time != null) {
                time.setText(Integer.toString(sTime) + " s");
            }
            onTimeUpdate();
        }
    };

    /**
     * Subclasses can override this hook; by default it refreshes the hints, if there are any, once
     * per displayed second.
     */
    protected void onTimeUpdate() {
        if (hints != null) {
            hints.update();
        }
    }

    /**
     * Every alert setting other than "silent" plays the bundled gong once. eventHandler calls this
     * on its own thread, so preparing the player does not block the UI.
     */
    public void gong() {

        String finnishAlert = getSettings().getFinnishAlert();
        Log.d(LOGTAG, "finnishAlert == " + finnishAlert);

        if (!finnishAlert.equals("silent")) {
            MediaPlayer mp = new MediaPlayer();

            try {
                // The descriptor's offset and length pick the asset's bytes out of the package
                // file, so the player is given all three.
                AssetFileDescriptor afd = getAssets().openFd("gong.mp3");
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mp.prepare();
                mp.start();
            } catch (IOException e) {
                Log.e(LOGTAG, "finnishAlert exception - " + e.toString());
            }

        }


    }

    /**
     * A small state machine. DONE produces a result only when the previous state was in progress,
     * so a repeated DONE message just keeps the state at DONE. IN_PROGRES is accepted only coming
     * from DONE.
     */
    protected Handler eventHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MeasureState.DONE:

                    // Example: the timer sends DONE while the state is IN_PROGRES, so results are
                    // shown and data stops. A second DONE finds the state already DONE and does
                    // nothing more.
                    if ((previousMeasureState == MeasureState.IN_PROGRES)
                            || previousMeasureState == MeasureState.IN_PROGRES_BIOFEEDBACK) {
                        onMeasureResult();

                        if (oxiData != null) {
                            new Thread() {
                                public void run() {
                                    gong();
                                }
                            }.start();
                            // Stopping the data here ends sampling at the window limit, even
                            // though the play/stop button still shows the playing state.
                            oxiData.stop();

                        }
                    }
                    previousMeasureState = MeasureState.DONE;
                    break;

                case MeasureState.IN_PROGRES:

                    if (previousMeasureState == MeasureState.DONE) {
                        previousMeasureState = MeasureState.IN_PROGRES;
                    }
                    break;
            }

        }

    };

    /**
     * Subclasses may override this to show more results. The base version marks the state DONE and
     * reveals whichever result buttons the layout has.
     */
    protected void onMeasureResult() {

        previousMeasureState = MeasureState.DONE;
        if (share != null) {
            share.setVisibility(View.VISIBLE);
        }
        if (locate != null) {
            locate.setVisibility(View.VISIBLE);
        }
        if (cloud != null) {
            cloud.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the result buttons again when a new measurement starts, so no stale results can be
     * shared or uploaded.
     */
    protected void onRestartMeasure() {
        if (share != null) {
            share.setVisibility(View.GONE);
        }
        if (locate != null) {
            locate.setVisibility(View.GONE);
        }
        if (cloud != null) {
            cloud.setVisibility(View.GONE);
        }
    }

    /**
     * Created by init() or lazily by getPlethChart; it stays null when the layout has no chart
     * view.
     */
    public PlethChart plethChart = null;
    protected IOxiController oxiControl = null;
    private IOxiObserver cameraOxi = null;

    public ChartsActivityInfoPanel infoPanel = null;

    protected double msTime = 0;

    /**
     * Starts as IN_PROGRES, so a DONE that arrives before any start message still produces
     * results.
     */
    protected int previousMeasureState = MeasureState.IN_PROGRES;

    /**
     * Whole seconds of measured time, taken from oxiData's real time in showCurrentOxiData;
     * closeMeasure and updateHrvCharts read it.
     */
    public int sTime = 0;
    protected PieTime pieTime = null;
    private boolean play = false;
    protected IOxiData oxiData = null;

    protected TextView time;

    protected IChartsActivityHints hints = null;
    protected IExerciseController exerciseController = null;

    protected ResultRatingHandler resultRatingHandler = null;
    /**
     * Measurement length in seconds. The default is 120, and startNewMeasure replaces it with the
     * requested duration.
     */
    protected int CURRENT_TIME_WINDOW = 120;

    /**
     * Hold the HF and LF peak frequencies with the highest reliability seen after 90 s; see
     * updateHrvCharts.
     */
    protected double frMaxHfReliability = 0.0;
    protected double frMaxHf = 0.0;
    protected double frMaxLfReliability = 0.0;
    protected double frMaxLf;

    /**
     * Stays at CAMOXI until init() reads the configured source from settings.
     */
    protected int sourceType = SourceType.CAMOXI;

    protected SLSettingsModel settings = null;

    protected HrvControl hrvControl = null;
    private CameraSource cameraSource;
    //for oxi app data
    private double usbtime = 0;
    /**
     * Incremented for every OxiBtData built, including waveform samples that are not forwarded.
     */
    private int readCounter = 0;
    /**
     * lastTime and nTime only feed the log line that shows the average milliseconds per sample.
     */
    private long lastTime = 0;
    private long nTime = 0;
    /**
     * Last pulse and SpO2 received over USB; the defaults apply until a broadcast supplies a
     * value.
     */
    private int usbpulse = 60;
    private int usbspo2 = 99;
    /**
     * Set by getRankAndSendDataToServer and read by sendDataToServer to choose between the contest
     * request and the locate request.
     */
    protected boolean isResultContest;

    /**
     * Builds the chart only when the layout contains the plethChart view, otherwise it returns
     * null. Callers test the result and skip drawing.
     */
    public PlethChart getPlethChart() {
        if (plethChart == null) {
            XYPlot plethysmogram = (XYPlot) findViewById(R.id.plethChart);
            if (plethysmogram != null) {
                plethChart = new PlethChart(this, sourceType);
            } else {
                Log.d(LOGTAG, "PLETHYSMOGRAM == NULL!!!");
            }
        }
        return plethChart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called by PackageParser when decoded parameters change. It sends a sample that carries only
     * RR, pulse and SpO2 to the controller's event source, and drops it when there is no
     * controller or no event source.
     */
    @Override
    public void onSpO2ParamsChanged() {
        if (oxiControl != null) {
            IOxiObserver eventSource = oxiControl.getEventSource();
            if (eventSource == null) {
                return;
            }

            OxiBtData oxiBtData = new OxiBtData();
            oxiBtData.signalStrenght = 0;
            oxiBtData.rr = mPackageParser.getOxiParams().rrInterval / 500.0;
            oxiBtData.pulse = mPackageParser.getOxiParams().getPulseRate();
            oxiBtData.spO2 = mPackageParser.getOxiParams().getSpo2();
            oxiBtData.readCounter = readCounter++;

            Log.d("STLOC-ad", "onSpO2ParamsChanged - rr = " + oxiBtData.rr);
            eventSource.updateOxiData(oxiBtData);
        }
    }

    /**
     * Called by PackageParser for each waveform point. Each point gets a timestamp by adding a
     * step chosen by source and protocol. Example: a BLE source on a non-ISRAEL protocol adds 0.01
     * s, so 100 points span 1.0 s. On ISRAEL the step is 0.005 s, and since only every fourth
     * point is forwarded, forwarded points are 0.02 s apart.
     */
    @Override
    public void onSpO2WaveChanged(long wave) {
        if (oxiControl != null) {

            IOxiObserver eventSource = oxiControl.getEventSource();
            if (eventSource == null) {
                return;
            }
            OxiBtData oxiBtData = new OxiBtData();
            oxiBtData.signalStrenght = 0;

            if (sourceType == SourceType.USBOXI) {
                if (mDataParser.mCurProtocol == DataParser.Protocol.ISRAEL)
                    usbtime = usbtime + 0.005;//200Hz
                else
                    usbtime = usbtime + 0.0197; //about 50.76 Hz
            } else {
                if (mDataParser.mCurProtocol == DataParser.Protocol.ISRAEL)
                    usbtime = usbtime + 0.005;//200Hz
                else
                    usbtime = usbtime + 0.01;
            }

            // The first sample fixes the reference time for the average interval in the log.
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
            }
            nTime++;
            Log.d("STLOC-ad", "onSpO2WaveChanged - pulse = " + mPackageParser.getOxiParams().getPulseRate() + "time = " + usbtime +
                    " nt = " + (double) (System.currentTimeMillis() - lastTime) / nTime);
            oxiBtData.time = usbtime;
            oxiBtData.ad = wave;
            oxiBtData.pulse = mPackageParser.getOxiParams().getPulseRate();
            oxiBtData.spO2 = mPackageParser.getOxiParams().getSpo2();
            oxiBtData.readCounter = readCounter++;
            // the ISRAEL protocol forwards only every fourth sample
            if (mDataParser.mCurProtocol == DataParser.Protocol.ISRAEL && nTime % 4 != 0)
                ;
            else
                eventSource.updateOxiData(oxiBtData);
        }
    }

    /**
     * The order of steps matters. The controller and source type come first; the input for that
     * source is wired up; then the UI helpers are created with that source type. A receiver is
     * registered only when a controller exists and the source is GATT, USBOXI or BLE, which is
     * exactly the condition onDestroy uses to unregister it.
     */
    public void init() {

        oxiControl = OxiApp.oxiViewControl;
        Log.d(LOGTAG, "lockOrientation");
        ScreenLock.lockOrientation(this);

        // Must be read before the input is wired and before infoPanel and PlethChart are built,
        // because both take it.
        sourceType = getSettings().getSourceType();

        if (oxiControl != null) {
            oxiControl.subscribeData(this);
            if (sourceType == SourceType.CAMOXI) {
                View sv = findViewById(R.id.surfaceView1);
                if (sv != null) {
                    sv.setVisibility(View.VISIBLE);
                }
                cameraOxi = oxiControl.getEventSource();

                // The camera input pushes its samples into the same event source that the other
                // inputs use.
                cameraSource = new CameraSource(cameraOxi, this);
            } else if (sourceType == SourceType.GATT) {
                Log.i(LOGTAG, "Register APP");
                // To receive from bluetooth monitor App
                IntentFilter filter = new IntentFilter(
                        "com.example.bluetooth.le.RR_DATA");
                // In GATT mode the filter holds only the RR action, so only the receiver's RR
                // branch can fire.
                registerReceiver(mReceiver, filter);

            } else if (sourceType == SourceType.USBOXI) {
                Log.i(LOGTAG, "Register USBAPP");
                // Protocol AUTO leaves the choice of protocol to the parser. Each complete package
                // goes to parseAuto, which calls back onSpO2ParamsChanged or onSpO2WaveChanged on
                // this activity.
                mDataParser = new DataParser(DataParser.Protocol.AUTO, new DataParser.onPackageReceivedListener() {
                    @Override
                    public void onPackageReceived(int[] dat) {
                        if (mPackageParser == null) {
                            mPackageParser = new PackageParser(ChartsActivity.this);
                        }

                        mPackageParser.parseAuto(mDataParser, dat);
                    }
                });
                // The parser is started before the receiver is registered, so the first broadcast
                // bytes reach a running parser.
                mDataParser.start();
                registerReceiver(mReceiver, makeGattUpdateIntentFilter());
            } else if (sourceType == SourceType.BLE) {
                Log.i(LOGTAG, "Register BLE");
                mDataParser = new DataParser(DataParser.Protocol.AUTO, new DataParser.onPackageReceivedListener() {
                    @Override
                    public void onPackageReceived(int[] dat) {
                        if (mPackageParser == null) {
                            mPackageParser = new PackageParser(ChartsActivity.this);
                        }

                        mPackageParser.parseAuto(mDataParser, dat);
                    }
                });
                mDataParser.start();
                registerReceiver(mReceiver, makeGattUpdateIntentFilter());
            } else {
                // Other sources need neither a camera nor a receiver; their data arrives through
                // the controller subscription alone.
                cameraSource = null;
            }
        }

        // Keeps the display awake for the whole measurement, because the chart must stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each helper is created only when it is null, so instances set earlier, for example by a
        // subclass, are kept.
        if (infoPanel == null) {
            infoPanel = new ChartsActivityInfoPanel(this, sourceType);
        }

        if (exerciseController == null) {
            exerciseController = new ExerciseGlgController(this, infoPanel);
        }

        if (plethChart == null) {
            this.plethChart = new PlethChart(this, sourceType);
        }

        time = (TextView) findViewById(R.id.total_time);

        if (pieTime == null) {
            pieTime = new PieTime(this);
        }

        // Some layouts may lack these buttons; later code checks them for null, apart from
        // playStop in stopMeasure.
        playStop = (Button) findViewById(R.id.play_stop_btn);

        share = (Button) findViewById(R.id.share_btn);
        locate = (Button) findViewById(R.id.locate_btn);
        cloud = (Button) findViewById(R.id.cloud_btn);

        if (resultRatingHandler == null) {
            resultRatingHandler = new ResultRatingHandler(this);
        }

        if (share != null) {
            share.setVisibility(View.GONE);
        }

        if (locate != null) {
            locate.setVisibility(View.GONE);
        }

        if (cloud != null) {
            cloud.setVisibility(View.GONE);
        }

        // Applied after the views are found, so the unavailable labels override the defaults from
        // the layout.
        zephyrTest();

    }

    /**
     * Of these actions, the receiver acts only on the SpO2 data action, whose byte array extra is
     * passed to mDataParser.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_SPO2_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * For sources in this check that supply no waveform or SpO2, the chart title and SpO2 text are
     * relabelled as unavailable. onResume calls it again so the labels are restored.
     */
    private void zephyrTest() {
        if (sourceType == SourceType.ZEPHYR || sourceType == SourceType.GATT || sourceType == SourceType.GENERATOR) {
            XYPlot plethysmogram = (XYPlot) findViewById(R.id.plethChart);
            if (plethysmogram != null) {
                plethysmogram.setTitle(getString(R.string.plethysmogram_unavailable));
            }

            TextView textSpO2 = (TextView) findViewById(R.id.progress_SpO2);
            if (textSpO2 != null) {
                textSpO2.setText(R.string.unavailable);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void startExcersise(View v, int time) {
    }

    /**
     * Uses the stored measurement length, in seconds, as the exercise duration.
     */
    public void startExcersise(View v) {
        startExcersise(v, this.getSettings().getLentgh());
    }

    /**
     * Opens one of two store listings with ACTION_VIEW. The first is used only for a BTOXI source
     * with the matching pairing name; every other case gets the second.
     */
    public void safeAstronauts(View v) {
        String url;
        if (sourceType == SourceType.BTOXI && Global.PAIRING_NAME == "StressLocator")
            url = "https://play.google.com/store/apps/details?id=com.zalvadex.safeastronauts";
        else
            url = "https://play.google.com/store/apps/details?id=com.zalvadex.safeastronautslight";

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void playOrStopMeasure(View v) {
        playOrStopMeasure(v, this.getSettings().getLentgh());
    }

    /**
     * Toggles the measurement. When playing, it stops. Otherwise it clears the previous data and
     * pie, starts a new run of the given seconds, and then hides the previous result buttons.
     */
    public void playOrStopMeasure(View v, int time) {
        if (playStop != null) {
            playStop.setVisibility(View.VISIBLE);
        }
        if (play) {
            Log.i(LOGTAG, "STOP - playOrStopMeasure");
            stopMeasure();
        } else {
            Log.i(LOGTAG, "PLAY - playOrStopMeasure");
            resetMeasure();
            startNewMeasure(time);
            this.onRestartMeasure();
        }
    }

    /**
     * The task and timer are created only once, because a TimerTask can be scheduled only once.
     * The first tick comes after 2 s, then one every 500 ms. Each call restarts the elapsed time
     * from now.
     */
    public void startCounter() {
        com.zalvadex.stresslocatorcommon.utils.Log.d(LOGTAG, "startCounter");

        if (myTimerTaskCA == null) {
            myTimerTaskCA = new MyTimerTaskCA();
        }

        if (timer == null) {
            timer = new Timer();
            timer.schedule(myTimerTaskCA, 2 * 1000, 500);
        }

        isCounterRunning = true;
        counterTimeStartMS = System.currentTimeMillis();
        counterTime = 0.0;
        lastCounterState = MeasureState.IN_PROGRES;
    }

    /**
     * Stops counting without cancelling the timer. Ticks keep firing, but run() does nothing while
     * isCounterRunning is false.
     */
    public void resetCounter() {

        counterTime = 0.0;
        isCounterRunning = false;
        counterTimeStartMS = System.currentTimeMillis();

        com.zalvadex.stresslocatorcommon.utils.Log.d(LOGTAG, "resetCounter");
    }

    @Override
    protected void onDestroy() {
        // Closes the measurement first so the data stops and RR data can still be sent, before the
        // timer and receiver are torn down.
        closeMeasure(null);
        if (oxiData != null) {
            oxiData.stop();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (oxiControl != null && (sourceType == SourceType.GATT || sourceType == SourceType.USBOXI || sourceType == SourceType.BLE)) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /**
     * Returns the button to its play state, stops the controller and the camera, and stops the
     * exercise. When there is no controller it leaves the screen through onBackPressed.
     */
    public void stopMeasure() {
        com.zalvadex.stresslocatorcommon.utils.Log.d(LOGTAG, "stopMeasure");
        play = false;
        playStop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_menu_play_clip);
        playStop.setText(R.string.start_measure);
        if (oxiControl != null) {
            oxiControl.stopMeasure();
        }
        // RR data is uploaded only when both RR logging and sending are enabled.
        if (getSettings().isRRLog() && getSettings().isSendRRData()) {
            com.zalvadex.stresslocatorcommon.utils.Tools.sendRRData(oxiData, this);
        }

        Log.d("STLOC-SYSTEM", "Stop Measure");
        if (cameraSource != null && sourceType == SourceType.CAMOXI) {
            cameraSource.cameraStop();
        }

        if (hints != null) {
            hints.updateDetectingHintState(3);
            hints.hideDetectingHint();
            // counterTime is zero only before any tick or after resetCounter. In that case the
            // counter restarts, so the pie keeps advancing after a stop.
            if (counterTime == 0.0) {
                startCounter();
            }
        }
        exerciseController.setExeStop(true);

        if (oxiControl == null) {
            onBackPressed();
        }
    }

    /**
     * The duration is in seconds. Example: time = 300 sets the window and pie to 300 s, and the
     * timer sends DONE on the first tick at or after 300 s, within about half a second. Without a
     * controller the screen is left instead.
     */
    public void startNewMeasure(int time) {
        if (oxiControl == null) {
            Log.d("STLOC-SYSTEM",
                    "Start Measurement - oxiViewControl == null");
            onBackPressed();
        } else {

            CURRENT_TIME_WINDOW = time;
            getSettings().setLength(time);
            pieTime.setTime(CURRENT_TIME_WINDOW);
            // Moves eventHandler's state from DONE to IN_PROGRES, so the next DONE will show
            // results.
            eventHandler.sendEmptyMessage(MeasureState.IN_PROGRES);

            play = true;
            if (playStop != null) {
                playStop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                        R.drawable.ic_menu_stop);
                playStop.setText(R.string.stop_measure);
            }
            Tools.updateMeasureCounter(this);
            oxiControl.startMeasure();
            Log.d("STLOC-SYSTEM", "Start Measurement - " + cameraSource);
            if (cameraSource != null && sourceType == SourceType.CAMOXI) {
                cameraSource.cameraStart();
            }

            if (hints != null) {
                hints.showDetectingHint();
            }
            exerciseController.setExeStop(false);

            // resetCounter sets counterTime to zero and stops counting, so the check below passes
            // and startCounter restarts the clock from now.
            resetCounter();
            if (counterTime == 0.0) {
                startCounter();
            }
        }
    }

    public void onBackPressed(View v) {
        onBackPressed();
    }

    /**
     * Only results longer than 20 characters that contain a line break open the dialog; any other
     * string is ignored.
     */
    public void showDialog(String result) {
        if (result.length() > 20 && result.contains("\n")) {
            Tools.showResultDialog(result, this);
        }
    }

    /**
     * Called for each sample. It draws the point and moves sTime forward once real time passes
     * sTime + 1. Example: sTime 10 and real time 11.2 gives sTime 11 and a label update; real time
     * 11.0 does not.
     */
    @Override
    public void showCurrentOxiData(long ad) {
        if (getPlethChart() != null) {
            if (oxiData != null) {
                msTime = oxiData.getRealTime();
            }
            if (msTime > (sTime + 1)) {
                sTime = (int) msTime;
                timeHandler.sendEmptyMessage(0);
            }
            getPlethChart().update(ad);
        }
    }

    @Override
    public void showNextPulse(IOxiData _oxiData, IHrvData hrvData) {

        // The stored reference is later used by the timer's DONE handling, closeMeasure and the
        // server upload.
        oxiData = _oxiData;
        if (getPlethChart() != null) {
            // Sources that only deliver RR intervals have no waveform peak to mark.
            if (!oxiData.isRR()) {
                Log.i("STLOC-", "BTLE: show peakTime()");
                getPlethChart().peakTime();
            }
            infoTextHandler.sendEmptyMessage(0);
            if (oxiData.getTime() != 0.0 && pieTime != null) {
            }
        }
    }

    /**
     * Synchronized because the controller may call it from another thread. After 90 s it keeps,
     * for each band, the frequency with the highest reliability so far. Example: reliabilities of
     * 0.4, 0.7 and 0.5 keep the frequency reported with 0.7.
     */
    @Override
    public synchronized void updateHrvCharts(HrvControl hrvControl) {
        HrvResults hrvResults = hrvControl.getHrvResults();
        this.hrvControl = hrvControl;

        if (sTime > 90) {
            if (hrvResults.frMaxHfReliability > frMaxHfReliability) {
                frMaxHfReliability = hrvResults.frMaxHfReliability;
                frMaxHf = hrvResults.frMaxHf;
            }
            if (hrvResults.frMaxLfReliability > frMaxLfReliability) {
                frMaxLfReliability = hrvResults.frMaxLfReliability;
                frMaxLf = hrvResults.frMaxLf;
            }
        }

        if (oxiData != null) {
            infoPanel.update(hrvResults);
        }
    }

    /**
     * Clears the stored data and the pie so a new measurement starts from zero.
     */
    protected void resetMeasure() {
        if (oxiData != null) {
            oxiData.restartMeasure();
        }
        if (pieTime != null) {
            pieTime.reset();
        }
    }

    @Override
    public void hasNextNN() {
        Log.i("STLOC-", "BTLE: IOxiViewSubscriber - hasNextNN");
        if (hints != null) {
            hints.updateDetectingHintState(0);
        }
    }

    /**
     * Starts the rank query for a normal (non-contest) upload.
     */
    public void locateStress(View v) {
        getRankAndSendDataToServer(false);
    }

    /**
     * Marks the counter as DONE so the timer cannot end the measurement afterwards. It exits the
     * controller, clears the data, and relaunches the app's launch activity with CLEAR_TOP.
     */
    public void exit(View v) {
        Log.i(LOGTAG, "exit()");

        lastCounterState = MeasureState.DONE;

        if (oxiControl != null) {
            oxiControl.exitMeasure();
        }
        if (oxiData != null) {
            oxiData.restartMeasure();
        }

        Intent intent = getBaseContext()
                .getPackageManager()
                .getLaunchIntentForPackage(
                        getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the exercise and the camera when the screen leaves the foreground; a failure while
        // stopping the camera does not interrupt the pause.
        exerciseController.setExeStop(true);

        try {
            System.out.println("PAUSE");
            if (cameraSource != null && sourceType == SourceType.CAMOXI) {
                cameraSource.cameraStop();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (sourceType == SourceType.CAMOXI) {
        }
        // Reapplies the unavailable labels each time the screen returns.
        zephyrTest();
    }

    @Override
    public void disconnect() {
    }

    /**
     * Adds the whole minutes of this run to the stored count, using integer division: 150 s adds 2
     * and 59 s adds 0. It then stops the data, optionally sends RR data, and exits the controller
     * and exercise. Both onDestroy and onBackPressed call it.
     */
    public void closeMeasure(final View v) {
        Log.d(LOGTAG + "Charts", "closeMeasure() - sTime = " + sTime + " minutestFrom = " + this.getSettings().getMinutesFromLastResonancyTest());
        this.getSettings().addMinutesFromLastResonancyTest(sTime / 60);
        if (oxiData != null) {
            oxiData.stop();

            if (getSettings().isRRLog() && getSettings().isSendRRData()) {
                com.zalvadex.stresslocatorcommon.utils.Tools.sendRRData(oxiData, this);
            }
        }
        if (oxiControl != null) {
            oxiControl.exitMeasure();
        }
        if (exerciseController != null) {
            exerciseController.setExit();
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action: it stops the exercise and camera, closes the
        // measurement, and returns to the app's launch activity with CLEAR_TOP. If the package has
        // no launch intent, nothing more happens.
        exerciseController.setExit();
        try {
            if (cameraSource != null && sourceType == SourceType.CAMOXI) {
                cameraSource.cameraStop();
            }
        } catch (Exception e) {
        }

        closeMeasure(null);
        Log.d("STLOC-SYSTEM", "Back Key");

        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    public void snapAndShare(View vs) {
        Tools.snapAndShare(this, vs);
    }

    public void report(View vs) {
        Tools.shareForDeveloper(this);
    }

    /**
     * Records which request type to use before the rank query runs.
     */
    protected void getRankAndSendDataToServer(boolean isContest) {
        this.isResultContest = isContest;
        resultRatingHandler.queryRank();
    }


    /**
     * Registers the email, refreshes the panel with the latest HRV results, and sends either a
     * contest or a locate request built from the rating, panel, data and source. Nothing is sent
     * when hrvControl or its results are null; the locate request also needs results in the panel.
     */
    public void sendDataToServer(int userMeasureRating) {
        UserTool.registerEmail(this, null);

        if (hrvControl != null) {
            HrvResults hrvResult = hrvControl.getHrvResults();

            if (hrvResult != null) {
                infoPanel.update(hrvResult);

                if (isResultContest) {
                    StressLocatorHttpClient.contest(new DataToServer(userMeasureRating, infoPanel, oxiData, sourceType), this);
                    Toast.makeText(getApplicationContext(), "Result sending to contest!", Toast.LENGTH_LONG).show();
                } else {
                    if (infoPanel.getHrvResults() != null) {
                        StressLocatorHttpClient.locateStress(new DataToServer(userMeasureRating, infoPanel, oxiData, sourceType), this);
                    }
                }

            }
        }
    }

    /**
     * Loaded lazily from the default shared preferences and cached on first use.
     */
    public SLSettingsModel getSettings() {
        if (this.settings == null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            this.settings = SLSettingsModel.getInstance(prefs);
        }
        return this.settings;
    }

    //for oxi app data
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        private int lastHR = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The extra is a semicolon-separated list of integers. Example: "812;790;;abc"
            // forwards 812 and 790, skips the empty entry, and logs and skips "abc".
            if ("com.example.bluetooth.le.RR_DATA".equals(action)) {
                if (oxiControl != null) {
                    IOxiObserver eventSource = oxiControl.getEventSource();
                    if (eventSource == null) {
                        return;
                    }

                    String rrExtra = intent.getStringExtra("com.example.bluetooth.le.RR_DATA_INT");
                    if (rrExtra == null) {
                        return;
                    }
                    String[] rrda = rrExtra.split(";");

                    for (int i = 0; i < rrda.length; i++) {
                        if (rrda[i].length() > 0) {
                            int rr;
                            try {
                                rr = Integer.parseInt(rrda[i].trim());
                            } catch (NumberFormatException e) {
                                Log.w(LOGTAG, "invalid RR value: " + rrda[i]);
                                continue;
                            }
                            eventSource.updateRR(rr, lastHR);
                        }
                    }
                }
            }

            if ("com.example.bluetooth.le.USB_RR_DATA".equals(action)) {
                if (oxiControl != null) {

                    IOxiObserver eventSource = oxiControl.getEventSource();
                    if (eventSource == null) {
                        return;
                    }

                    // When the extra is missing the sample value defaults to 0.
                    int ad = intent.getIntExtra("com.example.bluetooth.le.USB_RR_DATA_INT", 0);
                    OxiBtData oxiBtData = new OxiBtData();
                    oxiBtData.signalStrenght = 0;

                    usbtime = usbtime + 0.0197; //about 50.76 Hz
                    if (lastTime == 0) {
                        lastTime = System.currentTimeMillis();
                    }
                    nTime++;
                    oxiBtData.time = usbtime;
                    oxiBtData.ad = ad;
                    // -1 means the value is absent, so the last known pulse or SpO2 is sent with
                    // this sample.
                    int ipulse = intent.getIntExtra("com.example.bluetooth.le.USB_PR_DATA_INT", -1);
                    int ispo2 = intent.getIntExtra("com.example.bluetooth.le.USB_SPO2_DATA_INT", -1);

                    if (ipulse > -1) usbpulse = ipulse;
                    if (ispo2 > -1) usbspo2 = ispo2;

                    oxiBtData.pulse = usbpulse;
                    oxiBtData.spO2 = usbspo2;
                    oxiBtData.readCounter = readCounter++;
                    eventSource.updateOxiData(oxiBtData);

                }
            }

            // Raw bytes are added to the parser, which calls the package listener set in init()
            // once it has a complete package.
            if ("com.example.bluetooth.le.ACTION_SPO2_DATA_AVAILABLE".equals(action)) {
                byte[] extraData = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (mDataParser != null && extraData != null) {
                    mDataParser.add(extraData);
                }
            }

        }
    };
}
