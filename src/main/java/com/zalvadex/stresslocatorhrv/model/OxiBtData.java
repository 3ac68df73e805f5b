/*
 * Mutable sample record; OxiData.insert reads its ad, pulse, spO2, rr and time fields.
 */
package com.zalvadex.stresslocatorhrv.model;

public class OxiBtData {
    public long ad;
    public int pulse;
    public int sar;
    public int signalStrenght;
    public int spO2;
    public long readCounter;
    public double rr=0.0;
    public double time;
}
