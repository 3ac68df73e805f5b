/*
 * Runs a timed pulse and HRV measurement screen. onCreate reads preferences and settings, lays out
 * the panels, then starts a measurement and enters the health-assessment step. Incoming samples
 * advance a whole-second clock that posts to timeHandler, which refreshes the time label and pie
 * timer and calls onTimeUpdate; in the assessment step that pushes HRV results into the pie chart.
 * updateHrvCharts turns LF/HF peak ratios into a score and, after 30 s, a running median and a
 * nervous percentage, which changeStep stores in dHistory before switching steps. When the
 * measurement ends, onMeasureResult moves to the result step, which shows history and stops the
 * oximeter.
 */
package com.zalvadex.stresslocator.view.activity.game;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.control.StressLocatorHttpClient;
import com.zalvadex.stresslocator.utils.UserTool;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivityGLGCommon;
import com.zalvadex.stresslocator.view.charts.PieAns;
import com.zalvadex.stresslocatorcommon.model.DataToServer;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.SignalStatus;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.SourceType;

import java.util.Arrays;

public class ChartsActivityGLG extends ChartsActivityGLGCommon {

	
	private static String TAG = ChartsActivityGLG.class.getSimpleName();

    public static String EXTRA_DEVICE_SERVICE = "pilotingActivity.extra.device.service";

	private static final String GAME = "RT";
    private int step = 0;

	/**
	 * Built as a field initializer with no Looper argument, so it binds to the looper of the
	 * thread constructing the activity, and the label and pie updates run there.
	 */
	Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	time.setText(Integer.toString((int) mytime) + " s" );
				pieTime.updateSameTime((int) oxiData.getRealTime() - pieDeltaTime);

        		onTimeUpdate();
        }
    };
	private boolean isStarted = false;
	private boolean isFireEnable = false;


    private int lastNervous  = 0;
    protected static final double deltaTime = 0.5;
	private int landingCounter = 5;


    /**
     * Step codes held in step; a negative step such as GLG_RFT is not recorded in dHistory by
     * changeStep.
     */
    private static final int GLG_HA = 0;
    private static final int GLG_RESULT = 3;
    private static final int GLG_RFT = -1;

	private RelativeLayout glg_health_assesment = null;
	
	private boolean isDronFailed = false;
	private boolean isDronStarted = false;
	private LinearLayout glg_result = null;
	private int pieDeltaTime = 0;
    private int timeBefore = 60;
	private PieAns pieAns;
	private boolean isMissionCompleted = false;

    private SignalStatus lastSignalStatus = SignalStatus.UNKNOWN;

    private HrvControl hrvControl = null;

	/**
	 * Stores up to 10000 scores; once full, new scores are dropped but the median is still taken
	 * over the stored ones.
	 */
	private int [] sumArray = new int[10000];
	private int iSum = 0;
    private int nervous;
    private int sum;
    private int finalSum;
    private int median;
	private LinearLayout physicalResult;

    private SignalStatus signalStatus = SignalStatus.UNKNOWN;

	private static final int SHOT_PAUSE = 3;
	private static final int DRON_AFTER = 2;
	/**
	 * changeStep records DRON_HRV in the same dHistory slot as GLG_HA.
	 */
	private static final int DRON_HRV = 5;

    private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private static final int LEVEL = 1;

    private static final int LANDING_LIMIT = 5;

	private float lunarPos;

	private int lastConc;

    @Override
	public void showCurrentOxiData(long sample) {
        // Samples are ignored until the pleth chart exists.
        if(plethChart!=null) {        
        	if(oxiData!=null)
        		msTime = oxiData.getRealTime();

        	// sTime holds the last whole second posted, so a tick is sent about once a second:
        	// with sTime 10, msTime 11.2 posts and sets sTime to 11, and the next post needs more
        	// than 12.
        	if(msTime > sTime+1) {
        		mytime = msTime;
        		sTime=(int) msTime;
        		timeHandler.sendEmptyMessage(0);
        	}
        	plethChart.update(sample);
			// Integer.MAX_VALUE samples are logged after they have been drawn.
			if(sample == Integer.MAX_VALUE)
				Log.d("STLOC-INFO", "ad" + sample);
        }
	}
	
	/**
	 * Only records the contest flag; nothing is sent from here.
	 */
	@Override
	protected void getRankAndSendDataToServer(boolean isContest) {
		isResultContest = isContest;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		settings = SLSettingsModel.getInstance(prefs);
        settings.setSendRRData(false);

        timeBefore = settings.getLentgh();
        editor = prefs.edit();
		
		isMissionCompleted = false;
		// The level is stored as a string, so a non-numeric value makes parseInt throw
		// NumberFormatException.
		currentLevel = Integer.parseInt(prefs.getString("current_level", "0"));
		
        String strActivity = prefs.getString("program", "measurement");
        Log.i("STLOC-", "strActivity = " + strActivity);
        
        setContentView(R.layout.charts_activity_glg);
        init();
        pieAns = new PieAns(this);

        Global.currentLevel = currentLevel;
        // Levels above 2 hide the second exercise panel.
        if(currentLevel>2) {
        	LinearLayout exercisePanel = (LinearLayout) findViewById(R.id.panel_exercise2);
    		exercisePanel.setVisibility(View.INVISIBLE);
        }
        
        glg_health_assesment = (RelativeLayout)findViewById(R.id.glg_health_assessment);
        glg_result = (LinearLayout)findViewById(R.id.glg_result);
        
        TextView glg_labelText = (TextView)findViewById(R.id.hrvResultLabel);
        glg_labelText.setText(R.string.HA_result_label);
        
		TextView totalTime = (TextView)findViewById(R.id.total_time);
        // getTextSize returns pixels while setTextSize(float) takes sp, so on scaled displays the
        // text grows by more than twice.
        if(totalTime != null) totalTime.setTextSize(totalTime.getTextSize()*2);
        
    	physicalResult = (LinearLayout)findViewById(R.id.physical_layout);
        
     
	    mytime = 0.0;
        isStarted = false;
        
        getIntent();
        step = 0;
        
        Log.i("STLOC-GLG", "playOrStopMeasure = " + strActivity);
		   // onCreate runs on the UI thread, so runOnUiThread runs this at once: the measurement
		   // starts and step 0 is entered before the lines below hide the controls.
		   runOnUiThread(new Runnable() {
			   @Override
			public void run() {
				   playOrStopMeasure(null);
				   changeStep(step);
			   }
		   });
        
        // Re-reads the length from the settings singleton, replacing the value read above.
        timeBefore = SLSettingsModel.getInstance().getLentgh();
	    playStop.setVisibility(View.GONE);
	    totalTime.setVisibility(View.INVISIBLE);
	    
	    findViewById(R.id.TotalTime).setVisibility(View.INVISIBLE);
        cloud = null;
        locate = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void exit(View v) {
		super.exit(v);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Resets before starting so the new measurement begins clean, then marks it as biofeedback so
	 * onMeasureResult takes the result branch.
	 */
	@Override
	public void startExcersise(View v, int time) {
		if(playStop!=null) playStop.setVisibility(View.INVISIBLE);

		    super.resetMeasure();
		    super.startNewMeasure(time);

		    previousMeasureState = MeasureState.IN_PROGRES_BIOFEEDBACK;
		    playStop.setVisibility(View.GONE);
		
	}
	

	@Override
	public void playOrStopMeasure(View v) {
			startExcersise(v, SLSettingsModel.getInstance().getLentgh());
			new asyncTaskUpdateProgress().execute();
	}
	
	
	@Override
	protected void onRestartMeasure() {
		if(physicalResult!=null) {
			physicalResult.setVisibility(View.VISIBLE);
		}
		super.onRestartMeasure();
	}

	@Override
	protected void onMeasureResult() {
		// The measurement is stopped before the state is examined, so the result step sees a
		// finished run.
		super.stopMeasure();

		switch (previousMeasureState) {

		case MeasureState.IN_PROGRES:
			if(Global.AUTOSEND)
				getRankAndSendDataToServer(false);
			break;

		case MeasureState.IN_PROGRES_BIOFEEDBACK:
			if(physicalResult!=null) {
				physicalResult.setVisibility(View.GONE);
			}
			// In contest mode results are not auto-sent here.
			if(!Global.CONTEST) {
				if(Global.AUTOSEND)
					getRankAndSendDataToServer(false);
			}
			changeStep(GLG_RESULT);

			break;
		}

		super.onMeasureResult();
	}


@Override
public synchronized void updateHrvCharts(HrvControl _hrvControl) {
	hrvControl = _hrvControl;
    sum = 0;
	if(hrvControl!=null){
		HrvResults hrvResults = hrvControl.getHrvResults();
    	if(hrvResults!=null){
		    // Ratios below 1 are clamped to 1 so the log is never negative; for example
		    // LfPeakRatio 20 gives ln 20 × 15 ≈ 44.9, cast to 44, and HfPeakRatio 5 gives 24, so
		    // sum is 68.
		    int conc = (int)(Math.log((hrvResults.LfPeakRatio<1?1:hrvResults.LfPeakRatio))*15);
		    int rel = (int)(Math.log((hrvResults.HfPeakRatio<1?1:hrvResults.HfPeakRatio))*15);
		    sum = conc + rel;
			
		    if(mytime > 30){
		    	finalSum = sum;
		    	if(iSum<sumArray.length) sumArray[iSum++] = sum; 
		    	// The stored prefix is re-sorted each time; index iSum/2 gives the upper median
		    	// for even counts.
		    	Arrays.sort(sumArray, 0, iSum);
		    	median = sumArray[iSum/2];
		    	// A zero sum is raised to 1 to avoid dividing by zero.
		    	if(finalSum == 0) finalSum = 1;
		    	// percentage deviation of the median from the current sum
		    	nervous = median*100/finalSum-100;
		    	lastNervous = nervous;
		    	
		    }
    	}
    }
	// The parent is called even when there are no results.
	super.updateHrvCharts(hrvControl);
}
	

/**
 * Feeds the latest HRV results into the answer pie and keeps the control for later history
 * snapshots.
 */
private void update_healt_assesment(HrvControl hrvControl) {
	if(hrvControl!=null) {	
		   
		    if (pieAns != null && hrvControl != null) {
		        pieAns.update(hrvControl.getHrvResults());
			}
		    this.hrvControl = hrvControl;
	}
}

@Override
protected void onDestroy() {
	super.onDestroy();
}

/**
 * Before switching, the outgoing step's nervous value, HRV results and finalSum are saved in its
 * dHistory slot.
 */
private void changeStep(int _step) {

    if (step >= 0) {
        int hStep = step;
        if (hStep == DRON_HRV) {
            hStep = GLG_HA;
        }
        dHistory[hStep] = new History();
        dHistory[hStep].nervous = nervous;
        if (hrvControl != null)
            dHistory[hStep].hrvResult = hrvControl.getHrvResults();
        dHistory[hStep].finalSum = finalSum;
        Log.d("STLOC-", "dHistory - hStep = " + hStep);
    }
	// step is set before the runnable is posted so that the runnable switches on the new step.
	step = _step;

       runOnUiThread(new Runnable() {
            @Override
            public void run() {
              glg_health_assesment.setVisibility(View.GONE);


              // Every step first gets the configured length; GLG_HA then overrides it with
              // timeBefore.
              pieTime.setTime(SLSettingsModel.getInstance().getLentgh());


                switch (step) {
                    case GLG_HA:
                        pieTime.setTime(timeBefore);
                        // The assessment panel is shown only for real sensors, not the generator
                        // source.
                        if (isSensor()) {
                            glg_health_assesment.setVisibility(View.VISIBLE);
                        }
                        break;
                    case GLG_RESULT:
                        glg_result.setVisibility(View.VISIBLE);
                        showResultHistory(getText(R.string.filename_history_ha).toString());
                        break;
                    default:
                        break;
                }
            }
        });

	
    // Entering the result step also stops the oximeter measurement.
    if(step==GLG_RESULT) {
    	if(oxiControl!=null) {
    		oxiControl.stopMeasure();	                
    	   	}
    	android.util.Log.d("STLOC-SYSTEM", "Stop Measure");
    }
		
}

private boolean isSensor() {
	// True for any source type other than GENERATOR.
	return settings.getSourceType()!=SourceType.GENERATOR ? true : false;
}

	
	public class asyncTaskUpdateProgress extends AsyncTask<Void, Integer, Void> {
	
	    int progress;
	
	    @Override
	    protected void onPreExecute() {
	
	        progress = 0;
	        
		}
	
	    @Override
	    protected Void doInBackground(Void... arg0) {
	    	return null;
	    	
	    }
	
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	
	    }
	
	    @Override
	    protected void onPostExecute(Void result) {
	
	       
	    }
	
	}

/**
 * Subtracts 40 and floors at 0: 55 gives 15, and 30 gives 0.
 */
private int computePictureScore(int c) {
	int s = c-40;
	if(s<0) s = 0;
	return s;
}

/**
 * Scans column by column and paints each pixel within distance 60 of the given colour yellow in
 * the bitmap itself, then returns the percentage that did not match; for example 25 matches out of
 * 100 pixels returns 75, using integer division.
 */
private int compareBitmapsWithColor(Bitmap myBitmap, int color) {
	int size = myBitmap.getWidth() * myBitmap.getHeight();
	double[] length = new double[size];
	android.util.Log.d("STLOC-","myBitmap.getByteCount() = "+size+", myBitmap.getWidth() = "+myBitmap.getWidth()+", myBitmap.getHeight() = "+myBitmap.getHeight());
	int l=0;
	int s = 0;
	for(int i=0; i<myBitmap.getWidth(); i++) {
		StringBuffer sb = new StringBuffer();
		for(int j=0; j<myBitmap.getHeight(); j++){
			int pix = myBitmap.getPixel(i, j);
			length[l] = colourDistance(myBitmap.getPixel(i, j),color);
			sb.append(String.format("[%3d %3d %3d] - %3d", Color.red(pix), Color.green(pix), Color.blue(pix), (int) length[l]) + ",");
			if(length[l] < 60) {
				myBitmap.setPixel(i, j, Color.YELLOW);
				s++;
			}
			l++;
		}
	}
	android.util.Log.d("STLOC-","L:"+s*100/size);
	return 100-(s*100/size);
}

/**
 * Keys are GAME plus the index, so setColor(2, …) writes "RT2"; commit writes synchronously.
 */
public void setColor(int i, String color) {
	editor.putString(GAME + i, color);
	editor.commit();
}
public String getPrefsColor(int i) {
	// Returns "0" when no colour has been stored for the index.
	return prefs.getString(GAME + i, "0");
}

private void setTargetColor(Bitmap myBitmap, int color) {
	// Samples the pixel at (40, 30), so the bitmap must be at least 41×31; the color argument is
	// used as the storage index and the pixel's ARGB int is stored as text.
	int c = myBitmap.getPixel(40, 30);
	setColor(color, ""+c);
	Log.d("STLOC-dron1", "color : "+ color + " = " + c);
}


/**
 * Redmean-weighted RGB distance; rmean uses integer division. Pure red against black gives rmean
 * 127, red weight about 2.496, and a distance of √(2.496×65025) ≈ 402.9.
 */
public double colourDistance(int c1, int c2){
    double rmean = (Color.red(c1) + Color.red(c2) )/2;
    int r = Color.red(c1) - Color.red(c2);
    int g = Color.green(c1) - Color.green(c2);
    int b = Color.blue(c1) - Color.blue(c2);
        double weightR = 2 + rmean/256;
        double weightG = 4.0;
        double weightB = 2 + (255-rmean)/256;
        return Math.sqrt(weightR*r*r + weightG*g*g + weightB*b*b);
}

/**
 * Scales by two thirds, truncating toward zero, and clamps to ±99: 120 gives 80, 200 gives 99, and
 * −150 gives −99.
 */
private int cut(int c) {
	c = c*2/3;
	if(c>99) c = 99;
	else if(c<-99) c = -99;
	return c;
}

@Override
protected void infoTextHandlerFunction() {
	infoPanel.update(previousMeasureState);
	pieTime.update();
}

@Override
protected void onTimeUpdate() {
	// DRON_AFTER falls through into the default case after updating; the result and GLG_RFT steps
	// do no work here.
	switch(step) {
	case GLG_HA:
		update_healt_assesment(hrvControl);
		break;
	case GLG_RFT:
	case GLG_RESULT:
		break;
	case DRON_AFTER:
		update_healt_assesment(hrvControl);
	default: break;
	}
	super.onTimeUpdate();
}

@Override
public void showNextPulse(IOxiData _oxiData, IHrvData hrvData) {
	
    oxiData = _oxiData;
	

	if(plethChart!=null) {
		   plethChart.peakTime();
		   // Each pulse schedules an info panel and pie refresh through the handler.
		   infoTextHandler.sendEmptyMessage(0);
		   if(oxiData.getTime()!=0 && pieTime!=null) {
		   }
		}
}

@Override
public void onStart() {
    super.onStart();
}

@Override
public void sendDataToServer(int userMeasureRating) {
	// The email is registered first; data is sent only when the info panel has HRV results.
	UserTool.registerEmail(this, null);
	if(infoPanel.getHrvResults()!=null)
		StressLocatorHttpClient.locateStress(new DataToServer(userMeasureRating, infoPanel, oxiData, sourceType), this);
}

@Override
protected void onStop() {
	super.onStop();
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

}
