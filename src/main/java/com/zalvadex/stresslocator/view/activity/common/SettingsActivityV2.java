/*
 * startMeasure leads from the settings screen into a measurement. It copies the preferences into
 * Global and Settings and shuts down any controller left from a previous run. For some sources it
 * then opens a Bluetooth link. Next it builds a new chain of data, control and response handler
 * and keeps its OxiViewControl in OxiApp. Finally it starts the source's service and opens
 * ChartsActivitySlides. In onCreate the fragment from the layout receives this activity through
 * setActivity.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivitySlides;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.sensors.BluetoothDeviceLocator;
import com.zalvadex.stresslocatorcommon.sensors.BluetoothLeHrServicePN;
import com.zalvadex.stresslocatorcommon.sensors.BluetoothLeHrServiceSerial;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiBt;
import com.zalvadex.stresslocatorcommon.sensors.NewConnectedListener;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorcommon.sensors.OxiViewControl;
import com.zalvadex.stresslocatorcommon.sensors.SerialUSBService;
import com.zalvadex.stresslocatorhrv.model.HrvData;
import com.zalvadex.stresslocatorhrv.model.OxiData;
import com.zalvadex.stresslocatorhrv.model.Settings;
import com.zalvadex.stresslocatorhrv.model.SourceType;

import zephyr.android.HxMBT.BTClient;

/**
 * Settings screen with the device choice; its start button prepares the chosen source and opens
 * the measurement slides.
 */
public class SettingsActivityV2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_v2);
        SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);
        // The cast expects the fragment with this id in activity_settings_v2 to be a
        // SettingsFragment.
        fragment.setActivity(this);
    }

    /**
     * Prepares the chosen source for a new measurement (a fresh response handler each time, since
     * exit is one-way), starts the service that reads it and opens the slides.
     */
    public void startMeasure(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SLSettingsModel settings = SLSettingsModel.getInstance(prefs);
        // Refreshes the user, options and app directory in the shared statics before anything
        // below reads them.
        Global.updatePreferences(prefs);
        Settings.length = settings.getLentgh();
        int source = settings.getSourceType();
        // A previous run's controller is told to exit and both BLE services are stopped, so the
        // old readers are shut down before new ones start.
        if (OxiApp.oxiViewControl != null) {
            OxiApp.oxiViewControl.exitMeasure();
            BluetoothLeHrServiceSerial.stop(this);
            BluetoothLeHrServicePN.stop(this);
        }

        IOxiBt oxiBt = null;
        if (source == SourceType.ZEPHYR) {
            // The connection listener is made once and kept in the static; later runs attach the
            // same listener to each new client.
            if (IOxiBt.HxM._NConnListener == null) {
                IOxiBt.HxM._NConnListener = new NewConnectedListener(new Handler(), null);
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    // The stored device setting acts as a name prefix compared without case: a
                    // setting of "abc" matches a bonded device named "ABC123". Only the first
                    // match is used.
                    if (device.getName() != null && device.getName().toLowerCase().startsWith(settings.getDevice().toLowerCase())) {
                        if (IOxiBt.HxM._bt != null) {
                            // Any client left from an earlier run is closed before the new one
                            // replaces it.
                            IOxiBt.HxM._bt.Close();
                        }
                        IOxiBt.HxM._bt = new BTClient(device);
                        IOxiBt.HxM._bt.addConnectedEventListener(IOxiBt.HxM._NConnListener);
                        IOxiBt.HxM._bt.start();
                        break;
                    }
                }
            }
        } else if (source == SourceType.BTOXI) {
            oxiBt = BluetoothDeviceLocator.getInstance().connect();
        }

        // A fresh set of model objects is built on every run, linked by sharing the same oxiData
        // and hrvData. oxiBt stays null unless the source is SourceType.BTOXI, and connect may
        // also return null.
        HrvData hrvData = new HrvData();
        OxiData oxiData = OxiData.getInstance(hrvData, source);
        HrvControl hrvControl = new HrvControl(oxiData, hrvData);
        OxiResponseHandler responseHandler = new OxiResponseHandler(oxiData, hrvData);
        OxiApp.oxiViewControl = new OxiViewControl(oxiData, hrvControl, responseHandler, oxiBt);
        OxiApp.oxiViewControl.prepareMeasure(source);

        // Only the USB, GATT and BLE sources start a service here; the other sources start none.
        if (source == SourceType.USBOXI) {
            SerialUSBService.startActionStart(this, null, null);
        } else if (source == SourceType.GATT) {
            BluetoothLeHrServiceSerial.start(this);
        } else if (source == SourceType.BLE) {
            BluetoothLeHrServicePN.start(this);
        }
        startActivity(new Intent(this, ChartsActivitySlides.class));
    }
}
