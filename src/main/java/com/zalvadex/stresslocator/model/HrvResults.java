/*
 * Holds one set of HRV outputs as mutable public fields that start at zero; each HrvData method
 * fills only its own fields.
 */
package com.zalvadex.stresslocator.model;

public class HrvResults {
	public double TotalPower = 0;
	public double LfPower = 0;
	public double HfPower = 0;
	public int LfNorm = 0;
	public int HfNorm = 0;
	public int LfPeakRatio = 0;
	public int HfPeakRatio = 0;
	public int meanHeartRate = 0;
	public int SDNN = 0;
	public double frMaxHf = 0;
	public double frMaxHfReliability = 0;
	public double frMaxLf = 0;
	public double frMaxLfReliability = 0;
	public double hrMax = 0;
	public double hrMin = 0;
}
