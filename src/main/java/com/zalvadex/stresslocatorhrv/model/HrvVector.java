/*
 * One heartbeat sample; convertVectorToArray puts its fields into rows 2, 0, 1 and 3.
 */
package com.zalvadex.stresslocatorhrv.model;

public class HrvVector {
	public double pulse;
	public double intervalRR;
	public double time;
	public double realTime;
	
	public HrvVector(double pulse, double intervalRR, double time, double realTime) {
		this.pulse = pulse;
		this.intervalRR = intervalRR;
		this.time = time;
		this.realTime = realTime;
	}
}
