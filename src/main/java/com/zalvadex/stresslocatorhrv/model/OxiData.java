/*
 * Turns a stream of sensor samples into beat-to-beat intervals, a mean pulse and a time-windowed
 * interval series for heart-rate-variability use. insert takes one of three paths: an explicit rr
 * value, a device interval carried in ad for ZEPHYR, GATT and GENERATOR sources, or peak detection
 * on ad against a moving min/max envelope for other sources. Each accepted interval goes into a
 * ten-slot ring that computePulse averages, then updateIntervalsVector appends it to a sliding
 * window and to the full series. Consumers poll hasNextPulse and hasNextNN, which clear on read.
 * init must run before insert, because the interval vectors are created there;
 * getInstance(hrvData, type) does this for the shared instance.
 */
package com.zalvadex.stresslocatorhrv.model;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class OxiData implements IOxiData {

    /**
     * Upper bound for the iData counter and the width of data.
     */
    private static final int OXI_DATA_SIZE = 10000;
    private static final int MAX_SUBS = 10;
    private static final double LARGE_VOLTAGE = Double.MAX_VALUE;
    /**
     * Multiplier applied to every time increment.
     */
    private static final int SPEED = 1;
    /**
     * Size of the interval ring; the explicit-rr and device paths start storing window entries
     * only after more than this many intervals.
     */
    private static final int N_PULSE = 10;
    public static final int MAX_SIGNAL = 2;
    /**
     * Static, so init and setLength change the window length, in time units, for every instance.
     */
    public static int RR_MAX_TIME = 300;
    public String rrLogFilename;
    private BufferedWriter rr;

    private double voltage;
    private int sourceType;
    private PulseStatus pulseStatus;
    private double currentRR;

    // Sliding window of intervals, shortened once RR_MAX_TIME is reached
    private Vector<HrvVector> rrIntervals;
    private Vector<HrvVector> rrAllIntervals; // all time series
    private Vector<Double> rrStatisticVector;
    private HrvVector hrvVector;
    private IHrvData hrvData;

    //General Data
    private double[][] data;
    /**
     * Ring of the last N_PULSE accepted intervals in seconds; iPulse is the next write slot.
     */
    private double[] pulseTimeTab;
    private int iPulse;
    /**
     * Accepted intervals since the last restart; it also gates when window entries start.
     */
    private int nPulse;
    private int iData;

    private static OxiData instance = null;
    private double deltaTime;
    private int rcvCounter;
    private int[] iPosSubs;

    /**
     * Fractions of the max-min range. The signal must drop below min + low*range to re-arm the
     * detector and rise above min + high*range to count as a peak.
     */
    private double pulseLowLimit;
    private double pulseHighLimit;
    private double lastvoltage;

    /**
     * Envelope state: the current extreme plus a candidate that replaces it once the extreme is
     * too old.
     */
    private double minVoltage;
    private double minVoltageCandidate;
    private double maxVoltageCandidate;

    private double minVoltageTime;
    private double minVoltageTimeCandidate;
    private double maxVoltageTime;
    private double maxTimeCandidate;

    /**
     * Minimum and maximum spacing, in seconds, between detected peaks. These are also the ages at
     * which envelope candidates start to be tracked and then take over.
     */
    private double timeLimitCandidate;
    private double deathLimitTime;

    /**
     * Counts minimum-envelope takeovers, not rejected intervals; getQuality subtracts it from
     * nPulse.
     */
    private int wrongData;
    private double time;
    private double maxVoltage;
    private double pulse;
    private boolean isRR; // False: if there is no distinction possible between R-peaks and any peak

    private double lastPulseTime;
    private boolean hwGainOk;
    private boolean hasNextPulse;
    private boolean hasNextNN;

    double systemStartTime;

    /**
     * Time of the first interval stored in the window; 0 means none yet.
     */
    private double startTime;
    private double errorTime;
    /**
     * Total time shifted out of the window's time axis by trimming.
     */
    private double substractedTime;

    /**
     * Stays 50 until a BTOXI, USBOXI or BLE sample supplies a value.
     */
    private int SpO2 = 50;
    /**
     * Last interval candidate, accepted or not; each path compares the next candidate against it.
     */
    double lastRR = 0.0;

    public int getSpO2() {
        return SpO2;
    }

    /**
     * Leaves the interval vectors null; init must follow before insert is called.
     */
    public OxiData() {

        data = new double[2][OXI_DATA_SIZE];
        iData = 0;
        rcvCounter = 0;
        iPosSubs = new int[MAX_SUBS];
        // 17 ms per sample, giving 0.017.
        deltaTime = SPEED * 17 / 1000.0;
        time = -1;
        minVoltageTime = 0;
        minVoltage = LARGE_VOLTAGE;
        minVoltageCandidate = LARGE_VOLTAGE;
        minVoltageTimeCandidate = 0;
        maxVoltageTime = 0;
        maxVoltage = -LARGE_VOLTAGE;
        maxVoltageCandidate = -LARGE_VOLTAGE;
        maxTimeCandidate = 0;
        timeLimitCandidate = 0.5;
        deathLimitTime = 1.7;

        wrongData = 0;
        isRR = false;
        pulseStatus = PulseStatus.waitForHighLimit;
        pulseLowLimit = 0.40;
        pulseHighLimit = 0.50;

        iPulse = 0;
        pulseTimeTab = new double[N_PULSE];

        nPulse = 0;
        pulse = -1;
        lastPulseTime = 0;
        hasNextPulse = false;
        currentRR = 0;

        startTime = 0;
        errorTime = 0;
        substractedTime = 0;

        hwGainOk = false;

    }

    /**
     * Same defaults as the no-argument constructor, followed by init.
     */
    public OxiData(IHrvData hrvData, int _sourceType) {

        data = new double[2][OXI_DATA_SIZE];
        iData = 0;
        rcvCounter = 0;
        iPosSubs = new int[MAX_SUBS];
        deltaTime = SPEED * 17 / 1000.0;
        time = -1;
        minVoltageTime = 0;
        minVoltage = LARGE_VOLTAGE;
        minVoltageCandidate = LARGE_VOLTAGE;
        minVoltageTimeCandidate = 0;
        maxVoltageTime = 0;
        maxVoltage = -LARGE_VOLTAGE;
        maxVoltageCandidate = -LARGE_VOLTAGE;
        maxTimeCandidate = 0;
        timeLimitCandidate = 0.5;
        deathLimitTime = 1.7;

        wrongData = 0;
        isRR = false;
        pulseStatus = PulseStatus.waitForHighLimit;
        pulseLowLimit = 0.40;
        pulseHighLimit = 0.50;

        iPulse = 0;
        pulseTimeTab = new double[N_PULSE];

        nPulse = 0;
        pulse = -1;
        lastPulseTime = 0;
        hasNextPulse = false;
        currentRR = 0;

        startTime = 0;
        errorTime = 0;
        substractedTime = 0;

        hwGainOk = false;

        init(hrvData, _sourceType);
    }

    /**
     * Returns null until the two-argument getInstance has run.
     */
    public static IOxiData getInstance() {
        return instance;
    }

    /**
     * On reuse, init is not re-run, so RR_MAX_TIME and the log set up by init keep their values;
     * restartMeasure reopens the log. Fresh vectors replace the old ones.
     */
    public static OxiData getInstance(IHrvData hrvData, int _sourceType) {
        if (instance == null) {
            instance = new OxiData();
            instance.init(hrvData, _sourceType);
        } else {
            instance.sourceType=_sourceType;
            instance.hrvData = hrvData;
            instance.rrIntervals = new Vector<HrvVector>(1);
            instance.rrAllIntervals = new Vector<HrvVector>(1);
            instance.rrStatisticVector = new Vector<Double>();
            instance.restartMeasure();
        }
        return instance;
    }

    /**
     * Also copies the window length from hrvData into the static RR_MAX_TIME and opens a new RR
     * log.
     */
    public void init(IHrvData hrvData, int _sourceType) {
        sourceType = _sourceType;

        Log.e("STLOC-oxiData", "sourceType = " + sourceType + ", " + SPEED + ", hrvData.getLentgh() = " + hrvData.getLentgh());
        RR_MAX_TIME = hrvData.getLentgh();
        for (int i = 0; i < iPosSubs.length; i++) {
            iPosSubs[i] = 0;
        }

        rrIntervals = new Vector<HrvVector>(1);
        rrAllIntervals = new Vector<HrvVector>(1);
        rrStatisticVector = new Vector<Double>();
        this.hrvData = hrvData;
        initializeLog();

    }

    /**
     * Only when Settings.isRRLog is set. The file name embeds the current timestamp, so each
     * restart gets a new file. On IOException the error is logged and rr keeps its previous value.
     */
    public void initializeLog() {
        if (Settings.isRRLog) {
            System.out.println("loggger");
            try {
                File dir = new File(Settings.getUserDirectory());
                dir.mkdirs();
                Date date = new Date();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

                //write the file with all the instances -- R_R intervals
                rrLogFilename = Settings.getUserDirectory() + "/R_R_intervals_" + dateFormat.format(date) + ".csv";
                rrLines = 0;
                rr=new BufferedWriter(new FileWriter(rrLogFilename));

            } catch (IOException e) {
                Log.e("STLOC-", e.toString());
            }
        }

    }

    /**
     * Flushing before close keeps buffered rows; rr is nulled so later writes are skipped until
     * initializeLog reopens it.
     */
    public void closeLog() {
        if (Settings.isRRLog && rr != null) {
            Log.e("STLOC-Log", "closeLog");
            try {
                rr.flush();
                rr.close();
                rr = null;
            } catch (IOException e1) {
                Log.e("STLOC-", e1.toString());
            }
        }
    }

    public double getVoltage() {
        return voltage;
    }

    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }


    /**
     * Peak-detector state: waitForHighLimit looks for a peak, and waitForLowLimit waits for the
     * signal to fall back before the next one.
     */
    private enum PulseStatus {
        waitForLowLimit, waitForHighLimit;
    }


    /**
     * Processes one sample. Depending on the path it may advance time, raise the new-pulse and
     * new-interval flags, log a row as time;interval;spO2, and add a window entry.
     */
    public void insert(OxiBtData oxiBtData) {


        // Any positive rr switches the object into RR mode until restartMeasure; that also
        // disables the peak detector below.
        if (oxiBtData.rr>0) {
            isRR=true;
        }

        // ad is the time increment in milliseconds here: an ad of 812 advances time by 0.812 s.
        if (isRR&& oxiBtData.rr>0) {
            double tempCurrentRR = oxiBtData.rr;

            time+= SPEED * Math.abs((double)oxiBtData.ad/1000);
            setLastPulseTime(time);

            setHasNextPulse(true);

            currentRR=tempCurrentRR;

            // A repeat of the last interval is dropped, but time, the last pulse time, currentRR and
            // the pulse flag are already updated.
            if (Math.abs(tempCurrentRR-lastRR)==0)return;
            // Intervals over 3 s are rejected after time has advanced, and lastRR keeps its old
            // value.
            if (oxiBtData.rr>3)return;

            lastRR=tempCurrentRR;

            if (Settings.isRRLog && rr != null) {
                try {
                    rr.write(time + ";" + currentRR + ";" + oxiBtData.spO2 + "\n");
                    rrLines++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The window starts at the twelfth interval, when nPulse is 11, after the ring has
            // filled. computePulse runs before the current interval enters the ring, so pulse
            // reflects the previous ten.
            if (nPulse > N_PULSE) {
                if (startTime==0){
                    startTime=time;
                    errorTime = 0;
                }
                computePulse();
                updateIntervalsVector(time - errorTime - startTime);
            }

            setHasNextNN(true);

            pulseTimeTab[iPulse++] = currentRR;

            if (iPulse >= N_PULSE)
                iPulse = 0;
            nPulse++;
        } else {

            // These sources carry an interval in 1/1024 s units in ad, so 1024 means 1.0 s. Every
            // branch here returns, so the envelope and peak code below never runs for them.
            if (sourceType == SourceType.ZEPHYR || sourceType == SourceType.GATT || sourceType == SourceType.GENERATOR) {
                    if (sourceType == SourceType.GENERATOR) {
                    Log.d("STLOC-OxiData", "GENERATOR ad = " + oxiBtData.ad);
                }

                pulseStatus = PulseStatus.waitForLowLimit;
                double tempCurrentRR=Math.abs((double)oxiBtData.ad/1024);
                double delta=Math.abs(tempCurrentRR-lastRR);
                // An exact repeat is dropped before time advances, unlike in the explicit-rr path.
                if (delta==0) return;
                time+= SPEED * Math.abs((double)oxiBtData.ad/1024);
                setLastPulseTime(time);
                lastRR=tempCurrentRR;

                setHasNextPulse(true);


                    // Accepts an interval only if it differs from the previous candidate by less
                    // than 0.5 s. lastRR is updated either way, so 0.8 then 1.4 rejects 1.4, and a
                    // following 1.3 is accepted.
                    if(delta<0.5 && delta>=0) {

                        currentRR = tempCurrentRR;
                        if (Settings.isRRLog && rr != null) {
                            try {
                                rr.write(time + ";" + currentRR + ";" + oxiBtData.spO2 + "\n");
                                rrLines++;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (nPulse > N_PULSE) {
                            if (startTime==0){
                                startTime=time;
                                errorTime = 0;
                            }
                            computePulse();
                            updateIntervalsVector(time - errorTime - startTime);
                        }

                        setHasNextNN(true);
                        Log.d("STLOC-", "IOxiViewSubscriber - setHasNextNN - " + currentRR + ", n = " + iPulse);
                        pulseTimeTab[iPulse++] = currentRR;

                if (iPulse >= N_PULSE)
                    iPulse = 0;
                nPulse++;
                return;

                    }
                    else{
                        return;
                    }

            }
            else {
                // Other sources give absolute time directly, scaled by SPEED.
                time = SPEED * oxiBtData.time;
                // During the first 5 s of a camera source, both thresholds drop to 0.30.
                if (sourceType == SourceType.CAMOXI && time < 5) {
                    pulseLowLimit = 0.30;
                    pulseHighLimit = 0.30;
                }
            }
        }


        // Scales the peak spacing limits to the sensor's own pulse. At 75 BPM the period is 0.8 s,
        // giving 0.368 s and 2.0 s. A reading below 30 becomes 60, giving 0.46 s and 2.5 s.
        if (sourceType == SourceType.BTOXI || sourceType == SourceType.USBOXI || sourceType == SourceType.BLE) {
            SpO2 = oxiBtData.spO2;
                double sensorPulse=oxiBtData.pulse;
            // Sensor pulse values below 30 BPM are treated as invalid and replaced by 60 BPM
            if (sensorPulse < 30) {
                sensorPulse = 60;
            }
            timeLimitCandidate = 0.46 * (60 / sensorPulse);
            deathLimitTime = 2.5 * (60 / sensorPulse);
        }

        // Keeps iData within 1 to OXI_DATA_SIZE-1.
        if (iData + 1 >= OXI_DATA_SIZE) {
            iData = 0;
        }

        if (sourceType == SourceType.CAMOXI) {
            voltage = oxiBtData.ad;
        } else {
            voltage = oxiBtData.ad;
        }

        iData++;

        if (Settings.isRRLog) {
        }

        // A new low becomes the minimum and discards any candidate.
        if (voltage <= minVoltage) {
            minVoltage = voltage;
            minVoltageTime = time;
            minVoltageCandidate = LARGE_VOLTAGE;
        }
        // With the default limits, after 0.5 s without a new low the lowest later sample is
        // tracked. After 1.7 s that candidate becomes the minimum and wrongData increases.
        if (time - minVoltageTime > timeLimitCandidate) {
            if (voltage <= minVoltageCandidate) {
                minVoltageCandidate = voltage;
                minVoltageTimeCandidate = time;
            }
            if (time - minVoltageTime > deathLimitTime) {
                minVoltageTime = minVoltageTimeCandidate;
                minVoltage = minVoltageCandidate;
                minVoltageCandidate = LARGE_VOLTAGE;
                wrongData++;
            }
        }

        // Same takeover scheme for the maximum, without counting in wrongData.
        if (voltage >= maxVoltage) {
            maxVoltage = voltage;
            maxVoltageTime = time;
            maxVoltageCandidate = -LARGE_VOLTAGE;
        }
        if (time - maxVoltageTime > timeLimitCandidate) {
            if (voltage >= maxVoltageCandidate) {
                maxVoltageCandidate = voltage;
                maxTimeCandidate = time;
            }
            if (time - maxVoltageTime > deathLimitTime) {
                maxVoltageTime = maxTimeCandidate;
                maxVoltage = maxVoltageCandidate;
                maxVoltageCandidate = -LARGE_VOLTAGE;
            }
        }

        // If no pulse is seen for twice deathLimitTime (3.4 s with defaults), the envelope is
        // cleared. lastPulseTime moves to now, so the spacing window restarts.
        if (time - getLastPulseTime() > 2 * deathLimitTime) {
            Log.d("STLOC-oxiData", "reset limits");
            setLastPulseTime(time);
            minVoltage = LARGE_VOLTAGE;
            minVoltageCandidate = LARGE_VOLTAGE;
            maxVoltage = -LARGE_VOLTAGE;
            maxVoltageCandidate = -LARGE_VOLTAGE;
        }

        // With min 100, max 200 and low limit 0.4, a sample below 140 re-arms the detector.
        // Resetting lastvoltage means the first sample above the high limit cannot itself close a
        // peak.
        if (pulseStatus == PulseStatus.waitForLowLimit && (minVoltage + pulseLowLimit * (maxVoltage - minVoltage)) > voltage) {
            pulseStatus = PulseStatus.waitForHighLimit;
            lastvoltage = -LARGE_VOLTAGE;
        }

        // Peak search runs only outside RR mode while armed, between the two spacing limits since
        // the last pulse, and above the high threshold (150 in the example above). For camera
        // input the relative range must also exceed 1e-5.
        if (!isRR && pulseStatus == PulseStatus.waitForHighLimit && (time - getLastPulseTime()) > timeLimitCandidate && (time - getLastPulseTime()) < deathLimitTime && (sourceType != SourceType.CAMOXI || (((maxVoltage - minVoltage) / minVoltage) > 0.00001)) && (minVoltage + pulseHighLimit * (maxVoltage - minVoltage)) < voltage) {
            double delta;
            double tempCurrentRR;

            // A peak is declared at the first sample that is not higher than the one before, so
            // the peak time is the sample just after the top.
            if (voltage <= lastvoltage) {
                pulseStatus = PulseStatus.waitForLowLimit;
                // Collapses the range so the minimum is rebuilt from samples after the peak.
                minVoltage = maxVoltage;

                tempCurrentRR = time - getLastPulseTime();
                // With no earlier pulse, the first peak yields 0.
                if (getLastPulseTime() == 0) {
                    tempCurrentRR = 0;
                }
                setLastPulseTime(time);

                delta=Math.abs(tempCurrentRR-lastRR);

                lastRR=tempCurrentRR;

                setHasNextPulse(true);

                // Accepts a new interval only within 0.15 s of the previous candidate. Peaks at
                // spacings 0, 0.80 and 0.90 reject the first two and accept 0.90, so at least
                // three peaks are needed before anything is stored.
                if(delta<0.15 && delta>0) {

                    currentRR = tempCurrentRR;

                    if (Settings.isRRLog && rr != null) {
                        try {
                            rr.write(time + ";" + currentRR + ";" + oxiBtData.spO2 + "\n");
                            rrLines++;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Unlike the other paths, window entries start from the second accepted
                    // interval.
                    if (nPulse > 0) {
                        // While the ring is not full, iPulse equals nPulse (at least 1), so each
                        // empty slot is filled with the last stored interval. One stored 0.8 s
                        // fills all ten slots, and computePulse gives 75 instead of averaging in
                        // zeros.
                        if (nPulse < N_PULSE) {
                            for (int i = iPulse; i < N_PULSE; i++) {
                                pulseTimeTab[i] = pulseTimeTab[i - 1];
                            }
                        }
                        if (startTime==0){
                            startTime=time;
                            errorTime = 0;
                        }
                        computePulse();
                        updateIntervalsVector(time - errorTime - startTime);
                    }

                    setHasNextNN(true);

                    Log.d("STLOC-", "IOxiViewSubscriber QUALITY: nPulse = " + nPulse + ", wrong = " + wrongData + ", quality = " + getQuality());
                    pulseTimeTab[iPulse++] = currentRR;

                    if (iPulse >= N_PULSE)
                        iPulse = 0;
                    nPulse++;
                }
            }
            // Remembers the previous above-threshold sample for the falling-edge test.
            lastvoltage = voltage;
        }
    }



    /**
     * Called only after startTime is set; rrTime is seconds since then. It rounds the pulse and
     * currentRR fields in place before storing them.
     */
    private void updateIntervalsVector(double rrTime) {

        Log.d("STLOC-", "IOxiViewSubscriber N: " + nPulse+ " in time: " + rrTime);
        pulse = roundDecimals(pulse, 1);
        currentRR = roundDecimals(currentRR, 3);
        double timeLength = 0;
        // The span uses the shifted time of the first and last entries.
        if (rrIntervals.size() >= 2) {
            timeLength = rrIntervals.lastElement().time - rrIntervals.firstElement().time;
        }
        // Below the limit, entries are appended. Once any trimming has happened, time is reduced
        // by the total shifted amount, and the unshifted rrTime is kept alongside.
        if (timeLength < RR_MAX_TIME) {
            if (substractedTime!=0){
                hrvVector = new HrvVector(pulse, currentRR, rrTime-substractedTime, rrTime);
            }else{
                hrvVector = new HrvVector(pulse, currentRR, rrTime, rrTime);
            }
            rrIntervals.addElement(hrvVector);
            rrAllIntervals.addElement(hrvVector);
        } else {
            // Drops two entries if the span exceeds the limit by more than 1, otherwise one, so
            // the window can shrink faster than it grows. Assumes RR_MAX_TIME is positive, so at
            // least two entries exist when get(1) is reached.
            int interate;
            if (timeLength > (RR_MAX_TIME + 1))
                interate = 2;
            else
                interate = 1;
            for (int j = 0; j < interate; j++) {
                // The old second entry's time becomes the new zero. Entries are the same objects
                // held in rrAllIntervals, so their shifted time changes there too; realTime does
                // not.
                double dtTime = rrIntervals.get(1).time;
                substractedTime+=dtTime;
                rrIntervals.removeElementAt(0);
                for (int i = 0; i < rrIntervals.size(); i++) {
                    hrvVector = rrIntervals.get(i);
                    hrvVector.time -= dtTime;
                    rrIntervals.setElementAt(hrvVector, i);
                }
            }
            hrvVector = new HrvVector(pulse, currentRR, rrTime-substractedTime, rrTime);
            rrIntervals.addElement(hrvVector);
            rrAllIntervals.addElement(hrvVector);
        }
    }

    /**
     * Mean of all ten slots in seconds, converted to beats per minute. Ten slots of 0.8 give 75.0;
     * all zeros give Infinity.
     */
    public void computePulse() {
        double sum = 0;

            for (int i = 0; i < pulseTimeTab.length; i++) {
                sum += pulseTimeTab[i];
            }
        pulse = 60.0 / (sum / pulseTimeTab.length);
    }

    @Override
    public double getDeltaTime() {
        return deltaTime;
    }

    @Override
    public double getPulse() {
        return pulse;
    }

    /**
     * Test-and-clear: each raised flag is reported once, and the shared lock keeps the read and
     * reset together against insert.
     */
    @Override
    public synchronized boolean hasNextPulse() {
        boolean result = false;
        if (isHasNextPulse()) {
            setHasNextPulse(false);
            result = true;
        }
        return result;
    }

    /**
     * Seconds since the first window entry, or 0 before one exists.
     */
    @Override
    public double getTime() {
        return (startTime != 0 ? ((time - startTime)==RR_MAX_TIME ? RR_MAX_TIME : (time-startTime)) : 0);
    }

    @Override
    public double getRealTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public double getMinVoltage() {
        return minVoltage;
    }

    public void setMinVoltage(double minVoltage) {
        this.minVoltage = minVoltage;
    }

    public double getMaxVoltage() {
        return maxVoltage;
    }

    public void setMaxVoltage(double maxVoltage) {
        this.maxVoltage = maxVoltage;
    }

    public void setDeltaTime(double deltaTime) {
        this.deltaTime = deltaTime;
    }

    public int getRcvCounter() {
        return rcvCounter;
    }

    public void setRcvCounter(int rcvCounter) {
        this.rcvCounter = rcvCounter;
    }

    public double[][] getData() {
        return data;
    }

    public void setData(double[][] data) {
        this.data = data;
    }

    /**
     * Integer arithmetic: 12 pulses with 1 takeover gives 1100/12 = 91. It can go below 0 when
     * takeovers outnumber pulses.
     */
    @Override
    public double getQuality() {
        return (nPulse - wrongData) * 100 / (nPulse > 0 ? nPulse : 1);
    }

    @Override
    public boolean isRR() {
        return isRR;
    }

    /**
     * Shallow Vector clone: the list is separate, but the HrvVector objects are shared.
     */
    @Override
    public synchronized Vector<HrvVector> getRrIntervals() {
        return (Vector<HrvVector>) rrIntervals.clone();
    }
    public synchronized Vector<HrvVector> getRrAllIntervals() {
        return (Vector<HrvVector>) rrAllIntervals.clone();
    }

    /**
     * Converts interval and shifted time to integer milliseconds by truncation, so 0.8129 becomes
     * 812.
     */
    @Override
    public int[][] getIntVector() {
        int[][] timeseries = new int[2][rrIntervals.size()];
        Vector<HrvVector> temprrIntervals = (Vector<HrvVector>) rrIntervals.clone();
        for (int i = 0; i < timeseries[0].length; i++) {

            timeseries[0][i] = (int) (temprrIntervals.get(i).intervalRR * 1000);
            timeseries[1][i] = (int)(temprrIntervals.get(i).time* 1000);
        }
        return timeseries;
    }

    /**
     * Uses realTime, which window trimming never shifts.
     */
    @Override
    public int[][] getAllIntVector() {
        int[][] timeseries = new int[2][rrAllIntervals.size()];
        Vector<HrvVector> temprrAllIntervals = (Vector<HrvVector>) rrAllIntervals.clone();
        for (int i = 0; i < timeseries[0].length; i++) {
            timeseries[0][i] = (int) (temprrAllIntervals.get(i).intervalRR * 1000);
            timeseries[1][i] = (int)(temprrAllIntervals.get(i).realTime* 1000);
        }return timeseries;
    }

    /**
     * Returned without copying; this class only creates and clears it.
     */
    @Override
    public Vector<Double> getRrStatisticVector() {
        return rrStatisticVector;
    }

    /**
     * Rounds the double's exact binary value with half-even rules: 0.8125 at scale 3 gives 0.812.
     */
    public double roundDecimals(double in, int scale) {
        BigDecimal bd = new BigDecimal(in);
        bd = bd.setScale(scale, RoundingMode.HALF_EVEN);
        return (bd.doubleValue());
    }

    public boolean isHwGainOk() {
        return hwGainOk;
    }

    /**
     * Same test-and-clear scheme as hasNextPulse, for new intervals.
     */
    @Override
    public boolean hasNextNN() {
        boolean result = false;
        synchronized(this) {
            if (isHasNextNN()) {
                setHasNextNN(false);
                result = true;
            }
        }
        return result;
    }

    /**
     * Closes the current log first and opens a new timestamped one last. lastRR, SpO2, the pulse
     * thresholds and the pending flags are not reset here.
     */
    @Override
    public void restartMeasure() {
        android.util.Log.i("STLOC-", "restartMeasure");
        closeLog();
        if (rrAllIntervals != null) {
            rrIntervals.clear();
        }
        if (rrAllIntervals != null) {
            rrAllIntervals.clear();
        }
        if (rrStatisticVector != null) {
            rrStatisticVector.clear();
        }
        isRR = false;
        startTime = 0;
        errorTime = 0;
        substractedTime = 0;
        currentRR = 0;
        iData = 0;
        // Restarts at 0, whereas the constructors start at -1.
        time = 0;
        minVoltageTime = 0;
        minVoltage = LARGE_VOLTAGE;
        minVoltageCandidate = LARGE_VOLTAGE;
        minVoltageTimeCandidate = 0;
        maxVoltageTime = 0;
        maxVoltage = -LARGE_VOLTAGE;
        maxVoltageCandidate = -LARGE_VOLTAGE;
        maxTimeCandidate = 0;
        pulseStatus = PulseStatus.waitForHighLimit;

        lastPulseTime = 0;
        if (hrvData != null) {
            hrvData.resetAllData();
        }
        nPulse = 0;
        iPulse = 0;
        wrongData = 0;

        initializeLog();
    }

    /**
     * Synchronized so the flag handoff between insert and the pollers stays consistent.
     */
    public synchronized boolean isHasNextPulse() {
        return hasNextPulse;
    }

    public synchronized void setHasNextPulse(boolean hasNextPulse) {
        this.hasNextPulse = hasNextPulse;
    }


    public synchronized boolean isHasNextNN() {
        return hasNextNN;
    }

    public synchronized void setHasNextNN(boolean hasNextNN) {
        this.hasNextNN = hasNextNN;
    }


    public double getLastPulseTime() {
        return lastPulseTime;
    }

    public void setLastPulseTime(double lastPulseTime) {
        this.lastPulseTime = lastPulseTime;
    }

    @Override
    public void stop() {
        closeLog();
    }

    @Override
    public int getRRLines() {
        return rrLines;
    }

    @Override
    public String getRRLogFilename() {
        return rrLogFilename;
    }

    @Override
    public void setRRLines(int i) {
        this.rrLines = i;
    }

    /**
     * Changes the static window length for every instance; it takes effect on the next
     * updateIntervalsVector call.
     */
    @Override
    public void setLength(int length) {
        RR_MAX_TIME=length;
    }
    /**
     * Rows written since the current log was opened; initializeLog resets it.
     */
    public int rrLines = 0;

}
