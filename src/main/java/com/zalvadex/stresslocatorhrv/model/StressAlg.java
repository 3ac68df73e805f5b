/*
 * Turns HRV results into stress scores: the constructor fixes an age band, updateParameters copies
 * heart rate, normalized LF and HF and SDNN from an HrvResults, and the compute methods read those
 * copies, which are all zero before the first update.
 */
package com.zalvadex.stresslocatorhrv.model;

public class StressAlg {

	private int heartRate;
	private int snsValue;
	private int pnsValue;
	private int sdnn;
	private int age;
	
	/**
	 * Bands are under 10 → 1, 10 to 19 → 2, 20 to 39 → 3, and 40 or more → 4, so every int,
	 * negatives included, lands in exactly one band.
	 */
	public StressAlg(int userAge) {
		if (userAge<10){	
			this.age = 1;
		}
		if (userAge >= 10 && userAge < 20){	
			this.age = 2;
		}
		if (userAge < 40 && userAge >= 20){	
			this.age = 3;
		}
		if (userAge >= 40){	
			this.age = 4;
		}
	}
	
	public void updateParameters(HrvResults results) {
		this.heartRate = results.meanHeartRate;
		this.snsValue = results.LfNorm;
		this.pnsValue = results.HfNorm;
		this.sdnn = results.SDNN;
	}
	
	public int computePhysicalStressIndex() {
		double x = 0.0;
		x = this.sdnn;
		
		double y = 0.0;
		
		switch (this.age) {
		case 1: //detsky vek 
			
			y = 0.0013*Math.pow(x, 3) - 0.1616*Math.pow(x, 2) + 3.6550*x + 81.5000;
			
			if (x>58) { 
				y = 713.9200 * (Math.exp(-0.0790*x) ) ;
			}
			
			break;
			
		case 2: //mladistvy vek
			
			y = 0.0015*Math.pow(x, 3) - 0.1546*Math.pow(x, 2) + 2.3113*x + 101.3700;
			
			if (x>52) { 
				y = 713.8900 * (Math.exp(-0.0890*x) ) ;
			}
			break;
			
			
		case 3: //stredny vek
			
			y = 0.0019*Math.pow(x, 3) - 0.1901*Math.pow(x, 2) + 2.7840*x + 96.1990;
			
			if (x>47) { 
				y = 602.0000* (Math.exp(-0.0930*x) ) ;
			}
			
			break;
			
		case 4: //starsi vek
			
			y = 0.0029*Math.pow(x, 3) - 0.2727*Math.pow(x, 2) + 4.7079*x + 82.7410;
			
			if (x>44) { 
				y = 719.1800* (Math.exp(-0.1050*x) ) ;
			}
			break;
		}
		
		// korekcia podla tepovej frekvencie
		double hr_koef =  0.2126* Math.log(heartRate) + 0.1397;
		// Example: band 3 with SDNN 50 takes the exponential branch, y ≈ 602·e^-4.65 ≈ 5.76; heart
		// rate 70 gives a factor of about 1.043, so y ≈ 6.60 and the method returns 93.
		y = 1.1* y * hr_koef;
		
		// ak je vacsie stresove zatazenie nez 100 alebo mensie ako nula nastavi sa na kraj intervalu
		if (y > 100) {
			y = 100;
		}
		
		if (y < 0) {
			y = 0;
		}
		
		return (int)(100 - y); // konecne stresove zatazenie v % (0 .. 100%)
	}
	
	public int computeMentalStressIndex() {
		double y = 0.0;
		if (pnsValue != 0) {
			// The float cast avoids integer division; equal LF and HF give ln 1 = 0, so y is 41.54
			// and 41 is returned.
			y = 31.296 * Math.log(((float)snsValue/pnsValue)) + 41.54;
			
			if (y < 0) {
				y = 0;
			}
			
			if (y > 100){
				y = 100;
			}
		}
		
		return (int)y;
	}
	
	public double computeCoherence() {
		return snsValue;
	}
}
