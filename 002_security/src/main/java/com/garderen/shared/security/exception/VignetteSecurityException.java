package com.garderen.shared.security.exception;

/**
 * A request or response could not be notarized or authenticated.
 */
public class VignetteSecurityException extends Exception {

	public VignetteSecurityException(String message) {
		super(message);
	}

	/**
	 * With only a cause, the message is the cause's toString, per Throwable.
	 */
	public VignetteSecurityException(Throwable cause) {
		super(cause);
	}

	public VignetteSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
