/*
 * The lifecycle of a measurement: choose a source, attach a view, then start, stop or exit it.
 */
package com.zalvadex.stresslocatorcommon.sensors;

public interface IOxiController {
    public IOxiObserver getEventSource();
    public void prepareMeasure(int source);
    public void subscribeData(IOxiViewSubscriber oxiView);
    public void stopMeasure();
    public void startMeasure();
    public void exitMeasure();
}
