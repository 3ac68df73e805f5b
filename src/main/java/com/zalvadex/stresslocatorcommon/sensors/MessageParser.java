/*
 * Contract for splitting a byte buffer into fixed-size, validated sensor frames.
 */
package com.zalvadex.stresslocatorcommon.sensors;


public interface MessageParser {
	int getFrameSize();

	Sensor.SensorDataSet parseBuffer(byte[] buffer);

	boolean isValid(byte[] buffer);

	int findNextAlignment(byte[] buffer);
}
