/*
 * Holds one analysis result, which HrvData fills field by field and which is exported as
 * semicolon-separated text. The constructor stamps the creation time, and that time starts every
 * exported row. getLine pairs with getHeader and getLineDrone with getHeaderDrone, so the columns
 * in each pair must stay in the same order. duplicate copies the figures into a fresh object.
 */
package com.zalvadex.stresslocatorhrv.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HrvResults {

	public int spo2 = 0;
	public double TotalPower=0; //Total Power
	public double LfPower=0;
	public double HfPower=0;	
	public int LfNorm=0;	
	public int HfNorm=0;
	public int LfPeakRatio=0;	
	public int HfPeakRatio=0;
	
	public int meanHeartRate=0;
	public int SDNN=0;
	public double frMaxHf=0.0;
	public double frMaxHfReliability=0.0;
	public double frMaxLf=0.0;
	public double frMaxLfReliability=0.0;
	public double hrMax = 0.0;
	public double hrMin = 0.0;
	public double VlfPower = 0.0;
	public double RfPower = 0.0;
	public double frMaxVlf = 0.0;
	public double frMaxRf= 0.0;
	public double frMaxLf1= 0.0;
	private int ApEn = 0;
	public double Lf1Power = 0.0;
	private String time="";
	/**
	 * Exported with integer division by 60, so 200 gives 3.
	 */
	public int length = 200;
	public int breathingMS = 11111;
	public double coherence = 0;
	public double quality = 100;
	
	/**
	 * Formats the current time in the default time zone as yyyy-MM-dd HH:mm:ss.
	 */
	public HrvResults()
	{
		Date today = Calendar.getInstance().getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = formatter.format(today);
		
		
		
	}
	/**
	 * Copies each field except quality, which keeps its default of 100 in the copy. The copy's own
	 * constructor timestamp is replaced with this object's time.
	 */
	public HrvResults duplicate()
	{
		HrvResults hrvResults = new HrvResults();
		hrvResults.time = time.toString();
		hrvResults.ApEn=ApEn;
		 hrvResults.frMaxHf = frMaxHf;
		 hrvResults.frMaxHfReliability = frMaxHfReliability;
		 hrvResults.frMaxLf = frMaxLf;
		 hrvResults.frMaxLf1 = frMaxLf1;
		 hrvResults.frMaxLfReliability = frMaxLfReliability;
		 hrvResults.frMaxRf = frMaxRf;
		 hrvResults.frMaxVlf = frMaxVlf;
		 hrvResults.HfNorm = HfNorm;
		 hrvResults.HfPeakRatio = HfPeakRatio;
		 hrvResults.HfPower = HfPower;
		 hrvResults.hrMax = hrMax;
		 hrvResults.hrMin = hrMin;
		 hrvResults.length = length;
		 hrvResults.Lf1Power = Lf1Power;
		 hrvResults.LfNorm = LfNorm;
		 hrvResults.LfPeakRatio = LfPeakRatio;
		 hrvResults.LfPower = LfPower;
		 hrvResults.meanHeartRate = meanHeartRate;
		 hrvResults.time = time;
		 hrvResults.RfPower = RfPower;
		 hrvResults.SDNN = SDNN;
		 hrvResults.spo2 = spo2;
		 hrvResults.TotalPower = TotalPower;
		hrvResults.VlfPower = VlfPower;
		hrvResults.breathingMS = breathingMS;
		hrvResults.coherence = coherence;
		return hrvResults;
	}
	
	/**
	 * Share of RF power in total minus VLF power. Being double division, it gives Infinity or NaN
	 * when TotalPower equals VlfPower.
	 */
	public double getEI()
	{
		return RfPower/(TotalPower-VlfPower);
	}
	public double getRI()
	{
		return HfPower/(TotalPower-VlfPower);
	}
	/**
	 * Uses the default locale, so 1.5 may print as 1,5000.
	 */
	public static String format(double d)
	{
		return String.format("%.4f", d);
	}
	
	public static String format(int d)
	{
		return "" + d;
	}
	
	
	public String getHeader() { 
		String text = "Time;Lenght;HR;SDNN;TP;LF/HF;EI;RI;SpO2;VLF;LF;HF;RF;";
		text += "VLF peak;LF peak;HF peak;RF peak;";
		text += "Breathing[ms];Quality\n";
		return text;
	}
	
	/**
	 * Builds a new map of fixed reference strings on each call.
	 */
	public Map<String,String> getNormalValues() {
		Map<String, String> normalValues = new HashMap<String,String>();
		normalValues.put("SDNN","141 ± 39");
		normalValues.put("TP","3466 ± 1018");
		normalValues.put("LF","1170 ± 416");
		normalValues.put("HF","975 ± 203");
		normalValues.put("LF/HF","1.75 ± 0.35");
		
		return normalValues;
	}
	
	/**
	 * Powers are scaled by 1,000,000 and EI and RI by 100 before formatting. A zero HfPower turns
	 * the LF/HF column into Infinity or NaN.
	 */
	public String getLine()
	{
		
		String text= time+";";
		
		text += length/60 + ";";
		text += format(this.meanHeartRate) + ";";
		text += format(this.SDNN) + ";";
		text += format(this.TotalPower*1000000) + ";";
		text += format(this.LfPower/this.HfPower) + ";";
		text += format(this.getEI()*100) + ";";
		text += format(this.getRI()*100) + ";";
		text += format(this.spo2) + ";";
		
		text += format(this.VlfPower*1000000) + ";";
		text += format(this.LfPower*1000000) + ";";
		text += format(this.HfPower*1000000) + ";";
		text += format(this.RfPower*1000000) + ";";
		
		text += format(this.frMaxVlf) + ";";
		text += format(this.frMaxLf) + ";";
		text += format(this.frMaxHf) + ";";
		text += format(this.frMaxRf) + ";";
		text += format(this.breathingMS) + ";";
		text += format(this.quality) + "\n";
		
		return text;
	}

	public String getHeaderDrone() { 
		String text = "Time;Phase;Lenght;HR;SDNN;TP;LF/HF;SpO2;VLF;LF;HF\n";
		return text;
	}
	
	/**
	 * Same row layout as getLine but with a phase column and unscaled powers.
	 */
	public String getLineDrone(String phase)
	{
		String text= time+";";
		
		text += phase + ";";
		text += length/60 + ";";
		text += format(this.meanHeartRate) + ";";
		text += format(this.SDNN) + ";";
		text += format(this.TotalPower) + ";";
		text += format(this.LfPower/this.HfPower) + ";";
		text += format(this.spo2) + ";";
		
		text += format(this.VlfPower) + ";";
		text += format(this.Lf1Power) + ";";
		text += format(this.HfPower) + "\n";
		
		return text;
	}
	
}
