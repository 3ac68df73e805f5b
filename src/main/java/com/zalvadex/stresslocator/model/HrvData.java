/*
 * Computes heart-rate-variability figures from beat samples. convertVectorToArray turns HrvVector
 * lists into rows, resample fills a uniform grid from get_new4HzTimeseries by cubic interpolation,
 * and fft_PSD turns that grid into a power row and a frequency row that computeSpectralResults and
 * prepareForPlot sum by band. ComputeSDNNandMeanHR and computeHrMinMax read the unresampled rows.
 * T and Fs are static and set by every constructor call, so all instances use the values of the
 * latest one built.
 */
package com.zalvadex.stresslocator.model;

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

	private double RMSSD;
	private double SDSD;
	private int NN50;
	private int pNN50;
	private double sigma2;
	private double SDNN;
	/**
	 * T is the grid step and Fs its inverse; being static, each new instance overwrites them for
	 * every other one.
	 */
	private static double T;
	private static double Fs;

	private class PsdPeakRatios {
		public int lfpeakRation = 0;
		public int hfpeakRation = 0;

		private PsdPeakRatios(int _lfpeakRation, int _hfpeakRation) {
			lfpeakRation = _lfpeakRation;
			hfpeakRation = _hfpeakRation;
		}
	}

	/**
	 * Newest pair sits at index 0; the list grows to 21 entries and then stays at 21.
	 */
	private Vector<PsdPeakRatios> psdPeakRatiosHistory;

	public HrvData() {
		psdPeakRatiosHistory = new Vector<PsdPeakRatios>();

		SLSettingsModel settings = SLSettingsModel.getInstance();
		int MAX_TIME;
		if (settings == null) {
			Log.e("STLOC-oxiData", "settings not initialized!");
			MAX_TIME = 120;
		} else {
			if (settings.getViewDetails() == 4) {
				MAX_TIME = 120;
			} else {
				MAX_TIME = settings.getLentgh();
			}
		}
		// Without settings, or when view details is 4, length 120 is used. 120 gives T 0.24 and Fs
		// about 4.17, 300 gives 0.3 and about 3.33, 600 gives 0.6 and about 1.67, and any other
		// length gives 0.3.
		switch (MAX_TIME) {
		case 120:
			T = 0.24;
			break;
		case 300:
			T = 0.3;
			break;
		case 600:
			T = 0.6;
			break;
		default:
			T = 0.3;
		}
		Fs = 1 / T;
	}

	/**
	 * Row 1 holds times from startTime in steps of T and row 0 zeros for resample to fill. It has
	 * 512 points when MAX_TIME * Fs + 1 is below 512, else 1024: at Fs about 4.17, length 120
	 * gives 501 and so 512, while 300 at about 3.33 gives 1001 and so 1024.
	 */
	public double[][] get_new4HzTimeseries(int MAX_TIME, int startTime) {
		int size = 1024;

		if (MAX_TIME * Fs + 1 < 512) {
			size = 512;
		}
		double[][] timeseries = new double[2][size];
		timeseries[1][0] = startTime;

		for (int i = 1; i < size; i++) {
			timeseries[1][i] = timeseries[1][i - 1] + T;
			timeseries[0][i] = 0;
		}

		return timeseries;
	}

	/**
	 * Rows 0 to 3 get the RR interval, time, pulse and real time of each sample, in list order.
	 */
	public double[][] convertVectorToArray(Vector<HrvVector> hrvVector) {
		double[][] timeseries = new double[4][hrvVector.size()];

		for (int i = 0; i < timeseries[0].length; i++) {
			timeseries[0][i] = hrvVector.get(i).intervalRR;
			timeseries[1][i] = hrvVector.get(i).time;
			timeseries[2][i] = hrvVector.get(i).pulse;
			timeseries[3][i] = hrvVector.get(i).realTime;
		}

		return timeseries;
	}

	/**
	 * Writes row 0 of newtimeseries in place and returns that same array; findIndex assumes the
	 * times in timeseries row 1 ascend.
	 */
	public double[][] resample(double[][] timeseries, double[][] newtimeseries) {

		for (int i = 0; i < newtimeseries[1].length; i++) {
			int[] indexs = findIndex(timeseries, newtimeseries[1][i]);
			double t2 = timeseries[1][indexs[2]];
			double t1 = timeseries[1][indexs[1]];

			// Where both bracket indices fall on the same sample (before the first or after the
			// last), t2 equals t1 and the value of that sample is held.
			double mu = t2 == t1 ? 0 : (newtimeseries[1][i] - t1) / (t2 - t1);

			newtimeseries[0][i] = cubicInterpolation(timeseries[0][indexs[0]],
					timeseries[0][indexs[1]], timeseries[0][indexs[2]],
					timeseries[0][indexs[3]], mu);
		}

		return newtimeseries;
	}

	/**
	 * Gives the last sample at or before point and the one before it, then the first sample after
	 * it and the one after that, clamped at both ends. For times 0,1,2,3,4, point 2.5 gives
	 * 1,2,3,4, point 10 gives 3,4,4,4 and point -1 gives 0,0,0,1.
	 */
	private int[] findIndex(double[][] timeseries, double point) {

		int[] output = new int[4];
		int firstIndex = timeseries[1].length - 1;
		int lastIndex = 0;

		for (int i = 0; i < timeseries[1].length; i++) {
			if (timeseries[1][i] > point) {
				firstIndex = i;
				break;
			}
		}

		for (int i = timeseries[1].length - 1; i > 0; i--) {
			if (timeseries[1][i] <= point) {
				lastIndex = i;
				break;
			}
		}

		if (firstIndex == timeseries[1].length - 1) {
			output[2] = firstIndex;
			output[3] = firstIndex;
		} else {
			output[2] = firstIndex;
			output[3] = firstIndex + 1;
		}

		if (lastIndex == 0) {
			output[0] = 0;
			output[1] = 0;
		} else {
			output[0] = lastIndex - 1;
			output[1] = lastIndex;
		}

		return output;
	}

	/**
	 * mu 0 returns y1 and mu 1 returns y2, because a0 + a1 + a2 + a3 reduces to y2; y0 and y3
	 * shape the curve between them.
	 */
	private double cubicInterpolation(double y0, double y1, double y2,
			double y3, double mu) {
		double a0, a1, a2, a3, mu2;

		mu2 = mu * mu;
		a0 = y3 - y2 - y0 + y1;
		a1 = y0 - y1 - a0;
		a2 = y2 - y0;
		a3 = y1;

		return (a0 * mu * mu2 + a1 * mu2 + a2 * mu + a3);
	}

	/**
	 * realForward transforms row 0 in place, so the caller's resampled values are replaced by the
	 * packed spectrum. The result holds half as many bins as input points, for example 256 for a
	 * 512-point grid.
	 */
	public double[][] fft_PSD(double[][] timeseries) {
		DoubleFFT_1D fftDo = new DoubleFFT_1D(timeseries[0].length);
		double[] fft = timeseries[0];
		fftDo.realForward(fft);

		int Ns = fft.length; // number of samples
		double[][] PSD = new double[2][Ns / 2];
		PSD[0] = genPSDVector(fft);
		PSD[1] = genFreqVector(Ns / 2);
		return PSD;
	}

	@SuppressWarnings("unused")
	public void log(double time, double point, String filename) {
		File file = new File("C:/" + filename + ".txt");
		BufferedWriter ow;
		try {
			ow = new BufferedWriter(new FileWriter(file, true));
			ow.write(time + ":" + point + "\n");

			ow.flush();
			ow.close();

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Runs from 0 to Fs/2 in steps of 0.5 * Fs / (points - 1), rounding each running sum to five
	 * decimals. With 256 points and Fs about 4.17 the step is about 0.00817 and the last value
	 * about 2.08.
	 */
	private double[] genFreqVector(int points) {
		double[] timeseries = new double[points];
		double delta = (points - 1);
		// frequency step spanning 0..Fs/2
		delta = (0.5 * Fs) / delta;

		timeseries[0] = 0;

		for (int i = 0; i < points; i++) {
			if (i != 0) {
				timeseries[i] = Math
						.round((timeseries[i - 1] + delta) * 100000.0) / 100000.0;
			}
		}

		return timeseries;
	}

	/**
	 * realForward packs bin k as real part at 2k and imaginary part at 2k+1, but index 1 holds the
	 * real part at half the length, so zeroing Im[0] drops that term too. Power is the squared
	 * magnitude divided by the sample count times Fs.
	 */
	private double[] genPSDVector(double[] fft) {
		double[] Re = new double[fft.length / 2];
		double[] Im = new double[fft.length / 2];
		double[] PSD = new double[fft.length / 2];

		for (int k = 0; k < fft.length / 2; k++) {
			Re[k] = fft[k * 2];
			Im[k] = fft[k * 2 + 1];
		}

		Im[0] = 0; // zero out DC component
		Re[0] = 0;

		for (int i = 0; i < fft.length / 2; i++) {
			PSD[i] = (Re[i] * Re[i] + Im[i] * Im[i]) / (fft.length * Fs);
		}

		return PSD;
	}

	/**
	 * Skips zero RR entries and takes SDNN as the population standard deviation, dividing by n.
	 * HrvResults gets SDNN times 1000, truncated, so 0.0425 becomes 42. With no nonzero entries
	 * the averages are NaN and both int results come out 0.
	 */
	@Override
	public void ComputeSDNNandMeanHR(double[][] field, HrvResults hrvResults) {
		double sum = 0.0;
		double meanHR = 0.0;
		int n = 0;

		double[] rrIntervals = field[0];

		for (int i = 0; i < rrIntervals.length; i++) {
			if (rrIntervals[i] != 0) {
				sum += rrIntervals[i];

				meanHR += field[2][i];

				n++;
			}
		}

		sum = sum / n;
		meanHR = meanHR / n;

		double tempSum = 0.0;

		for (int i = 0; i < rrIntervals.length; i++) {

			if (rrIntervals[i] != 0) {
				tempSum += (rrIntervals[i] - sum) * (rrIntervals[i] - sum);
			}
		}
		sigma2 = tempSum / n;

		SDNN = Math.sqrt(sigma2);

		hrvResults.SDNN = (int) (1000 * SDNN);
		hrvResults.meanHeartRate = (int) meanHR;
	}

	/**
	 * Truncates the unscaled SDNN, unlike the HrvResults value, which is multiplied by 1000 first.
	 */
	@Override
	public int getSDNN() {
		return (int) SDNN;
	}

	@Override
	public int getRMSSD() {

		return (int) RMSSD;
	}

	@Override
	public int getpNN50() {
		return pNN50;
	}

	@Override
	public int getSDSD() {

		return (int) SDSD;
	}

	@Override
	public int getSigma2() {

		return (int) sigma2;
	}

	/**
	 * Expects fft_PSD output. Eight bands run 0.002 to 0.04, 0.04 to 0.1, 0.1 to 0.15, then 0.05
	 * wide up to 0.4, each excluding its lower edge; frequencies outside 0.002 to 0.4 are dropped.
	 */
	@Override
	public double[] prepareForPlot(double[][] timeseries) {
		double frequenci;
		double psdValue;
		double[] areas = new double[8];

		for (int i = 0; i < areas.length; i++) {
			areas[i] = 0;
		}
		for (int i = 0; i < timeseries[1].length; i++) {
			frequenci = timeseries[1][i];
			psdValue = timeseries[0][i];

			if (frequenci > 0.002 && frequenci <= 0.04) {
				areas[0] += psdValue;
			}
			if (frequenci > 0.04 && frequenci <= 0.1) {
				areas[1] += psdValue;
			}
			if (frequenci > 0.1 && frequenci <= 0.15) {
				areas[2] += psdValue;
			}
			if (frequenci > 0.15 && frequenci <= 0.2) {
				areas[3] += psdValue;
			}
			if (frequenci > 0.2 && frequenci <= 0.25) {
				areas[4] += psdValue;
			}
			if (frequenci > 0.25 && frequenci <= 0.3) {
				areas[5] += psdValue;
			}
			if (frequenci > 0.3 && frequenci <= 0.35) {
				areas[6] += psdValue;
			}
			if (frequenci > 0.35 && frequenci <= 0.4) {
				areas[7] += psdValue;
			}
		}

		return areas;
	}

	/**
	 * Expects fft_PSD output. The first pass finds the HF peak (above 0.16 up to 0.4) and the LF
	 * peak (above 0.06 up to 0.16), keeping the first bin on ties, and sums the bands. LF power
	 * starts at 0.04, while the LF peak search starts at 0.06. The second pass finds a runner-up
	 * peak in each band.
	 */
	@Override
	public void computeSpectralResults(double[][] timeseries,
			HrvResults hrvResults) {
		double totalSpectr = 0;
		double vlfSpectr = 0;
		double lfSpectr = 0;
		double hfSpectr = 0;
		int iMaxHf = 0;
		int iMaxLf = 0;
		double frMaxHf = 0;
		double frMaxLf = 0;
		// Double.MIN_VALUE is the smallest positive double, so a band with no positive values sets
		// no peak and its frequency stays 0.
		double maxHf = Double.MIN_VALUE;
		double maxLf = Double.MIN_VALUE;
		double frameOmitted = 1;
		double frMaxHf2 = 0;
		double frMaxLf2 = 0;
		double maxHf2 = Double.MIN_VALUE;
		double maxLf2 = Double.MIN_VALUE;

		double frequenci;
		double psdValue;

		for (int i = 0; i < timeseries[0].length; i++) {
			frequenci = timeseries[1][i];
			psdValue = timeseries[0][i];

			if (frequenci > 0.16 && frequenci <= 0.4) {
				if (psdValue > maxHf) {
					maxHf = psdValue;
					iMaxHf = i;
					frMaxHf = frequenci;
				}
			}
			if (frequenci > 0.06 && frequenci <= 0.16) {
				if (psdValue > maxLf) {
					maxLf = psdValue;
					iMaxLf = i;
					frMaxLf = frequenci;
				}
			}

			if (frequenci > 0.002 && frequenci <= 0.4) {
				totalSpectr += psdValue;
			}
			if (frequenci > 0.002 && frequenci <= 0.04) {
				vlfSpectr += psdValue;
			}
			if (frequenci > 0.04 && frequenci <= 0.16) {
				lfSpectr += psdValue;
			}
			/* HF FREQUENCY */
			if (frequenci > 0.16 && frequenci <= 0.4) {
				hfSpectr += psdValue;
			}
		}
		for (int i = 0; i < timeseries[0].length; i++) {
			frequenci = timeseries[1][i];
			psdValue = timeseries[0][i];

			if (frequenci > 0.16 && frequenci <= 0.4) {
				if (psdValue > maxHf2) {
					// Bins whose index is within frameOmitted of the main peak are skipped, so the
					// peak's own neighbours are not chosen as the second peak.
					if (iMaxHf < i - frameOmitted || iMaxHf > i + frameOmitted) {
						maxHf2 = psdValue;
						frMaxHf2 = frequenci;
					}
				}
			}
			if (frequenci > 0.06 && frequenci <= 0.16) {
				if (psdValue > maxLf2) {
					if (iMaxLf < i - frameOmitted || iMaxLf > i + frameOmitted) {
						maxLf2 = psdValue;
						frMaxLf2 = frequenci;
					}
				}
			}
		}
		// Reliability is the second-peak frequency over the main-peak frequency, so 0.3 / 0.25
		// gives 1.2; when no main peak was found, the field keeps its earlier value.
		hrvResults.frMaxHf = frMaxHf;
		if (frMaxHf > 0) {
			hrvResults.frMaxHfReliability = (frMaxHf2 / frMaxHf);
		}

		hrvResults.frMaxLf = frMaxLf;
		if (frMaxLf > 0) {
			hrvResults.frMaxLfReliability = (frMaxLf2 / frMaxLf);
		}

		// When all three denominators are zero, neither hrvResults nor the history changes.
		if (((totalSpectr - vlfSpectr) != 0)
				|| ((hfSpectr + lfSpectr - maxHf) != 0)
				|| ((lfSpectr + hfSpectr - maxLf) != 0)) {
			// Percentages of total minus VLF, truncated: total 10, VLF 2, LF 3 and HF 5 give
			// LfNorm 37 and HfNorm 62.
			hrvResults.LfNorm = (int) ((lfSpectr / (totalSpectr - vlfSpectr)) * 100);
			hrvResults.HfNorm = (int) ((hfSpectr / (totalSpectr - vlfSpectr)) * 100);
			hrvResults.HfPower = hfSpectr;
			hrvResults.LfPower = lfSpectr;
			hrvResults.TotalPower = totalSpectr;

			// Peak 2 with LF 3 and HF 5 gives 200 * 2 / 6, truncated to 66; negative results are
			// clamped to 0.
			int y = (int) (200 * (maxHf / (lfSpectr + hfSpectr - maxHf)));

			int hfPeakRatio;

			if (y < 0) {
				hfPeakRatio = 0;
			} else {
				hfPeakRatio = y;
			}

			y = (int) (200 * (maxLf / (lfSpectr + hfSpectr - maxLf)));
			int lfPeakRatio;
			if (y < 0) {
				lfPeakRatio = 0;
			} else {
				lfPeakRatio = y;
			}

			// The first 21 calls after a reset only fill the history and report 0. From the 22nd
			// call on, the new pair goes in at index 0 (indexOf of the first element) and the last
			// is removed, keeping 21 entries.
			if (psdPeakRatiosHistory.size() > 20) {
				psdPeakRatiosHistory.add(
						psdPeakRatiosHistory.indexOf(psdPeakRatiosHistory
								.firstElement()), new PsdPeakRatios(
								lfPeakRatio, hfPeakRatio));

				psdPeakRatiosHistory.remove(psdPeakRatiosHistory
						.indexOf(psdPeakRatiosHistory.lastElement()));
				lfPeakRatio = 0;
				hfPeakRatio = 0;
				int count = 0;

				// Starting at 1 leaves out the pair just added, so the average covers the 20 older
				// pairs. Pairs with either ratio at 0 are skipped, and a count of 0 becomes 1 so
				// the result is 0.
				for (int i = 1; i < psdPeakRatiosHistory.size(); i++) {
					if (psdPeakRatiosHistory.elementAt(i).hfpeakRation != 0
							&& psdPeakRatiosHistory.elementAt(i).lfpeakRation != 0) {
						count++;
						lfPeakRatio += psdPeakRatiosHistory.elementAt(i).lfpeakRation;
						hfPeakRatio += psdPeakRatiosHistory.elementAt(i).hfpeakRation;
					}
				}
				if (count == 0) {
					count = 1;
				}

				hrvResults.HfPeakRatio = hfPeakRatio / count;
				hrvResults.LfPeakRatio = lfPeakRatio / count;
			} else {
				psdPeakRatiosHistory.add(new PsdPeakRatios(lfPeakRatio,
						hfPeakRatio));
				hrvResults.HfPeakRatio = 0;
				hrvResults.LfPeakRatio = 0;
			}
		}
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value before rounding half-even: 0.125 to two
	 * places gives 0.12, and 2.675 gives 2.67 because its stored value lies just below it.
	 */
	public double roundDecimals(double in, int places) {

		BigDecimal bd = new BigDecimal(in);
		bd = bd.setScale(places, RoundingMode.HALF_EVEN);
		return bd.doubleValue();

	}

	@Override
	public void resetAllData() {
		psdPeakRatiosHistory.clear();
	}

	/**
	 * Min and max are taken over the nonzero pulses in row 2, seeded by the first one; when every
	 * pulse is zero or the row is empty, both stay 0.
	 */
	@Override
	public void computeHrMinMax(double[][] hrvArray, HrvResults hrvResults) {
		double hrMax = 0.0;
		double hrMin = 0.0;
		double[] pulses = hrvArray[2];
		boolean isFirst = true;

		for (int i = 0; i < pulses.length; i++) {
			if (pulses[i] != 0) {
				if (isFirst) {
					isFirst = false;
					hrMin = pulses[i];
					hrMax = pulses[i];
				}

				if (hrMin > pulses[i]) {
					hrMin = pulses[i];
				}
				if (hrMax < pulses[i]) {
					hrMax = pulses[i];
				}
			}
		}

		hrvResults.hrMax = hrMax;
		hrvResults.hrMin = hrMin;
	}
}
