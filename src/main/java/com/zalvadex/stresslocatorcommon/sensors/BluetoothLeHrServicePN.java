/*
 * Finds a Bluetooth heart-rate sensor or pulse oximeter, connects to it and rebroadcasts its
 * readings as intents while running as a sticky started service. onStartCommand queues the last
 * used address and starts an LE scan or classic discovery. Each found address is queued and handed
 * to connect, which opens one GATT connection at a time. The GATT callback then subscribes to a
 * heart-rate or BERRY characteristic, opens an RFCOMM socket for a named oximeter, or drops the
 * device and tries the next one. Readings flow through broadcastUpdate or readFromSocket, both of
 * which refresh lastDataTimestamp, while runnables on the main handler watch for silence, slow
 * service discovery and a scan that finds nothing.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.zalvadex.stresslocatorcommon.model.OximeterData.DataParser;
import com.zalvadex.stresslocatorcommon.model.OximeterData.PackageParser;
import com.lanteren.smartgattlib.Characteristic;
import com.lanteren.smartgattlib.Service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements the parser listener so that the PackageParser built for BERRY data calls back into
 * this service.
 */
@TargetApi(18)
public class BluetoothLeHrServicePN extends LoggingService implements PackageParser.OnDataChangeListener{


    private int mConnectionState = STATE_DISCONNECTED;


    /**
     * Created only when the BERRY receive characteristic is found; onDestroy treats a non-null
     * value as the sign that BERRY notifications must be switched off.
     */
    private DataParser dataParser;
    /**
     * Created lazily on the first package delivered by dataParser and reused for every later
     * package.
     */
    private PackageParser packageParser;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public static final int BERRY_MESSAGE_OXIMETER_PARAMS = 0x7d3;
    public static final int BERRY_MESSAGE_OXIMETER_WAVE = 0x7d4;

    /**
     * The service and receive UUIDs are matched in onServicesDiscovered and broadcastUpdate to
     * route oximeter data away from the heart-rate decoding.
     */
    public final static UUID BERRY_UUID_SERVICE_DATA = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public final static UUID BERRY_UUID_CHARACTER_RECEIVE = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public final static UUID BERRY_UUID_MODIFY_BT_NAME = UUID.fromString("00005343-0000-1000-8000-00805F9B34FB");
    public final static UUID BERRY_UUID_CLIENT_CHARACTER_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Selects flag-based heart-rate decoding in broadcastUpdate and the descriptor write in
     * setCharacteristicNotification.
     */
    public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
    private BluetoothAdapter btAdapter;
    /**
     * A non-null socket marks the oximeter path: hasOximeter, the poll rate and dataCheck's
     * background reads all depend on it.
     */
    private BluetoothSocket btSocket;
    /**
     * At most one GATT connection is held; connect opens a new one only while this is null, and
     * disconnectGatt sets it back to null.
     */
    private BluetoothGatt btGatt;
    private BluetoothManager btManager;
    /**
     * Queue of addresses still to try. It is recreated on each onStartCommand and is touched only
     * through the synchronized helpers.
     */
    private List<String> devices;

    /**
     * Created in onCreate, so every posted runnable runs on the thread that created the service.
     */
    private Handler handler;

    private static final int DATA_POLL_RATE = 10 * 1000; // 10s
    private static final int DATA_POLL_RATE_OXIMETER = 1000; // 1s


    /**
     * Written by broadcastUpdate and readFromSocket on each reading and read by dataCheck to
     * measure how long no data has arrived.
     */
    private long lastDataTimestamp = System.currentTimeMillis();

    /**
     * True from the start of a scan until stopScan; scanTimeoutRunnable acts only while it is set.
     */
    private boolean scanning = false;

    private boolean hasOximeter() {
        return btSocket != null;
    }

    /**
     * The subscribed heart-rate measurement characteristic, which dataCheck reads explicitly when
     * notifications go quiet.
     */
    private BluetoothGattCharacteristic characteristic = null;

    /**
     * Kept so that onDestroy can disable notifications on the BERRY receive characteristic.
     */
    private BluetoothGattCharacteristic spo2Characteristics;

    /**
     * Watchdog and poll loop in one: it reads the oximeter socket, reschedules itself, and
     * escalates from a manual read to a full restart as the silence grows.
     */
    private Runnable dataCheck = new Runnable() {

        @Override
        public void run() {

            // Milliseconds since the last reading; for example, a reading 20000 ms ago gives old =
            // 20000.
            final long old = System.currentTimeMillis() - lastDataTimestamp;

            // The read runs on an AsyncTask because readFromSocket blocks in InputStream.read
            // until a full packet or the end of the stream.
            if (btSocket != null)
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        readFromSocket(btSocket);
                        return null;
                    }
                }.execute();

            // Removing before posting keeps a single pending copy. The delay is 1000 ms once a
            // socket exists and 10000 ms otherwise.
            handler.removeCallbacks(this);
            handler.postDelayed(this, hasOximeter() ? DATA_POLL_RATE_OXIMETER : DATA_POLL_RATE);

            // For example, old = 20000 falls in the window and triggers a manual read, while old =
            // 130000 goes to the restart branch.
            if (old > 15000 && old <= 120000) {
                Logger.logInfo("BTLE HR data check no data");
                if (characteristic != null) {
                    readCharacteristic(characteristic);
                }
            } else if (old > 120000) {
                Logger.logInfo("BTLE HR no data " + old + " last TS " + lastDataTimestamp);
                // Cancels the copy just posted above, so the stopping instance does not keep
                // polling.
                handler.removeCallbacks(this);
                restart();
            }
        }
    };

    /**
     * Only logs the new SpO2 value; nothing is broadcast from this callback.
     */
    @Override
    public void onSpO2ParamsChanged() {
        Logger.logInfo("BTLE: SPO2 " + packageParser.getOxiParams().getSpo2());

    }

    @Override
    public void onSpO2WaveChanged(long wave) {
    }

    /**
     * stopSelf runs first; the posted start runs later on the handler and creates a fresh service
     * through start, which checks the settings again.
     */
    private void restart() {
        stopSelf();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("BTLE HR old data restarting service");
                BluetoothLeHrServicePN.start(getApplicationContext());
            }
        });
    }

    /**
     * Posted 30 s after a GATT connection; if discovery has not produced a usable characteristic
     * by then, it drops the device and tries the next queued address.
     */
    private Runnable discoveryFinishedCheck = new Runnable() {

        @Override
        public void run() {
            Logger.logInfo("BTLE discovery timeout");
            disconnectGatt();
            connect();
        }

    };


    /**
     * Callbacks for the single btGatt connection; they decide whether the current device is kept
     * or abandoned for the next queued address.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.logInfo("BTLE: Connected to GATT server: " + printDev(gatt.getDevice()));

                // discoverServices only starts discovery; the outcome arrives later in
                // onServicesDiscovered.
                Logger.logInfo("BTLE: Attempting to start service discovery:" +
                        btGatt.discoverServices());
                Logger.logInfo("BTLE scheduling discovery timeout check");

                // Cancelled in onServicesDiscovered once a usable service is found or the device
                // is rejected.
                handler.postDelayed(discoveryFinishedCheck, 30 * 1000);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.logInfo("BTLE: GATT disconnected: " + printDev(gatt.getDevice()));

                // The name test is case-insensitive: "BerryMed 1" passes through startsWith, and
                // "Pulse Oximeter" through the equals test after toLowerCase.
                if(gatt.getDevice().getName()!=null && ("stresslocator".equals(gatt.getDevice().getName().toLowerCase())|| gatt.getDevice().getName().toLowerCase().startsWith("berrymed")|| gatt.getDevice().getName().toLowerCase().equals("pulse oximeter"))){
                    Logger.logInfo("BTLE: Found Oximeter");
                    UUID SPP_UUID = UUID
                            .fromString("00001101-0000-1000-8000-00805F9B34FB");

                    try {
                        // The socket is only created here, not connected; readFromSocket calls
                        // connect on a later dataCheck run when isConnected reports false.
                        btSocket = gatt.getDevice().createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                        SharedApplicationContext.getSettings().setLastBtleDeviceAddress(gatt.getDevice().getAddress());

                        Logger.logInfo("BTLE: Oximeter connected");

                        // Polling restarts after 1 s, and because btSocket is now set, hasOximeter
                        // keeps every later run at the 1 s rate.
                        handler.removeCallbacks(dataCheck);
                        handler.postDelayed(dataCheck, DATA_POLL_RATE_OXIMETER);
                        stopScan();
                    } catch (IOException e) {
                        Logger.logSevere(e);
                    }

                } else {
                    // Any other disconnect drops the GATT object and tries the next queued
                    // address; with an empty queue, connect just returns false.
                    disconnectGatt();
                    connect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged here; the pending discoveryFinishedCheck later
            // disconnects and moves on to the next device.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> gattServices = getSupportedGattServices();
                // null once the connection was closed while discovery ran
                if (gattServices == null)
                    return;
                for (BluetoothGattService gattService : gattServices) {
                    if (gattService.getUuid().equals(Service.HEART_RATE)) {

                        Logger.logInfo("BTLE: has HR service: " + printDev(gatt.getDevice()));

                        List<BluetoothGattCharacteristic> gattCharacteristics =
                                gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {


                            UUID uuid = gattCharacteristic.getUuid();
                            if (Characteristic.HEART_RATE_MEASUREMENT.equals(uuid)) {

                                Logger.logInfo("BTLE: has HR characteristic: " + printDev(gatt.getDevice()));
                                // The discovery timeout is cancelled before the device is
                                // committed, so it cannot tear down the connection that is now in
                                // use.
                                handler.removeCallbacks(discoveryFinishedCheck);
                                SharedApplicationContext.getSettings().setLastBtleDeviceAddress(gatt.getDevice().getAddress());

                                // Subscribes, stores the characteristic for watchdog reads and
                                // polls after 1 s; with no socket, later runs fall back to the 10
                                // s rate.
                                setCharacteristicNotification(gattCharacteristic, true);
                                characteristic = gattCharacteristic;
                                handler.removeCallbacks(dataCheck);
                                handler.postDelayed(dataCheck, DATA_POLL_RATE_OXIMETER);
                                // stopScan clears the device queue and halts scanning, so later
                                // scan results are not connected.
                                stopScan();
                                return;
                            }
                        }
                    } else if(gattService.getUuid().equals(BERRY_UUID_SERVICE_DATA)){
                        Logger.logInfo("BTLE: found BERRY service ");
                        List<BluetoothGattCharacteristic> gattCharacteristics =
                                gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                            UUID uuid = gattCharacteristic.getUuid();
                            // A BERRY receive characteristic returns like the HR branch, skipping
                            // the "no HR service" teardown.
                            if (uuid.equals(BERRY_UUID_CHARACTER_RECEIVE)) {
                                spo2Characteristics = gattCharacteristic;
                                SharedApplicationContext.getSettings().setLastBtleDeviceAddress(gatt.getDevice().getAddress());

                                // Bytes are decoded with the BCI protocol; each complete package
                                // is passed to the lazily created PackageParser, whose callbacks
                                // land in this service.
                                dataParser = new DataParser(DataParser.Protocol.BCI, new DataParser.onPackageReceivedListener() {
                                    @Override
                                    public void onPackageReceived(int[] dat) {
                                        if (packageParser == null) {
                                            packageParser = new PackageParser(BluetoothLeHrServicePN.this);
                                        }
                                        packageParser.parse(dat);
                                    }
                                });
                                // The parser is started before notifications are enabled, so the
                                // first notified bytes have a running parser.
                                dataParser.start();
                                setCharacteristicNotification(gattCharacteristic, true);
                                Logger.logInfo("BTLE: found BERRY DATA characteristics");
                                handler.removeCallbacks(discoveryFinishedCheck);
                                return;
                            }
                        }
                    }
                }
                // Reached when neither service matched, or when a matched service lacked the
                // expected characteristic.
                Logger.logInfo("BTLE: no HR service found: " + printDev(gatt.getDevice()));
                Logger.logInfo("BTLE removing discovery timeout check");
                handler.removeCallbacks(discoveryFinishedCheck);
                disconnectGatt();
                connect();
            } else {
                Logger.logInfo("BTLE: onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Reads requested by the watchdog are decoded and broadcast the same way as
            // notifications.
            if (!changeLogged)
                Logger.logInfo("BTLE: onCharacteristicRead(), status=" + status);
            broadcastUpdate("ACTION_EXTRA_DATA_UPDATE", characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (!changeLogged)
                Logger.logInfo("BTLE: onCharacteristicChanged()");
            broadcastUpdate("ACTION_EXTRA_DATA_UPDATE", characteristic);
        }
    };

    /**
     * changeLogged stops the per-reading log lines once changeLoggedCounter passes 60;
     * onStartCommand resets both.
     */
    private boolean changeLogged = false;
    private int changeLoggedCounter = 0;

    public final static String ACTION_BT_UI_START = "com.urbandroid.sleep.ACTION_BT_UI_START";
    public final static String ACTION_BT_UI_END = "com.urbandroid.sleep.ACTION_BT_UI_END";
    public final static String ACTION_BT_UI_DEVICE = "com.urbandroid.sleep.ACTION_BT_UI_DEVICE";
    public final static String EXTRA_DEVICE = "device";


    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Decodes one characteristic value into a heart rate and broadcasts it when in range. It
     * always refreshes lastDataTimestamp, and it counts calls for the log throttle.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        int heartRate = -1;

        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // Special handling for the Heart Rate Measurement profile: the value format
            // is chosen from the flags byte.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            // The UINT16 or UINT8 choice follows bit 0 of the flags byte, and the value is read
            // from offset 1. For example, flags 0x10 select UINT8.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;

            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;

            }
            // Example: value bytes 0x00 0x48 have flags 0x00, so UINT8 is read at offset 1, giving
            // 72.
            heartRate = characteristic.getIntValue(format, 1);
            if (!changeLogged)
                Logger.logInfo("BTLE: HR " + heartRate);
            intent.putExtra("EXTRA_DATA_HR", heartRate);
        } else {
            // Data from the BERRY receive characteristic sets no heart rate here: its bytes go
            // to the oximeter parser of the charts screen. It does still refresh the timestamp below.
            if (characteristic.getUuid().equals(BERRY_UUID_CHARACTER_RECEIVE)){
                byte[] data = characteristic.getValue();
                final Intent spo2Intent = new Intent("com.example.bluetooth.le.ACTION_SPO2_DATA_AVAILABLE");
                spo2Intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data);
                sendBroadcast(spo2Intent);
            }else{
                try {
                    // Other characteristics are treated as decimal text: the bytes 0x37 0x32 read
                    // as "72", which parses to 72. The hex string is built only for the log line.
                    // Text such as "7a" throws; the exception is logged and heartRate stays -1.
                    final byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        final StringBuilder stringBuilder = new StringBuilder(data.length);
                        for (byte byteChar : data)
                            stringBuilder.append(String.format("%02X ", byteChar));
                        heartRate = Integer.parseInt(new String(data));
                        intent.putExtra("EXTRA_DATA_HR", heartRate);
                        if (!changeLogged)
                            Logger.logInfo("BTLE: HR " + new String(data) + "\n" + stringBuilder.toString());
                    }
                } catch (NumberFormatException e) {
                    Logger.logSevere(e);
                }
            }
        }

        // -1 means nothing was decoded, as on the BERRY path, so no heart-rate intent is sent
        // then; a decoded value outside HR_MIN..HR_MAX is dropped as well.
        if (heartRate == -1 || (heartRate < ExtraDataCollector.HR_MIN || heartRate > ExtraDataCollector.HR_MAX)) {
            // out-of-range heart rate is not broadcast
        } else {
            sendBroadcast(intent);
        }
        // Updated even when the reading was dropped or unparsable, so any traffic on the
        // characteristic keeps the watchdog from restarting.
        this.lastDataTimestamp = System.currentTimeMillis();

        // The counter passes 60 on the 61st update, and from then on the per-reading log lines are
        // suppressed.
        changeLoggedCounter++;
        if (changeLoggedCounter > 1 * 60)
            changeLogged = true;
    }

    /**
     * Lets a bound client in the same process reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        BluetoothLeHrServicePN getService() {
            return BluetoothLeHrServicePN.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the GATT connection on unbind leaves btGatt null, so a later connect call may
        // open a new one.
        disconnectGatt();
        return super.onUnbind(intent);
    }

    /**
     * Synchronized with connect so that a new connection is never opened while the old one is
     * being closed. disconnect, then close, then null frees the slot.
     */
    private synchronized void disconnectGatt() {
        if (btGatt != null) {
            btGatt.disconnect();
            btGatt.close();
            btGatt = null;
        }
    }


    /**
     * Returns false when the manager or adapter is missing or Bluetooth is off; onStartCommand
     * then stops the service with START_NOT_STICKY.
     */
    public boolean initialize() {
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        Logger.logInfo("BTLE: manager init");
        if (btManager == null) {
            Logger.logSevere("BTLE: Unable to initialize BluetoothManager.");
            return false;
        }

        btAdapter = btManager.getAdapter();
        if (btAdapter == null) {
            Logger.logSevere("BTLE: Unable to obtain a BluetoothAdapter.");
            return false;
        }


        if (!btAdapter.isEnabled()) {
            Logger.logInfo("BTLE: adapter not enabled");
            return false;
        }
        Logger.logInfo("BTLE: adapter init discovering " + btAdapter.isDiscovering() + " enabled " + btAdapter.isEnabled());
        return true;
    }

    /**
     * Returns true only when a new connection attempt was started. It returns false without an
     * adapter, while a connection exists, or when the queue is empty.
     */
    public synchronized boolean connect() {
        if (btAdapter == null) {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized or unspecified address");
            return false;
        }

        if (btGatt == null) {
            if (hasNextDevice(devices)) {
                // Addresses are taken oldest first, so the last used address queued in
                // onStartCommand is tried before any scan result.
                final BluetoothDevice device = btAdapter.getRemoteDevice(removeNextDevice(devices));

                // Tells listeners which device is being tried, using its address when it has no
                // name.
                Intent i = new Intent(ACTION_BT_UI_DEVICE);
                i.putExtra(EXTRA_DEVICE, device.getName() != null ? device.getName() : device.getAddress());
                sendBroadcast(i);

                // autoConnect false asks for a direct connection attempt; its result arrives in
                // mGattCallback.onConnectionStateChange.
                btGatt = device.connectGatt(this, false, mGattCallback);
                Logger.logDebug("BTLE: Trying to create a new Gatt connection: " + printDev(device));

                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler must exist before onStartCommand, because that method and all callbacks post
        // to it.
        handler = new Handler();
        sendBroadcast(new Intent(ACTION_BT_UI_START));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcast(new Intent(ACTION_BT_UI_END));
        // A scan still running would go on connecting devices for this destroyed service.
        stopScan();
        if (discoveryReceiver != null)
            try {
                unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                Logger.logSevere(e);
            }

        // Must run before disconnectGatt, because setCharacteristicNotification returns early once
        // btGatt is null.
        if (dataParser != null) {
            dataParser.stop();
            dataParser = null;
            setCharacteristicNotification(spo2Characteristics, false);
        }
        handler.removeCallbacks(dataCheck);
        characteristic = null;
        Logger.logWarning("BTLE: onDestroy()");
        disconnectGatt();
        // The socket is closed only when it reports connected, but it is set to null in every case
        // so hasOximeter turns false.
        if (btSocket != null && btSocket.isConnected()) {
            try {
                btSocket.close();
            } catch (IOException e) {
                Logger.logSevere(e);
            }
        }
        btSocket = null;
    }

    /**
     * Held as Object and cast where used: scanCallback holds the legacy LeScanCallback and
     * lscanCallback the newer ScanCallback.
     */
    private Object scanCallback = null;

    private Object lscanCallback = null;

    /**
     * Posted for 5 minutes after a scan starts. If scanning is still set then, the scan and the
     * whole service are stopped.
     */
    private Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                Logger.logInfo("BTLE scan timeout, stopping service");
                stopScan();
                stopSelf();
            }
        }
    };

    /**
     * Ends whichever search onStartCommand started, with any exception logged. A non-null
     * discoveryReceiver marks classic discovery; otherwise the LE callback that matches the
     * platform level is stopped.
     */
    @TargetApi(21)
    private void stopScan() {
        Logger.logInfo("BTLE: stop scan ");
        BluetoothAdapter adapter = btAdapter;
        try {
            if (adapter != null) {
                // Emptying the queue means any connect call that arrives late finds no device to
                // try.
                clearDevices(devices);
                scanning = false;

                if (discoveryReceiver != null) {
                    Logger.logInfo("BTLE: cancel discovery");
                    btAdapter.cancelDiscovery();

                    try {
                        unregisterReceiver(discoveryReceiver);
                    } catch (Exception e) {
                        Logger.logSevere(e);
                    }
                    // Cleared so that onDestroy does not unregister the receiver a second time.
                    discoveryReceiver = null;
                } else {
                    if (Environment.isLollipopOrGreater()) {
                        if (btAdapter.getBluetoothLeScanner() != null && lscanCallback != null) {
                            btAdapter.getBluetoothLeScanner().stopScan((ScanCallback) lscanCallback);
                        }
                    } else {
                        if (scanCallback != null) {
                            btAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logSevere(e);
        }
    }

    /**
     * Reads the serial stream until one packet with an SpO2 byte has been seen, then broadcasts
     * the last accepted heart rate and SpO2.
     */
    private void readFromSocket(BluetoothSocket btSocket) {

        List<Float> hr = new ArrayList<Float>();
        List<Float> spo2 = new ArrayList<Float>();

        if (btSocket != null) try {

            if (btSocket.isConnected()) {

                InputStream in = btSocket.getInputStream();

                byte[] buffer = new byte[1024];
                int order = 0;
                boolean syncReceived = false;


                int r;
                // position within the current packet, 0 until the first sync byte
                int c = 0;
                int count = 0;
                do {


                    // Blocks until bytes arrive; a return of -1 at the end of the stream ends the
                    // do-while.
                    r = in.read(buffer, 0, buffer.length);
                    for (int i = 0; i < r && i < buffer.length; i++) {
                        int b = buffer[i];
                        order++;
                        // A byte with the high bit set is a sync marker. The continue skips the
                        // reset of syncReceived below, so the next plain byte starts a packet with
                        // c = 1.
                        if ((b & 0x80) == 0x80) {
                            syncReceived = true;
                            continue;
                        } else {
                            if (syncReceived) {
                                c = 1;
                                order = 0;
                            }
                        }

                        if (c > 0) {
                            // Trace after a sync byte: the 1st plain byte makes c 2, the 2nd makes
                            // it 3, the 3rd (c 4) gives the heart rate from its low 7 bits, and
                            // the 4th (c 5) gives SpO2 and bumps count. For example, 0x80 0x10
                            // 0x20 0x48 0x62 yields HR 72 and SpO2 98 if each is within its range.
                            switch (++c) {
                                case 0:
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    break;
                                case 4:
                                    int h = (b & 0x7f);
                                    if (h >= ExtraDataCollector.HR_MIN && h <= ExtraDataCollector.HR_MAX)
                                        hr.add((float) h);
                                    break;
                                case 5:
                                    int s = (b & 0x7f);
                                    if (s >= ExtraDataCollector.SPO2_MIN && s <= ExtraDataCollector.SPO2_MAX)
                                        spo2.add((float) s);
                                    count++;
                            }

                            // The 5th plain byte after the sync pushes c to 6 and leaves the for
                            // loop, dropping the rest of the buffer; count is then positive, so
                            // the do-while ends too.
                            if (c > 5) {
                                break;
                            }
                        }
                        syncReceived = false;
                    }
                } while (count <= 0 && r >= 0);


                // The update intent is limited to this app's package and carries the heart rate
                // and SpO2 read. Refreshing lastDataTimestamp stops the watchdog from restarting
                // the service while the socket keeps delivering packets.
                Intent i = new Intent("ACTION_EXTRA_DATA_UPDATE");
                i.setPackage(getPackageName());
                // Only the last accepted value of each list is sent, and an extra is omitted when
                // its list is empty.
                if (!hr.isEmpty())
                    i.putExtra("EXTRA_DATA_HR", hr.get(hr.size() - 1).intValue());
                if (!spo2.isEmpty())
                    i.putExtra("EXTRA_DATA_SPO2", spo2.get(spo2.size() - 1).intValue());
                sendBroadcast(i);
                lastDataTimestamp = System.currentTimeMillis();
            } else {
                Logger.logInfo("BTLE: Oximeter socket not connected");
                // Connects on this background run. Any IOException from connecting or reading is
                // swallowed, and the next dataCheck run tries again.
                btSocket.connect();
            }

        } catch (IOException e) {

        }
    }

    /**
     * These helpers synchronize on the service instance, the same lock as connect, because scan
     * callbacks, the receiver and connect all touch the queue.
     */
    private synchronized void clearDevices(List<String> devices) {
        devices.clear();
    }

    private synchronized void addDevice(List<String> devices, String address) {
        // Duplicate addresses are ignored, so a device reported by many scan results is queued
        // once.
        if (!devices.contains(address))
            devices.add(address);
    }

    private synchronized boolean hasNextDevice(List<String> devices) {
        return devices.size() > 0;
    }

    private synchronized String removeNextDevice(List<String> devices) {
        // Returns null on an empty queue; connect avoids that case by checking hasNextDevice
        // first.
        return hasNextDevice(devices) ? devices.remove(0) : null;
    }

    private BroadcastReceiver discoveryReceiver;


    private String printDev(BluetoothDevice dev) {
        // Null-tolerant formatter used only in log lines.
        if (dev == null) return "Unknown device";
        else {
            return dev.getAddress() + ";" + dev.getName();
        }
    }


    @TargetApi(21)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.logInfo("BTLE: onStartCommand()");
        // Each start resets the log throttle and the device queue, and restarts the watchdog
        // timing from now.
        changeLogged = false;
        changeLoggedCounter = 0;
        devices = new ArrayList<String>();
        lastDataTimestamp = System.currentTimeMillis();
        handler.removeCallbacks(dataCheck);
        // The first watchdog run comes after 600000 ms (10 minutes). If no reading has arrived and
        // no connection path has rescheduled it, old is then about 600000, above 120000, so the
        // service restarts.
        handler.postDelayed(dataCheck, 1 * 60 * 10 * 1000);

        // Queued before scanning begins, so it is the first address connect tries.
        if (SharedApplicationContext.getSettings().getLastBtleDeviceAddress() != null) {
            addDevice(devices, SharedApplicationContext.getSettings().getLastBtleDeviceAddress());
        }

        if (initialize()) {

            // Below the M level with the BLE feature, an LE scan is used (the newer scanner when
            // available, otherwise startLeScan); every other case falls back to classic discovery
            // through a broadcast receiver.
            if (!Environment.isMOrGreater() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (Environment.isLollipopOrGreater() && btAdapter.getBluetoothLeScanner() != null) {
                    lscanCallback = new ScanCallback() {
                        @TargetApi(21)
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);

                            Logger.logInfo("BTLE: scan result " + printDev(result.getDevice()));

                            // Each result is queued and connect is called; while a GATT connection
                            // exists, connect does nothing, so later results wait in the queue.
                            addDevice(devices, result.getDevice().getAddress());

                            connect();
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                            Logger.logInfo("BTLE: scan failed " + errorCode);
                        }
                    };
                    Logger.logInfo("BTLE: start scan ");
                    btAdapter.getBluetoothLeScanner().startScan((ScanCallback) lscanCallback);


                } else {
                    if (!Environment.isMOrGreater()) {
                        scanCallback = new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                                Logger.logInfo("BTLE: BT found device " + printDev(device));

                                addDevice(devices, device.getAddress());

                                connect();
                            }

                        };
                        boolean result = btAdapter.startLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
                        Logger.logInfo("BTLE: start scan old " + result);
                    }
                }
            } else {
                discoveryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // When discovery finds a device
                        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            // Get the BluetoothDevice object from the Intent
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                            Logger.logInfo("BTLE: discovery result " + printDev(device));
                            // The device address from the ACTION_FOUND intent goes into the same
                            // queue and connect path as the LE scan results.
                            addDevice(devices, device.getAddress());

                            connect();

                        }
                    }
                };
                registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                Logger.logInfo("BTLE: start discovery");
                btAdapter.startDiscovery();
            }

            // Both search paths share the 5-minute scan timeout.
            scanning = true;
            handler.removeCallbacks(scanTimeoutRunnable);
            handler.postDelayed(scanTimeoutRunnable, 5 * 60 * 1000);
            // START_STICKY lets the system recreate the service after it is killed.
            return START_STICKY;
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Logs and does nothing without an adapter or a live connection; otherwise the result arrives
     * in onCharacteristicRead.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (btAdapter == null || btGatt == null) {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized");
            return;
        }
        btGatt.readCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (btAdapter == null || btGatt == null) {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized");
            return;
        }
        // This only routes notifications locally. Only the heart-rate characteristic gets its
        // client configuration descriptor written, so other characteristics rely on this call
        // alone.
        btGatt.setCharacteristicNotification(characteristic, enabled);

        // This is specific to Heart Rate Measurement.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            Logger.logWarning("BTLE: subscribe to HR caracteristics");
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            btGatt.writeDescriptor(descriptor);
        } else {
            Logger.logWarning("BTLE: NOT subscribing to HR caracteristics");
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when there is no connection; onServicesDiscovered then has nothing to set
        // up.
        if (btGatt == null) return null;

        return btGatt.getServices();
    }

    /**
     * Starts the service only when the platform check passes and either the heart-rate or the
     * oximeter setting is on; otherwise it does nothing.
     */
    public static void start(Context context) {
        if (Environment.isJellyBean43OrGreater() && (SharedApplicationContext.getSettings().isHrBt() || SharedApplicationContext.getSettings().isOximeter())) {
            Logger.logInfo("BTLE: start()");
            Intent i = new Intent(context, BluetoothLeHrServicePN.class);
            context.startService(i);
        }
    }

    /**
     * Uses the same checks as start, so the service is not stopped through this path once both
     * settings are off.
     */
    public static void stop(Context context) {
        if (Environment.isJellyBean43OrGreater() && (SharedApplicationContext.getSettings().isHrBt() || SharedApplicationContext.getSettings().isOximeter())) {
            Logger.logInfo("BTLE: stop()");
            Intent i = new Intent(context, BluetoothLeHrServicePN.class);
            context.stopService(i);
        }
    }
}
