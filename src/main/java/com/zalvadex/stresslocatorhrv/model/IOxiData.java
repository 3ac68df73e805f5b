/*
 * Contract for a source of pulse data: raw samples go in through insert, and callers read back
 * derived pulse, RR-interval series, envelope voltages, timing and RR-log state. hasNextPulse and
 * hasNextNN are polled to learn when new values exist.
 */
package com.zalvadex.stresslocatorhrv.model;

import java.util.Vector;

public interface IOxiData {
    void insert(OxiBtData oxiBtData);

    void restartMeasure();

    void stop();

    boolean hasNextPulse();

    boolean hasNextNN();
    //------ Simple getters ------ //
    double getMaxVoltage();

    double getMinVoltage();

    double getDeltaTime();

    double getPulse();

    double getRealTime();

    double getQuality();

    boolean isRR();

    double getTime();

    int[][] getIntVector();

    int[][] getAllIntVector();

    Vector<Double> getRrStatisticVector();

    String getRRLogFilename();
    int getRRLines();
    void setRRLines(int i);
    void setLength(int len);
    double getVoltage();
    void setTime(double v);
    Vector<HrvVector> getRrIntervals();
    double getLastPulseTime();

    int getSpO2();
}
