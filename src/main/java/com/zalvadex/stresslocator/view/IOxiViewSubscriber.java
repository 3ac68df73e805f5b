package com.zalvadex.stresslocator.view;

import com.zalvadex.stresslocator.control.HrvControl;
import com.zalvadex.stresslocator.model.IHrvData;
import com.zalvadex.stresslocator.model.IOxiData;

/**
 * Receives oximeter and HRV updates from an IOxiController after it has been registered with
 * subscribeData().
 */
public interface IOxiViewSubscriber {

	/**
	 * Shows the next pulse of the received {@link IOxiData}
	 * together with its {@link IHrvData}.
	 * @param newOxiData the received oximeter data
	 * @param newData the received HRV data
	 */
	void showNextPulse(IOxiData newOxiData, IHrvData newData);
	
	/**
	 * Displays values of the {@link IOxiData} which has index
	 * newDataIndex.
	 * @param newDataIndex index of the data to display
	 */
	void showCurrentOxiData(final int newDataIndex);

	/**
	 * Updates the HRV charts so that the data of the specified {@link HrvControl}
	 * is displayed.
	 * @param newController the source of the HRV data
	 */
	void updateHrvCharts(HrvControl newController);

	/**
	 * Signals that a next NN interval is available.
	 */
	void hasNextNN();
	
	/**
	 * Called when the connection to the oximeter ends.
	 */
	void disconnect();
}
