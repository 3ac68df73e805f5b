/*
 * Declares a data source that receives OxiBtData through insert and exposes pulse, voltage, SpO2,
 * timing, RR intervals as HrvVector lists, and integer vectors; DataToServer serialises
 * getAllIntVector.
 */
package com.zalvadex.stresslocator.model;

import com.zalvadex.stresslocator.control.OxiBtData;

import java.util.Vector;

public interface IOxiData {
	boolean hasNextPulse();

	double getMinVoltage();

	void setRRLines(int n);

	double getPulse();

	double getTime();

	double getRealTime();

	int getSpO2();

	double getLastPulseTime();

	boolean hasNextNN();

	double getMaxVoltage();

	double getVoltage();

	double getDeltaTime();

	int[][] getIntVector();

	int[][] getAllIntVector();

	void insert(OxiBtData oxyData);

	void stop();

	String getRRLogFilename();

	int getRRLines();

	Vector<Double> getRrStatisticVector();

	Vector<HrvVector> getRrIntervals();

	void restartMeasure();
}
