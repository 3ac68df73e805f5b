/*
 * Turns RR intervals from a BLE heart-rate source into OxiBtData samples and passes them, along
 * with any oximeter samples it receives, to its Observable observers. Input arrives through
 * updateRR and updateOxiData and is passed on only between oxiStart and oxiStop. Both of those
 * methods call the HrvControl given to addListener, so addListener must come first.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.util.Log;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiBt;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Observable;

public class WakerOxiBLE extends Observable implements IOxiObserver, Runnable {

    /**
     * Static, so every instance shares the value last copied from Settings.
     */
    private static boolean DATA_LOG;
    BufferedWriter dataLogWriter;

    private boolean exit;
    private boolean isStop;
    private long readCounter = 0;
    private double time = 0;
    private IOxiBt oxibt;
    private HrvControl hrvControl;

    /**
     * Leaves oxibt null and DATA_LOG as it was.
     */
    public WakerOxiBLE() {
        this.setStop(true);
    }

    public WakerOxiBLE(IOxiBt oxibt, final int sourceType) {
        this.oxibt = oxibt;
        this.setExit(false);
        this.setStop(true);
        DATA_LOG = Settings.DATA_LOG;
    }

    @Override
    public void oxiStart() {
        if (this.isStop()) {
            Log.d("STLOC-WAKERHXM", "start");
            readCounter = 0;
            this.setStop(false);
            this.hrvControl.hrvStart();
        }
    }

    @Override
    public void oxiExit() {

    }

    @Override
    public void addOxiObserver(OxiResponseHandler handler) {
        this.addObserver(handler);
    }

    /**
     * Turns a new RR interval into a data sample and passes it to the observers.
     *
     * @param newRR the RR interval in milliseconds
     * @param pulse the heart rate
     */
    void newData(int newRR, int pulse) {
        // The interval is in milliseconds, so an RR of 800 advances the running time by 0.8 s.
        double deltaTime = Math.abs(newRR / 1000.0);
        OxiBtData oxiData = new OxiBtData();
        oxiData.signalStrenght = 0;
        this.time += deltaTime;
        Log.d("STLOC-RR", "RR[" + this.time + "] = " + newRR);
        oxiData.time = this.time;
        // Values above 10000 are folded back from 65536, e.g. 65000 becomes 536.
        int ad = Math.abs(newRR);
        if (ad > 10000) {
            ad = 65536 - ad;
        }
        oxiData.ad = Math.abs(ad);
        oxiData.sar = 0;
        oxiData.pulse = pulse;
        oxiData.spO2 = 0;
        // Post-increment, so the first sample after oxiStart has readCounter 0.
        oxiData.readCounter = readCounter++;

        notifyObservers(oxiData);
        setChanged();
    }

    @Override
    public void oxiStop() {
        // Only acts when running, so repeated calls stop HrvControl once.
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
     * Does nothing but log; data comes in through updateRR and updateOxiData.
     */
    @Override
    public void run() {
        Log.d("STLOC-WAKER", "RUN");
    }

    public void closeDataLog() {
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


    @Override
    public void updateRR(int rr, int bpm) {
        // The pulse is derived from the interval and bpm is ignored, e.g. rr 750 gives 60000 / 750
        // = 80; intervals of 0 or less produce no sample but are still logged.
        if (!isStop) {
            if (rr > 0) {
                newData(rr, 60000 / rr);
            }
            Log.i("STLOC-", "BTLE: updateRR = " +rr);
        }
    }

    @Override
    public void updateOxiData(OxiBtData oxiBtData) {
        if (!isStop) {
            notifyObservers(oxiBtData);
            setChanged();
        }
    }
}
