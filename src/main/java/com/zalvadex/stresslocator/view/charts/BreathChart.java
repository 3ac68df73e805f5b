/*
 * Draws a smoothed line of row 0 of a data array against the times in row 3 on the XYPlot found
 * under R.id.hrvChart, and shows an SDNN value in a TextView. The constructor styles the plot and
 * attaches one series. update(double[][], double) appends only points newer than the series' last
 * time, passing each value through a four-slot moving average, then slides the time window and
 * rescales the range before redrawing. Showing SDNN takes two calls: update(int) stores the number
 * and update() writes it to the text view. reset() empties the series but leaves the smoother's
 * history and the axis boundaries as they were.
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

/**
 * Implements Respiration Chart
 */
public class BreathChart {

    /**
     * Width of the visible time window; once the newest time passes it, the domain follows the
     * data instead of staying at 0..MAX_TIME.
     */
    private final int MAX_TIME = OxiData.RR_MAX_TIME;
    private final XYPlot hrvPlot;

    private SimpleXYSeries hrvSeries;
    private TextView textSDNN;
    /**
     * Value span of the last update call, recomputed from scratch on each call and used as the
     * fixed range boundaries.
     */
    private double minY, maxY;

    // value for smoothing
    private int iAvg=0,avgSize =4;
    /**
     * Ring buffer of the last avgSize raw values. iAvg is the next slot to write and nAvg counts
     * every value smoothed so far, which limits the average to the filled slots at the start. It
     * is created only in the constructor, when the chart view exists.
     */
    private double[] avgArray=null;
    private int nAvg=0;

    /**
     * Creates components and sets there layout
     * @param activity Parent
     */
    public BreathChart(Activity activity) {
        hrvPlot = (XYPlot) activity.findViewById(R.id.hrvChart);
        hrvSeries = new SimpleXYSeries("Pulse");

        textSDNN=(TextView) activity.findViewById(R.id.SDNN_value);

        //HRV plot
        LineAndPointFormatter series1Format = new LineAndPointFormatter(
                Color.MAGENTA, // line color
                null, // point color
                null, // fill color
                null);
        Paint linefill=new Paint();
        linefill.setAlpha(200);
        linefill.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.GREEN, Shader.TileMode.MIRROR));

        if(hrvPlot!=null) {
            // Initial fixed range, kept until the first update that leaves the series non-empty
            // replaces it with the data's own minimum and maximum.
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
            // Places the "Time (s)" label centred at 90% of the width from the left, on the bottom
            // edge.
            hrvPlot.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.9f, XLayoutStyle.RELATIVE_TO_LEFT,
                    0f, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));

            hrvPlot.getRangeLabelWidget().pack();
            // The legend widget is taken out of the layout, so the single series is drawn without
            // a legend.
            hrvPlot.getLayoutManager().remove(hrvPlot.getLegendWidget());

            hrvPlot.getDomainLabelWidget().pack();
            hrvPlot.getRangeLabelWidget().pack();
            avgArray=new double[avgSize];
        }
    }

    public SimpleXYSeries getHrvSeries() {
        return hrvSeries;
    }

    /**
     * Returns last time
     * @return Last time
     */
    public double getHrvSeriesLastTime() {
        // Returning -1 for an empty series makes the first update accept any point whose time is
        // greater than -1.
        if (hrvSeries.size() == 0)
            return -1;
        else
            return hrvSeries.getX(hrvSeries.size() - 1).doubleValue();
    }

    /**
     * Updates Respiration chart
     * @param actualArray Array of data
     * @param lastT last time
     */
    public void update(double[][] actualArray,double lastT) {
        try {
            // update HRV:
            maxY = Double.MIN_VALUE;
            minY = Double.MAX_VALUE;

            // Row 3 holds times and row 0 values for the same index. The scan stops at the first
            // time at or after lastT, so lastT is an exclusive cut-off and the rows are expected
            // in time order.
            for (int i = 0; i < actualArray[0].length; i++) {
                if(actualArray[3][i]>=lastT)
                    break;

                // Only points newer than the series' last time are added, so repeated calls with
                // overlapping arrays do not duplicate points, and average() sees each new value
                // exactly once.
                if (actualArray[3][i] > getHrvSeriesLastTime()) {
                    getHrvSeries().addLast(actualArray[3][i], average(actualArray[0][i]));
                }

                // minY and maxY use the raw, unsmoothed values of every scanned point, including
                // ones already plotted, so the range can differ from the plotted averages.
                if (actualArray[0][i] > maxY) maxY = actualArray[0][i];
                if (actualArray[0][i] < minY) minY = actualArray[0][i];
            }

            // The series is still empty after the loop, for example when the first time is
            // already at or past lastT: there is no window to scroll or scale.
            if (getHrvSeries().size() == 0)
                return;

            double max=getHrvSeriesLastTime();
            double min=getHrvSeries().getX(0).doubleValue();
            // At most one oldest point is dropped per call, so the span returns toward MAX_TIME
            // only as further updates arrive.
            if ((max-min) > MAX_TIME) {
                getHrvSeries().removeFirst();
            }

            // Re-read after a possible removal so the domain starts at the current first point.
            min=getHrvSeries().getX(0).doubleValue();

            // The window stays at 0..MAX_TIME until the newest time passes MAX_TIME, and after
            // that runs from the first to the last point. Example: if MAX_TIME were 60 and the
            // series held times 0..62 in steps of 1, one call removes time 0 and sets the domain
            // to 1..62.
            if (max > MAX_TIME) {
                hrvPlot.setDomainBoundaries(min,max, BoundaryMode.FIXED);
            }

            setRangeBounds(minY, maxY);

            hrvPlot.redraw();
        }
        catch (IllegalMonitorStateException v){
            System.out.println(v);
        }
    }

    /**
     * Example: with avgSize 4 and inputs 1.0, 1.2 and 0.8, nAvg is 3, the loop stops at i = 3 and
     * the result is 3.0 / 3 = 1.0. A fifth input overwrites slot 0, and from then on each result
     * is the mean of the last four values.
     */
    private double average(double v) {
        if (iAvg >= avgSize)
            iAvg=0;

        avgArray[iAvg] = v;// value to avg array

        iAvg++;nAvg++;
        double r=0; int i;
        // i ends at the smaller of avgSize and nAvg, which is the number of filled slots and the
        // divisor below.
        for (i=0; i<0+avgSize && i<nAvg; i++)
            r += avgArray[i];
        r = r / i;

        return r;
    }

    private void setRangeBounds(double minY, double maxY){
        hrvPlot.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED);
    }

    /**
     * Sets SDNN in TextView
     */
    public void update() {
        // Shows the last value stored by update(int), or 0 if none has been stored.
        if(textSDNN!=null)
            textSDNN.setText("SDNN: " + Integer.toString(sdnn)+"ms");
    }

    private int sdnn;

    public void update(int sdnn) {
        this.sdnn=sdnn;
    }

    /**
     * Resets on component
     */
    public void reset(){
        // The size is taken once before the loop, so removeFirst runs exactly that many times, and
        // any exception from a removal is ignored.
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
