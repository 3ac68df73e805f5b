/*
 * Reads a pulse-oximeter byte stream on its own thread, cuts it into frames that each start with a
 * sync byte, and publishes every complete frame as an OxiBtData to the Observable observers. The
 * constructor starts the read thread at once. oxiStart, oxiStop and oxiExit flip the stop and exit
 * flags that run polls, and they also forward to the HrvControl given by addListener, so
 * addListener must be called before any of them. When the data log is enabled, each raw byte is
 * also written to a file that oxiStart opens and oxiStop or oxiExit closes.
 */
package com.zalvadex.stresslocator.control;

import android.os.Environment;
import android.util.Log;

import com.zalvadex.stresslocator.control.sensors.BluetoothDeviceLocator;
import com.zalvadex.stresslocator.view.activity.common.CalendarTime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;

public class WakerOxiBt extends Observable implements IOxiObserver, Runnable {
	private InputStream mmInputStream;

	private static boolean DATA_LOG;
	BufferedWriter bw;
	/**
	 * lastTime holds the wall-clock milliseconds of the last successful read and is returned by
	 * getLastReceiveDataTime. readCounter counts bytes since oxiStart and is stamped on each
	 * published sample.
	 */
	private long lastTime, readCounter = 0L;
	private int nRead;
	private boolean isInitialed = false;
	private double time = 0;
	/**
	 * Seconds added to time for each received byte; DELTA_TIME2 is used only while the last
	 * measured sync spacing tCycle equals 5.
	 */
	private static double DELTA_TIME = 0.00242,
					 DELTA_TIME2 = 0.002;
	private Thread thread;
	private boolean isStop, exit;
	private final int sourceType;
	private HrvControl hrvControl;
	private int signalStrength,bar,pulse,spO2,ad,count;

	/* constructor */
	public WakerOxiBt(InputStream is,int sourceType) {
		
		setExit(false);
		setStop(true);
		DATA_LOG = Global.DATA_LOG;
		this.sourceType = sourceType;
		
		mmInputStream = is;
			
		// The thread starts here, so run is already waiting for a stream before oxiStart is
		// called.
		thread = new Thread(this);
		thread.start();
	}

	public void oxiStart() {
		if (isStop()) {
			Log.d("STLOC-WAKER", "start");
			initDataLog();
			readCounter = 0;
			setStop(false);
			// hrvControl is dereferenced unconditionally, so addListener must have been called.
			hrvControl.hrvStart();
		}
	}

	public void oxiExit() {
		Log.d("STLOC-WAKER", "exit");
		setExit(true);
		hrvControl.hrvExit();
		closeDataLog();
		try {
			// Waits at most 100 ms for run to see the exit flag; a read that is still blocked can
			// keep the thread alive past that.
			thread.join(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void addOxiObserver(OxiResponseHandler oxiResponseHandler) {
		this.addObserver(oxiResponseHandler);
	}

	public void oxiStop() {
		if (!isStop()) {
			Log.d("STLOC-WAKER", "stop");
			setStop(true);
			hrvControl.hrvStop();
			closeDataLog();
		}
	}
	@Override
	public void updateRR(int rr,int hr) {
	      // Intencionally empty
	   }
	
	public void addListener(HrvControl hrvControl) {
		this.hrvControl = hrvControl;
	}

	/* inputstream read loop */
	public void run() {
		// counter2 counts bytes since the last sync-to-data transition. tCycle keeps the last such
		// count and starts at 7, so DELTA_TIME applies until the first frame. counter is the
		// position inside a frame, with 0 meaning outside one. lastB keeps the previous byte so
		// the sync byte's bits are still available.
		int counter2 = 0;
		int tCycle = 7;
		boolean sync = false;
		int counter = 0;
		int lastB = 0;
		while (!isExit()) {
			// Polls every 5 ms until setInputStream supplies a stream or exit is set.
			while (!isExit() && mmInputStream == null) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(isStop()){
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			// While stopped, a sourceType 1 stream is still read and its bytes dropped, which
			// keeps lastTime and nRead current; an IOException here ends the loop.
			if (sourceType == 1) {
				byte[] buffer = new byte[1024];
				try {
					nRead = mmInputStream.read(buffer);
					isInitialed = true;
					lastTime = System.currentTimeMillis();
				} catch (IOException e) {
					setExit(true);
					e.printStackTrace();
				}
			}
		}
			if (!isStop()) {
				if (sourceType == 0) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					byte[] buffer = new byte[1024];
					int bytes = 0;
					// sourceType 0 takes one byte per pass, other types take up to 1024 bytes.
					if (sourceType == 0) {
						buffer[0] = (byte) mmInputStream.read();
						bytes = 1;
						isInitialed = true;
						lastTime = System.currentTimeMillis();
					} else {
						bytes = mmInputStream.read(buffer);
						isInitialed = true;
						lastTime = System.currentTimeMillis();
						nRead = bytes;
					}

					for (int i = 0; i < bytes && i < buffer.length; i++) {
						int b = (int) buffer[i];
						counter2++;

						if (tCycle == 5)
							time += DELTA_TIME2;
						else
							time += DELTA_TIME;

						readCounter++;

						if (DATA_LOG && bw != null) {
							try {
								bw.write(b);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// A byte with its high bit set only arms sync; the frame counter starts at
						// the first byte without that bit that follows it.
						if ((b & 0x80) == 0x80) {
							sync = true;
						} else {
							if (sync) {
								sync = false;
								// For example, with 5 bytes between sync bytes, tCycle becomes 5 and
								// later bytes advance time by DELTA_TIME2.
								tCycle = counter2;
								counter2 = 0;
								counter = 1;
							}

							if (counter > 0) {
								counter++;

								// Trace: sync 0x83 then 0x40, 0x05, 0x48, 0x61 give signalStrength
								// 3 (from the sync byte), ad 64, bar 5, pulse 72 and spO2 97,
								// published on the fourth data byte.
								switch (counter) {
								case 2:
									signalStrength = lastB & 7;
									ad = b;
									break;
								case 3:
									bar = b & 0x0f;
									break;
								case 4:
									pulse = b & 0x7f;
									break;
								case 5:
									spO2 = b & 0x7f;

									setChanged();
									OxiBtData oxiBtData = new OxiBtData();
									oxiBtData.signalStrenght = signalStrength;
									oxiBtData.time = time;
									oxiBtData.ad = ad;
									oxiBtData.sar = bar;
									oxiBtData.pulse = pulse;
									oxiBtData.spO2 = spO2;
									oxiBtData.readCounter = readCounter;
									notifyObservers(oxiBtData);

								}
								// After spO2 counter is 5; the next data byte makes it 6, hits no
								// case and ends the frame, so any further bytes before the next
								// sync are ignored.
								if (counter > 5) {
									counter = 0;
								}
							}
						}
						lastB = b;
					}
				} catch (IOException e) {
					// Read failures are counted for the whole run; from the eleventh onward each
					// one closes the Bluetooth locator and notifies observers with a null
					// argument, and the loop keeps going.
					count++;
					if (count > 10) {
						Log.d("STLOC-INFO", "BT disconnected");
						BluetoothDeviceLocator.getInstance().close();
						setChanged();
						notifyObservers(null);
					}
				}
			}
		}
	}

	/**
	 * Creates the per-name folder and opens a file named after the current date; on failure only a
	 * stack trace is printed and bw keeps its previous value.
	 */
	public void initDataLog() {
		if (DATA_LOG) {
			try {
				File dir1 = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "/StressLocator/" + Global.NAME);
				dir1.mkdirs();
				bw = new BufferedWriter(
						new FileWriter(
								Environment.getExternalStorageDirectory()
										+ File.separator + "/StressLocator/"
										+ Global.NAME + "/OxiData_"
										+ CalendarTime.getActualDate() + ".dat"));

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void closeDataLog() {
		// Flushes before closing so buffered bytes reach the file even if close fails.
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

	public void setInputStream(InputStream inputStream) {
		this.mmInputStream = inputStream;

	}

	public long getLastReceiveDataTime() {
		return lastTime;
	}

	public int getNReadData() {
		return nRead;
	}

	public boolean isInitialed() {
		return isInitialed;
	}

}
