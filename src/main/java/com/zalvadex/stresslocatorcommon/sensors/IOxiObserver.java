/*
 * Contract for a measurement source: it takes an HrvControl and an OxiResponseHandler, accepts RR
 * and oximeter data, and is started, stopped and exited.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorhrv.model.OxiBtData;

public interface IOxiObserver {
    public void addListener(HrvControl hrvControl);
    public void addOxiObserver(OxiResponseHandler oxiResponseHandler);
    public void updateRR(int next, int heartRate);
    public void updateOxiData(OxiBtData oxiBtData);
    public void oxiStop();
    public void oxiStart();
    public void oxiExit();
}
