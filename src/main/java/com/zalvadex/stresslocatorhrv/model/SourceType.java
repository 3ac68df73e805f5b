/*
 * Plain int codes for data sources, each value from 0 to 8 used once, grouped by the comments into
 * providers and RR sources.
 */
package com.zalvadex.stresslocatorhrv.model;

public class SourceType {
	
	// PROVIDERS:
	
	public static final int DEMO = 0;
	public static final int BTOXI = 1;
	public static final int CAMOXI = 2;
	public static final int USBOXI = 3;

	
	// RR SOURCES:
	
	public static final int ZEPHYR = 4;
	public static final int MICOXI = 5; 
	public static final int GATT = 6;

	public static final int GENERATOR = 7;
	public static final int BLE = 8;
}
