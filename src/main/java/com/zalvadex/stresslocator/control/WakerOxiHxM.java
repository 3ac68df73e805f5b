/*
 * Publishes heart-rate-monitor RR intervals as OxiBtData. newData folds each interval, adds it to
 * a running time in seconds and notifies observers; it is package-private and is not called within
 * this class. The constructor registers the instance with IOxiBt._NConnListener and starts no
 * thread, and updateRR and run do nothing here. oxiStart opens the optional data log and resets
 * the counter, and oxiStop and oxiExit close the log; all three forward to the HrvControl from
 * addListener, which must be set first.
 */
package com.zalvadex.stresslocator.control;

import android.os.Environment;
import android.util.Log;

import com.zalvadex.stresslocator.view.activity.common.CalendarTime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Observable;

/*
** Waker for BLE Heart Rate Monitor
*/
public class WakerOxiHxM extends Observable implements IOxiObserver, Runnable {

	private static boolean DATA_LOG;
	BufferedWriter bw;
	private long readCounter = 0L;
	private double time = 0;
	private boolean isStop, exit;
	private HrvControl hrvControl;

	private IOxiBt oxibt;
	   
	
	/* constructor */
	public WakerOxiHxM(IOxiBt bt, int sourceType) {
		oxibt = bt;
		IOxiBt._NConnListener.addWaker(this);
		setExit(false);
		setStop(true);

		DATA_LOG = Global.DATA_LOG;
	}

	public void oxiStart() {
		if (isStop()) {
			Log.d("STLOC-WAKERHXM", "start");
			initDataLog();
			readCounter = 0;
			setStop(false);
			hrvControl.hrvStart();
		}
	}

	public void oxiExit() {
		Log.d("STLOC-WAKERHXM", "exit");		
		// The shared IOxiBt._bt connection is closed before the exit flag is set.
		IOxiBt._bt.Close();
		setExit(true);
		hrvControl.hrvExit();
		closeDataLog();
		
	}

	public void addOxiObserver(OxiResponseHandler oxiResponseHandler) {
		this.addObserver(oxiResponseHandler);
	}

	void newData(int drr, int hRate) {
		// setChanged comes first so that the notifyObservers call at the end delivers the sample.
		setChanged();

		int data = Math.abs(drr);
		// Values above 10000 are folded, e.g. 65000 becomes 536; 800 stays 800 and adds 0.8 s to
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
		oxiBtData.readCounter = readCounter++;

		notifyObservers(oxiBtData);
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
	 * Creates the per-name folder and opens a file named after the current date; on failure only a
	 * stack trace is printed and bw keeps its previous value.
	 */
	public void initDataLog() {
		if (DATA_LOG) {
			try {
				File dir1 = new File(Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ "/StressLocator/" + Global.NAME);
				dir1.mkdirs();
				bw = new BufferedWriter(
						new FileWriter(
								Environment
										.getExternalStorageDirectory()
										+ File.separator
										+ "/StressLocator/"
										+ Global.NAME
										+ "/OxiData_"
										+ CalendarTime.getActualDate()
										+ ".dat"));

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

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
	}

	@Override
	public void run() {
		Log.d("STLOC-WAKER", "RUN");
	}
}
