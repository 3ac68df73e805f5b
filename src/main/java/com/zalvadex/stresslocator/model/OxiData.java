/*
 * Turns a stream of sensor samples into beat-to-beat (RR) intervals and a heart rate. For source
 * types 4, 6 and 7 each sample already carries an interval. For the other sources the sample is a
 * waveform level, and `insert` finds the beats with an adaptive min/max envelope and a two-state
 * hysteresis detector. Accepted intervals are written to an optional CSV log and fed into a ring
 * of the last ten intervals that gives `pulse`. They are also appended to a sliding window bounded
 * by `RR_MAX_TIME` and to a full history. Consumers poll the `hasNextPulse`/`hasNextNN` flags,
 * which each test-and-clear, and read cloned vectors; `restartMeasure` clears the collected data
 * and reopens the log.
 */
package com.zalvadex.stresslocator.model;

import android.os.Environment;
import android.util.Log;

import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.control.OxiBtData;
import com.zalvadex.stresslocator.view.activity.common.CalendarTime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

public class OxiData implements IOxiData
{

    /**
     * Sentinel for the max envelope: `maxVoltage` starts at its negation, so the first sample
     * always becomes the maximum.
     */
    private static final double LARGE_VOLTAGE = Double.MAX_VALUE;
    /**
     * Static, so every construction overwrites the window length, in seconds, that is shared by
     * all instances.
     */
    public static int RR_MAX_TIME = 300;
    private static final int OXI_DATA_SIZE = 10000;
    public static final int MAX_SIGNAL = 2;
    private static final int N_PULSE = 10;
    private BufferedWriter rr;
    private double[][] data = new double[MAX_SIGNAL][OXI_DATA_SIZE];
    private double voltage;
    private int iData = 0;
    private int rcvCounter = 0;
    private int[] iPosSubs = new int[MAX_SUBS];
    /**
     * Upper bound on each limit.
     */
    private double deltaTime = 0.017;
    private double time = -1;
    private double minVoltageTime = 0;
    private double minVoltage = Double.MAX_VALUE;
    private double minVoltageCandidate = Double.MAX_VALUE;
    private double minVoltageTimeCandidate = 0;
    private double maxVoltageTime = 0;
    private double maxVoltage = -LARGE_VOLTAGE;
    private double maxVoltageCandidate = -LARGE_VOLTAGE;
    private double maxTimeCandidate = 0;
    /**
     * Earliest time after the last beat or envelope extreme at which a new beat or candidate is
     * considered; for source 1 it is recomputed per sample from the expected beat period.
     */
    private double timeLimitCandidate = 0.5;
    /**
     * Latest time after the last beat at which a beat is still accepted; it is also how long an
     * old envelope extreme survives before its candidate replaces it.
     */
    private double deathLimitTime = 1.7;
    private OxiData.PulseStatus pulseStatus = OxiData.PulseStatus.waitForHighLimit;
    /**
     * Fractions of the min-max range: the signal must fall below 40% to re-arm and rise above 50%
     * to fire a beat.
     */
    private double pulseLowLimit = 0.4;
    private double pulseHighLimit = 0.5;
    private int iPulse = 0;
    /**
     * Ring buffer of the last `N_PULSE` accepted intervals; `iPulse` is the next slot and `nPulse`
     * counts every accepted interval.
     */
    private double[] pulseTimeTab = new double[N_PULSE];
    private int nPulse = 0;
    private double pulse = -1;
    private double lastPulseTime = 0;
    private boolean hasNextPulse = false; 
    private double currentRR = 0;
    private double startTime = 0;
    private double errorTime = 0;
    /**
     * Total time removed from the front of `rrIntervals`, so new entries' window time equals
     * `rrTime` minus this value.
     */
    private double substractedTime = 0;
    private boolean hwGainOk = false;
    double lastRR = 0;
    double systemStartTime = 0;
    private int SpO2 = 50;
    private static final int MAX_SUBS = 10;
    private SLSettingsModel settings = null;
    public int rrLines = 0;
    private int sourceType;
    private double lastvoltage;
    private boolean LOG;
    public String rrLogFilename;
    
    private Vector<HrvVector> rrIntervals;
    private boolean hasNextNN;
    private Vector<HrvVector> rrAllIntervals;
    private Vector<Double> rrStatisticVector;
    private HrvVector hrvVector;
    private IHrvData hrvData;

    public OxiData(IHrvData hrvData,int _sourceType)
    {
        sourceType = _sourceType;
        settings = SLSettingsModel.getInstance();
        if (settings == null) {
        	   Log.e("STLOC-oxiData" , "settings not initialized!");
        	   RR_MAX_TIME=120;
        }
        else {
        	 // With no settings, or view detail 4, the window is 120 s; otherwise it is the
        	 // configured length.
        	 if (settings.getViewDetails()== 4) {
     		   RR_MAX_TIME=120;
     	   }
     	   else {
     		   RR_MAX_TIME =settings.getLentgh();
     	   }
        }
        LOG = settings != null && settings.isRRLog();
        for(int i = 0; i < iPosSubs.length; i++)
            iPosSubs[i] = 0;
        rrIntervals = new Vector<HrvVector>(1);
        rrAllIntervals = new Vector <HrvVector> (1);
        rrStatisticVector = new Vector<Double> ();
        this.hrvData = hrvData;
        initializeLog();
    }

   

	public int getSpO2() {
		return SpO2;
	}

    public void initializeLog() {
	  if (LOG) {
		  System.out.println("loggger");
	
		try {
			// Creates the per-name folder first so the `FileWriter` can open a date-named CSV
			// inside it. If opening fails, `rr` stays null and every later write is skipped.
			File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "/StressLocator/" + Global.NAME);
		    dir.mkdirs();
		    rrLogFilename = Environment.getExternalStorageDirectory()  + File.separator + "/StressLocator/" + Global.NAME + "/R_R_intervals_" + CalendarTime.getActualDate() + ".csv" ;
		    rrLines = 0;
	    	rr = new BufferedWriter(new FileWriter(rrLogFilename));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

    public void closeLog() {
		if ((LOG) && (rr != null)) {
			try {
				rr.flush();
				rr.close();
				// Nulling the writer makes later `insert` calls skip logging until `initializeLog`
				// runs again.
				rr = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public double getVoltage() {
		return voltage;
	}

	public void setVoltage(double voltage) {
		this.voltage = voltage;
	}

	public void insert(OxiBtData oxiBtData)
    {
        // these sources deliver RR intervals directly, in units of 1/1024 s
        if((sourceType == 4) || (sourceType == 6 ) || (sourceType == 7 )){
        	   pulseStatus = OxiData.PulseStatus.waitForLowLimit;
        	   // Example: `ad` = 860 gives 0.8398 s; with `lastRR` = 0.80, `delta` = 0.0398, which
        	   // is under 0.5, so the interval is accepted.
        	   double tempCurrentRR = Math.abs((oxiBtData.ad/1024.0)); 
        	   double delta = Math.abs(tempCurrentRR-lastRR);
        	   // An interval equal to the previous one is dropped entirely, and `time` is not
        	   // advanced.
        	   if(delta!= 0.0) {
        		   time = time + Math.abs((oxiBtData.ad/1024.0)) ;
        		   lastRR = tempCurrentRR;
				   setHasNextPulse(true);
				   if(delta < 0.5 && delta >= 0.0) {
					   currentRR = tempCurrentRR;
		   
					   if(LOG) {
							if (rr != null) {
								try {
									rr.write(time + " " + currentRR + "\n");
									rrLines++;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
	           	   
	           	   
		           // The first eleven accepted intervals only fill the ring; from the twelfth on,
		           // `pulseTimeTab` holds ten real values, so the mean is meaningful.
		           if(nPulse > N_PULSE)
		           {
		        	   if(startTime == 0)
		        	   {
		        		   startTime = time;
		        		   errorTime = 0;
		        	   }
		        	   
		               computePulse();
		               updateIntervalsVector(time-errorTime-startTime);
		           }
				   
				   setHasNextNN(true);
	
				   pulseTimeTab[iPulse++] = currentRR;
				   if(iPulse >= N_PULSE)
					   iPulse = 0;
				   nPulse++;
				   }
        	   }
           }
        else {
        
	        if(sourceType == 2)
	        {
	        	if(time == -1)
	        		systemStartTime = System.currentTimeMillis();
	        }
	        
	        if(sourceType == 1)
	        {
	            SpO2 = oxiBtData.spO2;
	            // For the first 20 s the device's own pulse value sets the timing limits, and
	            // after that this class's computed pulse does. A value under 30 bpm, including the
	            // initial -1, falls back to 60.
	            double sensorPulse = time<20?oxiBtData.pulse:pulse;
	            
	            	if(sensorPulse < 30)
	        			sensorPulse = 60;
	            
	            // Example at 75 bpm: the period is 0.8 s, `timeLimitCandidate` is 0.368 s and
	            // `deathLimitTime` is 2.0 s.
	            timeLimitCandidate = 0.46 * (60/sensorPulse);
	            deathLimitTime = 2.5 * (60/sensorPulse);
	         }
	        
	        if(iData + 1 >= OXI_DATA_SIZE)
	            iData = 0;
	        if(sourceType == 2)
	        	voltage = oxiBtData.ad;
	        else
	        	voltage = oxiBtData.ad;
	        iData++;
	        
	        if(systemStartTime == 0)
	        	time = oxiBtData.time;
	        else
	        	time = (System.currentTimeMillis()-systemStartTime)*0.001;
	        
	        if(LOG) {
	        }
	    
	        // A new minimum takes over at once and discards any pending candidate.
	        if(voltage <= minVoltage)
	        {
	            minVoltage = voltage;
	            minVoltageTime = time;
	            minVoltageCandidate = Double.MAX_VALUE;
	        }
	
	        // After `timeLimitCandidate` the lowest later sample is tracked as a candidate. Once
	        // the minimum is older than `deathLimitTime`, the candidate replaces it, so the
	        // envelope can rise again after a drop in baseline.
	        if(time - minVoltageTime > timeLimitCandidate)
	        {
	            if(voltage <= minVoltageCandidate)
	            {
	                minVoltageCandidate = voltage;
	                minVoltageTimeCandidate = time;
	            }
	
	            if(time - minVoltageTime > deathLimitTime)
	            {
	                minVoltageTime = minVoltageTimeCandidate;
	                minVoltage = minVoltageCandidate;
	                minVoltageCandidate = Double.MAX_VALUE;
	            }
	        }
	
	        if(voltage >= maxVoltage)
	        {
	            maxVoltage = voltage;
	            maxVoltageTime = time;
	            maxVoltageCandidate = -LARGE_VOLTAGE;
	        }
	
	        if(time - maxVoltageTime > timeLimitCandidate)
	        {
	            if(voltage >= maxVoltageCandidate)
	            {
	                maxVoltageCandidate = voltage;
	                maxTimeCandidate = time;
	            }
	            if(time - maxVoltageTime > deathLimitTime)
	            {
	                maxVoltageTime = maxTimeCandidate;
	                maxVoltage = maxVoltageCandidate;
	                maxVoltageCandidate = -LARGE_VOLTAGE;
	            }
	        }
	
	        // If no beat is found for twice `deathLimitTime`, the envelope is cleared and the beat
	        // clock restarts at the current time, so detection re-learns the amplitude.
	        if(time - getLastPulseTime() > 2 * deathLimitTime) //vratim defolt
	        {
	            Log.d("STLOC-oxiData", "reset limits");
	            setLastPulseTime(time);
	            minVoltage = Double.MAX_VALUE;
	            minVoltageCandidate = Double.MAX_VALUE;
	            maxVoltage = -LARGE_VOLTAGE;
	            maxVoltageCandidate = -LARGE_VOLTAGE;
	        }
	
	        if(pulseStatus == OxiData.PulseStatus.waitForLowLimit)
	        {
	            // Example: with min 1.0 and max 2.0, the detector re-arms once the level falls
	            // below 1.4; `lastvoltage` is reset so the next rising sample is not mistaken for
	            // a peak.
	            if(minVoltage + pulseLowLimit*(maxVoltage-minVoltage) > voltage)
	            {
	                pulseStatus = OxiData.PulseStatus.waitForHighLimit;
	                lastvoltage = -LARGE_VOLTAGE;
	            }
	        }
	
	        if(pulseStatus == OxiData.PulseStatus.waitForHighLimit)
	        {
	            // A beat is only considered inside the timing window since the last beat. For
	            // source 2 the range must also exceed 1e-5 of the minimum, which rejects a flat
	            // signal.
	            if((time - getLastPulseTime()) > timeLimitCandidate && (time - getLastPulseTime()) < deathLimitTime && (sourceType != 2 || (maxVoltage - minVoltage) / minVoltage > 0.00001))
	            {
	                if(minVoltage + pulseHighLimit*(maxVoltage - minVoltage) < voltage)
	                {
	                    // The peak is taken at the first sample above 50% that no longer rises,
	                    // which is the start of the falling edge.
	                    if(voltage <= lastvoltage)
	                    {
	                        pulseStatus = OxiData.PulseStatus.waitForLowLimit;
	
	                        double tempCurrentRR = time - getLastPulseTime();
	                        // The very first beat has no predecessor, so its interval is forced to
	                        // 0 and fails the `delta` > 0 test.
	                        if(getLastPulseTime() == 0)
	                        	tempCurrentRR = 0;
	                        setLastPulseTime(time);
	                        
	                        // `lastRR` is updated even for rejected beats, so each interval is
	                        // compared with the previous candidate. An interval is accepted only
	                        // if it differs from it by less than 150 ms and is not equal to it.
	                        double delta = Math.abs(tempCurrentRR-lastRR); 
	                        lastRR = tempCurrentRR;
	                        setHasNextPulse(true);
	                        if(delta < 0.15 && delta > 0.0) {
	                            currentRR = tempCurrentRR;
	               		   
	                            if(LOG) {
									if (rr != null) {
										try {
											rr.write(time + " " + currentRR + "\n");
											rrLines++;
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
                    	   
                    	   
				           if(nPulse > N_PULSE)
				           {
				        	   if(startTime == 0)
				        	   {
				        		   startTime = time;
				        		   errorTime = 0;
				        	   }
				        	   
				               computePulse();
				               updateIntervalsVector(time-errorTime-startTime);
				           }
	
				           setHasNextNN(true);
			
				           pulseTimeTab[iPulse++] = currentRR;
				           if(iPulse >= N_PULSE)
				               iPulse = 0;
				           nPulse++;
                         } 
                    }
                    lastvoltage = voltage;
                  }
              }
           }
        }
    }

    
    private void updateIntervalsVector(double rrTime)
	  {
    	// Pulse is rounded to 0.1 bpm and the interval to 1 ms before storage.
    	pulse = roundDecimals(pulse,1);
    	currentRR = roundDecimals(currentRR,3);
    	double timeLength = 0;
		if(rrIntervals.size()>=2)
		{
			timeLength =rrIntervals.lastElement().time - rrIntervals.firstElement().time;
		}
		
		// `timeLength` is the span of the window. Below `RR_MAX_TIME` the entry is appended with
		// its time shifted by the amount already trimmed.
		if(timeLength < RR_MAX_TIME)
		{
			if(substractedTime != 0)
				hrvVector = new HrvVector(pulse, currentRR, rrTime-substractedTime,rrTime);
			else
				hrvVector = new HrvVector(pulse, currentRR, rrTime,rrTime);
			
			rrIntervals.addElement(hrvVector);
			rrAllIntervals.addElement(hrvVector);
		}
		else { 
			double dtTime;
			int interate = 1;
	
			// The front is trimmed once, or twice when the span exceeds the limit by more than 1
			// s.
			if(timeLength > RR_MAX_TIME + 1)
				interate = 2;
			
			for(int j = 0; j < interate; j++)
			{
				// `dtTime` is the second entry's time. After the first entry is removed that entry
				// becomes the front, and subtracting `dtTime` moves it to 0. The entries are the
				// same objects as in `rrAllIntervals`, so their `time` shifts there too, while
				// `realTime` is untouched.
				dtTime = rrIntervals.get(1).time;
				substractedTime += dtTime;
				rrIntervals.removeElementAt(0);
				for(int i = 0; i< rrIntervals.size(); i++)
				{
					hrvVector = rrIntervals.get(i);
					hrvVector.time -= dtTime;
					rrIntervals.setElementAt(hrvVector,i);
				}
			}
			
			// Example: with window times 0, 0.8, 1.6 and `rrTime` 301.0, `dtTime` is 0.8, the
			// times become 0, 0.8, and `substractedTime` grows by 0.8.
			hrvVector = new HrvVector(pulse, currentRR, rrTime-substractedTime,rrTime);
			rrIntervals.addElement(hrvVector);
			rrAllIntervals.addElement(hrvVector);
		}
	
	  }

	/**
	 * Averages the ten ring entries and converts the mean period to beats per minute; a mean of
	 * 0.8 s gives 75 bpm.
	 */
	public void computePulse()
    {
        double sum = 0;

        for (int i = 0; i < pulseTimeTab.length; i++)
            sum += pulseTimeTab[i];

        sum /= pulseTimeTab.length;
        pulse = 60/sum;
    }

    public double getDeltaTime() {
        return deltaTime;
    }

    public double getPulse() {
        return pulse;
    }
    
    /**
     * Test-and-clear, so each detected beat is reported to only one poll. It is set for every
     * detected beat, including rejected ones.
     */
    public synchronized boolean hasNextPulse() {
        if(isHasNextPulse())
        {
        	setHasNextPulse(false);
            return true;    
        }
        return false;
    }

    public double getTime() {
    	// Returns 0 until the twelfth accepted interval sets `startTime`, then the seconds elapsed
    	// since then.
    	if(startTime!= 0)
    		 if ((time - startTime)== RR_MAX_TIME)
    			 return RR_MAX_TIME;
    	     else 
    	    	 return time - startTime;
    		else
    		 return 0;
    			
    }

	public double getRealTime() {
		return time;
	}
    public void setTime(double time) {
        this.time = time;
    }
    
    public double getMinVoltage() {
        return minVoltage;
    }
    
    public void setMinVoltage(double minVoltage) {
        this.minVoltage = minVoltage;
    }
    
    public double getMaxVoltage() {
        return maxVoltage;
    }
    
    public void setMaxVoltage(double maxVoltage) {
        this.maxVoltage = maxVoltage;
    }

    public void setDeltaTime(double deltaTime) {
        this.deltaTime = deltaTime;
    }

    public int getRcvCounter() {
        return rcvCounter;
    }

    public void setRcvCounter(int rcvCounter) {
        this.rcvCounter = rcvCounter;
    }

    public double[][] getData() {
        return data;
    }

    public void setData(double[][] data) {
        this.data = data;
    }

    public synchronized Vector<HrvVector> getRrIntervals() {
        // Returns a shallow clone, so callers can iterate while `insert` keeps appending; the
        // `HrvVector` entries themselves are shared.
        return (Vector<HrvVector> )rrIntervals.clone();
    }
    
    public synchronized Vector<HrvVector> getRrAllIntervals() {
        return (Vector<HrvVector> )rrAllIntervals.clone();
    }
    
    /**
     * Row 0 holds intervals and row 1 holds window times, both truncated to whole milliseconds by
     * the int cast.
     */
    public int[][] getIntVector() {
    	
    	int[][] timeseries = new int[2][rrIntervals.size()];
		Vector<HrvVector> temprrIntervals = (Vector<HrvVector> )rrIntervals.clone();
		
		for(int i=0; i<timeseries[0].length; i++)
		{
			timeseries[0][i] = (int)(temprrIntervals.get(i).intervalRR*1000);
			timeseries[1][i] = (int)(temprrIntervals.get(i).time*1000);
		}
	
		return timeseries;
	}
    
    /**
     * Like `getIntVector`, but over the full history, and row 1 uses `realTime`, which trimming
     * never changes.
     */
    public int[][] getAllIntVector() {
    	int[][] timeseries = new int[2][rrAllIntervals.size()];
		Vector<HrvVector> temprrAllIntervals = (Vector<HrvVector> )rrAllIntervals.clone();
		
		for(int i=0; i<timeseries[0].length; i++)
		{
			timeseries[0][i] = (int)(temprrAllIntervals.get(i).intervalRR*1000);
			timeseries[1][i] = (int)(temprrAllIntervals.get(i).realTime*1000);
		}
	
		return timeseries;
	}

	public Vector<Double> getRrStatisticVector() {
		return rrStatisticVector;
	}

	/**
	 * `BigDecimal` takes the double's exact binary value before rounding half-even; for example,
	 * 0.8125 at scale 3 gives 0.812.
	 */
	public double roundDecimals(double in, int scale)
	{
		BigDecimal bd = new BigDecimal(in);
		bd = bd.setScale(scale,RoundingMode.HALF_EVEN);
		return bd.doubleValue();
	}
    
    public boolean isHwGainOk() {
        return hwGainOk;
    }

	public synchronized boolean hasNextNN() {
		synchronized(this){
		if (isHasNextNN())
		{
			setHasNextNN(false);
			return true;
		}
		return false;
	}
	}

	/**
	 * Clears the collected intervals, the time offsets and the envelope, and reopens a new log
	 * file. `nPulse`, the pulse ring, `lastRR` and the beat clock are kept, so window updates
	 * resume with the next accepted interval.
	 */
	@Override
	public void restartMeasure() {
		closeLog();
		rrIntervals.clear();
		rrAllIntervals.clear();
		rrStatisticVector.clear();
		startTime = 0;
		errorTime = 0;
		substractedTime = 0;
		currentRR = 0;
		minVoltageTime = 0;
	    minVoltage = Double.MAX_VALUE;
	    minVoltageCandidate = Double.MAX_VALUE;
	    minVoltageTimeCandidate = 0;
	    maxVoltageTime = 0;
	    maxVoltage = -LARGE_VOLTAGE;
	    maxVoltageCandidate = -LARGE_VOLTAGE;
	    maxTimeCandidate = 0;
		hrvData.resetAllData();
		initializeLog();
	}
	
	/**
	 * The detector alternates between these states: armed waiting for a peak above the high limit,
	 * then waiting to fall below the low limit.
	 */
	private enum PulseStatus{
        waitForLowLimit,
        waitForHighLimit
    }

	public synchronized boolean isHasNextPulse() {
		return hasNextPulse;
	}

	public synchronized void setHasNextPulse(boolean hasNextPulse) {
		this.hasNextPulse = hasNextPulse;
	}

	public synchronized boolean isHasNextNN() {
		return hasNextNN;
	}

	public synchronized void setHasNextNN(boolean hasNextNN) {
		this.hasNextNN = hasNextNN;
	}

	public double getLastPulseTime() {
		return lastPulseTime;
	}

	public void setLastPulseTime(double lastPulseTime) {
		this.lastPulseTime = lastPulseTime;
	}

	@Override
	public void stop() {
		closeLog();

	}

	@Override
	public int getRRLines() {
		return rrLines;
	}

	@Override
	public String getRRLogFilename() {
		return rrLogFilename;
	}

	@Override
	public void setRRLines(int i) {
		rrLines = i;
		
	}
}
