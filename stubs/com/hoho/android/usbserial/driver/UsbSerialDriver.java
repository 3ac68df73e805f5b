// Stand-in for usb-serial-for-android's driver (the library is not served here): a plain link to a
// USB serial device that reads its bulk IN endpoint, one packet at a time, through the framework's
// UsbDeviceConnection and UsbRequest. No chip-specific set-up (baud rate, line control) is done.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialDriver {

    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbRequest request;

    UsbSerialDriver(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public void open() throws IOException {
        for (int i = 0; i < device.getInterfaceCount() && readEndpoint == null; i++) {
            UsbInterface intf = device.getInterface(i);
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    usbInterface = intf;
                    readEndpoint = ep;
                    break;
                }
            }
        }
        if (readEndpoint == null) {
            throw new IOException("No bulk IN endpoint on " + device.getDeviceName());
        }
        connection = manager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            throw new IOException("Cannot open " + device.getDeviceName());
        }
        request = new UsbRequest();
        request.initialize(connection, readEndpoint);
    }

    /** Waits for the next packet of the device; returns the number of bytes read into dest. */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (connection == null) {
            throw new IOException("Not open");
        }
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
        // timeoutMillis is ignored: requestWait() blocks until a packet comes, while the library's
        // read returns after the timeout.
        if (!request.queue(buffer) || connection.requestWait() != request) {
            return 0;
        }
        return buffer.position();
    }

    public void close() throws IOException {
        if (connection != null) {
            request.close();
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        readEndpoint = null;
    }
}
