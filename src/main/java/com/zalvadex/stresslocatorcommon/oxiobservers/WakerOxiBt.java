/*
 * Reads an oximeter byte stream, from Bluetooth or a replayed file, on its own thread started by
 * the constructor. It decodes packets that begin with a high-bit sync byte and sends one OxiBtData
 * per packet to its Observable observers. The thread runs until exit is set. While stopped it
 * idles, and for SRC_OXIDEMO it drains input. While started it reads, timestamps each byte with a
 * fixed step, optionally logs raw bytes, and decodes. oxiStart and oxiStop switch decoding on and
 * off, start and stop the HrvControl given to addListener, and open and close the raw data log.
 * Repeated read errors close the Bluetooth locator and notify observers with null.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.util.Log;

import com.zalvadex.stresslocatorcommon.sensors.BluetoothDeviceLocator;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorcommon.sensors.OxiViewControl;
import com.zalvadex.stresslocatorcommon.utils.CalendarTime;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;

public class WakerOxiBt extends Observable implements IOxiObserver, Runnable {

    /**
     * The decoded fields live across bytes, and across reads, while the reader thread fills in one
     * packet; nRead keeps the size of the last chunk read.
     */
    private int pulse, bar, spO2, adValue, signalStrength, readErrorCount, nRead;
    /**
     * DELTA_TIME is the default time step per byte. DELTA_TIME2 applies when the last sync-to-sync
     * spacing was exactly 5 bytes.
     */
    private static double DELTA_TIME = 0.00242;
    private static double DELTA_TIME2 = 0.002;
    /**
     * Wall-clock milliseconds of the last successful read; stays 0 until the first one.
     */
    private long lastTime;
    private final int sourceType;
    /**
     * Static, so every instance shares the value last copied from Settings.
     */
    private static boolean DATA_LOG;

    /**
     * exit ends the reader thread for good, while isStop only pauses decoding; a new instance
     * starts stopped.
     */
    private boolean exit;
    private boolean isStop;
    BufferedWriter dataLogWriter;
    private long readCounter = 0;
    private double time = 0;
    private boolean isInitialed = false;

    private InputStream mmInputStream;
    private Thread thread;

    private HrvControl hrvControl;
    private String logDirectory = "";

    /**
     * The reader thread starts at once; if input is null it polls every 5 ms until setInputStream
     * supplies a stream.
     */
    public WakerOxiBt(InputStream input, final int sourceType, String logDirectory) {

        this.logDirectory = logDirectory;
        this.setExit(false);
        this.setStop(true);
        DATA_LOG = Settings.DATA_LOG;
        this.sourceType = sourceType;
        mmInputStream = input;
        thread = new Thread(this);
        thread.start();
    }


    /**
     * Opens the log before clearing isStop so the first decoded bytes can be written; hrvControl
     * must already be set through addListener.
     */
    @Override
    public void oxiStart() {
        if (this.isStop()) {
            Log.d("STLOC-WAKER", "start");
            initDataLog(this.logDirectory);
            readCounter = 0;
            this.setStop(false);
            this.hrvControl.hrvStart();
        }
    }

    /**
     * Waits at most 100 ms for the reader thread, so a thread blocked in read() may still be alive
     * when this returns.
     */
    @Override
    public void oxiExit() {
        Log.d("STLOC-WAKER", "exit");
        this.setExit(true);
        this.hrvControl.hrvExit();
        closeDataLog();
        try {
            thread.join(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addOxiObserver(OxiResponseHandler handler) {
        this.addObserver(handler);
    }

    @Override
    public void oxiStop() {
        if (!this.isStop()) {
            Log.d("STLOC-WAKER", "stop");
            this.setStop(true);
            this.hrvControl.hrvStop();
            closeDataLog();
        }
    }

    @Override
    public void addListener(HrvControl hrvControl) {
        this.hrvControl = hrvControl;
    }


    /**
     * The decoder state lives in locals outside the loop, so a packet split across two reads still
     * decodes; byteIndex 0 means no packet is in progress.
     */
    @Override
    public void run() {
        int b;
        boolean isSync = false;
        int nSample = 0;
        int tCycle = 7;
        int byteIndex = 0;
        int lastB = 0;

        while (!isExit()) {
            while (!isExit() && mmInputStream == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
            if (this.isStop()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                // While stopped, the Bluetooth oximeter (SRC_OXIDEMO) keeps reading and discarding
                // input so the stream does not back up; these reads still update the last-receive
                // time.
                if (this.sourceType == OxiViewControl.SRC_OXIDEMO && this.mmInputStream != null) {
                    final byte buffer[] = new byte[1024];
                    try {
                        nRead = this.mmInputStream.read(buffer);
                        isInitialed = true;
                        lastTime = System.currentTimeMillis();
                    } catch (IOException e) {
                        this.setExit(true);
                        Log.d("STLOC-IOException", e.getMessage());
                    }
                }
            }
            if (!this.isStop()) {
                if (this.sourceType == OxiViewControl.SRC_FILE) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
                try {
                    final byte buffer[] = new byte[1024];
                    int bytes;
                    if (this.sourceType == OxiViewControl.SRC_FILE) {
                        // A replayed file (SRC_FILE) is read one byte at a time. A return of -1 at
                        // end of stream becomes the byte 0xFF, which counts as a sync byte.
                        buffer[0] = (byte) this.mmInputStream.read();
                        isInitialed = true;
                        lastTime = System.currentTimeMillis();
                        bytes = 1;
                    } else {
                        // A return of -1 at end of stream makes the byte loop below run zero
                        // times.
                        bytes = this.mmInputStream.read(buffer);
                        isInitialed = true;
                        lastTime = System.currentTimeMillis();
                        nRead = bytes;
                    }
                    for (int i = 0; i < bytes && i < buffer.length; i++) {
                        // The byte is sign-extended, e.g. 0x85 becomes -123, so the high-bit test
                        // still matches and the masks below keep only the low bits.
                        b = buffer[i];
                        nSample++;
                        // tCycle is the number of bytes between the last two first-data-bytes.
                        // Steady 5-byte packets (sync plus 4 data bytes) give tCycle 5, so 0.002 s
                        // per byte and 0.01 s per packet. The starting value of 7 selects
                        // DELTA_TIME until a first cycle has been measured.
                        if (tCycle == 5)
                            time += WakerOxiBt.DELTA_TIME2;
                        else
                            time += WakerOxiBt.DELTA_TIME;
                        readCounter++;
                        // Each raw byte is written as one character to the log.
                        if (DATA_LOG && dataLogWriter != null)
                            try {
                                dataLogWriter.write(b);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        // A byte with the high bit set marks the start of a packet
                        if ((b & 0b10000000) == 0b10000000) {
                            isSync = true;
                        } else {
                            // The first byte after a sync opens a packet, and the ++ below makes
                            // it case 2. For example, sync 0x83 followed by 0x40, 0x05, 0x48, 0x62
                            // gives signal 3 (taken from the sync byte), ad 64, bar 5, pulse 72
                            // and spO2 98.
                            if (isSync) {
                                byteIndex = 1;
                                tCycle = nSample;
                                nSample = 0;
                            }
                            if (byteIndex > 0) {
                                switch (++byteIndex) {
                                    case 2:
                                        signalStrength = lastB & 0b00000111;
                                        adValue = b;
                                        break;
                                    case 3:
                                        bar = b & 0b00001111;
                                        break;
                                    case 4:
                                        pulse = b & 0b01111111;
                                        break;
                                    case 5:
                                        spO2 = b & 0b01111111;
                                        // setChanged comes before notifyObservers, or Observable
                                        // would deliver nothing.
                                        setChanged();
                                        final OxiBtData oxiData = new OxiBtData();
                                        oxiData.signalStrenght = signalStrength;
                                        oxiData.time = time;
                                        oxiData.ad = adValue;
                                        oxiData.sar = bar;
                                        oxiData.pulse = pulse;
                                        oxiData.spO2 = spO2;
                                        oxiData.readCounter = readCounter;
                                        notifyObservers(oxiData);
                                        break;
                                }
                                // Bytes past the fifth are skipped until the next sync byte starts
                                // a packet.
                                if (byteIndex > 5)
                                    byteIndex = 0;
                            }
                            isSync = false;
                        }
                        lastB = b;
                    }
                } catch (final IOException e) {
                    // readErrorCount is never reset, so once past 10 every later read error closes
                    // the locator again and sends another null notification.
                    readErrorCount++;
                    if (readErrorCount > 10) {
                        Log.d("STLOC-INFO", "BT disconnected");
                        BluetoothDeviceLocator.getInstance().close();
                        this.setChanged();
                        this.notifyObservers(null);
                    }
                }
            }
        }

    }

    /**
     * Creates dataDirectory, but the log file is opened under Settings.getUserDirectory(), named
     * after the current date; on failure dataLogWriter keeps its earlier value.
     */
    public void initDataLog(String dataDirectory) {
        if (DATA_LOG) {
            try {
                File file = new File(dataDirectory);
                file.mkdirs();
                dataLogWriter = new BufferedWriter(new FileWriter(Settings.getUserDirectory() + "/OxiData_" + CalendarTime.getActualDate() +  ".dat"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeDataLog() {
        // This checks the current Settings.DATA_LOG, not the value copied at construction; if
        // logging was off when the writer would have been made, or it could not be opened,
        // dataLogWriter is null.
        if (Settings.DATA_LOG && dataLogWriter != null) {
            try {
                dataLogWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                dataLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public boolean isStop() {
        return isStop;
    }

    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    public boolean isExit() {
        return exit;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    /**
     * Both update callbacks do nothing here, since this class takes its data only from the input
     * stream.
     */
    @Override
    public void updateRR(int rr, int bpm) {
    }

    @Override
    public void updateOxiData(OxiBtData oxiBtData) {
    }

    /**
     * The reader thread picks up the new stream on its next pass; the decoder state carries over
     * from the old stream.
     */
    public void setInputStream(InputStream inputStream) {
        mmInputStream = inputStream;
    }

    public long getLastReceiveDataTime() {
        return lastTime;
    }

    public int getNReadData()
    {
        return nRead;
    }

    public boolean isInitialed() {
        return isInitialed;
    }

    /**
     * Builds a sample with a fixed 0.02 s time step, outside the byte decoder; readCounter is
     * post-incremented.
     */
    void update(int ad, int pulse) {
        OxiBtData oxiBtData = new OxiBtData();
        oxiBtData.signalStrenght = 0;
        double deltaTime = 0.02;
        this.time += deltaTime;
        oxiBtData.time = this.time;
        oxiBtData.ad = ad;
        oxiBtData.sar = 0;
        oxiBtData.pulse = pulse;
        oxiBtData.spO2 = 0;
        oxiBtData.readCounter = readCounter++;

        notifyObservers(oxiBtData);
        setChanged();
    }
}
