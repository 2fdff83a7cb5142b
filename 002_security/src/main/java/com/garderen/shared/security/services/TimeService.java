package com.garderen.shared.security.services;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.VignetteSecurityException;

import java.util.Date;

/**
 * Timestamps of the credentials: milliseconds since the Epoch, as text.
 */
public class TimeService {

	/**
	 * @return the current time
	 */
	public static String getTimeInstance() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * @param timestamp milliseconds since the Epoch
	 * @return the time
	 * @throws VignetteSecurityException if the timestamp is missing or no number
	 */
	public static Date parseDate(String timestamp) throws VignetteSecurityException {
		try {
			return new Date(Long.parseLong(timestamp));
		} catch (NumberFormatException e) {
			throw new VignetteSecurityException("Unreadable timestamp: " + timestamp, e);
		}
	}

	/**
	 * @return true if the time is no further from now than the maximum drift of the configuration
	 */
	public static boolean isRequestTimestampValid(SecurityConfiguration securityConfig, Date timestamp) {
		long drift = Math.abs(System.currentTimeMillis() - timestamp.getTime());
		return drift <= securityConfig.getMaxDriftTime() * 1000L;
	}
}
