/*
 * Produces a synthetic RR series. A worker thread started by either constructor emits one sample
 * roughly every second while running, using the measured wall-clock gap between emissions.
 * updateRR feeds further intervals through the same newData path. Samples carry a running time in
 * seconds and a counter that oxiStart resets. oxiExit only sets the exit flag, so the thread ends
 * within about a second.
 */
package com.zalvadex.stresslocator.control;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Observable;

/*
** Waker generating synthetic RR data
*/
public class WakerOxiGenerator extends Observable implements IOxiObserver, Runnable {

	private static boolean DATA_LOG;
	BufferedWriter bw;
	private long readCounter = 0L;
	/**
	 * lasttimeMs is the time of the previous emission; its start value of 0 makes the first
	 * measured gap out of range.
	 */
	private double time = 0.0, lasttimeMs =0.0;
	private boolean isStop, exit;
	private HrvControl hrvControl;
	private long timeMs=0L;

	private Thread thread;
	private IOxiBt oxibt;
	   
	
	/**
	 * Leaves oxibt null and DATA_LOG untouched but still starts the generator thread.
	 */
	public WakerOxiGenerator() {
	    this.setExit(false);
	    this.setStop(true);
	    this.thread = new Thread(this);
	    this.thread.start();
	}

	/* constructor */
	public WakerOxiGenerator(IOxiBt bt, int sourceType) {
		oxibt = bt;
		setExit(false);
		setStop(true);
		DATA_LOG = Global.DATA_LOG;
		thread = new Thread(this);
		thread.start();
	}

	public void oxiStart() {
	    if (isStop()) {
            Log.d("STLOC-WAKERHXM", "start");
            this.readCounter = 0;
            this.setStop(false);
            this.hrvControl.hrvStart();
        }
	}

	public void oxiExit() {
		this.setExit(true);
	}

	public void addOxiObserver(OxiResponseHandler oxiResponseHandler) {
		this.addObserver(oxiResponseHandler);
	}

	void newData(int drr, int hRate) {
		// time advances by the raw drr while ad holds the folded value, e.g. drr 65000 adds 65 s
		// but sets ad to 536; for drr 1024 both agree, 1.024 s and 1024.
		double rrtime = Math.abs(drr / 1000.0);
		OxiBtData oxiBtData = new OxiBtData();

		oxiBtData.signalStrenght = 0;
		this.time += rrtime;
		oxiBtData.time = this.time;
		int data = Math.abs(drr);
		data = Math.abs((data > 10000) ? (65536 - data) : data);
		oxiBtData.ad = data;
		oxiBtData.sar = 0;
		oxiBtData.pulse = hRate;
		oxiBtData.spO2 = 0;
		oxiBtData.readCounter = this.readCounter++;

		this.notifyObservers(oxiBtData);
		this.setChanged();
	}
	
	

	public void oxiStop() {
		if (!isStop()) {
			Log.d("STLOC-WAKER", "stop");
			this.setStop(true);
			this.hrvControl.hrvStop();
			this.closeDataLog();
		}
	}

	public void closeDataLog() {
		if (Global.DATA_LOG && this.bw != null) {
			try {
				this.bw.flush();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			try {
				this.bw.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	public boolean isStop() {
	    return this.isStop;
	}

	public void setStop(boolean isStop) {
	    this.isStop = isStop;
	}

	public boolean isExit() {
	    return this.exit;
	}

	public void setExit(boolean exit) {
	    this.exit = exit;
	}

	@Override
	public void addListener(HrvControl hrvControl) {
	    this.hrvControl = hrvControl;
	}

	@Override
	public void updateRR(int rr, int hr) {
		if (rr > 0) {
			this.newData(rr, 60000 / rr);
		}
	}

    @Override
	public void run() {
		Log.d("STLOC-WAKER", "RUN");
		while (!this.isExit()) {
			if (this.isStop()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!this.isStop()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.timeMs = System.currentTimeMillis();
				// After the 1000 ms sleep the gap is normally just above 1000. On the first pass
				// lasttimeMs is 0, so the cast saturates at Integer.MAX_VALUE and the gap is
				// replaced.
				int drr = (int) (this.timeMs - this.lasttimeMs);
				if(drr > 2000 || drr < 100){
				    drr = 1024; // ~60 bpm
				}
				// The pulse is passed as a fixed 60 whatever drr is.
				this.newData(drr, 60);
				this.lasttimeMs = this.timeMs;
			}
		}
	}

	
}
