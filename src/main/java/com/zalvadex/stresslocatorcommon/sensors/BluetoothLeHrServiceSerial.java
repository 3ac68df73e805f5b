/*
 * Runs as an Android service that scans for Bluetooth LE devices, connects to one over GATT, turns
 * on notifications for a heart-rate measurement characteristic or a serial characteristic, and
 * rebroadcasts every value it receives as an intent. Control starts in onStartCommand, which calls
 * initialize and starts a scan; a scan hit calls connect, the GATT callback starts service
 * discovery on connection, and onServicesDiscovered stops the scan and enables notifications.
 * Incoming values flow through broadcastUpdate, which parses heart-rate packets or renders other
 * bytes as text. The fields btAdapter, btGatt and characteristic are shared by the scan callbacks,
 * the GATT callback and the public methods, and close() resets btGatt to null. Clients bind
 * through LocalBinder, and unbinding closes the connection.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.zalvadex.stresslocatorcommon.utils.Log;
import com.lanteren.smartgattlib.Characteristic;

import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class BluetoothLeHrServiceSerial extends Service {
	/**
	 * Receivers must register for these exact strings; only ACTION_DATA_AVAILABLE carries data,
	 * the others are sent with no extras.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_HR_FOUND = "com.example.bluetooth.le.ACTION_GATT_HR_FOUND";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

	/**
	 * Holds an int heart rate for heart-rate characteristics, or a String for any other
	 * characteristic; it is absent when that other characteristic has an empty or null value.
	 */
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	/**
	 * Compared with characteristic UUIDs in broadcastUpdate and setCharacteristicNotification to
	 * pick heart-rate parsing and the descriptor write.
	 */
	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID
			.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);

	/**
	 * RR_DATA is broadcast on its own intent; despite its name, the RR_DATA_INT extra is a
	 * semicolon-separated String and may be empty.
	 */
	public final static String RR_DATA = "com.example.bluetooth.le.RR_DATA";
	public static final String RR_DATA_INT = "com.example.bluetooth.le.RR_DATA_INT";

	private BluetoothManager btManager;
	private BluetoothAdapter btAdapter;
	private BluetoothGatt btGatt;
	private String deviceAddress;
	/**
	 * Set only when the serial characteristic is found during discovery; write() does nothing
	 * until then.
	 */
	public BluetoothGattCharacteristic characteristic = null;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Receives the events of the btGatt created in connect(); every outcome is turned into a
	 * broadcast.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			// Discovery is started through the btGatt field rather than the gatt argument, and its
			// result arrives in onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = ACTION_GATT_CONNECTED;
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(intentAction);
				Logger.logInfo("BTLE: Connected to GATT server.");
				Logger.logInfo("BTLE: Attempting to start service discovery:"
						+ btGatt.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_GATT_DISCONNECTED;
				mConnectionState = STATE_DISCONNECTED;
				Logger.logInfo("BTLE: Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			}
		}

		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
				// Returns null when btGatt is null, after a close() that raced with discovery; there
				// is nothing left to set up then.
				List<BluetoothGattService> services = getSupportedGattServices();
				if (services == null)
					return;
				// Each service is tested against both the heart-rate and the serial UUID, so a
				// device that exposes both gets notifications on both and sends
				// ACTION_GATT_HR_FOUND twice.
				for (BluetoothGattService service : services) {
					Logger.logInfo("BTLE: services = " + service.getUuid());
					if (com.lanteren.smartgattlib.Service.HEART_RATE.equals(service.getUuid())) {
						Logger.logInfo("BTLE: found HR ");
						List<BluetoothGattCharacteristic> characteristics = service
								.getCharacteristics();
						for (BluetoothGattCharacteristic characteristic : characteristics) {
							UUID characteristicUuid = characteristic.getUuid();
							if (Characteristic.HEART_RATE_MEASUREMENT
									.equals(characteristicUuid)) {
								Logger.logInfo("BTLE: setCharacteristicNotification");
								// The scan is stopped here because each scan hit calls connect(),
								// which would close this connection and replace it.
								stopScan();
								setCharacteristicNotification(characteristic,
										true);
								broadcastUpdate(ACTION_GATT_HR_FOUND);
								Logger.logInfo("BTLE: CONNECTED");
							}

						}
					}

					UUID uuidSerial = UUID
							.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
					if (uuidSerial.equals(service.getUuid())) {
						Logger.logInfo("BTLE: found serial terminal");
						List<BluetoothGattCharacteristic> characteristics = service
								.getCharacteristics();
						for (BluetoothGattCharacteristic characteristic : characteristics) {
							UUID characteristicUuid = characteristic.getUuid();
							UUID uuidSerialTag = UUID
									.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
							if (uuidSerialTag.equals(characteristicUuid)) {
								Logger.logInfo("BTLE: setCharacteristicNotification Serial Tag");
								stopScan();
								setCharacteristicNotification(characteristic,
										true);
								// Outer.this is needed because the loop variable shadows the
								// field; write() sends to whatever is stored here.
								BluetoothLeHrServiceSerial.this.characteristic = characteristic;
								broadcastUpdate(ACTION_GATT_HR_FOUND);
								Logger.logInfo("BTLE: CONNECTED");
								// Sends the single byte of "i" as soon as notifications are
								// enabled.
								write("i");
							}

						}
					}

				}
			} else {
				// A failed discovery is only logged; nothing retries it.
				Logger.logWarning("BTLE: onServicesDiscovered received: "
						+ status);
			}
		}

		@Override
		// Result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Logger.logInfo("BTLE: onCharacteristicRead");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Read results go through the same parsing and broadcast as notifications.
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
	};

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service instance through
		 * the binder.
		 */
		BluetoothLeHrServiceSerial getService() {
			return BluetoothLeHrServiceSerial.this;
		}
	}

	@Override
	public void onCreate() {
		Log.i("STLOC-", "Service onCreated");
		super.onCreate();
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * getBytes() uses the platform default charset.
	 */
	public void write(String data) {
		write(data.getBytes());
	}

	/**
	 * The write is only queued here; GATT completes it later.
	 */
	public void write(byte[] data) {
		if (characteristic != null) {
			characteristic.setValue(data);
			btGatt.writeCharacteristic(characteristic);
			Logger.logInfo("BTLE: write");
		} else {
			Logger.logInfo("BTLE: not write");
		}
	}

	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			// The flags byte (value[0]): bit 0 = 16-bit heart rate, bit 3 = energy expended present.
			int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			int format = -1;
			// Bit 0 of the flags chooses the width of the rate, read little-endian at offset 1.
			// With flags 0x00 and bytes [0x00, 0x48] the rate is 72; with flags 0x01 and bytes
			// [0x01, 0x2C, 0x01] it is 300.
			if ((flag & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
			}
			int hr = characteristic.getIntValue(format, 1);
			intent.putExtra(EXTRA_DATA, hr);

			// The rate's format variable is reused as UINT16 to read the RR values.
			format = BluetoothGattCharacteristic.FORMAT_UINT16;
			final byte[] data = characteristic.getValue();

			// Dereferences data without a null check, so a characteristic with no value
			// throws here.
			final StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < data.length; i++)
				stringBuffer.append(String.format("%d;", data[i]));

			// RR intervals follow the heart rate value as 16-bit pairs
			String dataRR = "";
			// Reads 16-bit values after the heart rate and energy expended fields while at least two
			// bytes remain; for a 6-byte packet with an 8-bit rate that is offsets 2 and 4, giving "a;b".
			int first = ((flag & 0x01) != 0 ? 3 : 2) + ((flag & 0x08) != 0 ? 2 : 0);
			for (int offset = first; (offset + 1) < data.length; offset += 2) {

				// Each value goes into the string unchanged, with no unit conversion. With flags
				// 0x09 the first offset is 3 + 2 = 5.
				long rr = characteristic.getIntValue(format, offset);
				if (offset == first) {
					dataRR = dataRR + rr;
				} else {
					dataRR = dataRR + ";" + rr;
				}
			}
			// The RR intent goes out before the main intent, even when no RR values were present.
			Intent rrIntent = new Intent(RR_DATA);
			rrIntent.putExtra(RR_DATA_INT, dataRR);
			sendBroadcast(rrIntent);
		} else {
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(
						data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%c", byteChar & 0xff));
				Logger.logInfo("BTLE: read " + stringBuilder.toString());

				// The extra joins the bytes decoded with the default charset, a newline, and the
				// per-byte char rendering.
				intent.putExtra(EXTRA_DATA, new String(data) + "\n"
						+ stringBuilder.toString());
			}
		}
		// Sent even when no extra was added, so receivers must expect EXTRA_DATA to be missing.
		sendBroadcast(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// close() closes the connection when the last client unbinds.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * The manager is fetched once, but the adapter is fetched again on every call. A disabled
	 * adapter returns false, and onStartCommand then starts no scan and no timer.
	 */
	public boolean initialize() {
		if (btManager == null) {
			btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			Logger.logInfo("BTLE: manager init");
			if (btManager == null) {
				Logger.logSevere("BTLE: Unable to initialize BluetoothManager.");
				return false;
			}
		}

		btAdapter = btManager.getAdapter();
		if (btAdapter == null) {
			Logger.logSevere("BTLE: Unable to obtain a BluetoothAdapter.");
			return false;
		} else if (!btAdapter.isEnabled()) {
			Logger.logInfo("BTLE: adapter not enabled");
			return false;
		}
		Logger.logInfo("BTLE: adapter init");
		return true;
	}

	/**
	 * Requires initialize() to have set btAdapter. The reuse branch returns whatever
	 * btGatt.connect() returns, while the new-connection branch returns true once connectGatt has
	 * been issued; the real result comes later through the callback.
	 */
	public boolean connect(final String address) {
		if (btAdapter == null || address == null) {
			Logger.logWarning("BTLE: BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		if (deviceAddress != null && address.equals(deviceAddress)
				&& btGatt != null) {
			Logger.logDebug("BTLE: Trying to use an existing btGatt for connection.");
			if (btGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = btAdapter.getRemoteDevice(address);
		if (device == null) {
			Logger.logWarning("BTLE: Device not found.  Unable to connect.");
			return false;
		}

		// A connection to another device is closed before it is replaced. autoConnect false makes
		// a direct connection attempt; the result arrives later in onConnectionStateChange.
		close();
		btGatt = device.connectGatt(this, false, mGattCallback);
		Logger.logDebug("BTLE: Trying to create a new connection.");
		// Recorded so that a repeat connect to the same address takes the reuse path while btGatt
		// is still open.
		deviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Keeps btGatt; the disconnection is reported through onConnectionStateChange, and close() is
	 * still needed to release it.
	 */
	public void disconnect() {
		if (btAdapter == null || btGatt == null) {
			Logger.logWarning("BTLE: BluetoothAdapter not initialized");
			return;
		}
		btGatt.disconnect();
	}

	/**
	 * Setting btGatt to null makes disconnect, read and notification calls return early, and makes
	 * the next connect create a new GATT; calling it twice is harmless.
	 */
	public void close() {
		if (btGatt != null) {
			Logger.logWarning("BTLE: close()");
			btGatt.close();
			btGatt = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logWarning("BTLE: onDestroy()");
		// A scan still running would go on connecting devices for this destroyed service.
		stopScan();
		disconnect();
		close();
	}

	/**
	 * Typed Object so one field can hold the legacy LeScanCallback; it is cast back where used.
	 * lscanCallback holds the API 21 callback the same way.
	 */
	private Object scanCallback = null;

	@TargetApi(21)
	private void stopScan() {
		Logger.logInfo("BTLE: stop scan ");
		if (btAdapter != null) {
			try {
				if (Environment.isLollipopOrGreater()) {
					if (btAdapter.getBluetoothLeScanner() != null
							&& lscanCallback != null)
						btAdapter.getBluetoothLeScanner().stopScan(
								(ScanCallback) lscanCallback);
				} else {
					if (scanCallback != null) {
						btAdapter
								.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
					}
				}
			} catch (Exception e) {
				Logger.logSevere(e);
			}
		}
	}

	@Override
	@TargetApi(18)
	public int onStartCommand(Intent intent, int flags, int startId) {

		Logger.logInfo("BTLE: onStartCommand()");
		if (initialize()) {
			if (Environment.isLollipopOrGreater()) {
				lolipopScanner();
			} else {
				scanCallback = new BluetoothAdapter.LeScanCallback() {

					@Override
					public void onLeScan(BluetoothDevice device, int rssi,
							byte[] scanRecord) {
						Logger.logInfo("BTLE: BT found device " + device + ", "
								+ device.getName());
						// The legacy scan connects only to devices whose advertised name equals
						// this literal; all others are just logged.
						if ("HC-08".equals(device.getName())) {
							connect(device.getAddress());
						}
					}

				};
				boolean t = btAdapter
						.startLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
				Logger.logInfo("BTLE: start scan " + t);
			}
			Handler h = new Handler();
			h.removeCallbacks(stopScanRunnable);
			// 5 * 60 * 1000 = 300000 ms, so the scan is stopped five minutes after it starts
			// unless discovery stops it first.
			h.postDelayed(stopScanRunnable, 5 * 60 * 1000);
		}
		return Service.START_STICKY;
	}

	private Object lscanCallback = null;

	@TargetApi(21)
	private boolean lolipopScanner() {
		if (btAdapter.getBluetoothLeScanner() != null) {

			lscanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);
					Logger.logInfo("BTLE: scan result " + result.getDevice());
					// Unlike the legacy path, every scan result is connected with no name filter,
					// so the last device seen replaces btGatt (connect closes the one before).
					connect(result.getDevice().getAddress());
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					Logger.logInfo("BTLE: start failed " + errorCode);
				}

			};

			btAdapter.getBluetoothLeScanner().startScan(
					(ScanCallback) lscanCallback);
			return true;
		}
		return false;
	}

	/**
	 * The result arrives in onCharacteristicRead and is then broadcast as ACTION_DATA_AVAILABLE.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (btAdapter == null || btGatt == null) {
			Logger.logWarning("BTLE: BluetoothAdapter not initialized");
			return;
		}
		btGatt.readCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (btAdapter == null || btGatt == null) {
			Logger.logWarning("BTLE: BluetoothAdapter not initialized");
			return;
		}
		btGatt.setCharacteristicNotification(characteristic, enabled);
		// Only the heart-rate characteristic also gets its client configuration descriptor
		// written, which turns notifications on at the device; for any other characteristic
		// notifications are only enabled locally.
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID
							.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			btGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Returns null before any connect and after close(), so callers must check.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (btGatt == null)
			return null;

		return btGatt.getServices();
	}

	private Runnable stopScanRunnable = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	/**
	 * On API levels below 18 (JELLY_BEAN_MR2), start and stop silently do nothing.
	 */
	public static void start(Context context) {
		if (Environment.isJellyBean43OrGreater()) {
			Logger.logInfo("BTLE: start()");
			Intent i = new Intent(context, BluetoothLeHrServiceSerial.class);
			context.startService(i);
		}
	}

	public static void stop(Context context) {
		if (Environment.isJellyBean43OrGreater()) {
			Logger.logInfo("BTLE: stop()");
			Intent i = new Intent(context, BluetoothLeHrServiceSerial.class);
			context.stopService(i);
		}
	}
}
