/*
 * Methods that HrvData implements: building a time grid, converting samples into a four-row array,
 * cubic resampling and an FFT power spectrum. Further methods derive time- and frequency-domain
 * figures into an HrvResults, and setT changes the grid period.
 */
package com.zalvadex.stresslocatorhrv.model;

import java.util.Vector;

public interface IHrvData {

	void setT(double d);
	double[][] get_new4HzTimeseries(int MAX_TIME, int startTime);
	double[][] convertVectorToArray(Vector<HrvVector> hrvVector);
	double[][] resample(double timeseries[][], double[][] newtimeseries);
	double[][] fft_PSD(double[][] timeseries);
	void ComputeSDNNandMeanHR(double[][] field, HrvResults hrvResults);
	int getSDNN();
	int getRMSSD();
	int getpNN50();
	int getSDSD();
	int getSigma2();
	double[] prepareForPlot(double[][] timeseries);
	void computeSpectralResults(double[][] timeseries,HrvResults hrvResults);
	void resetAllData();
	void computeHrMinMax(double[][] hrvArray, HrvResults hrvResults);
	int getLentgh();

}
