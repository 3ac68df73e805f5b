/*
 * Holds five breathing durations as numeric strings and one HrvResults slot per duration. The
 * resonant-frequency methods pick the slot with the largest RfPower.
 */
package com.zalvadex.stresslocatorhrv.model;

public class BreathingResult {

    String[] breathTable = { "9231","10000","10909","12000","13333"};

    HrvResults[] hrArr = new HrvResults[breathTable.length];


    public BreathingResult() {

    }

    public int size() {
        return breathTable.length;
    }

    /**
     * Parses the stored string; for example, index 0 yields 9231.
     */
    public int getDuration(int idxBreathing) {
        return Integer.parseInt(breathTable[idxBreathing]);
    }

    public void setHrvResult(HrvResults duplicate, int idxBreathing) {
        hrArr[idxBreathing] = duplicate;
    }

    public HrvResults getHrvResult(int i){
        return hrArr[i];
    }

    /**
     * Returns the breathingMS of the slot with the greatest RfPower. Every slot must be set, since
     * a null slot throws.
     */
    public float getResonantFrequency(){
        float resFr=hrArr[0].breathingMS;
        double maxRfPower=hrArr[0].RfPower;
        for(int i=0;i<hrArr.length;i++){
            // The strict comparison keeps the earliest slot on ties; for example, powers 2,5,5,1,3
            // select index 1.
            if(maxRfPower<hrArr[i].RfPower){
                maxRfPower=hrArr[i].RfPower;
                resFr=hrArr[i].breathingMS;
            }
        }
        return resFr;
    }

    public int getResonantFrequencyIndex(){
        double maxRfPower=hrArr[0].RfPower;
        int idx=0;
        for(int i=0;i<hrArr.length;i++){
            if(maxRfPower<hrArr[i].RfPower){
                maxRfPower=hrArr[i].RfPower;
                idx=i;
            }
        }
        return idx;
    }
}
