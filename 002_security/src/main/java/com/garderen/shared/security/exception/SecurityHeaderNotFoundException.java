package com.garderen.shared.security.exception;

/**
 * An inbound message carries no security header at all, as opposed to a bad one.
 */
public class SecurityHeaderNotFoundException extends VignetteSecurityException {

	/**
	 * WSSecurityHeader throws this when no wsse:Security element is found under the node.
	 */
	public SecurityHeaderNotFoundException(String message) {
		super(message);
	}
}
