package com.zalvadex.stresslocatorcommon.sensors;

import java.io.InputStream;

import zephyr.android.HxMBT.BTClient;

/**
 * The two fields are interface constants and are therefore always null.
 */
public interface IOxiBt {
    public NewConnectedListener _NConnListener = null;
    public BTClient _bt = null;
    public void closeSocket();
    public boolean isClosed();
    public InputStream getMmInputStream();
}
