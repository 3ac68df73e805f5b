package com.zalvadex.stresslocatorcommon.sensors;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.Arrays;

import com.zalvadex.stresslocatorcommon.oxiobservers.UsbRecvRunnable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SerialUSBService extends IntentService implements DataUnpackage.DataFullCallback {

    public static final int MACHART_MAX_DATA_DISP = 300;
    private static final String ACTION_START = "com.zalvadex.stresslocatorcommon.sensors.action.FOO";
    private static final String ACTION_STOP = "com.zalvadex.stresslocatorcommon.sensors.action.BAZ";

    private static final String EXTRA_PARAM1 = "com.zalvadex.stresslocatorcommon.sensors.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.zalvadex.stresslocatorcommon.sensors.extra.PARAM2";
    public final static String USB_PR_DATA_INT = "com.example.bluetooth.le.USB_PR_DATA_INT";
    public final static String USB_SPO2_DATA_INT = "com.example.bluetooth.le.USB_SPO2_DATA_INT";
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECT_FAIL = 6;
    public final static String USB_RR_DATA = "com.example.bluetooth.le.USB_RR_DATA";
    public static final int MESSAGE_BT_CONNECT_LOSE = 7;
    public final static String USB_RR_DATA_INT = "com.example.bluetooth.le.USB_RR_DATA_INT";
    public static final String TOAST = "toast";
    /**
     * The reader of the last start: it outlives the service, which ends after each intent.
     */
    private static UsbRecvRunnable mUsbRecvRunnable;
    private Thread mUsbRecvThread;
    private UsbManager mUsbManager;
    private UsbSerialDriver mUsbSerialDriver;
    private DataUnpackage mDataUnpackage;
    /**
     * Created on the thread that builds the service, so handleMessage runs on that thread's
     * looper, not on the USB receive thread. Only MESSAGE_READ and MESSAGE_TOAST are acted on;
     * other codes fall through silently.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MESSAGE_READ:
                    // forward the bytes read from the USB device (arg1 is their count) as a broadcast
                    final byte[] readBuf = Arrays.copyOf((byte[]) msg.obj, msg.arg1);

                    final Intent intent = new Intent("com.example.bluetooth.le.ACTION_SPO2_DATA_AVAILABLE");
                    // Raw bytes go out unparsed; mDataUnpackage is never fed from here.
                    intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", readBuf);
                    sendBroadcast(intent);
                    break;

                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    public SerialUSBService() {
        super("SerialUSBService");
    }

    /**
     * Starts this service to perform the start action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionStart(Context context, String param1, String param2) {
        Intent intent = new Intent(context, SerialUSBService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * Starts this service to perform the stop action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionStop(Context context, String param1, String param2) {
        Intent intent = new Intent(context, SerialUSBService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one with an unknown action, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                handleActionStart(param1, param2);
            } else if (ACTION_STOP.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                // ACTION_STOP ends up here and always throws UnsupportedOperationException on the
                // worker thread.
                handleActionBaz(param1, param2);
            }
        }
    }

    /**
     * Handle the start action in the provided background thread with the provided
     * parameters.
     */
    private void handleActionStart(String param1, String param2) {
        // Every start stops the receive thread of the previous start and drops the previous
        // references, so the device has one reader.
        if (mUsbRecvRunnable != null) {
            mUsbRecvRunnable.stop();
        }
        mUsbManager = null;
        mUsbRecvThread = null;
        mUsbSerialDriver = null;
        mUsbRecvRunnable = null;
        // Built before probing, so the callbacks below have a non-null unpacker once a start has
        // run, even when no device is found.
        mDataUnpackage = new DataUnpackage(this);
        if (mUsbRecvRunnable == null) {
            mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // Only the first matching device is used; null means nothing is attached and no thread
            // is started.
            mUsbSerialDriver = UsbSerialProber.findFirstDevice(mUsbManager);
            if(mUsbSerialDriver!=null){
                mUsbRecvRunnable = new UsbRecvRunnable(mUsbSerialDriver, mHandler);
            }

        }
        // The thread outlives this method; onHandleIntent returns right after start().
        if(mUsbRecvRunnable!=null){
            mUsbRecvThread = new Thread(mUsbRecvRunnable);
            mUsbRecvThread.start();
        }
    }

    /**
     * Handle the stop action in the provided background thread with the provided
     * parameters.
     */
    private void handleActionBaz(String param1, String param2) {
        // TODO: Handle action Baz
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDataFull() {
        // Called when a full record is decoded. getPI() is read but its value is dropped.
        int dataSpo2 = mDataUnpackage.getSpo2();
        int dataPR = mDataUnpackage.getPulseRate();
        mDataUnpackage.getPI();
        int dataPulseWave = mDataUnpackage.getPulseWave();
        Intent intentRR = new Intent(USB_RR_DATA);
        // The pulse wave travels under the RR key, sharing the USB_RR_DATA action with onNewData.
        intentRR.putExtra(USB_RR_DATA_INT, dataPulseWave);
        intentRR.putExtra(USB_PR_DATA_INT, dataPR);
        intentRR.putExtra(USB_SPO2_DATA_INT, dataSpo2);
        sendBroadcast(intentRR);

    }

    @Override
    public void onNewData() {
        // Per-sample update: broadcasts only the pulse wave, without SpO2 or pulse rate.
        int dataPulseWave = mDataUnpackage.getPulseWave();
        Intent intentRR = new Intent(USB_RR_DATA);
        intentRR.putExtra(USB_RR_DATA_INT, dataPulseWave);
        sendBroadcast(intentRR);
    }

    @Override
    public void onSearchTimeLong() {

    }

    @Override
    public void onSpo2Low() {

    }

    @Override
    public void onProbeError() {

    }

    @Override
    public void onSearchPulse() {

    }
}
