/*
 * Creates an RFCOMM socket to a Bluetooth device for the service UUID defined in
 * BluetoothConnectionManager, trying an insecure socket first and falling back to a secure one if
 * that throws; an IOException from the fallback reaches the caller. The returned socket is not yet
 * connected.
 */
package com.zalvadex.stresslocator.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.zalvadex.stresslocator.control.sensors.BluetoothConnectionManager;

import java.io.IOException;

public class Api10Adapter {
	private static final String TAG = Api10Adapter.class.getSimpleName();
	
	public BluetoothSocket getBluetoothSocket(BluetoothDevice device) throws IOException {
		BluetoothSocket mbs;
		try {
			mbs = device.createInsecureRfcommSocketToServiceRecord(BluetoothConnectionManager.MY_TRACKS_UUID);
		} catch (IOException e) {
			Log.d(TAG, "Unable to create insecure connection", e);
			mbs = device.createRfcommSocketToServiceRecord(BluetoothConnectionManager.MY_TRACKS_UUID);
		}
		return mbs;
	}

}
