/*
 * Plots row 0 of a data array against the times in row 3 on the XYPlot found under R.id.hrvChart,
 * and shows an SDNN value in a TextView. The constructor styles the plot and attaches one series.
 * update(double[][], double) appends each point newer than the series' last time, drops the oldest
 * point when the span exceeds MAX_TIME, slides the domain and sets the range to the scanned
 * values, then redraws. The plot calls in update are guarded against a missing chart view, so the
 * series still fills without one. Showing SDNN takes two steps: update(int) stores the number and
 * update() writes it.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.TextOrientationType;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorhrv.model.OxiData;

import java.text.DecimalFormat;

public class HrvChart {

    /**
     * Width of the time window in the units of row 3; the domain stays at 0..MAX_TIME until the
     * newest time passes it.
     */
    private final int MAX_TIME = OxiData.RR_MAX_TIME;
    private final XYPlot hrvPlot;

    private SimpleXYSeries hrvSeries;
    private TextView textSDNN;
    /**
     * Raw value span of the last update call, reset at its start and used as fixed range
     * boundaries.
     */
    private double minY, maxY;

    public HrvChart(Activity activity) {
        hrvPlot = (XYPlot) activity.findViewById(R.id.hrvChart);
        hrvSeries = new SimpleXYSeries("Pulse");

        textSDNN=(TextView) activity.findViewById(R.id.SDNN_value);

        //HRV plot
        LineAndPointFormatter series1Format = new LineAndPointFormatter(
                Color.CYAN, // line color
                null, // point color
                null, // fill color
                null);
        Paint linefill=new Paint();
        linefill.setAlpha(200);
        linefill.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.GREEN, Shader.TileMode.MIRROR));

        if(hrvPlot!=null) {
            // Initial range, replaced by the data's minimum and maximum on the first update that
            // leaves the series non-empty.
            hrvPlot.setRangeBoundaries(0.5, 1.5, BoundaryMode.FIXED);
            hrvPlot.setDomainBoundaries(0, MAX_TIME, BoundaryMode.FIXED);
            hrvPlot.setRangeStepValue(3);
            hrvPlot.setDomainStepValue(5);
            hrvPlot.addSeries(hrvSeries, series1Format);
            hrvPlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
            hrvPlot.setBorderPaint(null);
            hrvPlot.getGraphWidget().setBorderPaint(null);
            hrvPlot.setRangeValueFormat(new DecimalFormat("0.#"));
            hrvPlot.setDomainValueFormat(new DecimalFormat("#"));
            hrvPlot.getGraphWidget().setMarginTop(10);
            hrvPlot.getGraphWidget().setMarginRight(10);
            hrvPlot.setBackgroundPaint(new Paint(Color.BLACK));

            hrvPlot.setTitle("Heart Rate Variability");
            hrvPlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            hrvPlot.getTitleWidget().getLabelPaint().setColor(Color.WHITE);
            hrvPlot.getTitleWidget().pack();

            hrvPlot.getBackgroundPaint().setColor(Color.BLACK);
            hrvPlot.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
            hrvPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
            hrvPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
            hrvPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
            hrvPlot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
            hrvPlot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
            hrvPlot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
            hrvPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
            hrvPlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
            hrvPlot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.WHITE);

            hrvPlot.getRangeLabelWidget().setText("HRV (s)");
            hrvPlot.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);

            hrvPlot.getRangeLabelWidget().getLabelPaint().setColor(Color.WHITE);

            hrvPlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            hrvPlot.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            hrvPlot.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            hrvPlot.getDomainLabelWidget().setText("Time (s)");
            // Centres the "Time (s)" label at 90% of the width from the left, on the bottom edge.
            hrvPlot.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.9f, XLayoutStyle.RELATIVE_TO_LEFT,
                    0f, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));

            hrvPlot.getRangeLabelWidget().pack();
            // Removing the legend widget leaves the single series without a legend.
            hrvPlot.getLayoutManager().remove(hrvPlot.getLegendWidget());
        }
    }

    /**
     * Returns chart with data
     * @return Chart with data
     */
    public SimpleXYSeries getHrvSeries() {
        return hrvSeries;
    }

    /**
     * Gets the time of last data in component
     * @return Last time of data
     */
    public double getHrvSeriesLastTime() {
        // Returning -1 for an empty series lets the first update accept any point whose time is
        // greater than -1.
        if (hrvSeries.size() == 0)
            return -1;
        else
            return hrvSeries.getX(hrvSeries.size() - 1).doubleValue();
    }

    /**
     * Updates component
     * @param actualArray Array of data
     * @param lastT Time of last
     */
    public void update(double[][] actualArray,double lastT) {
        try {
            // update HRV:
            maxY = Double.MIN_VALUE;
            minY = Double.MAX_VALUE;

            // Times are in row 3 and values in row 0 at the same index. The scan ends at the first
            // time at or after lastT, so the rows must be in time order and lastT is excluded.
            for (int i = 0; i < actualArray[0].length; i++) {
                if(actualArray[3][i]>=lastT)
                    break;

                // Points at or before the series' last time are skipped, which keeps overlapping
                // calls from adding duplicates.
                if (actualArray[3][i] > getHrvSeriesLastTime()) {
                    getHrvSeries().addLast(actualArray[3][i], actualArray[0][i]);
                }

                // The span covers every scanned point up to lastT, including those already
                // plotted, not only the new ones.
                if (actualArray[0][i] > maxY) maxY = actualArray[0][i];
                if (actualArray[0][i] < minY) minY = actualArray[0][i];
            }

            // Nothing has been added yet: there is no window to scroll or scale.
            if (getHrvSeries().size() == 0)
                return;

            double max=getHrvSeriesLastTime();
            double min=getHrvSeries().getX(0).doubleValue();
            // Only one oldest point is removed per call, so a larger overshoot shrinks over
            // several updates.
            if ((max-min) > MAX_TIME) {
                getHrvSeries().removeFirst();
            }

            // Re-read after the possible removal so the domain begins at the current first point.
            min=getHrvSeries().getX(0).doubleValue();

            // Example: if MAX_TIME were 30 and the series held times 0..31 in steps of 1, time 0
            // is removed and the domain becomes 1..31. While the last time is at most MAX_TIME,
            // the domain stays 0..MAX_TIME.
            if (max > MAX_TIME && hrvPlot!=null) {
                hrvPlot.setDomainBoundaries(min,max, BoundaryMode.FIXED);
            }

            setRangeBounds(minY, maxY);

            if (hrvPlot != null)
                hrvPlot.redraw();
        }
        catch (IllegalMonitorStateException v){
            // Only this exception type is caught; it is printed and the remaining steps of the
            // update are skipped.
            System.out.println(v);
        }
    }

    private void setRangeBounds(double minY, double maxY){
        // Skipped when there is no chart view, so update still works on the series alone.
        if(hrvPlot!=null)
            hrvPlot.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED);
    }

    /**
     * Sets data in TextViews
     */
    public void update() {
        // Writes the value last passed to update(int), or 0 before any.
        if(textSDNN!=null)
            textSDNN.setText("SDNN: " + Integer.toString(sdnn)+"ms");
    }

    private int sdnn;

    /**
     * Updates SDNN
     * @param sdnn SDNN value
     */
    public void update(int sdnn) {
        // Only stores the value; it reaches the screen when update() is called.
        this.sdnn=sdnn;
    }

    /**
     * Resets component
     */
    public void reset(){
        // The count is fixed before the loop, so removeFirst is called exactly that many times,
        // with any exception ignored.
        int max=hrvSeries.size();
        for(int i=0;i<max;i++){
            try {
                hrvSeries.removeFirst();
            } catch (Exception c) {
            }
        }

        if(hrvPlot!=null)
            hrvPlot.redraw();
    }
}
