/*
 * Getters for heart rate, length as text, a condition string and several integer indices.
 */
package com.zalvadex.stresslocatorhrv.model;

public interface IDataToServer {

	int getHeartRate();

	String getLentgh();

	String getYourCondition();

	int getSnsValue();

	int getPnsValue();

	int getPhysicalStressIndex();

	int getMentalStressIndex();

	int getRelaxation();

	int getConcentration();

}
