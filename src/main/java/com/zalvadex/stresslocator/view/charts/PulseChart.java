/*
 * Plots a scrolling heart-rate trace on an AndroidPlot chart, smoothed by a simple moving average
 * whose length the user can change. The constructor finds the plot, wires plus and minus buttons
 * that move the averaging window nSMA between 1 and MAX_SMA, and styles the chart. update receives
 * a matrix whose row 2 holds heart rates and row 3 their times, stores it along with lastTime, and
 * appends only samples newer than the series' last point. It also slides a domain window MAX_TIME
 * wide. A button press rebuilds the whole series from the stored matrix through
 * refreshActualArray, and reset empties the series.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageButton;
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
 * Class which sets initial conditions for Pulse chart. 
 */
public class PulseChart {

	/**
	 * Width of the visible time window; it is also the initial upper domain bound.
	 */
	private final int MAX_TIME = OxiData.RR_MAX_TIME;

	/**
	 * Number of samples in each average; the button listeners keep it between 1 and MAX_SMA
	 * inclusive.
	 */
	private int nSMA = 1;
	private int MAX_SMA = 20;
	private TextView textSMA;
	private ImageButton bPlus, bMinus; 

	private final SimpleXYSeries pulseSeries;
	private final XYPlot pulsePlot; 
	
	/**
	 * The last matrix and cut-off time given to update, kept so a change of nSMA can recompute the
	 * plotted series; it stays null until the first unlocked update.
	 */
	private double[][] actualArray = null; 
	/**
	 * Range bounds built while scanning: minY is the truncated lowest average and maxY is one
	 * above the truncated highest. For example, averages of 61.7 and 92.4 give a range of 61 to
	 * 93.
	 */
	private int maxY, minY, count;
	private double lastTime; 

	/**
	 * While true, update ignores new data.
	 */
	private boolean isChartLocked = false; 

	public PulseChart(Activity activity) {
		pulsePlot = (XYPlot) activity.findViewById(R.id.pulseChart);
		pulseSeries = new SimpleXYSeries("Pulse");

		// If the plot view is missing, the SMA label and the buttons are neither looked up nor
		// wired.
		if (pulsePlot != null){

			textSMA = (TextView) activity.findViewById(R.id.SMA_value);
			textSMA.setText("SMA n=1");
			nSMA = 1;

			bPlus = (ImageButton) activity.findViewById(R.id.imageButtonPlus);
			bPlus.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {

					if (nSMA < MAX_SMA){
						nSMA++;
						textSMA.setText("SMA n=" + nSMA);
						refreshActualArray();
					}
				}
			});
			
			bMinus = (ImageButton) activity.findViewById(R.id.imageButtonMinus);
			bMinus.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					
					if (nSMA > 1){
						nSMA--;
						textSMA.setText("SMA n=" + nSMA);
						refreshActualArray();
					}
				}
			});

			LineAndPointFormatter pulseFormat = new LineAndPointFormatter(Color.RED, null, null, null); 
			Paint lineFill = new Paint();
			lineFill.setAlpha(200);
			lineFill.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.GREEN, Shader.TileMode.MIRROR));

			if (pulsePlot != null){
				pulsePlot.setRangeBoundaries(50, 150, BoundaryMode.FIXED);
				pulsePlot.setDomainBoundaries(0, MAX_TIME, BoundaryMode.FIXED);
				pulsePlot.setRangeStepValue(3);
				pulsePlot.setDomainStepValue(5);
	
				pulsePlot.addSeries(pulseSeries, pulseFormat);
				pulsePlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
				pulsePlot.setBorderPaint(null);
				pulsePlot.getGraphWidget().setBorderPaint(null);
	
				pulsePlot.setRangeValueFormat(new DecimalFormat("0.#"));	
				pulsePlot.setDomainValueFormat(new DecimalFormat("#"));
				pulsePlot.getGraphWidget().setMarginTop(10);
				pulsePlot.getGraphWidget().setMarginRight(10);
				pulsePlot.setBackgroundPaint(new Paint(Color.BLACK));
				pulsePlot.setTitle("Actual heart rate in time");
				pulsePlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
				pulsePlot.getTitleWidget().getLabelPaint().setColor(Color.WHITE);
				pulsePlot.getTitleWidget().pack();
				pulsePlot.getBackgroundPaint().setColor(Color.BLACK);
				pulsePlot.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
				
				pulsePlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
				pulsePlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
				pulsePlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
				
				pulsePlot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
				pulsePlot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
				
				pulsePlot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
				pulsePlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
				pulsePlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
				pulsePlot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.WHITE);
				
				pulsePlot.getRangeLabelWidget().setText("Heart Rate (1/min)");
				pulsePlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
				pulsePlot.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);
	
				pulsePlot.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
				pulsePlot.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
				pulsePlot.getDomainLabelWidget().setText("Time (s)");
				pulsePlot.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.9f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
				pulsePlot.getRangeLabelWidget().getLabelPaint().setColor(Color.WHITE);
				pulsePlot.getRangeLabelWidget().pack();
				// Removing the legend widget from the layout leaves the single series unlabeled.
				pulsePlot.getLayoutManager().remove(pulsePlot.getLegendWidget());

			}
		}
	}

	public SimpleXYSeries getHrvSeries() {
		return pulseSeries;
	}

	public double getHrvSeriesLastTime() {
		// Returns -1 for an empty series, so in update any sample time above -1 counts as newer
		// than the series' end.
		return pulseSeries.size() == 0 ? -1 : pulseSeries.getX(pulseSeries.size() - 1).doubleValue();
	}

	/**
	 * Compute simple moving average of actual heart rate
	 * 
	 * @param values heart rate values
	 * @param i index of the last value in the average
	 * @return average of up to nSMA values ending at index i
	 */
	private double computeSMA(double[] values, int i){

		// Walks back from i over at most nSMA samples and stops at index 0, so early indices
		// average fewer values. With nSMA 3, i 1 averages values[1] and values[0], while i 5
		// averages indices 3 to 5. n is at least 1 because j starts at i.
		double sum = 0;
		int n = 0;
		for (int j = i; j >= 0; j--){
			if ((i-j) < nSMA){
				sum += values[j];
				n++;
			} else{
				break;
			}
		}
		return sum / n;
	}


	/**
	 * Refresh actual heart rate chart
	 */
	private void refreshActualArray() {

		if(pulsePlot != null && actualArray != null){
			maxY = Integer.MIN_VALUE;
			minY = Integer.MAX_VALUE;
			double value;

			// The size is read once and removeFirst is called that many times to empty the series;
			// exceptions from removal are ignored.
			int max = pulseSeries.size();

			
			for (int i = 0; i < max; i++) {
				try {
					pulseSeries.removeFirst();
				} catch (Exception e) {

				}
			}
			
			outer:
			for (int i = 0; i < actualArray[0].length; i++) {

				// Times are treated as ascending: the scan stops at the first sample at or after
				// lastTime.
				if (actualArray[3][i] >= lastTime) 
					break outer;
				
				value = computeSMA(actualArray[2], i);

				// Only the samples of the last MAX_TIME before lastTime are plotted again.
				if ((actualArray[3][i] > lastTime - MAX_TIME)) {

					getHrvSeries().addLast(actualArray[3][i], value);

						if (value > maxY) {
							maxY = (int) value + 1;
							
						}
						if (value < minY) {
							minY = (int) value;
						
					}

				}
			}

			setRangeBounds(maxY, minY);

			if (pulsePlot != null)
				pulsePlot.redraw();

		}

	}

	
	/**
	 * A sample is appended only if its time is later than the series' last x, which is rechecked
	 * after each append, so points already plotted and out-of-order points are skipped. Averages
	 * and range bounds come only from samples within MAX_TIME of that last x.
	 */
	public void update(double[][] actualArray, double lastTime) {

		if (pulsePlot != null && !isChartLocked) {
			this.actualArray = actualArray; 
			this.lastTime = lastTime;
			try {
				maxY = Integer.MIN_VALUE;
				minY = Integer.MAX_VALUE;
				outer:
				for (int i = 0; i < actualArray[0].length; i++) {
					if (actualArray[3][i] >= lastTime) 
						break outer;
					double value = 0; 
					if ((actualArray[3][i] > getHrvSeriesLastTime() - MAX_TIME)) {
						value = computeSMA(actualArray[2], i);
						if (value > maxY) {
							maxY = (int)value + 1;
						}
					
						if (value < minY) {
							minY = (int) value;
						}
					}

					if ((actualArray[3][i] > getHrvSeriesLastTime())) {
						getHrvSeries().addLast(actualArray[3][i], value);
						
					}
				}
				
			
				
				// The series is still empty after the loop: there is no window to scroll or scale.
				if (getHrvSeries().size() == 0)
					return;

				// At most one oldest point is dropped per call when the span exceeds MAX_TIME. The
				// domain then follows the first and last x, but only once the last x has passed
				// MAX_TIME; until then the constructor's 0 to MAX_TIME bounds stay.
				double max = getHrvSeriesLastTime();
				double min = getHrvSeries().getX(0).doubleValue();

				if (max - min > MAX_TIME)
					getHrvSeries().removeFirst();
				
				min = getHrvSeries().getX(0).doubleValue();
				
				if (max > MAX_TIME && pulsePlot != null)
					pulsePlot.setDomainBoundaries(min, max,  BoundaryMode.FIXED);
	
				setRangeBounds(maxY, minY);

				if (pulsePlot != null)
					pulsePlot.redraw();
				
				
			}catch (IllegalMonitorStateException e){
				System.out.println(e);
			}
		
		
	}

}

/**
 * Takes (max, min) and passes them to the library as (min, max).
 */
private void setRangeBounds(double max, double min){
	if (pulsePlot != null)
		pulsePlot.setRangeBoundaries(min, max, BoundaryMode.FIXED);
}


/**
 * Empties the series and clears the range trackers but keeps the stored matrix, so a later SMA
 * button press rebuilds the trace from it.
 */
public void reset(){

	if(pulsePlot != null){
		int max = pulseSeries.size();


		for (int i = 0; i < max; i++) {
			try {
				pulseSeries.removeFirst();
			} catch (Exception e) {

			}
		}
		maxY = Integer.MIN_VALUE;
		minY = Integer.MAX_VALUE;
	
		if (pulsePlot != null)
			pulsePlot.redraw();
	}

}






}
