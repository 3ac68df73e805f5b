/*
 * Publishes beat intervals pushed into the public newData as OxiBtData samples to observers, and
 * can write a data file. updateRR and updateOxiData ignore their input. The constructor registers
 * this object with the static IOxiBt.HxM._NConnListener. oxiStart opens the data log when enabled,
 * resets the counter and starts HrvControl. oxiStop closes the log. oxiExit closes IOxiBt.HxM._bt,
 * sets exit, tells HrvControl and closes the log.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.util.Log;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiBt;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorcommon.utils.CalendarTime;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Observable;

public class WakerOxiHxM extends Observable implements IOxiObserver, Runnable {

    private IOxiBt oxibt;

    private boolean isStop;

    private boolean exit;

    private static boolean DATA_LOG;

    BufferedWriter bw;

    private long readCounter=0;
    private double time=0;

    private HrvControl hrvControl;

    public WakerOxiHxM(IOxiBt oxibt, int sourceType) {
        this.oxibt = oxibt;

        // Registration happens at construction, so the listener holds this object before
        // addListener or oxiStart are called.
        IOxiBt.HxM._NConnListener.addWaker(this);

        this.setExit(false);
        this.setStop(true);

        DATA_LOG = Settings.DATA_LOG;
    }

    @Override
    public void oxiStart() {
        if (isStop()) {
            Log.d("STLOC-WAKERHXM","start");
            this.initDataLog();
            readCounter=0;
            this.setStop(false);
            this.hrvControl.hrvStart();
        }

    }

    @Override
    public void oxiExit() {
        Log.d("STLOC-WAKERHXM","exit");

        // _bt is closed first; the exit flag set next is not read anywhere in this class.
        IOxiBt.HxM._bt.Close();

        this.setExit(true);

        this.hrvControl.hrvExit();

        this.closeDataLog();
    }

    @Override
    public void addOxiObserver(OxiResponseHandler obs) {
        this.addObserver(obs);
    }

    @Override
    public void updateRR(int rri, int hr) {}
    @Override
    public void updateOxiData(OxiBtData oxiData) { }

    public void newData(int drr, int hRate)
    {
        // setChanged comes before notifyObservers here, so every sample is delivered, whether or
        // not the object is started.
        this.setChanged();

        drr=Math.abs(drr);
        if(drr>10000){
            // Folds a wrapped 16-bit count back, e.g. 65000 becomes 536 ms.
            drr=65536-drr;
        }
        double rr=Math.abs(drr/1000.0);

        OxiBtData oxiData=new OxiBtData();
        oxiData.signalStrenght=0;

        // Seconds accumulate across starts; oxiStart resets readCounter but not time.
        time+=rr;

        Log.d("STLOC-RR","RR["+time+"] = "+drr);

        oxiData.time=time;

        oxiData.ad=Math.abs(drr);
        oxiData.sar=0;
        oxiData.pulse=hRate;
        oxiData.spO2=0;
        oxiData.readCounter=readCounter++;

        notifyObservers(oxiData);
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

    /*
     * Open or create (if does not exist yet) plain text data file
     */
    public void initDataLog()
    {
        // Reads the copy taken in the constructor, while closeDataLog reads Settings.DATA_LOG
        // directly, so the two checks can differ if the setting changes.
        if (DATA_LOG)
        {
            try {
                File dir = new File(Settings.getUserDirectory());
                dir.mkdirs();
                // FileWriter is opened without append, so an existing file of the same name is
                // overwritten; on IOException the error is printed and bw keeps its previous
                // value.
                bw = new BufferedWriter(new FileWriter(Settings.getUserDirectory() +"/OxiData_"+ CalendarTime.getActualDate() + ".dat"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeDataLog()
    {
        // Called from both oxiStop and oxiExit; bw is not cleared, so a second call flushes a
        // closed writer and the resulting IOException is printed.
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
