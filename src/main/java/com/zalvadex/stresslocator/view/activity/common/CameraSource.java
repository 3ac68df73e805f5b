/*
 * Opens a device camera and feeds its preview frames to WakerOxiCam.previewCallback for the oxi
 * observer. cameraStart does the work on a background AsyncTask: it turns on the torch where
 * supported, picks the smallest preview size, sets NV21 and starts a preview that fills one queued
 * buffer. cameraStop first waits on the cameraStarting flag for a start still in progress, then
 * stops the observer and stops and releases the camera. Both methods share the camera field and
 * that flag.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiCam;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;

public class CameraSource {

	private SurfaceHolder previewHolder = null;
	private SurfaceView preview = null;
	private Activity activity;
	private Camera camera;
	private IOxiObserver cameraOxi;
	private Object cameraId;
	/**
	 * It is volatile because the background task writes it and the thread calling cameraStop polls
	 * it.
	 */
	private volatile boolean cameraStarting = false;

	public CameraSource(IOxiObserver cameraOxi, Activity activity) {
		this.activity = activity;
		this.cameraOxi = cameraOxi;
		preview = (SurfaceView) activity.findViewById(R.id.surfaceView1);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public synchronized void cameraStart() {

		// cameraStop polls this flag so that it does not miss a camera that is still being opened
		// or configured; it is set before the task is scheduled, so a stop right after a start
		// waits for it.
		cameraStarting = true;

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... args) {

				Camera.Parameters p = null;
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera camera = null;
				Camera.Size s = null;
				int numberOfCameras = Camera.getNumberOfCameras();
				// Uses the first camera index that opens. A RuntimeException from Camera.open is
				// logged and the next index is tried.
				for (int camIdx = 0; camIdx < numberOfCameras; ++camIdx) {
					Camera.getCameraInfo(camIdx, cameraInfo);

					Log.d("STLOC-CAMERA", "camIdx = " + camIdx);

					try {
						camera = Camera.open(camIdx);
					} catch (RuntimeException e) {
						Log.e("STLOC-CAMERA", "Camera failed to open: " + e.getLocalizedMessage());
					}

					if (camera != null)
						break;
				}

				if (camera == null) {
					Log.d("STLOC-CAMERA", "No Camera available");
					cameraStarting = false;
					return null;
				}
				CameraSource.this.camera = camera;
				Log.d("STLOC-CAMERA", "camera = " + camera);

				try {
					// A torch failure is logged and ignored, so devices without a flash still get
					// a preview.
					Camera.Parameters par = CameraSource.this.camera.getParameters();
					par.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					CameraSource.this.camera.setParameters(par);
				} catch (Exception e) {
					Log.d("STLOC-CAMERA", "No Flash available");
				}

				try {
					p = CameraSource.this.camera.getParameters();
					// If the supported-size list is empty, s stays null and the resulting
					// exception is caught and logged below, leaving the camera's own size and
					// format in place.
					s = getSmallestPreviewSize(p);
					p.setPreviewSize(s.width, s.height);

			        Log.d("STLOC-CAMERA", "Using width=" + s.width + " height=" + s.height);
					
					p.setPreviewFormat(ImageFormat.NV21);
					CameraSource.this.camera.setParameters(p);
				} catch (Exception e) {
					Log.d("STLOC-CAMERA", "(1)" + e.toString() + "s=" + s + ",p=" + p + ",c=" + CameraSource.this.camera);
				}

				try {
					Camera.Parameters params = CameraSource.this.camera.getParameters();

					// The buffer size comes from the format and size read back from the camera, so
					// it matches even if the settings above were rejected. For a 176×144 NV21
					// preview, 12 bits per pixel give 176 × 144 × 12 / 8 = 38016 bytes.
					int imgformat = params.getPreviewFormat();

					int bitsperpixel = ImageFormat.getBitsPerPixel(imgformat);

					System.out.println("bits/pix" + bitsperpixel);

					Camera.Size camerasize = params.getPreviewSize();

					int frame_size = ((camerasize.width * camerasize.height) * bitsperpixel) / 8;

					System.out.println("size" + frame_size);

					System.out.println("1");

					CameraSource.this.camera.setPreviewDisplay(previewHolder);
					CameraSource.this.camera.setDisplayOrientation(90);
					// With the buffered callback, the camera fills only buffers handed to
					// addCallbackBuffer, and this method queues one.
					CameraSource.this.camera.setPreviewCallbackWithBuffer(WakerOxiCam.previewCallback);

					byte[] frame = new byte[frame_size];

					CameraSource.this.camera.addCallbackBuffer(frame);

					System.out.println("2");

					CameraSource.this.camera.startPreview();

					cameraStarting = false;
				} catch (Exception ioe) {
				}
				
				cameraStarting = false;
				
				
				return null;
			}
		}.execute();
	}

	public synchronized void cameraStop() {
		
		// wait up to about 3 s for a pending camera start to finish
		int counter = 300;
		while((counter > 0) && cameraStarting) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			counter--;
		}
		
		
		// This runs even when the wait timed out. Clearing the camera field makes a repeated stop
		// skip the release.
		try {
			cameraOxi.oxiStop();
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Ranks sizes by width plus height. On a tie the first listed size wins because the comparison
	 * is strict, and an empty list returns null.
	 */
	private static Camera.Size getSmallestPreviewSize(Camera.Parameters parameters) {
		Camera.Size result = null;
		int min_size = Integer.MAX_VALUE;
		for (final Camera.Size size : parameters.getSupportedPreviewSizes()) {
			Log.d("STLOC-CAMERA", "w:" + size.width + "h:" + size.height);
			if ((size.width + size.height) < min_size) {
				min_size = (size.width + size.height);
				result = size;
			}
		}
		return result;
	}

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

}
