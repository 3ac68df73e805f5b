/*
 * Runs a biofeedback game on top of the chart activity. A Timer ticks every 0.5 s and posts work
 * to the UI thread, where it advances the game clock, moves the lunar view and polls the pulse
 * status. The tick also ends the run once time runs out or the start has been held long enough.
 * updateHrvCharts turns LF/HF peak ratios into rocket gain and sets the phase (0 waiting, 1
 * flight, 2 start reached), which the tick and the ranking read. onCreate must build the views and
 * lunar thread before the timer starts, and onPause/onResume replace the cancelled Timer until
 * gameOver is set.
 */
package com.zalvadex.stresslocator.view.activity.game;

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
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.SignalStatus;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;

import java.util.Timer;
import java.util.TimerTask;

public class ChartsActivityGame extends ChartsActivity {
	
	protected ResultGameRatingHandler resultGameRatingHandler = null; 
	
	/**
	 * Matches the 500 ms timer period, so mytime counts real seconds.
	 */
	protected static final double deltaTime = 0.5;
	
	protected double mytime=0; // running time in increments "deltatime" in seconds
	 class MyTimerTask extends TimerTask {

	  /**
	   * Runs on the Timer thread and only forwards to the UI thread, so the view and the shared
	   * fields are changed there.
	   */
	  public void run() {
	   
	   runOnUiThread(new Runnable(){
	    public void run() {
	     mytime += deltaTime;
	     if (signalStatus == SignalStatus.DETECTED) {
	    	 double speed = 1.0;
	    	 // For the first 30 s the rocket climbs 0.5 per tick. After that the rate depends on
	    	 // the level: at level 2 it is 0.16 * 0.5 = 0.08 per tick, and levels outside 0..5
	    	 // stop automatic climbing.
	    	 if (mytime>30) {
				switch (currentLevel) {
				case 0 :
					speed = 0.41; break;
				case 1 :
					speed = 0.24; break;
				case 2 :
					speed = 0.16; break;
				case 3 :
					speed = 0.14; break;	
				case 4 :
					speed = 0.08; break;
				case 5 :
					speed = 0.05; break;
				default :
					speed = 0.0; break;
				}
	    	 }	    	 
	    	 // ctime only grows while a pulse is detected. The status tested above is the one
	    	 // polled on the previous tick.
	    	 ctime += speed * deltaTime;
	    	 
	    	 // This sum is not clamped; updateHrvCharts later sets the clamped percentage.
	    	 mLunarView.getThread().setPosition((int) (ctime + lunarPos));
	     }
	     
	     mLunarView.getThread().setTime(sTime);
	     
	     if (oxiData != null) {
	    	 if (pieTime != null)
	    		 pieTime.updateCounter((int) mytime);	    	 
	     }
	     
	     // Until updateHrvCharts has stored a control, the status stays WAITING.
	     signalStatus = SignalStatus.WAITING;
	     if (hrvControl != null) {
	    	signalStatus = hrvControl.getSignalStatus();
	     }

	     // The run ends when more than 4 s have passed crashTime, or 5 s after phase 2 began
	     // unless the previous measure state is DONE.
	     if ((mytime > (Global.crashTime + 4)) || (((phase == 2) && (mytime > (phase2time + 5)) && (previousMeasureState != MeasureState.DONE)))) {
	    	 
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChartsActivityGame.this);	    	 
	    		// The level is kept as a string preference, so a non-numeric value would make
	    		// parseInt throw.
	    		int max_level = Integer.parseInt(prefs.getString("max_level","0"));
	    		Log.d("STLOC-game","game = " + max_level + ", curr = " + currentLevel + " end time=" + mytime);
	    		// Base score, e.g. 80 % progress on level 2 gives 80 + 120 = 200.
	    		Global.score = (int) percentOfStarting + Global.currentLevel * 60;
	    		// This branch can only be reached through the phase-2 exit, since the timeout exit
	    		// needs mytime above crashTime + 4. The bonus adds the seconds left before
	    		// crashTime, e.g. 100 % with 10 s left on level 1 gives 110 + 60 = 170.
	    		if (mytime < Global.crashTime + 2) {
		    		Global.score = (int) (percentOfStarting + Global.crashTime - mytime) + Global.currentLevel * 60;
		    		// Unlocks the next level only when the highest unlocked level is being played,
		    		// so max_level never goes past 5.
		    		if ((max_level + 1 < 6) && (currentLevel == max_level)) {
			    		SharedPreferences.Editor editor = prefs.edit();
			    		editor.putString("max_level", "" + (currentLevel + 1));
			    		editor.commit();
			    		
		    		}
			    	phase = 3; // Well done! Next level
	    		}

				// Reports the result before stopping. gameOver then keeps onResume from scheduling
				// a new timer.
				onMeasureResult();
				stopMeasure();
				
				timerGame.cancel();
				gameOver = true;
				
	     }
	     
	     // The label is written only on a change. onTimeUpdate resets lastSignalStatus to force a
	     // rewrite after its own message.
	     if (lastSignalStatus != signalStatus) {
	    	 lastSignalStatus = signalStatus;
	 	     switch (signalStatus) {
	    	 case DETECTED: 
	    		 mLunarView.getThread().setText("PULSE DETECTED!"); break;
	    	 case LOST_SIGNAL: 
	    		 mLunarView.getThread().setText("LOST PULSE!"); break;
	    	 case WAITING: 
	    		 mLunarView.getThread().setText("WAITING FOR PULSE!"); break;
	    	 default : break;
	    	 }
	     }
	     
	    }
	   });
	  }
 
	 }

	MyTimerTask myTimerTaskGame;
	
	Timer timerGame;
	private boolean gameOver = false; // set once the run's end has cancelled timerGame
	
	/**
	 * Posted by showCurrentOxiData each time sTime advances, so the label and onTimeUpdate run on
	 * the handler's thread.
	 */
	Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			time.setText(Integer.toString((int) mytime) + " s");
			onTimeUpdate();
		}
	};

	
	private LunarView mLunarView;

	private int currentLevel;
	
	private int lastConc;
	private float lunarPos;
	
	private LinearLayout physicalResult;
	private Button contestButton;
	
	// Bar
	private ProgressBar rocketBar;
	private TextView barText;

	/**
	 * Takes the progress percentage in arg1 from updateHrvCharts and shows it in the bar and its
	 * text.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int current = msg.arg1;
			barText.setText("" + current);
			rocketBar.setProgress(current);
		}
	};

	/**
	 * Receives the debug string from updateHrvCharts and does nothing with it.
	 */
	final Handler handlerDebug = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	private int phase = 0;
	private SignalStatus lastSignalStatus = SignalStatus.UNKNOWN;
	private HrvControl hrvControl = null;
	private double ctime = 0;  // current measure time - used for current position calculation
	private int phase2time = 0;     // measure time when phase 2 was reached
	private SignalStatus signalStatus = SignalStatus.UNKNOWN;
	/**
	 * Rocket progress from 0 to 100. It feeds the bar, the phase choice and the score.
	 */
	private float percentOfStarting = 0;
	
	@Override
	public void showCurrentOxiData(long in) {
		if (getPlethChart() != null) {
			if (oxiData != null)
				msTime = oxiData.getRealTime();
			
			// sTime follows the oximeter clock in whole seconds, but only after it is exceeded by
			// more than 1: with sTime 10, an msTime of 11.5 sets 11, while 11.0 changes nothing.
			if (msTime > sTime + 1) {
				sTime = (int) msTime;

				timeHandler.sendEmptyMessage(0);
			}
				
			
			getPlethChart().update(in);

			if (in==Integer.MAX_VALUE) {
				Log.d("STLOC-INFO","ad" + in);
			}
			
		}
	}
	
	@Override
	protected void getRankAndSendDataToServer(boolean isContest) {
		isResultContest = isContest;
		// The second argument is the seconds left before crashTime, negative when it is late (by
		// the game's clock when no pulse came). phase >= 2 marks that the start was reached.
		resultGameRatingHandler.queryRank(phase >= 2, (int) (Global.crashTime  - (oxiData != null ? oxiData.getRealTime() : mytime)));
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charts_activity_game1);

		Log.d("STLOC-", "Game onCreate");
		
		super.init();
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The chosen level also goes to Global so the score formula can read it.
		currentLevel =Integer.parseInt(prefs.getString("current_level","0"));		
		Global.currentLevel = currentLevel;
		
		// From level 3 on, the second exercise panel is hidden.
		if (currentLevel>2) {
			LinearLayout exercisePanel = (LinearLayout) findViewById(R.id.panel_exercise2);
			exercisePanel.setVisibility(View.INVISIBLE);
		}

		playStop.setVisibility(View.INVISIBLE);
		
		physicalResult = (LinearLayout) findViewById(R.id.physical_layout);
		contestButton = (Button) findViewById(R.id.contest_button); 
		
		rocketBar = (ProgressBar) findViewById(R.id.rocketBar1);
		barText = (TextView) findViewById(R.id.rocketBarText1);
		
		mLunarView = (LunarView) findViewById(R.id.lunar);
		// The thread must exist before the timer tick calls getThread.
		mLunarView.createThread();

		// Text view used by the lunar view for its messages
		TextView tView = (TextView) findViewById(R.id.textDownload); 
		if (tView != null) {
			tView.setText("");
			tView.setVisibility(View.VISIBLE);
			mLunarView.setTextView(tView);
		}

		timerGame =new Timer();
		myTimerTaskGame = new MyTimerTask();
		mytime = 0;
		// First tick after 2 s, then every 500 ms.
		timerGame.schedule(myTimerTaskGame, 2000, 500);

     	if (resultGameRatingHandler==null) {
     		resultGameRatingHandler=new ResultGameRatingHandler(this);
     	}

     	phase = 0;
		// The measure starts at once; the play/stop button is hidden, so the user never starts it.
		playOrStopMeasure(null);
		
		if (pieTime != null)
			pieTime.setTime((int) Global.crashTime);

	}

	@Override
	public void onResume() {
	   super.onResume();
	   // A cancelled Timer cannot be rescheduled, so a run that onPause stopped goes on with a new
	   // one; a run that has ended stays ended.
	   if (myTimerTaskGame == null && !gameOver) {
		   timerGame = new Timer();
		   myTimerTaskGame = new MyTimerTask();
		   timerGame.schedule(myTimerTaskGame, 2000, 500);
	   }
	}
	
	public void exit(View view) {
		mytime = 0;
		// Cancels the game clock before the base exit runs.
		timerGame.cancel();	
		super.exit(view);
	}

	@Override
	public void onPause() {
		timerGame.cancel();
		// A null task tells onResume that this run was paused rather than ended.
		myTimerTaskGame = null;
		super.onPause();
	}
	
	@Override	
	public void startExcersise(View view, int time) {	
		playStop.setVisibility(View.INVISIBLE);	
		super.resetMeasure();
		super.startNewMeasure(time);	
		// Set after startNewMeasure so that onMeasureResult takes the exercise branch.
		previousMeasureState = MeasureState.IN_PROGRES_BIOFEEDBACK;
	}
	
	@Override
	public void playOrStopMeasure(View view) {
		startLunar();		
		startExcersise(view,getSettings().getLentgh());
		new asyncTaskUpdateProgress().execute();
	}


	public class asyncTaskUpdateProgress extends AsyncTask<Void, Integer, Void> {
		
	    int progress; 
	    
	    protected void onPreExecute() { 
	    	// reset progress bar status 
	    	progress = 0; 
	    }
	    
	    protected Void doInBackground(Void... unused) {
	    	 return null;
	    }
	    
	    protected void onProgressUpdate(Integer... progress) { 
	    	
	    }
	    
	    protected void onPostExecute(Void v) {
	    
	    }
	}
	
	private void startLunar() {
		if (mLunarView != null) {
			mLunarView.getThread().doStart();
		}
	}

	@Override
	public void playOrStopMeasure(View view, int time) {
		super.playOrStopMeasure(view, time);
	}	
	
	@Override
	protected void onRestartMeasure() {
		if (physicalResult != null) 
			physicalResult.setVisibility(LinearLayout.VISIBLE);
		if (contestButton != null)
			contestButton.setVisibility(View.GONE);
		super.onRestartMeasure();
	}

	@Override
	protected void onMeasureResult() {
		super.stopMeasure();
		
		// DONE sends nothing. A plain measure sends only with AUTOSEND. An exercise hides the
		// physical result, then either sends as a contest and shows the contest button, or sends
		// only with AUTOSEND.
		switch(previousMeasureState) {
		case MeasureState.DONE: // Autoresult
			break;
		case MeasureState.IN_PROGRES: // Measured
			if (Global.AUTOSEND) {
				getRankAndSendDataToServer(false);
			}
			break;
		case MeasureState.IN_PROGRES_BIOFEEDBACK: // Exercise
			if (physicalResult != null)
				physicalResult.setVisibility(LinearLayout.GONE);
			if (Global.CONTEST) {
				getRankAndSendDataToServer(true);
				contestButtonShow(); 
			}
			if (!Global.CONTEST) {
				if (Global.AUTOSEND) {
					getRankAndSendDataToServer(false);
				}
			}
			break;
		}
		super.onMeasureResult();
	}

	private void contestButtonShow() {
		if (contestButton != null) {
			contestButton.setVisibility(Button.VISIBLE);
			final ChartsActivityGame game = this;
			contestButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Closes the measure before the contest screen is opened.
					closeMeasure(null);
				    Intent contestActivity = new Intent(game,ContestActivity.class);
			    	startActivity(contestActivity); 
				}
		    });
		}
	}
	
	@Override

	public synchronized void updateHrvCharts(HrvControl hrvControl) {
	  int con, rel;
	  con =0;
	  rel = 0;
	  this.hrvControl = hrvControl;

	  double sum = 0;
      if (hrvControl != null) {
        HrvResults res = hrvControl.getHrvResults();
        if (res != null) {
        	// Ratios below 1 are raised to 1, so the log is never negative. For example, a ratio
        	// of 10 gives 15 * ln 10 = 34.5, truncated to 34.
        	int lfRatio =(res.LfPeakRatio < 1)?1:res.LfPeakRatio;
        	int hfRatio = (res.HfPeakRatio < 1)?1:res.HfPeakRatio;
        	con = (int) (15 * Math.log(lfRatio));
        	rel = (int) (15 * Math.log(hfRatio));
        	sum = con + rel;
        }
      }	
    // Only new growth above the best sum so far counts, and jumps over 20 are dropped. With
    // lastConc 30, a sum of 45 gives delta 15, while 55 gives 0, yet lastConc still rises to 55.
    int delta = (int) sum - lastConc;
    if (delta < 0) delta = 0;
    if (((int) sum - lastConc) > 20) delta = 0;
    
    if (signalStatus == SignalStatus.DETECTED) {
    	// The gain uses integer division on the level: level 0 gives 0.3 * 4.5 = 1.35, and level 3
    	// gives 0.3 * 3.5 = 1.05. So a delta of 15 on level 0 adds 20.25.
    	if (lunarPos + delta > 0)
    		lunarPos += 0.3 * (4.5 - (currentLevel/2)) * delta;
    }
   
    if (sum > lastConc) lastConc = (int) sum;

    double f = -1;
    if (oxiData != null) 
    	f = oxiData.getRealTime();
    
    Message msg = handler.obtainMessage();
    
    // Progress combines the HRV gain with the timed climb and is capped at 100.
    percentOfStarting = (float) (lunarPos + ctime);
    if (percentOfStarting > 100) percentOfStarting = 100;

    msg.arg1 = (int) percentOfStarting;
    handler.sendMessage(msg);

    // DEBUG INFO
    Message msg2 = handlerDebug.obtainMessage();
    msg2.obj = "lPos = " + lunarPos + ", con = " + con + ", rel = " + rel + "ctime=" + ctime + ", f=" + f;
    handlerDebug.sendMessage(msg2);
    // END DEBUG INFO
    mLunarView.getThread().setPosition((int)percentOfStarting);
    
    // Phase 0 lasts until 20 s of oximeter time, and phase 1 lasts until progress reaches 100.
    // After that the phase stays at 2 for every later call, and phase 3 from the timer also falls
    // back to 2 here.
    if ((sTime < 20) && (phase < 1))  {
    	phase = 0; // Waiting for start up
    	mLunarView.getThread().setPhase(0);
    } else if ((percentOfStarting < 100) && (phase < 2)) {
    	phase = 1; // Meteority flight
    	mLunarView.getThread().setPhase(1);
    } else {
    	phase = 2; // Start reached
    	if (phase2time == 0) {
    		// Records when the start was reached for the timer's 5 s exit. This needs oxiData to
    		// be set. A time that truncates to 0 is recorded again on the next call.
    		phase2time = (int) oxiData.getRealTime();
    	}
    	mLunarView.getThread().setPhase(2);
    }
    
	super.updateHrvCharts(hrvControl);
	}

	@Override
	protected void onTimeUpdate() {
		mLunarView.getThread().setTime(sTime);
		// Shows the warning between 41 and 43 s. Clearing lastSignalStatus after 44 s makes the
		// timer restore the pulse text.
		if ((sTime > 40) && (sTime < 44))
			mLunarView.getThread().setText("Meteority se blizi!");
		if ((sTime > 44) && (sTime < 46))
			lastSignalStatus = SignalStatus.UNKNOWN; 
		super.onTimeUpdate();
	}
	
	@Override
	public void showNextPulse(IOxiData oxiData, IHrvData hrvData) {
		// Stores the data that showCurrentOxiData, the timer tick and the ranking read.
		this.oxiData = oxiData;
		if (getPlethChart() != null) {
			getPlethChart().peakTime();
			// Informace o pulsu
			infoTextHandler.sendEmptyMessage(0);
	        if (oxiData.getTime() != 0) {
	           if (pieTime != null) {
	            }
	        }

		}

	}
	
}
