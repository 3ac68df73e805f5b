/*
 * Builds a Poincaré plot of successive interval values: each new value becomes a point whose x is
 * the previous value and whose y is the current one. The constructor styles the plot view found in
 * the activity layout with both axes fixed at 0.5 to 1.6. update() scans a column array for
 * entries newer than those already plotted and appends points. reset() clears the series and the
 * time marker, so a later update() can add earlier entries again.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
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

public class PoincareChart {
    private final int MAX_TIME = OxiData.RR_MAX_TIME;
    private final XYPlot poincarePlot;
    private double maxY;
    /**
     * Points accumulate without a size limit until reset() removes them.
     */
    private final SimpleXYSeries pincareSeries;

    public SimpleXYSeries getHrvSeries() {
        return pincareSeries;
    }

    // Poincare plot calculation
    private double lastTimeSeries;
    /**
     * The previous interval value, used as x for the next point; 0 means no earlier value, so no
     * point is made yet.
     */
    private double lastRR = 0;

    public PoincareChart(Activity activity) {
        // View and data of poincare chart
        poincarePlot = (XYPlot) activity.findViewById(R.id.poincareChart);
        pincareSeries = new SimpleXYSeries("Pulse");
        LineAndPointFormatter series1Format = new LineAndPointFormatter(null, Color.WHITE, null, null);
        series1Format.getVertexPaint().setStrokeWidth(3);
        Paint lineFill = new Paint();
        lineFill.setAlpha(200);
        lineFill.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.GREEN, Shader.TileMode.MIRROR));
        if (poincarePlot != null) {
            // The graph area takes 80% of the width and 50% of the height and is centred in the
            // view.
            poincarePlot.getGraphWidget().setSize(new SizeMetrics(0.8f, SizeLayoutType.RELATIVE, 0.5f, SizeLayoutType.RELATIVE));
            poincarePlot.getGraphWidget().setPositionMetrics(new PositionMetrics(0, XLayoutStyle.RELATIVE_TO_CENTER, 0, YLayoutStyle.RELATIVE_TO_CENTER, AnchorPosition.CENTER));
            // Both axes stay fixed at 0.5 to 1.6 seconds, as the axis labels state, so values
            // outside that span lie beyond the visible grid.
            poincarePlot.setRangeBoundaries(0.5, 1.6, BoundaryMode.FIXED);
            poincarePlot.setDomainBoundaries(0.5, 1.6, BoundaryMode.FIXED);
            poincarePlot.setRangeStepValue(3);
            poincarePlot.setDomainStepValue(3);
            poincarePlot.addSeries(pincareSeries, series1Format);
            poincarePlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
            poincarePlot.setBorderPaint(null);
            poincarePlot.getGraphWidget().setBorderPaint(null);
            poincarePlot.setRangeValueFormat(new DecimalFormat("0.#"));
            poincarePlot.setDomainValueFormat(new DecimalFormat("0.#"));
            poincarePlot.getGraphWidget().setMarginTop(10);
            poincarePlot.getGraphWidget().setMarginRight(10);
            poincarePlot.setBackgroundPaint(new Paint(Color.BLACK));
            poincarePlot.setTitle("Poincar\u00e9 plot");
            poincarePlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            poincarePlot.getTitleWidget().getLabelPaint().setColor(Color.WHITE);
            poincarePlot.getTitleWidget().pack();
            poincarePlot.getBackgroundPaint().setColor(Color.BLACK);
            poincarePlot.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
            poincarePlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
            poincarePlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
            poincarePlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
            poincarePlot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
            poincarePlot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
            poincarePlot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
            poincarePlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
            poincarePlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
            poincarePlot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.WHITE);
            poincarePlot.getRangeLabelWidget().setText("NNn+1 (s)");
            poincarePlot.getDomainLabelWidget().setText("NNn (s)");
            poincarePlot.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.7f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
            poincarePlot.getRangeLabelWidget().setPositionMetrics(new PositionMetrics(0.2f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_CENTER, AnchorPosition.CENTER));
            poincarePlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            poincarePlot.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            poincarePlot.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            poincarePlot.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);
            poincarePlot.getRangeLabelWidget().getLabelPaint().setColor(Color.WHITE);
            poincarePlot.getDomainLabelWidget().getLabelPaint().setColor(Color.WHITE);
            poincarePlot.getRangeLabelWidget().pack();
            poincarePlot.getDomainLabelWidget().pack();
            poincarePlot.getLayoutManager().remove(poincarePlot.getLegendWidget());
        }
    }

    /**
     * Reads row 0 as interval values and row 3 as their times, column by column, so row 3 must be
     * at least as long as row 0. The scan stops at the first column whose time is not before
     * lastTime, and any later columns are skipped.
     */
    public void update(double[][] actualArray, double lastTime) {
        try {
            maxY = Double.MIN_VALUE;

            for (int i = 0; i < actualArray[0].length; i++) {
                if (actualArray[3][i] >= lastTime)
                    break;
                // Only times after the last plotted one count, so repeated calls with overlapping
                // arrays add each entry once. Example on a fresh chart: values 0.8, 0.9 and 1.0 at
                // times 1, 2 and 3 with lastTime 3. Time 1 stores 0.8 without a point, time 2 adds
                // (0.8, 0.9), and time 3 stops the loop.
                if (actualArray[3][i] > lastTimeSeries) {
                    if (lastRR != 0)
                        getHrvSeries().addLast(lastRR, actualArray[0][i]);
                    lastTimeSeries = actualArray[3][i];
                    lastRR = actualArray[0][i];
                }

                if (actualArray[0][i] > maxY){
                    maxY = (int) actualArray[0][i];
                }
            }

            if (poincarePlot != null)
                poincarePlot.redraw();
        } catch (IllegalMonitorStateException e) {
            // The remaining columns of this call are skipped, but lastTimeSeries keeps the
            // progress made so far.
            System.out.println(e);
        }
    }

    private void setAxisBounds(double max) {
        if (poincarePlot != null) {
            poincarePlot.setRangeBoundaries(0, max, BoundaryMode.FIXED);
            poincarePlot.setDomainBoundaries(0, max, BoundaryMode.FIXED);
        }
    }

    /**
     * lastRR is kept, so after a reset the first new value is paired with the last value seen
     * before it.
     */
    public void reset() {
        // Reset variables
        lastTimeSeries = 0;

        // Reset plot
        int max = pincareSeries.size();
        for (int i = 0; i < max; i++){
            try {
                pincareSeries.removeFirst();
            } catch (Exception ignored){}
        }

        if (poincarePlot != null) {
            // Redraws so the emptied plot is shown at once.
            poincarePlot.redraw();
        }
    }
}
