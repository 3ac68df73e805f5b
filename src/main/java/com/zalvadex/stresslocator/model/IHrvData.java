/*
 * Declares the HRV steps HrvData implements, chained by passing arrays: build a time grid, turn
 * samples into rows, resample, take the power spectrum, then write time-domain, band and peak
 * results into an HrvResults.
 */
package com.zalvadex.stresslocator.model;

import java.util.Vector;

/**
 * Data interface for HRV algorithms.
 *
 */
public interface IHrvData {

    double[][] get_new4HzTimeseries(int MAX_TIME, int startTime);

    double[][] convertVectorToArray(Vector<HrvVector> hrvVector);

    double[][] resample(double[][] timeseries, double[][] newtimeseries);

    double[][] fft_PSD(double[][] timeseries);

    void ComputeSDNNandMeanHR(double[][] field, HrvResults hrvResults);

    int getSDNN();

    int getRMSSD();

    int getpNN50();

    int getSDSD();

    int getSigma2();

    double[] prepareForPlot(double[][] timeseries);

    void computeSpectralResults(double[][] timeseries, HrvResults hrvResults);

    void resetAllData();

    void computeHrMinMax(double[][] hrvArray, HrvResults hrvResults);

}
