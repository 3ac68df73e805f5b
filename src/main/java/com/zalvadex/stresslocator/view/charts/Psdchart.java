/*
 * Sets up a fixed-range AndroidPlot chart of heart-rate-variability power spectral density and
 * refills its three band series from each new spectrum. The constructor finds the plot view,
 * attaches VLF, LF and HF series with gradient-filled green, red and blue formatters, and styles
 * the axes, labels and background. update then empties every series, sorts each frequency/power
 * pair into its band and redraws. The plot reference is static, so update and setRangeBounds act
 * on the plot of the most recently constructed instance. update also tracks the peak power above
 * 0.04 Hz and, on every sixth call, turns it into a new range ceiling.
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
 * Class which sets initial conditions for PSD chart. 
 */
public class Psdchart {
	
	/**
	 * Static, so it is shared by all instances and each constructor call overwrites it.
	 */
	private static XYPlot powerSpectDens;
	private SimpleXYSeries PSD_VLF = null, PSD_LF = null, PSD_HF = null;
	private final LineAndPointFormatter LFFormat, HFFormat, VLFFormat;

	/**
	 * count numbers the update calls made since the last range rescale.
	 */
	private int lastSize = 0, count = 0;
	/**
	 * Largest power above 0.04 Hz seen since the last rescale; it is set back to Integer.MIN_VALUE
	 * after each rescale.
	 */
	private double max = Integer.MIN_VALUE;

	public Psdchart (Activity activity){
		powerSpectDens = (XYPlot) activity.findViewById(R.id.psdChart);

		// Each band formatter draws its line in the band colour and fills beneath it at alpha 200,
		// with a vertical gradient from black at y 0 to the colour at y 250, mirrored beyond that.
		LFFormat = new LineAndPointFormatter(Color.RED, null, null, null); 
		Paint lfFill = new Paint();
		lfFill.setAlpha(200);
		lfFill.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.RED, Shader.TileMode.MIRROR));
		LFFormat.setFillPaint(lfFill);
		
		HFFormat= new LineAndPointFormatter(Color.BLUE, null, null, null); 
		Paint hfFill = new Paint();
		hfFill.setAlpha(200);
		hfFill.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.BLUE, Shader.TileMode.MIRROR));
		HFFormat.setFillPaint(hfFill);
		
		VLFFormat = new LineAndPointFormatter(Color.GREEN, null, null, null); 
		Paint vlfFill = new Paint();
		vlfFill.setAlpha(200);
		vlfFill.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.GREEN, Shader.TileMode.MIRROR));
		VLFFormat.setFillPaint(vlfFill);

		
		PSD_LF = new SimpleXYSeries("LF");
		PSD_VLF = new SimpleXYSeries("VLF");
		PSD_HF = new SimpleXYSeries("HF");

		// Without the plot view only the series exist; update still fills them but skips the
		// redraw.
		if (powerSpectDens != null){
			powerSpectDens.addSeries(PSD_VLF, VLFFormat);
			powerSpectDens.addSeries(PSD_LF, LFFormat);
			powerSpectDens.addSeries(PSD_HF, HFFormat); 
			// The frequency axis is fixed to 0–0.4 Hz, the top of the HF band in update; after
			// this only setRangeBounds changes the power range.
			powerSpectDens.setRangeBoundaries(0,  0.15, BoundaryMode.FIXED);
			powerSpectDens.setRangeStepValue(3);
			powerSpectDens.setDomainBoundaries(0,  0.40, BoundaryMode.FIXED);
			powerSpectDens.setDomainStepValue(6);
			powerSpectDens.getDomainLabelWidget().pack();
			
			powerSpectDens.setRangeLabel("Power (s2/Hz)");
			powerSpectDens.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
			powerSpectDens.getRangeLabelWidget().getLabelPaint().setColor(Color.WHITE);
			powerSpectDens.getRangeLabelWidget().pack();
			powerSpectDens.setDomainLabel("Frequency (Hz)");
			powerSpectDens.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
			powerSpectDens.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.9f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
			
			powerSpectDens.getLegendWidget().setPositionMetrics(new PositionMetrics(0.3f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
			powerSpectDens.getLegendWidget().getTextPaint().setTextSize(PixelUtils.dpToPix(10));
			
			powerSpectDens.getDomainLabelWidget().getLabelPaint().setColor(Color.WHITE);
			powerSpectDens.getDomainLabelWidget().pack();
			powerSpectDens.getGraphWidget().setMarginBottom(5);
			powerSpectDens.getGraphWidget().setMarginRight(10);
			powerSpectDens.getLegendWidget().setMarginBottom(10);
			powerSpectDens.getGraphWidget().setMarginTop(10);
			powerSpectDens.setBorderStyle(Plot.BorderStyle.NONE, null, null);
			powerSpectDens.setBorderPaint(null);
			powerSpectDens.getGraphWidget().setBorderPaint(null);
			powerSpectDens.getGraphWidget().setMarginRight(10);
			powerSpectDens.setTitle("HRV power spectral density");
			powerSpectDens.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
			powerSpectDens.getTitleWidget().getLabelPaint().setColor(Color.WHITE);
			powerSpectDens.getTitleWidget().pack();
			powerSpectDens.getBackgroundPaint().setColor(Color.BLACK);
			
			powerSpectDens.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
			powerSpectDens.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
			
			powerSpectDens.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
			powerSpectDens.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
			
			powerSpectDens.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
			powerSpectDens.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
			
			powerSpectDens.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
			powerSpectDens.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
			powerSpectDens.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
			powerSpectDens.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.WHITE);
			
			powerSpectDens.setDomainValueFormat(new DecimalFormat("0.##"));	
			powerSpectDens.setRangeValueFormat(new DecimalFormat("0.##"));	
		}


	}

	public SimpleXYSeries getPSD_VLF(){
		return PSD_VLF;
	}

	public SimpleXYSeries getPSD_LF(){
		return PSD_LF;
	}

	public SimpleXYSeries getPSD_HF(){
		return PSD_HF;
	}

	/**
	 * Update the PSD chart series from new PSD values; every few updates the
	 * range is rescaled to the greatest power seen above the VLF band.
	 * @param PSD power values in row 0, frequencies in row 1
	 */
	public void update(double[][] PSD) {
		// The rescale uses the peak gathered before this call's spectrum is scanned. Calls 1 to 5
		// feed max, and call 6 sets the ceiling to max times 1.1, so a peak of 0.10 gives 0.11.
		// Call 6 then starts a new span that includes its own data.
		count++;
		if(count > 5){
			setRangeBounds(max * 1.1, 0);
			max = Integer.MIN_VALUE;
			count = 0;
		}

		try{

			// Emptying all three series first means each call shows only the latest spectrum, not
			// an accumulation.
			while (PSD_VLF.size() != 0){
				PSD_VLF.removeLast();
				
			}
			while (PSD_LF.size() != 0){
				PSD_LF.removeLast();
			}
			while (PSD_HF.size() != 0){
				PSD_HF.removeLast();
			}
			
			boolean isVLFconnected = false;
			boolean isLFconnected = false;
			
			// The (0, 0) anchor makes the VLF fill start at the origin.
			PSD_VLF.addLast(0, 0);
			
			// The loop bound is the length of the power row, so the frequency row must be at least
			// as long. The bands are VLF (0.0033, 0.04], LF (0.04, 0.15] and HF (0.15, 0.4] Hz;
			// pairs outside them are not plotted, though powers above 0.4 Hz still count toward
			// max.
			for (int i = 0; i < PSD[0].length; i++){
				
					if (PSD[1][i] > 0.04 && PSD[0][i] > max){
						max = PSD[0][i];
					}
					
					if (PSD[1][i] > 0.0033 && PSD[1][i] <= 0.04 ){
						PSD_VLF.addLast(PSD[1][i], PSD[0][i]);
					}
					
					
					// The first LF pair is also appended to VLF, and the first HF pair below
					// likewise goes onto LF. With ascending frequencies, adjacent filled areas
					// therefore share a boundary point.
					if (PSD[1][i] > 0.04 && PSD[1][i] <= 0.15){
						if (!isVLFconnected)
							PSD_VLF.addLast(PSD[1][i], PSD[0][i]);
						isVLFconnected = true;
						PSD_LF.addLast(PSD[1][i], PSD[0][i]);
					}

					if (PSD[1][i] > 0.15 && PSD[1][i] <= 0.4){
						if (!isLFconnected)
							PSD_LF.addLast(PSD[1][i], PSD[0][i]);
						isLFconnected=true;
						PSD_HF.addLast(PSD[1][i], PSD[0][i]);
					}
					

				
			}

			
			if (powerSpectDens != null)
				powerSpectDens.redraw();

		}catch (IllegalMonitorStateException e){
			System.out.println(e);
		}
		lastSize = PSD.length;
	}

	/**
	 * Set range boundaries of PSD chart
	 * @param max
	 * @param min
	 */
	public static void setRangeBounds(double max, double min) {
		// Takes (max, min) but passes them to the library as (min, max), on the plot of the latest
		// constructed instance.
		if (powerSpectDens != null)
			powerSpectDens.setRangeBoundaries(min, max, BoundaryMode.FIXED);
	}


}
