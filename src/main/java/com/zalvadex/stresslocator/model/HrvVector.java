/*
 * Holds one beat sample; convertVectorToArray puts pulse, intervalRR, time and realTime into rows
 * 2, 0, 1 and 3.
 */
package com.zalvadex.stresslocator.model;

public class HrvVector {
	public double pulse;
	public double intervalRR;
	public double time;
	public double realTime;

	public HrvVector(double pulse, double intervalRR, double time,
			double realTime) {
		super();
		this.pulse = pulse;
		this.intervalRR = intervalRR;
		this.time = time;
		this.realTime = realTime;
	}
}
