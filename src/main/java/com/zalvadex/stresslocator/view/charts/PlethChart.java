/*
 * Feeds pulse samples into a scrolling androidplot line chart, with a second series that marks
 * peaks, and rescales the vertical axis from the extremes seen over recent samples. The
 * constructor styles the plot view found in the activity layout and sizes the visible window by
 * source type. update() then appends one sample per call and drops the oldest once the window is
 * full. Calling peakTime() before the next update() marks that sample as a peak. The plot view and
 * window size are static, so constructing a new chart replaces them for every instance.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.androidplot.Plot;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorhrv.model.SourceType;

public class PlethChart {
    // Plot view of user's measured pulse
    private static XYPlot plethysmogram;
    /**
     * Visible sample count: 80 for CAMOXI sources and 300 for the others; the domain axis spans 0
     * to this value.
     */
    private static int HISTORY_SIZE = 0;
    private static final double PERCENT_BT_OXI = 0.2;
    private static final double PERCENT_CAM = 0.005;
    private int counter = 0;

    private int source_type;

    // Measurements for axis scaling
    private long max, min;
    /**
     * Samples seen since the last rescale; update() compares it with 20 or 100 to decide when to
     * apply the collected max and min.
     */
    private int count;

    // Series of data for pulse
    private final SimpleXYSeries pulseSeries;

    // Series of data for peak markers
    private final SimpleXYSeries peakSeries;
    // Peak marker value for the next sample
    private long pospeak;

    public SimpleXYSeries getPulseSeries() {
        return pulseSeries;
    }

    public SimpleXYSeries getPeakSeries() {
        return peakSeries;
    }

    public PlethChart(Activity activity, int sourceType) {
        source_type = sourceType;
        // Number of visible samples depends on the source type
        if (source_type == SourceType.CAMOXI) {
            HISTORY_SIZE = 80;
        } else {
            HISTORY_SIZE = 300;
        }
        // View and data of pletysmogram chart
        plethysmogram = (XYPlot) activity.findViewById(R.id.plethChart);
        // Implicit x values make each point's index its x position, so removing the first point
        // shifts the whole trace left by one.
        pulseSeries = new SimpleXYSeries("Pulse");
        pulseSeries.useImplicitXVals();

        peakSeries = new SimpleXYSeries("Pulse");
        peakSeries.useImplicitXVals();

        if (plethysmogram == null)
            Log.d("STLOC-", "PLETHYSMOGRAM == NULL!!!");
        else {
            // Give style to plethysmogram
            LineAndPointFormatter series2Format = new LineAndPointFormatter(0, Color.BLUE, null, null);
            // The marker series draws no line, because colour 0 is fully transparent, and shows
            // only thick blue vertices.
            series2Format.getVertexPaint().setStrokeWidth(10);
            // add a new series' to the xyplot:
            LineAndPointFormatter series1Format = new LineAndPointFormatter(Color.rgb(0, 200, 0), null, null, null);
            // fill series below pulse points
            Paint lineFill = new Paint();
            lineFill.setAlpha(200);
            lineFill.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(activity, R.color.background_activity), Color.GREEN, Shader.TileMode.MIRROR));
            plethysmogram.setRangeBoundaries(0, 100, BoundaryMode.FIXED);
            plethysmogram.setDomainBoundaries(0, HISTORY_SIZE, BoundaryMode.FIXED);
            plethysmogram.setRangeStepValue(5);

            plethysmogram.addSeries(pulseSeries, series1Format);
            plethysmogram.addSeries(peakSeries, series2Format);
            plethysmogram.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
            plethysmogram.setBorderPaint(null);
            plethysmogram.getGraphWidget().setBorderPaint(null);
            plethysmogram.setBackgroundPaint(new Paint(R.color.background_activity));
            plethysmogram.setTitle("Plethysmogram");
            plethysmogram.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            plethysmogram.getTitleWidget().getLabelPaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
            plethysmogram.getTitleWidget().pack();
            plethysmogram.getGraphWidget().setMarginLeft(25);
            plethysmogram.getBackgroundPaint().setColor(ContextCompat.getColor(activity, R.color.background_activity));
            plethysmogram.getGraphWidget().getBackgroundPaint().setColor(ContextCompat.getColor(activity, R.color.background_activity));
            plethysmogram.getGraphWidget().setGridBackgroundPaint(null);
            plethysmogram.getGraphWidget().setRangeGridLinePaint(null);
            plethysmogram.getGraphWidget().setDomainGridLinePaint(null);

            plethysmogram.getGraphWidget().getDomainLabelPaint().setColor(Color.TRANSPARENT);
            plethysmogram.getGraphWidget().getRangeLabelPaint().setColor(Color.TRANSPARENT);
            plethysmogram.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.TRANSPARENT);
            plethysmogram.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
            plethysmogram.getGraphWidget().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);
            plethysmogram.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.TRANSPARENT);
            plethysmogram.getRangeLabelWidget().setVisible(false);
            plethysmogram.getLayoutManager().remove(plethysmogram.getLegendWidget());
            plethysmogram.getLayoutManager().remove(plethysmogram.getRangeLabelWidget());
        }
    }

    private static void setRangeBounds(double max, double min) {
        if (plethysmogram != null) {
            plethysmogram.setRangeBoundaries(min, max, BoundaryMode.FIXED);
        }
    }

    public void update(long value) {
        // ZEPHYR and GATT sources are ignored: nothing is recorded or drawn for them.
        if (source_type != SourceType.ZEPHYR && source_type != SourceType.GATT) {
            // Camera samples rescale after 21 samples with a 0.5% margin; other sources rescale
            // after 101 samples with a 20% margin.
            if (source_type == SourceType.CAMOXI) {
                if (count > 20) {
                    resetBounds(PERCENT_CAM);
                }
            } else {
                // Integer scaling multiplies before dividing so small values keep precision: 30
                // becomes 240 / 3 = 80.
                value = value * 8 / 3;
                if (count > 100) {
                    resetBounds(PERCENT_BT_OXI);
                }
            }

            // Measurements for re-bounding plot scale
            if (value > max) {
                max = value;
            }
            if (value < min) {
                min = value;
            }
            count += 1;
            // After each sample pospeak is MAX_VALUE, so it takes the sample value only if
            // peakTime() set it to MIN_VALUE in between, or on the very first sample, when it is
            // still 0; otherwise the marker stays at MAX_VALUE, far above the fixed range.
            if (pospeak != Integer.MAX_VALUE)
                pospeak = value;
            try {
                // Trimming before adding keeps each series at no more than HISTORY_SIZE + 1
                // points, matching x values 0 to HISTORY_SIZE; both series are trimmed together so
                // their indices stay aligned.
                if (getPulseSeries().size() > HISTORY_SIZE) {
                    getPulseSeries().removeFirst();
                    getPeakSeries().removeFirst();
                }
                getPulseSeries().addLast(null, value);
                getPeakSeries().addLast(null, pospeak);
                // Restores the no-peak value, so a marker covers a single sample.
                pospeak = Integer.MAX_VALUE;
                if (plethysmogram != null)
                    plethysmogram.redraw();
                counter++;
            } catch (IllegalMonitorStateException e) {
                // The sample is then missing from the chart, although max, min and count already
                // include it.
                System.out.println(e);
            }
        }
    }

    private void resetBounds(double percent) {
        if (source_type == SourceType.CAMOXI) {}
        // The range is min shrunk and max grown by percent, e.g. min 40 and max 90 with 0.2 give
        // 32 to 108. Both start at 0, so the first computed range always includes 0.
        setRangeBounds(max * (1 + percent), min * (1 - percent));
        // These sentinels let the next sample replace both extremes, so each window measures only
        // its own samples.
        max = Integer.MIN_VALUE;
        min = Integer.MAX_VALUE;
        count = 0;
    }

    /**
     * MIN_VALUE differs from the MAX_VALUE no-peak flag, so the next update() copies its sample
     * into the marker series.
     */
    public void peakTime() {
        pospeak = Integer.MIN_VALUE;
    }
}
