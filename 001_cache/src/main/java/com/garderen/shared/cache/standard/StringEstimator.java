package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.IMemoryUsageEstimator;

import org.apache.log4j.Logger;

/**
 * Estimates the memory of a given string in bytes. 
 */

public class StringEstimator implements IMemoryUsageEstimator<String>{
	/**
	 * Logger
	 */
	private static final Logger LOGGER = Logger.getLogger(StringEstimator.class);

	
	
	public long memoryUsageInBytes(String value) {
		// Example: "abc" gives 12 + 2 * 3 = 18 bytes. A null value throws NullPointerException.
		return /* Header */12 +/* Char Array */2* value.length();
	}

}
