// Stand-in for the HxM belt SDK's Bluetooth client (the SDK is not served; the belt is a device):
// opens a serial (SPP) RFCOMM link to the paired belt on its own thread and tells the connected
// listeners when it is up.
package zephyr.android.HxMBT;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTClient {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;
	private final CopyOnWriteArrayList<ConnectedListener<BTClient>> listeners = new CopyOnWriteArrayList<ConnectedListener<BTClient>>();
	private BluetoothSocket socket;
	private InputStream comms;

	public BTClient(BluetoothDevice device) {
		this.device = device;
	}

	public void addConnectedEventListener(ConnectedListener<BTClient> listener) {
		listeners.add(listener);
	}

	/** Connects in the background; the listeners are called once the link is open. */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					comms = socket.getInputStream();
				} catch (IOException | SecurityException e) {
					Log.d("STLOC-BT", "HxM connect failed: " + e.getMessage());
					return;
				}
				for (ConnectedListener<BTClient> l : listeners) {
					l.Connected(new ConnectedEvent<BTClient>(BTClient.this));
				}
			}
		}).start();
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public InputStream getComms() {
		return comms;
	}

	public void Close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Log.d("STLOC-BT", "HxM close: " + e.getMessage());
		}
	}
}
