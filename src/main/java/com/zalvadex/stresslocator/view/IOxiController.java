package com.zalvadex.stresslocator.view;

import com.zalvadex.stresslocator.control.IOxiObserver;

/**
 * Controller side of an oximeter measurement. Data flows in through getEventSource() and out to
 * the viewers registered with subscribeData().
 */
public interface IOxiController {
	
	/**
	 * Starts the measurement with the oximeter.
	 */
	void startMeasure();
	
    /**
     * Prepares a measurement.
     * @param stressLevel1 the stress level passed to the measurement
     */
    void prepareMeasure(int stressLevel1);
	
    /**
     * Called when a measurement with the oximeter was finished/aborted.
     */
    void exitMeasure();

    /**
     * Returns object, which implements the interface that allows to receive oximeter data.
     * @return the receiver of oximeter data
     */
	IOxiObserver getEventSource();
	
	/**
	 * Registers a viewer for oximeter data events, i.e. {@link IOxiViewSubscriber#showNextPulse(com.zalvadex.stresslocator.model.IOxiData, com.zalvadex.stresslocator.model.IHrvData)} is called
	 * when new data arrives.
	 * @param subscriber the viewer to register
	 */
	void subscribeData(IOxiViewSubscriber subscriber);
	
	/**
	 * User wants to stop the measurement, and continue with the next step.
	 */
	void stopMeasure();
	
}
