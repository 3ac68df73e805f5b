/*
 * One shared instance from getInstance holds the current link and its reader. connect reuses the
 * link while it reports open. Otherwise it walks the bonded devices, opens an RFCOMM socket to the
 * first matching device that accepts, and replaces the reader. Because connect and close are
 * synchronized on the instance, a close cannot run in the middle of a connect.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiBt;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * Finds the paired Bluetooth oximeter (named Settings.PAIRING_NAME or "berrymed..."), opens its
 * serial (SPP) link and keeps the one WakerOxiBt that reads it.
 */
public class BluetoothDeviceLocator {
    /**
     * The standard Serial Port Profile service UUID used to open a serial link over RFCOMM.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothDeviceLocator instance;

    private OxiBtDevice oxiBt;
    private WakerOxiBt eventSource;

    public static synchronized BluetoothDeviceLocator getInstance() {
        if (instance == null) {
            instance = new BluetoothDeviceLocator();
        }
        return instance;
    }

    /**
     * Returns the open link, opening it first if needed (this blocks while connecting), or null
     * when no paired oximeter answers.
     */
    public synchronized IOxiBt connect() {
        if (oxiBt != null && !oxiBt.isClosed()) {
            return oxiBt;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // Names are lower-cased in a fixed locale so the match does not depend on the device
            // language; a nameless device is compared as an empty string.
            String name = device.getName() == null ? "" : device.getName().toLowerCase(Locale.US);
            if (name.equals(Settings.PAIRING_NAME.toLowerCase(Locale.US)) || name.startsWith("berrymed")) {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    oxiBt = new OxiBtDevice(socket.getInputStream(), socket);
                    // The old reader is told to exit before the new one is made, so only one
                    // reader consumes the stream.
                    if (eventSource != null) {
                        eventSource.setExit(true);
                    }
                    eventSource = new WakerOxiBt(oxiBt.getMmInputStream(), OxiViewControl.SRC_OXIDEMO, Settings.getUserDirectory());
                    return oxiBt;
                } catch (IOException e) {
                    // A failed device is only logged; the loop moves on to the next matching
                    // bonded device, and null is returned if none connects.
                    Log.d("STLOC-BT", "oximeter connect failed: " + e.getMessage());
                }
            }
        }
        return null;
    }

    public IOxiObserver getEventSource() {
        return eventSource;
    }

    public synchronized void close() {
        if (oxiBt != null) {
            // Only the socket is closed and the reference is kept; connect opens a new link once
            // this one reports closed.
            oxiBt.closeSocket();
        }
    }
}
