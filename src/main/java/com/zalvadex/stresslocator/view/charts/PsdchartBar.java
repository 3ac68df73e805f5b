/*
 * Builds the heart rate variability power spectral density bar chart on a supplied XYPlot. The
 * constructor creates three zero-valued series for the VLF, LF and HF bands and adds them with
 * green, red and blue bar formatters. It then styles the plot with fixed axes and white-on-black
 * colors. The getters return the same series objects the plot draws, so values set on them are
 * what the chart shows.
 */
package com.zalvadex.stresslocator.view.charts;

import android.graphics.Color;

import com.androidplot.Plot;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import java.util.Arrays;


public class PsdchartBar
{
	final private SimpleXYSeries PSD_VLF;
	final private SimpleXYSeries PSD_LF;
	final private SimpleXYSeries PSD_HF;
	
	public SimpleXYSeries getPSD_VLF() {
        return PSD_VLF;
    }

    public SimpleXYSeries getPSD_LF() {
        return PSD_LF;
    }

    public SimpleXYSeries getPSD_HF() {
        return PSD_HF;
    }
	
	public void update() {};
	
	public PsdchartBar (XYPlot powerSpectDens)
	{
		// Bin centres sit 0.05 Hz apart: one VLF bin at 0.025, two LF bins at 0.075 and 0.125, and
		// five HF bins from 0.175 to 0.375. All eight therefore fall inside the fixed 0 to 0.4
		// domain set below, and every power starts at zero.
		Number[] Index1={0.025};
		Number[] Power1={0};
		Number[] Index2={0.075,0.125};
		Number[] Power2={0,0};
		Number[] Index3={0.175,0.225,0.275,0.325,0.375};
		Number[] Power3={0,0,0,0,0};
		PSD_VLF= new SimpleXYSeries(
				Arrays.asList(Index1),
				Arrays.asList(Power1), "VLF");
		PSD_LF= new SimpleXYSeries(
				Arrays.asList(Index2),
				Arrays.asList(Power2), "LF");
		PSD_HF= new SimpleXYSeries(
				Arrays.asList(Index3),
				Arrays.asList(Power3), "HF");
		
		
		// add a new series' to the xyplot:
		powerSpectDens.addSeries(PSD_VLF, new BarFormatter(Color.GREEN, Color.GREEN));
		powerSpectDens.addSeries(PSD_LF, new BarFormatter(Color.RED, Color.RED));
		powerSpectDens.addSeries(PSD_HF, new BarFormatter(Color.BLUE,Color.BLUE));
		
		powerSpectDens.setTicksPerRangeLabel(2);
		// The power axis stays fixed at 0 to 0.15 rather than following the data.
		powerSpectDens.setRangeBoundaries(0, 0.15, BoundaryMode.FIXED);
		powerSpectDens.setRangeStepValue(5);
		
		powerSpectDens.setDomainBoundaries(0, 0.4, BoundaryMode.FIXED);
		powerSpectDens.setDomainStepValue(4);
		powerSpectDens.getDomainLabelWidget().pack();
		// Set Chart Outlook and other stuff...
		powerSpectDens.setRangeLabel("Power (ms2/Hz)");
		powerSpectDens.getRangeLabelWidget().getLabelPaint().setColor(Color.WHITE);
		powerSpectDens.getRangeLabelWidget().pack();
		
		powerSpectDens.setDomainLabel("Frequency (Hz)");
		powerSpectDens.getDomainLabelWidget().getLabelPaint().setColor(Color.WHITE);
		powerSpectDens.getDomainLabelWidget().pack();
		
		powerSpectDens.getGraphWidget().setMarginBottom(5);
		powerSpectDens.getGraphWidget().setMarginRight(5);
		powerSpectDens.getLegendWidget().setMarginBottom(5);
		powerSpectDens.getGraphWidget().setMarginTop(10);
		
		powerSpectDens.setBorderStyle(Plot.BorderStyle.NONE, null,null);
		powerSpectDens.setBorderPaint(null);
		powerSpectDens.getGraphWidget().setBorderPaint(null);
		// This overrides the right margin of 5 set a few lines above, so the graph widget ends up
		// with a margin of 10.
		powerSpectDens.getGraphWidget().setMarginRight(10);
		
		// The cast relies on the series above using BarFormatter, so the plot's renderer for them
		// is a BarRenderer; bars get a fixed width of 28 and are drawn side by side.
		BarRenderer br=(BarRenderer) powerSpectDens.getRenderer(BarRenderer.class);
		br.setBarWidth(28);
		br.setBarRenderStyle(BarRenderer.BarRenderStyle.SIDE_BY_SIDE);
		
		powerSpectDens.setTitle("HRV power spectral density");
		powerSpectDens.getTitleWidget().getLabelPaint().setColor(Color.WHITE);
		powerSpectDens.getTitleWidget().pack();
		
		powerSpectDens.getBackgroundPaint().setColor(Color.BLACK);
		powerSpectDens.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
		powerSpectDens.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
		
		powerSpectDens.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
		
		powerSpectDens.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
		powerSpectDens.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
		
		powerSpectDens.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
		powerSpectDens.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.WHITE);
	}

}
