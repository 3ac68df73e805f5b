/*
 * Turns RR intervals pushed through updateRR into OxiBtData samples for observers; no thread is
 * started and run only logs. updateRR derives a pulse from each positive interval, and newData
 * folds the interval, adds it to a running time in seconds and stamps a sample counter that
 * oxiStart resets to zero.
 */
package com.zalvadex.stresslocator.control;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Observable;

/*
** Waker for Gatt BLE Heart Rate Monitor
*/
public class WakerOxiGatt extends Observable implements IOxiObserver, Runnable {

	private static boolean DATA_LOG;
	BufferedWriter bw;
	private long readCounter = 0L;
	private double time = 0;
	private boolean isStop, exit;
	private HrvControl hrvControl;

	private IOxiBt oxibt;
	   
	
	/**
	 * Leaves oxibt null, both flags false and DATA_LOG untouched, so oxiStart does nothing until
	 * setStop(true) is called.
	 */
	public WakerOxiGatt() {
	
	}
	

	/* constructor */
	public WakerOxiGatt(IOxiBt bt, int sourceType) {
		oxibt = bt;
		setExit(false);
		setStop(true);

		DATA_LOG = Global.DATA_LOG;
	}

	public void oxiStart() {
		if (isStop()) {
			Log.d("STLOC-WAKERHXM", "start");
			readCounter = 0;
			setStop(false);
			hrvControl.hrvStart();
		}
	}

	public void oxiExit() {
	}

	public void addOxiObserver(OxiResponseHandler oxiResponseHandler) {
		this.addObserver(oxiResponseHandler);
	}

	void newData(int drr, int hRate) {
		int data = Math.abs(drr);
		// Values above 10000 are folded: 65000 becomes 536, while 800 stays 800 and adds 0.8 s to
		// time.
		data = Math.abs((data > 10000) ? (65536 - data) : data);
		double rrtime = data / 1000.0;
		OxiBtData oxiBtData = new OxiBtData();

		oxiBtData.signalStrenght = 0;
		time += rrtime;
		Log.d("STLOC-RR", "RR[" + time + "] = " + drr);
		oxiBtData.time = time;
		oxiBtData.ad = data;
		oxiBtData.sar = 0;
		oxiBtData.pulse = hRate;
		oxiBtData.spO2 = 0;
		// Post-increment, so the first sample after oxiStart carries 0.
		oxiBtData.readCounter = readCounter++;
		notifyObservers(oxiBtData);
		setChanged();
	}

	public void oxiStop() {
		if (!isStop()) {
			Log.d("STLOC-WAKER", "stop");
			setStop(true);
			hrvControl.hrvStop();
			closeDataLog();
		}
	}

	/**
	 * This class never assigns bw, so this acts only if bw was set from outside.
	 */
	public void closeDataLog() {
		if (Global.DATA_LOG && bw != null) {
			try {
				bw.flush();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			try {
				bw.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	public boolean isExit() {
		return exit;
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
			// Integer division gives the pulse, e.g. rr 800 gives 75 and rr 700 gives 85.
			this.newData(rr, 60000 / rr);
		}
	}

	@Override
	public void run() {
		Log.d("STLOC-WAKER", "RUN");
	}
	
}
