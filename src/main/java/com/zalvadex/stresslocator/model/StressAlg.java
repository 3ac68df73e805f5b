/*
 * Turns heart-rate variability readings into physical and mental stress scores from 0 to 100. The
 * constructor fixes an age band, updateParameters stores the latest heart rate, SNS, PNS and SDNN
 * values, and both compute methods read those fields, so parameters must be set before computing;
 * until then each is 0.
 */
package com.zalvadex.stresslocator.model;

public class StressAlg {

    private int age;
    private int heartRate;
    private int snsValue;
    private int pnsValue;
    private int sdnn;

    /**
     * Bands: under 10 is 1, 10 to 19 is 2, 20 to 39 is 3, 40 and over is 4; every int lands in
     * exactly one.
     */
    public StressAlg(int ages) {
        if (ages<10) {
            age=1;
        } 
        if (ages>=10 && ages<20) {
            age=2;
        }
        if (ages<40 && ages>=20) {
            age=3;
        }
        if (ages>=40) {
        	age=4; 
     }
    }

    public void updateParameters(int _heartRate, int _snsValue, int _pnsValue, int _sdnn) {
        heartRate = _heartRate;
        snsValue = _snsValue;
        pnsValue = _pnsValue;
        sdnn = _sdnn;
    }

    /**
     * Uses a cubic in SDNN up to a band-specific threshold and a decaying exponential above it,
     * scales by a heart-rate factor, clamps to 0-100 and inverts. Example: band 3, SDNN 50, heart
     * rate 60 gives y = 602*e^-4.65 ≈ 5.76, factor 0.2126*ln 60+0.1397 ≈ 1.010, y ≈ 1.1*5.76*1.010
     * ≈ 6.40, result 100-6.40 truncated to 93.
     */
    public int computePhysicalStressIndex() {

        double y=0.0;
        switch (age) {
            case 1:
                y = 0.0013 * Math.pow(sdnn, 3) - 0.1616 * Math.pow(sdnn, 2) + 3.655 * sdnn + 81.5;
                if (sdnn>58)
                {
                    y= 713.92*Math.exp(-0.079*sdnn);
                }
                break;
            case 2:
                y= 0.0015 * Math.pow(sdnn, 3) - 0.1546 * Math.pow(sdnn, 2) + 2.3113 * sdnn + 101.37;
                if (sdnn>52)
                {
                    y=713.89*Math.exp(-0.089*sdnn);
                }
                break;
            case 3:
                y= 0.0019 * Math.pow(sdnn, 3) - 0.1901 * Math.pow(sdnn, 2) + 2.784 * sdnn + 96.199;
                if (sdnn>47)
                {
                    y= 602.00*Math.exp(-0.093*sdnn);
                }
                break;
            case 4:
                y= 0.0029 * Math.pow(sdnn, 3)-0.2727*Math.pow(sdnn, 2) +4.7079*sdnn+82.741;
                if (sdnn>44)
                {
                    y=719.18*Math.exp(-0.105*sdnn);
                }
                break;
            
        }
        double hr_koef = 0.2126 * Math.log(heartRate) + 0.1397;
        y = 1.1 * y * hr_koef;

        if (y>100) y=100;
        if (y<0) y=0;
        return (int) (100 - y);
    }
    
   
    /**
     * Log of the SNS/PNS ratio, clamped to 0-100; a PNS of 0 returns 0 to avoid dividing by zero.
     * Example: equal values give ln 1 = 0, so 41; SNS twice PNS gives 31.296*0.693+41.54 ≈ 63.
     */
    public int computeMentalStressIndex() {
    	double y = 0.0;
    	if (pnsValue == 0)
    		return (int) y;
    	else
    		y = 31.296*Math.log ((float) snsValue/pnsValue) +41.54;
    	if (y<0) y=0;
    	if (y>100) y=100;
    	return (int) y;
    }

}
