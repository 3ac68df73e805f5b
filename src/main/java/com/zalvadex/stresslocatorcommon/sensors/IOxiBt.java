package com.zalvadex.stresslocatorcommon.sensors;

import java.io.InputStream;

import zephyr.android.HxMBT.BTClient;

/**
 * A sensor link. The belt's listener and client are set in HxM when the belt is connected.
 */
public interface IOxiBt {
    public class HxM {
        public static NewConnectedListener _NConnListener;
        public static BTClient _bt;
    }
    public void closeSocket();
    public boolean isClosed();
    public InputStream getMmInputStream();
}
