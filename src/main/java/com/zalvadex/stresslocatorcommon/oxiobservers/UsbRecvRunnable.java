package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.os.Handler;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.zalvadex.stresslocatorcommon.sensors.SerialUSBService;

import java.io.IOException;

/**
 * Reads from a USB serial driver until stopped or the device cannot be opened again, then closes
 * the driver; forwards each chunk to the handler as SerialUSBService.MESSAGE_READ, with the byte
 * count in arg1.
 */
public class UsbRecvRunnable implements Runnable {
    private UsbSerialDriver driver;
    private Handler mHandler;
    private volatile boolean stop = false;

    public UsbRecvRunnable(UsbSerialDriver driver, Handler handler) {
        this.driver = driver;
        mHandler = handler;
    }

    @Override
    public void run() {
        try {
            driver.open();
        } catch (IOException e) {
            e.printStackTrace();
        }

        while (!stop){
            int len = 0;
            // A new buffer for every read, because the array is passed inside the message and must
            // not be overwritten before the handler reads it.
            byte[] bytes = new byte[32];
            try {
                len = driver.read(bytes, 200);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (len > 0){
                mHandler.obtainMessage(SerialUSBService.MESSAGE_READ, len, -1, bytes).sendToTarget();
            }else {
                // A device that cannot be opened again is gone; the reader ends.
                try {
                    driver.close();
                    driver.open();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        try {
            driver.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Ends the reading after the current read; the device is closed then. */
    public void stop() {
        stop = true;
    }
}
