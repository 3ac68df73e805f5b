// Stand-in for usb-serial-for-android's prober (the library is not served here): takes the first
// attached USB device that the app may use.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbSerialProber {

    public static UsbSerialDriver findFirstDevice(UsbManager usbManager) {
        if (usbManager == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (usbManager.hasPermission(device)) {
                return new UsbSerialDriver(usbManager, device);
            }
        }
        return null;
    }
}
