package com.garderen.shared.security.validation;

/**
 * Different subclasses of this interface can be used to provide security information
 * embedded in different forms (HTTP Post message, HTTP Get message with security
 * fields in HTTP headers/cookies/SOAP header)
 * 
 * @see SecurityConfiguration
 * 
 */
public interface InboundRequest {

	/**
	 * Returns the security field, user name.
	 * 
	 * @return Security field, user name
	 */
	public String getUserName();

	/** 
	 * Returns the security field, timestamp in milliseconds from the 
	 * Epoch (January 1, 1970).
	 * 
	 * @return Security field, timestamp.
	 */
	public String getTimeStamp();

	/**
	 * Returns the security field, nonce. The nonce is an unique random number
	 * that is used to populate an outgoing request and incoming response.
	 * 
	 * @return Security field, nonce
	 */
	public String getNonce();

	/**
	 * Returns the security field, digest hash.
	 * 
	 * @return Security field, digest hash
	 */
	public String getDigestHash();

	/**
	 * Returns the security field, algorithm.
	 * 
	 * @return Security field, algorithm
	 */
	public String getAlgorithm();
	
	/**
	 * Returns the security field, license.
	 * 
	 * @return Security field, license
	 */
	public String getLicense();
	
	/**
	 * True to allow authenticator to authenticate a request with null username
	 * @return true to allow authenticator to authenticate a request with null username
	 */
	public boolean allowNullUsername();
}
