/*
 * Callbacks a view implements to receive current readings, each new pulse, refreshed HRV charts, a
 * new NN interval and a disconnect.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;

public interface IOxiViewSubscriber {
    public void showCurrentOxiData(long ad);
    public void showNextPulse(IOxiData oxiData,IHrvData hrvData);
    public void updateHrvCharts(HrvControl hrvControl);
    public void hasNextNN();
    public void disconnect();
}
