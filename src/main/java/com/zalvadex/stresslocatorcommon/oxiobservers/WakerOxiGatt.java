/*
 * Turns beat-to-beat intervals in milliseconds, received through updateRR, into OxiBtData samples
 * for observers. Each sample's time field is the running sum of the intervals in seconds, and its
 * pulse is 60000 divided by the interval. oxiStart and oxiStop toggle isStop and relay to the
 * HrvControl set by addListener. Intervals are converted whether or not the object is started, and
 * no loop runs in run.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiBt;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Observable;

public class WakerOxiGatt extends Observable implements IOxiObserver, Runnable {

    private IOxiBt oxibt;

    private boolean isStop;

    private boolean exit;

    private static boolean DATA_LOG;

    BufferedWriter bw;

    private long readCounter=0;
    private double time=0;

    private HrvControl hrvControl;

    public WakerOxiGatt() {
        this.setStop(true);
    }

    /**
     * DATA_LOG is static, so each construction copies the current Settings flag for every
     * instance.
     */
    public WakerOxiGatt(IOxiBt oxibt, int sourceType) {
        this.oxibt = oxibt;

        this.setExit(false);
        this.setStop(true);

        DATA_LOG = Settings.DATA_LOG;
    }

    @Override
    public void oxiStart() {
        if (isStop()) {
            Log.d("STLOC-WAKERHXM","start");
            // The counter restarts at zero on each start, while time keeps accumulating across
            // runs.
            readCounter=0;
            this.setStop(false);
            this.hrvControl.hrvStart();
        }

    }

    @Override
    public void oxiExit() {
    }

    @Override
    public void addOxiObserver(OxiResponseHandler obs) {
        this.addObserver(obs);
    }

    @Override
    public void updateRR(int rri, int hr) {
        // Zero and negative intervals are dropped before the division; 800 ms gives 75 bpm.
        if(rri>0)
            newData(rri, 60000/rri);
    }

    @Override
    public void updateOxiData(OxiBtData oxiData) {
    }

    void newData(int drr, int hRate)
    {
        drr=Math.abs(drr);
        // Values above 10000 are read as a wrapped 16-bit count and folded back, e.g. 65000
        // becomes 536.
        if(drr>10000){
            drr=65536-drr;
        }

        // drr is non-negative here, so this is the interval in seconds, e.g. 800 gives 0.8.
        double rr=Math.abs(drr/1000.0);

        OxiBtData oxiData=new OxiBtData();
        oxiData.signalStrenght=0;

        time+=rr;

        Log.d("STLOC-RR","RR["+time+"] = "+drr);

        oxiData.time=time;

        oxiData.ad=Math.abs(drr);
        oxiData.sar=0;
        oxiData.pulse=hRate;
        oxiData.spO2=0;
        // Post-increment: the first sample after oxiStart carries 0.
        oxiData.readCounter=readCounter++;

        // setChanged() follows the notification, so the very first sample is not delivered
        notifyObservers(oxiData);
        this.setChanged();
    }

    @Override
    public void oxiStop() {
        if (!this.isStop()) {
            Log.d("STLOC-WAKER","stop");
            this.setStop(true);
            this.hrvControl.hrvStop();
            this.closeDataLog();
        }
    }

    @Override
    public void addListener(HrvControl hrvControl) {
        this.hrvControl=hrvControl;
    }

    @Override
    public void run() {
        // Logs and returns; samples here come from updateRR calls.
        Log.d("STLOC-WAKER", "RUN");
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
     * Runs whenever Settings.DATA_LOG is set and bw was assigned; bw is never opened in this class.
     */
    public void closeDataLog()
    {
        if (Settings.DATA_LOG && bw != null)
        {
            try {
                bw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
