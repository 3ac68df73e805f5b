/*
 * Each call builds a new Api10Adapter, stores it in the static field and returns it.
 */
package com.zalvadex.stresslocator.utils;

public class ApiAdapterFactory {
	private static Api10Adapter apiAdapter;
	
	public static Api10Adapter getApiAdapter() {
		apiAdapter = new Api10Adapter();
		return apiAdapter;
	}

}
