/*
 * Plots a heart-rate-variability power spectrum as two filled bands, LF and HF, on an XYPlot found
 * in the given Activity. The constructor styles the plot and attaches both series; update clears
 * them and refills them from a power and frequency array, scaling power by one million. Every
 * sixth update the vertical range is set from the peak power gathered since the last rescale. The
 * plot field is static, so the static setRangeBounds and all instances share whichever view the
 * latest constructor found.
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
public class PsdGlgChartRT implements IPsdGlgChart
{
    private final LineAndPointFormatter LF1Format;
    private final LineAndPointFormatter LF2Format;
    private final LineAndPointFormatter HFFormat;
    private final LineAndPointFormatter VLFFormat;

    /**
     * Series reused for the chart's lifetime; update changes only their points.
     */
    private SimpleXYSeries PSD_LF = null;
    private SimpleXYSeries PSD_HF = null;

    private int lastSize = 0;
    /**
     * Calls since the last rescale, reset to 0 once it exceeds 5.
     */
    private int count =0;
    /**
     * Peak scaled power above 0.04 Hz since the last rescale; Integer.MIN_VALUE lets any real
     * value replace it.
     */
    private double max = Integer.MIN_VALUE;

    /**
     * Static and replaced by each constructor, so a later instance redirects the drawing and range
     * updates of earlier ones.
     */
    private static XYPlot powerSpectDens;

    public PsdGlgChartRT(Activity root){
        // A null result, when the layout lacks this view, makes the constructor skip every plot
        // call below.
        powerSpectDens = (XYPlot) root.findViewById(R.id.psdChart);
        /*
        PSD lines formatting
        */
        LF1Format = new LineAndPointFormatter(Color.RED, null, null, null);
        LF2Format = new LineAndPointFormatter(0xFFD700, null, null, null);
        // Gradient runs from the background colour at y=0 to the band colour at y=250 px, mirrored
        // past that, at alpha 200 of 255.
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

        // Titles used in the legend.
        PSD_LF = new SimpleXYSeries("LF");
        PSD_HF = new SimpleXYSeries("HF");

        if (powerSpectDens != null){
            powerSpectDens.addSeries(PSD_LF, LF1Format);
            powerSpectDens.addSeries(PSD_HF, HFFormat);

            // Initial power range 0 to 0.15, replaced on the first rescale; the frequency axis
            // remains 0.04 to 0.4 Hz.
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
            // Legend centred at 30% and domain label at 90% of the width along the bottom edge.
            powerSpectDens.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.90f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
            powerSpectDens.getLegendWidget().setPositionMetrics(new PositionMetrics(0.30f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
            powerSpectDens.getLegendWidget().getTextPaint().setTextSize(PixelUtils.dpToPix(10));
            powerSpectDens.getDomainLabelWidget().getLabelPaint().setColor(ContextCompat.getColor(root, R.color.text_color_activity));
            powerSpectDens.getDomainLabelWidget().pack();
            powerSpectDens.getGraphWidget().setMarginBottom(5);
            powerSpectDens.getGraphWidget().setMarginRight(10);
            powerSpectDens.getLegendWidget().setMarginBottom(18);
            powerSpectDens.getGraphWidget().setMarginTop(10);
            // No borders, transparent grid lines and backgrounds in the activity colour.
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

            powerSpectDens.setDomainValueFormat(new DecimalFormat("0.##"));
            powerSpectDens.setRangeValueFormat(new DecimalFormat("0.#"));
        }
    }
    /**
     * Returns the live series, refilled on each update.
     */
    public SimpleXYSeries getPSD_LF(){
        return PSD_LF;
    }
    public SimpleXYSeries getPSD_HF(){
        return PSD_HF;
    }

    /**
     * Expects PSD[0] as power and PSD[1] as frequency in Hz, with PSD[1] no shorter than PSD[0].
     */
    @Override
    public void update(double[][] PSD){
        // Calls 1 to 5 only collect the peak; call 6 sets the range to 0 through 1.1 × that peak,
        // so 0.20 gives 0.22, then resets the peak and count before gathering its own points.
        count++;
        if(count > 5) {
            setRangeBounds( 1.1*max,0);
            max = Integer.MIN_VALUE;
            count =0;
        }
        try {
            // Emptying both series first keeps points from earlier spectra off the chart.
            while (PSD_LF.size() != 0) {
                PSD_LF.removeLast();
            }
            while (PSD_HF.size() != 0) {
                PSD_HF.removeLast();
            }

            // Set once the first HF point has also been given to LF.
            boolean isLF2connected = false;

                for (int i = 0; i < PSD[0].length; i++) {
                    // Only points above 0.04 Hz can raise the peak, matching the lower band edge.
                    if(PSD[1][i] > 0.04 && PSD[0][i]* 1000000.0f>max)max = PSD[0][i]* 1000000.0f;
                    // LF covers (0.04, 0.15] and HF (0.15, 0.4]; other frequencies are dropped.
                    if (PSD[1][i] > 0.04 && PSD[1][i] <= 0.15) {
                        PSD_LF.addLast(PSD[1][i], PSD[0][i]* 1000000.0f);
                    }
                    if (PSD[1][i] > 0.15 && PSD[1][i] <= 0.4) {
                        // The first HF point is also appended to LF so the two fills touch. With
                        // ascending frequencies 0.14, 0.16, 0.18, 0.14 goes to LF, 0.16 to both,
                        // and 0.18 to HF only.
                        if (!isLF2connected)
                            PSD_LF.addLast(PSD[1][i], PSD[0][i]* 1000000.0f);

                        isLF2connected = true;

                        PSD_HF.addLast(PSD[1][i], PSD[0][i]* 1000000.0f);
                    }
                }
                // Redraw only when a plot view was found; the series still change without one.
                if(powerSpectDens != null){
                    powerSpectDens.redraw();
                }

        }catch (IllegalMonitorStateException e){
                // An exception of this type leaves the series with only the points added before it
                // was thrown.
                System.out.println(e);
                }
        // Stores the row count of PSD, not the number of points.
        lastSize = PSD.length;

    }

    /**
     * Arguments are (max, min) and are passed to the plot as (min, max) with a fixed boundary
     * mode; a no-op without a plot view.
     */
    public static void setRangeBounds(double max, double min){
        if(powerSpectDens != null){
            powerSpectDens.setRangeBoundaries(min, max, BoundaryMode.FIXED);
        }
    }
}
