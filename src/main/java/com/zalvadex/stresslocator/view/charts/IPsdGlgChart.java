package com.zalvadex.stresslocator.view.charts;

/**
 * Interface for PSD chart
 */
public interface IPsdGlgChart {

    /**
     * ActualSet holds the data rows to plot.
     */
    void update(double[][] ActualSet); // new data is here
}
