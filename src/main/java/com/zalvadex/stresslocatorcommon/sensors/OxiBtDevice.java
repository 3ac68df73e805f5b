/*
 * Wraps a Bluetooth socket and its input stream as an IOxiBt and tracks whether the socket has
 * been closed.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.bluetooth.BluetoothSocket;

import com.zalvadex.stresslocatorcommon.utils.Log;

import java.io.IOException;
import java.io.InputStream;

public class OxiBtDevice implements IOxiBt {
    private InputStream inputStream;
    private BluetoothSocket mmSocket;
    private boolean  isClosed=false;

    public OxiBtDevice(InputStream inputStream, BluetoothSocket mmSocket) {
        this.inputStream = inputStream;
        this.mmSocket = mmSocket;
        this.setClosed(false);
    }

    public InputStream getMmInputStream(){
        return inputStream;
    }

    /**
     * The closed flag makes a second call do nothing. If close throws, the flag stays false and
     * the stack trace is printed, so a later call tries again.
     */
    public void closeSocket(){
        Log.d("STLOC-BT", "closeSocket");

        try {
            if(!isClosed()) {
                mmSocket.close();
                this.setClosed(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean closed) {
        isClosed = closed;
    }
}
