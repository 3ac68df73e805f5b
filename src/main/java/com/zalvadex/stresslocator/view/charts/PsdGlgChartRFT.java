/*
 * Draws a heart-rate-variability power spectrum as three filled line series on an XYPlot. The
 * constructor finds the plot view, builds gradient fills, attaches the series and styles axes,
 * labels and colours. Each update call then rebuilds all three series from a two-row array,
 * splitting points by frequency into bands above 0.04 Hz with power scaled by one million. A
 * running peak of that power sets the vertical range on every sixth call. The plot reference is
 * static, so setRangeBounds and every instance act on the view found by the most recently
 * constructed instance.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;

import java.text.DecimalFormat;

/**
 * Power spectral density graph is able to update itself with new series
 */
public class PsdGlgChartRFT implements IPsdGlgChart
{
    private final LineAndPointFormatter LF1Format;
    private final LineAndPointFormatter LF2Format;
    private final LineAndPointFormatter HFFormat;
    private final LineAndPointFormatter VLFFormat;

    /**
     * Band series that update empties and refills in place, so the plot keeps the same series
     * objects for its whole life.
     */
    private SimpleXYSeries PSD_LF1 = null;
    private SimpleXYSeries PSD_LF2 = null;
    private SimpleXYSeries PSD_HF = null;

    private int lastSize = 0;
    /**
     * Counts update calls since the last range rescale; the rescale happens when it passes 5.
     */
    private int count =0;
    /**
     * Highest scaled power seen above 0.04 Hz since the last rescale; starting at
     * Integer.MIN_VALUE lets the first qualifying point replace it.
     */
    private double max = Integer.MIN_VALUE;

    /**
     * Static, so it is shared by all instances and by the static setRangeBounds; each constructor
     * overwrites it with its own Activity's view, which may be null.
     */
    private static XYPlot powerSpectDens;

    public PsdGlgChartRFT(Activity root){
        // findViewById returns null when the layout has no view with this id; the null check below
        // then skips all plot setup, while the series are still built and filled.
        powerSpectDens = (XYPlot) root.findViewById(R.id.psdChart);
        /*
        PSD lines formatting
        */
        LF1Format = new LineAndPointFormatter(Color.RED, null, null, null);
        LF2Format = new LineAndPointFormatter(0xFFD700, null, null, null);
        // The fill fades from the activity background colour at y=0 to the band colour at y=250 px
        // and mirrors beyond that; alpha 200 of 255 keeps it partly see-through.
        Paint lineFillPaintLF = new Paint();
        lineFillPaintLF.setAlpha(200);
        lineFillPaintLF.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(root, R.color.background_activity), Color.RED, Shader.TileMode.MIRROR));
        LF1Format.setFillPaint(lineFillPaintLF);

        Paint lineFillPaintLF2 = new Paint();
        lineFillPaintLF2.setAlpha(200);
        lineFillPaintLF2.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(root, R.color.background_activity), Color.YELLOW, Shader.TileMode.MIRROR));
        LF2Format.setFillPaint(lineFillPaintLF2);

        HFFormat = new LineAndPointFormatter(Color.BLUE, null, null, null);
        Paint lineFillPaintHF = new Paint();
        lineFillPaintHF.setAlpha(200);
        lineFillPaintHF.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(root, R.color.background_activity), Color.BLUE, Shader.TileMode.MIRROR));
        HFFormat.setFillPaint(lineFillPaintHF);

        VLFFormat = new LineAndPointFormatter(Color.GREEN, null, null, null);
        Paint lineFillPaintVLF = new Paint();
        lineFillPaintVLF.setAlpha(200);
        lineFillPaintVLF.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(root, R.color.background_activity), Color.GREEN, Shader.TileMode.MIRROR));
        VLFFormat.setFillPaint(lineFillPaintVLF);

        // These titles are the names shown in the legend.
        PSD_LF1 = new SimpleXYSeries("LF");
        PSD_LF2 = new SimpleXYSeries("RF");
        PSD_HF = new SimpleXYSeries("HF");

        if (powerSpectDens != null){
            powerSpectDens.addSeries(PSD_LF1, LF1Format);
            powerSpectDens.addSeries(PSD_LF2, LF2Format);
            powerSpectDens.addSeries(PSD_HF, HFFormat);

            // Power starts at 0 to 0.15 until update's first rescale; frequency stays fixed at
            // 0.04 to 0.4 Hz, the span update fills.
            powerSpectDens.setRangeBoundaries(0, 0.15, BoundaryMode.FIXED);
            powerSpectDens.setRangeStepValue(3);
            powerSpectDens.setDomainBoundaries(0.04, 0.4, BoundaryMode.FIXED);
            powerSpectDens.setDomainStepValue(6);

            powerSpectDens.getDomainLabelWidget().pack();
            powerSpectDens.setRangeLabel("Power (ms2/Hz)");
            powerSpectDens.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            powerSpectDens.getRangeLabelWidget().getLabelPaint().setColor(ContextCompat.getColor(root, R.color.text_color_activity));
            powerSpectDens.getRangeLabelWidget().pack();
            powerSpectDens.setDomainLabel("Frequency (Hz)");
            powerSpectDens.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            // The domain label sits at 90% of the width from the left and the legend at 30%, both
            // centred on the bottom edge.
            powerSpectDens.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.90f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
            powerSpectDens.getLegendWidget().setPositionMetrics(new PositionMetrics(0.30f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
            powerSpectDens.getLegendWidget().getTextPaint().setTextSize(PixelUtils.dpToPix(10));
            powerSpectDens.getDomainLabelWidget().getLabelPaint().setColor(ContextCompat.getColor(root, R.color.text_color_activity));
            powerSpectDens.getDomainLabelWidget().pack();
            powerSpectDens.getGraphWidget().setMarginBottom(5);
            powerSpectDens.getGraphWidget().setMarginRight(10);
            powerSpectDens.getLegendWidget().setMarginBottom(18);
            powerSpectDens.getGraphWidget().setMarginTop(10);
            // Borders and grid lines are hidden and every background takes the activity colour so
            // the chart blends into the screen.
            powerSpectDens.setBorderStyle(Plot.BorderStyle.NONE, null, null);
            powerSpectDens.setBorderPaint(null);
            powerSpectDens.getGraphWidget().setBorderPaint(null);
            powerSpectDens.getGraphWidget().setMarginRight(10);
            powerSpectDens.setTitle("HRV power spectral density");
            powerSpectDens.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
            powerSpectDens.getTitleWidget().getLabelPaint().setColor(ContextCompat.getColor(root, R.color.text_color_activity));
            powerSpectDens.getTitleWidget().getLabelPaint().setTextScaleX(0.8f);
            powerSpectDens.getTitleWidget().pack();

            powerSpectDens.getBackgroundPaint().setColor(ContextCompat.getColor(root, R.color.background_activity));
            powerSpectDens.getGraphWidget().getBackgroundPaint().setColor(ContextCompat.getColor(root, R.color.background_activity));
            powerSpectDens.getGraphWidget().getGridBackgroundPaint().setColor(ContextCompat.getColor(root, R.color.background_activity));

            powerSpectDens.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
            powerSpectDens.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);

            powerSpectDens.getGraphWidget().getDomainLabelPaint().setColor(ContextCompat.getColor(root, R.color.text_color_activity));
            powerSpectDens.getGraphWidget().getRangeLabelPaint().setColor(ContextCompat.getColor(root, R.color.text_color_activity));
            powerSpectDens.getGraphWidget().getDomainOriginLabelPaint().setColor(ContextCompat.getColor(root, R.color.text_color_activity));
            powerSpectDens.getGraphWidget().getDomainOriginLinePaint().setColor(ContextCompat.getColor(root, R.color.text_color_activity));

            powerSpectDens.getGraphWidget().getRangeOriginLinePaint().setColor(ContextCompat.getColor(root, R.color.text_color_activity));
            powerSpectDens.getGraphWidget().getRangeOriginLabelPaint().setColor(ContextCompat.getColor(root, R.color.text_color_activity));

            // Domain ticks show up to two decimals, so 0.04 prints as "0.04"; range ticks show at
            // most one.
            powerSpectDens.setDomainValueFormat(new DecimalFormat("0.##"));
            powerSpectDens.setRangeValueFormat(new DecimalFormat("0.#"));
        }
    }
    /**
     * Returns the live series, whose contents each update call replaces.
     */
    public SimpleXYSeries getPSD_LF1(){
        return PSD_LF1;
    }
    public SimpleXYSeries getPSD_LF2(){
        return PSD_LF2;
    }
    public SimpleXYSeries getPSD_HF(){
        return PSD_HF;
    }

    /**
     * PSD[0] holds power values and PSD[1] the matching frequencies in Hz; the loop runs over
     * PSD[0].length, so PSD[1] must be at least that long.
     */
    @Override
    public void update(double[][] PSD){
        // The bound set here uses the peak gathered on earlier calls, not this one. From count 0,
        // calls 1 to 5 only gather; call 6 sets the top to 1.1 × max, so a peak of 0.10 gives 0 to
        // 0.11, then clears both. Later windows span six calls, since the resetting call also
        // gathers.
        count++;
        if(count > 5) {
            setRangeBounds( 1.1*max,0);
            max = Integer.MIN_VALUE;
            count =0;
        }
        try {
            // All three series are emptied first so each call shows only the new spectrum.
            while (PSD_LF1.size() != 0) {
                PSD_LF1.removeLast();
            }
            while (PSD_LF2.size() != 0) {
                PSD_LF2.removeLast();
            }
            while (PSD_HF.size() != 0) {
                PSD_HF.removeLast();
            }

            // Mark whether the first point of the next band has already been copied into the
            // previous series.
            boolean isLF1connected = false;
            boolean isLF2connected = false;

                for (int i = 0; i < PSD[0].length; i++) {
                    // Only frequencies above 0.04 Hz count toward the peak, the same lower edge
                    // the bands use.
                    if(PSD[1][i] > 0.04 && PSD[0][i]* 1000000.0f>max)max = PSD[0][i]* 1000000.0f;

                    // Bands are LF1 (0.04, 0.075], LF2 (0.075, 0.15] and HF (0.15, 0.4]; points
                    // outside 0.04 to 0.4 Hz are not plotted.
                    if (PSD[1][i] > 0.04 && PSD[1][i] <= 0.075) {
                        PSD_LF1.addLast(PSD[1][i], PSD[0][i]* 1000000.0f);
                    }
                    if (PSD[1][i] > 0.075 && PSD[1][i] <= 0.15) {
                        // The first LF2 point is also appended to LF1 so the two fills meet with
                        // no gap. With ascending frequencies 0.07, 0.08, 0.09, 0.07 goes to LF1,
                        // 0.08 to both LF1 and LF2, and 0.09 to LF2 only.
                        if (!isLF1connected)
                            PSD_LF1.addLast(PSD[1][i], PSD[0][i]* 1000000.0f);

                        isLF1connected = true;
                        PSD_LF2.addLast(PSD[1][i], PSD[0][i]* 1000000.0f);
                    }
                    if (PSD[1][i] > 0.15 && PSD[1][i] <= 0.4) {
                        // The first HF point likewise closes LF2.
                        if (!isLF2connected)
                            PSD_LF2.addLast(PSD[1][i], PSD[0][i]* 1000000.0f);

                        isLF2connected = true;

                        PSD_HF.addLast(PSD[1][i], PSD[0][i]* 1000000.0f);
                    }
                }
                if(powerSpectDens != null){
                    powerSpectDens.redraw();
                }

        }catch (IllegalMonitorStateException e){
                // An exception of this type ends the loop where it was thrown; the series keep
                // whatever points were added before it.
                System.out.println(e);
                }
        // PSD.length is the number of rows, 2 for the expected layout, not the number of points.
        lastSize = PSD.length;

    }

    /**
     * Takes (max, min) but passes them to the plot as (min, max); the fixed range holds until the
     * next call, and nothing happens when no plot view was found.
     */
    public static void setRangeBounds(double max, double min){
        if(powerSpectDens != null){
            powerSpectDens.setRangeBoundaries(min, max, BoundaryMode.FIXED);
        }
    }
}
