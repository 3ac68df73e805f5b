/*
 * Turns the RR intervals gathered by an IOxiData into HRV results and hands them to a subscribed
 * view. insert reads the intervals, resamples them onto an evenly spaced grid, takes a power
 * spectral density and fills a fresh HrvResults, then calls updateHrvCharts with this object so
 * the view can read the getters. The start, stop and exit flags are guarded by the instance
 * monitor, and getSignalStatus combines the time of the last analysis with the oximeter's pulse
 * timing.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.HrvData;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.HrvVector;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class HrvControl {
    public IHrvData hrvData;
    private IOxiData oxiData;
    private IOxiViewSubscriber oxiView;
    private Vector<HrvVector> rrIntervalsVector;
    private double[][] hrvArray;
    private double[][] powerSpectralDensity;
    private int PSI;
    private HrvResults hrvResults;
    private boolean exit=false;
    private boolean isStop=true;

    private final AtomicBoolean isPulse = new AtomicBoolean(false);
    /**
     * Stays -1 until insert first analyses more than three intervals, and getSignalStatus reports
     * WAITING while it is negative.
     */
    private double lasttime=-1;

    public HrvControl(IOxiData oxiData,IHrvData hrvData){
        this.hrvData=hrvData;
        this.oxiData=oxiData;

        setExit(false);
        setStop(true);
    }
    public void addOxiView(IOxiViewSubscriber oxiView){
        this.oxiView=oxiView;
    }
    public void insert() {
        double[][] hrData;
        rrIntervalsVector = oxiData.getRrIntervals();
        Log.d(
                "STLOC-history",
                "IOxiViewSubscriber - HrvControl"
                        + " updateHrvCharts oxiData.getRrIntervals() : "
                        + rrIntervalsVector.size()
        );

        // Three or fewer intervals are skipped but still cleared below, so nothing is analysed or
        // shown until a later call brings four or more.
        if(rrIntervalsVector.size() > 3) {
            hrvArray = hrvData.convertVectorToArray(rrIntervalsVector);
            lasttime = rrIntervalsVector.lastElement().realTime;

            // The grid length is the span from the first to the last interval time, truncated to
            // int: times 12.0 and 72.7 give 60, with the grid starting at 12.
            int lengthTS = (int) (
                    rrIntervalsVector.lastElement().time - rrIntervalsVector.firstElement().time
            );
            hrData = hrvData.get_new4HzTimeseries(lengthTS, (int) rrIntervalsVector.firstElement().time);
            hrData = hrvData.resample(hrvArray, hrData);

            powerSpectralDensity = hrvData.fft_PSD(hrData);
            hrvResults = new HrvResults();
            hrvResults.spo2 = oxiData.getSpO2();
            hrvResults.quality = oxiData.getQuality();
            hrvData.computeSpectralResults(powerSpectralDensity, hrvResults);
            hrvData.ComputeSDNNandMeanHR(hrvArray, hrvResults);
            hrvData.computeHrMinMax(hrvArray, hrvResults);

            // oxiView must have been set through addOxiView before this point, and the view reads
            // the new results through this object's getters.
            oxiView.updateHrvCharts(this);
        }
        rrIntervalsVector.clear();
    }
    public void hrvStart() {
        synchronized (this) {
            setStop(false);
        }
    }
    public void hrvStop() {
        synchronized (this) {
            setStop(true);
        }
    }
    public void hrvExit() {
        setExit(true);
    }
    public synchronized void setIsPulseTrue() {
        isPulse.set(true);
    }
    public int getPSI() {
        return PSI;
    }
    public HrvResults getHrvResults() {
        return hrvResults;
    }
    public double getLasttime() {
        return lasttime;
    }
    public double[][] getPowerSpectralDensity() {
        return powerSpectralDensity;
    }
    public double[][] getHrvArray() {
        return hrvArray;
    }
    public synchronized boolean isStop() {
        return isStop;
    }
    public synchronized void setStop(boolean isStop) {
        this.isStop = isStop;
    }
    public synchronized boolean isExit() {
        return exit;
    }
    public synchronized void setExit(boolean exit) {
        this.exit = exit;
    }
    public SignalStatus getSignalStatus() {
        double currTime = oxiData.getRealTime();
        double lastPulseTime = oxiData.getLastPulseTime();
        // lasttime is checked first, so the status is WAITING before any analysis even while
        // pulses arrive; after that, a gap over 3.0 wins, e.g. current time 20.5 and last pulse
        // 17.0 give 3.5, so LOST_SIGNAL.
        return ((lasttime < 0)  ? SignalStatus.WAITING :
                ((currTime - lastPulseTime > 3.0)  ? SignalStatus.LOST_SIGNAL :
                        SignalStatus.DETECTED));
    }

    /**
     * The measurement length in seconds sets the RR window and the resampling period.
     */
    public void setLength(int length){
        oxiData.setLength(length);
        hrvData.setT(HrvData.getPeriod(length));
    }
}
