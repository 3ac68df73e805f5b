/*
 * Passes a new ZephyrMessageParser to BluetoothSensorManager and adds no behaviour of its own.
 */
package com.zalvadex.stresslocator.control.sensors;

import android.content.Context;

public class ZephyrSensorManager extends BluetoothSensorManager {

	public ZephyrSensorManager(Context context) {
		super(context, new ZephyrMessageParser());
		
	}

}
