/*
 * Turns heartbeat samples into heart-rate-variability figures written into an HrvResults. The
 * steps chain as follows: convertVectorToArray builds a four-row array, get_new4HzTimeseries
 * builds an evenly spaced time grid, resample fills that grid by cubic interpolation, and fft_PSD
 * turns it into rows of power and frequency. prepareForPlot and computeSpectralResults then read
 * that power and frequency output. ComputeSDNNandMeanHR and computeHrMinMax read row 2, so they
 * need the four-row array and not the two-row grid. T and Fs are static, so all instances share
 * them and the latest constructor or setT call sets them. computeSpectralResults keeps the
 * previous coherence and a history of peak ratios between calls, and resetAllData empties only
 * that history.
 */
package com.zalvadex.stresslocatorhrv.model;

import android.util.Log;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

public class HrvData implements IHrvData {
	
	/**
	 * Resampling period in seconds, static and therefore shared by every instance.
	 */
	private static double T;
	/**
	 * Sample rate kept as 1/T; genFreqVector and the grid-size test in get_new4HzTimeseries read
	 * it.
	 */
	private static double Fs;
	private int NN50;
	private int pNN50;
	private double SDNN;
	private double RMSSD;
	private double SDSD;
	private double sigma2;
	/**
	 * Peak ratios from earlier computeSpectralResults calls. Entries are appended until there are
	 * 21; after that each call inserts at the front and drops the last, so the size stays at 21.
	 */
	private Vector<PsdPeakRatios> psdPeakRatiosHistory= new Vector<PsdPeakRatios>();
	/**
	 * Coherence from the previous computeSpectralResults call, averaged with the new one;
	 * resetAllData does not clear it.
	 */
	private double coherence =0;
	
	/**
	 * Derives T and Fs from the configured length, e.g. 120 gives T = 0.24 and Fs ≈ 4.17.
	 */
	public HrvData()
	{
		int MAX_TIME = Settings.length;
		Log.i("STLOC-","HrvDate initialized with length = " + MAX_TIME);
		T = getPeriod(MAX_TIME);
		
		Fs = 1.0/T;
	}

	/**
	 * The resampling period for a measurement length in seconds.
	 */
	public static double getPeriod(int MAX_TIME) {
		double T;
		// Every length other than 120 and 300 gets 0.6.
		switch(MAX_TIME) {
			case 120: T = 0.24; break;
			case 300: T = 0.3; break;
			case 600: T = 0.6; break;
			case 1200: T = 0.6; break;
			case 2400: T = 0.6; break;
			default: T = 0.6; break;
		}
		return T;
	}
	/**
	 * Changes the period and rate for all instances. Grid spacing reads T and the frequency axis
	 * reads Fs, so change it before building the grid and running fft_PSD.
	 */
	public void setT(double T) {
		this.T = T;
		this.Fs = 1.0/T;
	}

	/**
	 * Row 1 holds times startTime, startTime+T and so on, and row 0 holds zeros for resample to
	 * fill. The size is 512 when MAX_TIME*Fs+1 is under 512, else 1024: 120 with T = 0.24 gives
	 * about 501, so 512; 300 with T = 0.3 gives 1001, so 1024.
	 */
	public double[][] get_new4HzTimeseries(int MAX_TIME,int startTime)
	{
		int size = 1024;
		if (MAX_TIME*Fs +1 < 512) size = 512;
		double[][] timeseries = new double[2][size];
		
		timeseries[1][0] = startTime;
		for (int i = 1; i< size; i++)
		{
			timeseries[1][i] = timeseries[1][i-1] + T;
			timeseries[0][i] = 0;
		}
		
		return timeseries;
	}

	/**
	 * Rows are 0 RR interval, 1 time, 2 pulse and 3 real time. findIndex assumes that row 1
	 * ascends.
	 */
	public double[][] convertVectorToArray(Vector<HrvVector> hrvVector)
	{
		double[][] timeseries = new double[4][hrvVector.size()];
		for (int i = 0; i< timeseries[0].length; i++)
		{
			timeseries[0][i] = hrvVector.get(i).intervalRR;
			timeseries[1][i] = hrvVector.get(i).time;
			timeseries[2][i] = hrvVector.get(i).pulse;
			timeseries[3][i] = hrvVector.get(i).realTime;
		}
		
		return timeseries;
	}
	
	/**
	 * Fills row 0 of newtimeseries in place by cubic interpolation of timeseries at each time in
	 * row 1, using the two samples before and the two after each point. If the bracketing times t1
	 * and t2 are equal (before the first or after the last sample), that sample's value is held.
	 */
	public double[][] resample(double timeseries[][], double[][] newtimeseries)
	{
		for(int i =0; i< newtimeseries[1].length;i++)
		{
			// Example: sample times 0,1,2,3,4 and grid time 1.5 give indexes 0,1,2,3 and mu = 0.5.
			int[] indexs = findIndex(timeseries,newtimeseries[1][i]);
			double t2 = timeseries[1][indexs[2]];
			double t1 = timeseries[1][indexs[1]];
			double mu = t2 == t1 ? 0 : (newtimeseries[1][i] - t1)/(t2-t1);
			newtimeseries[0][i] = cubicInterpolation(timeseries[0][indexs[0]],timeseries[0][indexs[1]],
					timeseries[0][indexs[2]],timeseries[0][indexs[3]],mu);
		}
		
		return newtimeseries;
	}
	
	/**
	 * output[1] is the last sample at or before point and output[2] is the first after it, each
	 * with one outer neighbour. The downward scan never tests index 0, so a point before the
	 * second sample gets 0,0. With no later sample, output[2] and output[3] both take the last
	 * index.
	 */
	private int[] findIndex(double timeseries[][],double point)
	{
		int[] output = new int[4];
		int firstIndex = timeseries[1].length-1;
		int lastIndex = 0;
		
		for(int i =0; i< timeseries[1].length; i++)
		{	
			if(timeseries[1][i] > point)
			{ 
				firstIndex = i;
				break;
			}
		}
		
		for(int i = timeseries[1].length-1; i> 0; i--)
		{
			if(timeseries[1][i] <= point)
			{
				lastIndex = i;
				break;
			}
		}
		// Keeps firstIndex+1 from running past the end of the array.
		if(firstIndex == timeseries[1].length-1)
		{
			output[2] = firstIndex;
			output[3] = firstIndex;
		} else {
			output[2] = firstIndex;
			output[3] = firstIndex + 1;
		}
		
		if(lastIndex==0)
		{
			output[0] = 0;
			output[1] = 0;
		} else {
			output[0] = lastIndex-1;
			output[1] = lastIndex;
		}

		
		return output;
	}
	
	
	/**
	 * At mu = 0 this yields y1. At mu = 1 it yields a0+a1+a2+a3 = y2, so the curve passes through
	 * both bracketing samples.
	 */
	private double cubicInterpolation(double y0, double y1, double y2, double y3, double mu)
	{
		double mu2 = mu*mu;
		double a0 = y3 - y2 - y0 + y1;
		double a1 = y0 - y1 - a0;
		double a2 = y2 - y0;
		double a3 = y1;
		
		return (a0*mu*mu2+a1*mu2+a2*mu+a3);
	}

	/**
	 * realForward works in place, so the caller's row 0 is overwritten with packed spectrum
	 * values. The returned rows are 0 power and 1 frequency, each half the input length.
	 */
	public double[][] fft_PSD(double[][] timeseries)
	{
		
		DoubleFFT_1D fftDo = new DoubleFFT_1D(timeseries[0].length);


		double[][] PSD=new double[2][];
	    
		double[] fft = timeseries[0];
		fftDo.realForward(fft);
		
		PSD[0]=genPSDVector(fft);
		PSD[1]=genFreqVector(fft.length/2);
				
		return PSD;
	}

	
	/**
	 * Appends one "time:point" line to a text file named after filename and reopens the file on
	 * every call; an IOException is only printed.
	 */
	public void log(double time, double point,String filename)
	{
		File file = new File("C:/"+filename+".txt");
	    BufferedWriter ow;
		try {
			 ow = new BufferedWriter(new FileWriter(file, true));
			 ow.write(time +":"+point+"\n");
	    	 ow.flush();
	    	 ow.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
	}
		
		/**
		 * Axis runs from 0 to Fs/2 across points values, each rounded to 5 decimals and built from
		 * the rounded previous one. Example: 256 points at Fs ≈ 4.167 give a step of 2.083/255 ≈
		 * 0.00817.
		 */
		private double[] genFreqVector(int points)
		{
			double[] timeseries = new double[points];
			
			double delta= points-1;
				  delta= 0.5*(Fs)/delta;
			timeseries[0] = 0;
			for(int i =0; i<points;i++)
			{
				   if (i == 0){}
				   else{timeseries[i]=timeseries[i-1]+delta;
			       timeseries[i] = Math.round (timeseries[i]*100000.0)/100000.0;}
			}
					
			return timeseries;
		}
		
		private double[] genPSDVector(double[] fft)
		{
			double[] Re= new double[fft.length/2];
			double[] Im= new double[fft.length/2];
			double[] PSD=new double[fft.length/2]; 
			
			// realForward packs Re[k] at slot 2k and Im[k] at slot 2k+1, but slot 1 holds the real
			// part of the Nyquist bin, so zeroing Im[0] below removes that bin as well.
			for (int k =0; k < fft.length/2;k++)
			{
				Re[k]=fft[k*2];
				Im[k]=fft[k*2+1];
			}
			
			// The DC component is set to 0 so it does not contribute to the PSD
			Im[0]=0.0;
			Re[0]=0.0;
			
			for(int i = 0;i < fft.length/2;i++)
			{
			   Re[i]=(Re[i]/(fft.length));
			   Im[i]=(Im[i]/(fft.length));
			   // One-sided power: each component is divided by N, the magnitude is squared, and
			   // the result is doubled for the mirrored negative frequency.
			   PSD[i]=2*(Re[i]*Re[i] + Im[i]*Im[i]);
			}
			
			
			return PSD;
		}

		/**
		 * Zero RR entries are skipped in both means and the deviation, and the variance divides by
		 * n. SDNN is stored times 1000 and truncated, e.g. 0.0523 gives 52. With no nonzero
		 * interval n is 0, the values become NaN, and both int results become 0.
		 */
		public void ComputeSDNNandMeanHR(double[][] field,HrvResults hrvResults)
		{
			
			double meanRR=0;
			double meanHR=0;
			int n=0;
			double[] rrIntervals = field[0];
	        for (int i = 0; i < rrIntervals.length; i++) {
	            if (rrIntervals[i] != 0) {
	                meanRR += rrIntervals[i];
	                meanHR += field[2][i];
	                n++;
	            }
	        }
	        meanRR /= n;
			meanHR /= n;
	        
	        double tempSum = 0;
	        for (int i = 0; i < rrIntervals.length; i++) {
	            if (rrIntervals[i] != 0) {
	                tempSum += (rrIntervals[i] - meanRR) * (rrIntervals[i] - meanRR);
	            }
	        }
	        sigma2 = tempSum / (n);
	        SDNN = Math.sqrt(sigma2);
	        
	        
			
			hrvResults.SDNN = (int) (SDNN*1000);
			hrvResults.meanHeartRate = (int) (meanHR);

	    }
		
		
		/**
		 * Truncates toward zero, so any SDNN below 1 returns 0.
		 */
		public  int getSDNN()
		{
			return (int)SDNN;
		}
		
		public  int getRMSSD()
		{
			return (int)RMSSD;
		}

		public  int getpNN50()
		{
			return pNN50;
		}
		
		public  int getSDSD()
		{
			return (int)SDSD;
		}
		public  int getSigma2()
		{
			return (int)sigma2;
		}

		
		/**
		 * Sums power (row 0) by frequency (row 1) into eight bands: (0.002, 0.04], (0.04, 0.1],
		 * then 0.05-wide bands up to 0.4. Each band includes its upper edge, and bins outside all
		 * bands are ignored.
		 */
		public double[] prepareForPlot(double[][] timeseries)
		{
			double frequenci = 0;
			double PSD = 0;
			
			double[] areas = new double[8];
				
			for(int i =0; i< areas.length; i++)
			{
				areas[i]=0;
			}
			
						
			for(int i =0; i< timeseries[1].length;i++)
			{
				 frequenci = timeseries[1][i];
				 PSD = timeseries[0][i];
				

				 if (frequenci > 0.002 && frequenci <= 0.04)		 areas[0]+= PSD;
				 if (frequenci > 0.04 && frequenci <= 0.1)			 areas[1]+= PSD;
				 if (frequenci > 0.1 && frequenci <= 0.15)			 areas[2]+= PSD;
				 if (frequenci > 0.15 && frequenci <= 0.2)			 areas[3]+= PSD;
				 if (frequenci > 0.2 && frequenci <= 0.25)			 areas[4]+= PSD;
     		     if (frequenci > 0.25 && frequenci <= 0.3)			 areas[5]+= PSD;
				 if (frequenci > 0.3 && frequenci <= 0.35)			 areas[6]+= PSD;
				 if (frequenci > 0.35 && frequenci <= 0.4)			 areas[7]+= PSD;
			}
			
			return areas;
		}
		
		
		/**
		 * One call's LF and HF peak ratios, kept for averaging across calls.
		 */
		private class PsdPeakRatios
		{
			public int lfpeakRation=0;
			public int hfpeakRation = 0;
			
			private PsdPeakRatios(int _lfpeakRation, int _hfpeakRation)
			{
				this.lfpeakRation = _lfpeakRation;
				this.hfpeakRation = _hfpeakRation;
			}
		}
			
		/**
		 * Expects fft_PSD's layout of row 0 power and row 1 frequency. The first pass finds the
		 * largest bin in each band and sums band power. The second pass finds HF and LF runner-up
		 * peaks at least two bins away from the main peaks.
		 */
		public void computeSpectralResults(double[][] timeseries, HrvResults hrvResults)
		{
				double tp=0; //Total Power
			    double vlf=0;//VLF Power
				double lf=0; //LF Power
				double lf1=0; //LF1 power
				double rf=0; //RF Power
				double hanscohf=0; //Power in the coherence range
				double hansn=0; //Number of points in the coherence range
				double hf=0; //HF Power
				int iMaxHf = 0;
				int iMaxLf = 0;
				double frMaxHf = 0.0; //Frequency of HF peak (in real Hz)
				double frMaxLf = 0.0;
				double frMaxRf = 0.0;
				double frMaxLf1= 0.0;
				double frMaxVlf= 0.0;
				// Double.MIN_VALUE is the smallest positive double, so a band holding only zero
				// power records no peak and keeps frequency 0.
				double maxHf=Double.MIN_VALUE; 
				double maxLf=Double.MIN_VALUE; 
				double maxRf=Double.MIN_VALUE; 
				double maxLf1=Double.MIN_VALUE; 
				double maxVlf=Double.MIN_VALUE; 
				double frMaxHf2 = 0,frMaxLf2 = 0; //Frequency of second HF / LF peak (in real Hz)
				double maxHf2=Double.MIN_VALUE,maxLf2=Double.MIN_VALUE;
				
				for(int i =0; i< timeseries[0].length; i++) {
					double frequenci = timeseries[1][i];
					double PSD = timeseries[0][i];
					if ((frequenci > 0.16 && frequenci <= 0.4 && PSD > maxHf)) { maxHf = PSD; iMaxHf = i; frMaxHf=frequenci; }
					if ((frequenci > 0.06 && frequenci <= 0.16 && PSD > maxLf)) { maxLf = PSD; iMaxLf = i; frMaxLf=frequenci; }
					if ((frequenci > 0.075 && frequenci <= 0.15 && PSD > maxRf)) { maxRf = PSD; frMaxRf=frequenci; }
					if ((frequenci > 0.016 && frequenci <= 0.075 && PSD > maxLf1)) { maxLf1 = PSD; frMaxLf1=frequenci; }
					if ((frequenci > 0.0033 && frequenci <= 0.04 && PSD > maxVlf)) { maxVlf = PSD; frMaxVlf=frequenci; }
					
					if (frequenci > 0.002 && frequenci <= 0.4)		 tp+= PSD;
				    if (frequenci > 0.002 && frequenci <= 0.04)		 vlf+= PSD;
					if (frequenci > 0.04 && frequenci <= 0.16)		 lf+= PSD;
					if (frequenci > 0.16 && frequenci <= 0.4)		 hf+= PSD;
					if (frequenci > 0.04 && frequenci <= 0.075)		 lf1+= PSD;
    				if (frequenci > 0.075 && frequenci <= 0.15)		 rf+= PSD;
    				
    				//Coherence range power and point count
    				if ((frequenci > 0.04 && frequenci <= 0.4)) {	 hanscohf+= PSD; hansn++; }    		 
				 }
					
				//Second-highest HF and LF peaks
				for(int i =0; i< timeseries[0].length; i++)
				{
					double frequenci = timeseries[1][i];
					double PSD = timeseries[0][i];
					if ((frequenci > 0.16 && frequenci <= 0.4 && PSD > maxHf2 && (iMaxHf<i-1 || iMaxHf>i+1))) {maxHf2 = PSD; frMaxHf2=frequenci; } //Do not set maxHf2 in the neighborhood of iMaxHf
					if ((frequenci > 0.06 && frequenci <= 0.16 && PSD > maxLf2 && (iMaxLf<i-1 || iMaxLf>i+1))) {maxLf2 = PSD; frMaxLf2=frequenci; } //Do not set maxLf2 in the neighborhood of iMaxLf
				}
			    
			    double hansMaxf;
			   	if (maxLf > maxHf) hansMaxf = maxLf;
			    else hansMaxf = maxHf;
			    
			    // Coherence = ((peak / mean power over 0.04–0.4) - 1) * 100 / bin count. Example:
			    // peak 10 and sum 50 over 10 bins give mean 5 and (2-1)*100/10 = 10; with a
			    // previous value of 0, the reported coherence is 5.
			    if (hansn > 0 && hanscohf > 0) {
				    double lastCoherence = coherence;
				    coherence = (((hansMaxf / ((hanscohf / hansn))) - 1) * 100) / hansn; 
				    hrvResults.coherence = (coherence + lastCoherence) / 2;
			    }
			    
			    //Set the freq of the max peaks (hf, lf)
			    	hrvResults.frMaxHf = frMaxHf;
			    	//Calculate reliability of HF peak
			    	if (frMaxHf > 0) hrvResults.frMaxHfReliability=frMaxHf2 / frMaxHf;
			    	
				    // Reliability is a ratio of frequencies, runner-up over main peak, e.g.
				    // 0.12/0.1 = 1.2. It is left untouched when the main peak frequency is 0.
				    hrvResults.frMaxLf = frMaxLf;
				    if (frMaxLf > 0) hrvResults.frMaxLfReliability=frMaxLf2 / frMaxLf;
				    
				    hrvResults.frMaxRf = frMaxRf;
				    hrvResults.frMaxVlf = frMaxVlf;
				    hrvResults.frMaxLf1= frMaxLf1; 
				 
				// Results are written when any of the three denominators is nonzero. Norms are
				// truncated percentages of power above VLF: lf 2 over tp-vlf 5 gives 40.
				if((tp-vlf)!=0 || (hf+lf-maxHf)!=0 || (lf+hf-maxLf)!=0){
		    		hrvResults.LfNorm = (int) (((lf/(tp-vlf))*100));
		    		hrvResults.HfNorm = (int) (((hf/(tp-vlf))*100));
		    		hrvResults.HfPower = hf;
		    		hrvResults.LfPower = lf;
		    		hrvResults.Lf1Power = lf1;
		    		hrvResults.RfPower = rf;
		    		hrvResults.VlfPower = vlf;
		    		hrvResults.TotalPower= tp;
		    		
		    	    // Compares the peak bin with the remaining LF+HF power, scaled by 200, and
		    	    // negative values clamp to 0. Example: maxHf 1 and hf+lf 5 give 200*1/4 = 50.
		    	    int y = (int)(200 * (maxHf / (hf + lf - maxHf))); //HF peak ratio
		    	    int hfPeakRatio;
		    	    if (y < 0) hfPeakRatio = 0;
		    	    else hfPeakRatio = y;
		    	    y = (int)(200 * (maxLf / (hf + lf - maxLf))); //LF peak ratio
		    	    int lfPeakRatio;
		    	    if (y < 0) lfPeakRatio = 0;
		    	    else lfPeakRatio = y;
		    	    
		    	    // The first 21 calls only store their ratios and report 0. From the 22nd call
		    	    // on, the newest entry goes in front and the last is dropped. PsdPeakRatios
		    	    // has no equals, so indexOf matches by identity and resolves to index 0 and to
		    	    // the final index.
		    	    if (psdPeakRatiosHistory.size() > 20) {
			    	    psdPeakRatiosHistory.add(psdPeakRatiosHistory.indexOf(psdPeakRatiosHistory.firstElement()), new PsdPeakRatios(lfPeakRatio, hfPeakRatio));
			    	    psdPeakRatiosHistory.remove(psdPeakRatiosHistory.indexOf(psdPeakRatiosHistory.lastElement()));
			    	    
			    	    int count = 0; lfPeakRatio = 0; hfPeakRatio = 0;
			    	    // Averages entries from index 1, leaving out the one just inserted at 0.
			    	    // Entries with either ratio at 0 are skipped, and integer division
			    	    // truncates the result.
			    	    for (int i = 1; i < psdPeakRatiosHistory.size(); i++) {
			    	    	if (psdPeakRatiosHistory.elementAt(i).hfpeakRation != 0 && psdPeakRatiosHistory.elementAt(i).lfpeakRation != 0) {
				    	    	count++;
				    	    	lfPeakRatio += psdPeakRatiosHistory.elementAt(i).lfpeakRation;
				    	    	hfPeakRatio += psdPeakRatiosHistory.elementAt(i).hfpeakRation;
				    	    }
		    	    	}
		    	    	// When every entry had a zero ratio, this avoids dividing by zero and the
		    	    	// results stay 0.
		    	    	if (count == 0) count = 1;
		    	    	hrvResults.HfPeakRatio = hfPeakRatio/count;
		    	    	hrvResults.LfPeakRatio = lfPeakRatio/count;
		    	    }
		    	    else {
		    	    	psdPeakRatiosHistory.add(new PsdPeakRatios(lfPeakRatio, hfPeakRatio));
		    	    	hrvResults.HfPeakRatio = 0;
		    	    	hrvResults.LfPeakRatio = 0;
		    	    }
				}
		}
		
		/**
		 * Starts from the exact binary value and rounds half-even: 0.125 at scale 2 gives 0.12.
		 */
		public double roundDecimals(double in, int scale) {
	        final BigDecimal bd = new BigDecimal( in ).setScale(scale, RoundingMode.HALF_EVEN);
	        return bd.doubleValue();
		}
		
	
		/**
		 * Averaging restarts only after 21 more calls; the stored coherence is kept.
		 */
		public void resetAllData() {
			psdPeakRatiosHistory.clear();
			
		}
		
		/**
		 * Zero pulses are ignored and the first nonzero pulse seeds both bounds; with none, both
		 * results stay 0.0. Reads row 2, so it needs the four-row array.
		 */
		public void computeHrMinMax(double[][] hrvArray, HrvResults hrvResults) {
	        double hrMin = 0.0, hrMax = 0.0;
	        boolean isFirst = true;
	        double[] pulses = hrvArray[2];
	        for (int i = 0; i < pulses.length; i++) {
	            if (pulses[i] != 0) {
	            	if (isFirst) {isFirst = false; hrMin = pulses[i]; hrMax = pulses[i];}
	            	if (hrMin > pulses[i]) hrMin = pulses[i];
	            	if (hrMax < pulses[i]) hrMax = pulses[i];
	            }
	        }
	        hrvResults.hrMax = hrMax;
	        hrvResults.hrMin = hrMin;
		}
		/**
		 * Returns the configured length, the same value the constructor passes to getPeriod.
		 */
		@Override
		public int getLentgh() {
			return Settings.length;
		}
}
