/*
 * Produces synthetic beat intervals and publishes them to observers as OxiBtData samples. Each
 * constructor starts a thread that sleeps a second per pass while stopped. Once oxiStart clears
 * isStop, the thread waits a random 800 to 1000 ms, measures the wall-clock gap since the previous
 * beat and passes it to newData. newData accumulates time and fills the sample. Intervals from
 * updateRR take the same newData path. oxiExit sets exit so the loop ends, and oxiStart and
 * oxiStop also relay to the HrvControl given to addListener.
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

public class WakerOxiGenerator extends Observable implements IOxiObserver, Runnable {

    private IOxiBt oxibt;

    private boolean isStop;

    private boolean exit;

    private static boolean DATA_LOG;

    BufferedWriter bw;

    private long readCounter=0;
    private double time=0;

    private HrvControl hrvControl;

    /**
     * Divides the random part of the wait and multiplies the measured interval; at 1.0 both are
     * unchanged.
     */
    private static final double SPEED=1.0;
    private long timeMs=0;
    /**
     * Clock reading of the previous beat; it is not reset by oxiStart, so the first interval after
     * a restart includes the time spent stopped.
     */
    private double lasttimeMs=0;

    private Thread thread;

    public WakerOxiGenerator() {
        this.setExit(false);
        this.setStop(true);
        thread = new Thread(this);
        thread.start();
    }

    public WakerOxiGenerator(IOxiBt oxibt, int sourceType) {
        this.oxibt = oxibt;

        this.setExit(false);
        this.setStop(true);

        DATA_LOG = Settings.DATA_LOG;

        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void oxiStart() {
        if (isStop()) {
            Log.d("STLOC-WAKERHXM","start");
            readCounter=0;
            this.setStop(false);
            this.hrvControl.hrvStart();
        }

    }

    @Override
    public void oxiExit() {
        // Ends the run loop after its current sleep; HrvControl is not called here and the thread
        // is not joined.
        this.setExit(true);
    }

    @Override
    public void addOxiObserver(OxiResponseHandler obs) {
        this.addObserver(obs);
    }

    @Override
    public void updateRR(int rri, int hr) {
        // Zero and negative intervals are dropped before the division; 1000 ms gives 60 bpm.
        if(rri>0)
            newData(rri, 60000/rri);
    }

    @Override
    public void updateOxiData(OxiBtData oxiData) { }

    void newData(int drr, int hRate)
    {
        // time advances by drr before the folding below, so an input of 65000 adds 65.0 s while ad
        // becomes 536.
        double rr=Math.abs(drr/1000.0);

        OxiBtData oxiData=new OxiBtData();
        oxiData.signalStrenght=0;

        time+=rr;

        oxiData.time=time;
        oxiData.rr=0;

        drr=Math.abs(drr);
        if(drr>10000){
            drr=65536-drr;
        }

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
        Log.d("STLOC-WAKER", "RUN generator");
        while(!isExit())
        {
            if (isStop())
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            if(!isStop())
            {
                // simulated beat every 800-1000 ms
                try {
                    // 800 ms plus a random part below 200 ms.
                    Thread.sleep((long)(800 + 200*Math.random()/SPEED));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timeMs=System.currentTimeMillis();
                // Real elapsed time since the previous beat, which is the sleep plus loop
                // overhead, e.g. a 900 ms sleep can measure 901.
                int drr=(int)((int)(timeMs-lasttimeMs)*SPEED);
                // The pulse is fixed at 60 here and is not derived from drr.
                newData(drr,60);
                lasttimeMs=timeMs;
            }
        }
        // Reached after oxiExit sets exit.
        Log.d("STLOC-WAKER", "Exit generator");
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
     * Runs whenever Settings.DATA_LOG is set and bw was assigned; bw is never opened here.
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
