/*
 * Turns camera preview frames into a brightness signal. The static preview callback stores a copy
 * of each frame and flags it as new. The worker thread started by the constructor then averages a
 * sparse grid of that frame and publishes the result as the ad field of an OxiBtData. Frame data,
 * preview size and flags are static, so every instance sees the same latest frame.
 */
package com.zalvadex.stresslocator.control;

import android.hardware.Camera;

import java.util.Observable;

public class WakerOxiCam extends Observable implements IOxiObserver, Runnable {
	public static byte[] dataL;
	public static Camera camL;
	private static Thread thread;
	private static boolean nextdata = false;
	private static boolean cameraSet = false;
	private static Camera.Size size = null;

	private boolean isStop = true, exit = false;
	private HrvControl hrvControl;

	/* Callback for cam data */
	public static Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		// called whenever a new frame is generated
		public void onPreviewFrame(byte[] data, Camera cam) {
			// The preview size is read once from the first frame; if that throws, it is retried on
			// the next frame, and run skips frames until it succeeds.
			if (!cameraSet) {
				try {
					size = cam.getParameters().getPreviewSize();
					cameraSet = true;
				} catch (Exception e) {

				}
			}
			// The frame is copied before its buffer is handed back with addCallbackBuffer, because
			// the camera may refill that buffer.
			dataL = data.clone();
			camL = cam;
			nextdata = true;
			cam.addCallbackBuffer(data);

		}
	};

	/* constructor */
	public WakerOxiCam() {
		setExit(false);
		setStop(true);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void oxiStop() {
		if (!isStop()) {
			setStop(true);
			hrvControl.hrvStop();
		}
	}

	@Override
	public void oxiExit() {
		setExit(true);
		hrvControl.hrvExit();
		try {
			thread.join(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void oxiStart() {
		if (isStop()) {
			setStop(false);
			hrvControl.hrvStart();
		}

	}

	public void addOxiObserver(OxiResponseHandler oxiResponseHandler) {
		this.addObserver(oxiResponseHandler);
	}

	@Override
	public void addListener(HrvControl hrvControl) {
		this.hrvControl = hrvControl;
	}

	/* run Method */
	public void run() {

		while (!isExit()) {
			// While stopped the loop sleeps a full second, so oxiStart can take up to a second to
			// take effect.
			if (isStop()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!isStop()) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Polled every 2 ms; a frame that arrives before the previous one is processed
				// simply overwrites dataL, so frames can be skipped.
				if (nextdata && cameraSet) {
					nextdata = false;
					int width, height;
					int pixel, a;
					int subsize;
					if (dataL == null)
						throw new NullPointerException();
					if (size == null)
						throw new NullPointerException();
					width = size.width;
					height = size.height;
					long avg = 0;
					subsize = 0;
					// average brightness over every 5th pixel of the luminance plane
					for (int y = 1; y < height; y += 5) {
						for (int x = 1; x < width; x += 5) {
							pixel = dataL[y * width + x];
							pixel &= 0xff;
							// Packing as opaque gray ARGB makes the int negative, and negating it
							// makes each term positive: pixel 0 adds 16777216 and pixel 255 adds
							// 1, so the sum falls as brightness rises.
							a = (255 << 24) | (pixel << 16) | (pixel << 8)
									| pixel;
							avg += a * -1;

							subsize++;
						}
					}
					// For 640x480 the grid is 128 by 96, or 12288 samples; a width or height of 1
					// or less leaves subsize at 0 and the division throws.
					int AVG = (int) (avg / subsize);

					OxiBtData oxiBtData = new OxiBtData();
					oxiBtData.ad = AVG;
					setChanged();
					notifyObservers(oxiBtData);
				}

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
	public void updateRR(int rr, int hr) {
	      // Intencionally empty
	}
}
