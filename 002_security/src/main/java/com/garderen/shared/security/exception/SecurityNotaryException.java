package com.garderen.shared.security.exception;

/**
 * An outbound request or response could not be notarized.
 */
public class SecurityNotaryException extends VignetteSecurityException {

	public SecurityNotaryException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the underlying failure stays in the stack trace.
	 */
	public SecurityNotaryException(String message, Throwable cause) {
		super(message, cause);
	}
}
