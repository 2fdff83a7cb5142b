package com.garderen.shared.security.validation;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.i18n.Messages;
import com.garderen.shared.security.services.DigestUtilityServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides an authentication mechanism for Vignette's services.
 * 
 */
public class Authenticator {

	/**
	 * Logger
	 */
	protected static transient Log log = 
		LogFactory.getLog(Authenticator.class);

	/**
	 * The authentication method. This method returns the username on successful
	 * authentication or throws a VignetteSecurityException otherwise.
	 * 
	 * @param	request	the inbound request
	 * @throws	VignetteSecurityException if the request fails to authenticate
	 */	
	public String authenticate(InboundRequest request)
			throws VignetteSecurityException {
		// Runs the same checks as the two-argument form, against the default configuration.
		return authenticate(SecurityConfiguration.getDefault(), request);
	}
	
	

	/** 
	 * A convenience method for authenticating an InboundRequest
	 * against a SecurityConfiguration.
	 * 
	 * @param 	securityConfig	the security configuration
	 * @param	request	the inbound request
	 * @throws VignetteSecurityException if the request fails to authenticate
	 */
	public String authenticate(SecurityConfiguration securityConfig,
			InboundRequest request) throws VignetteSecurityException {

		String username = request.getUserName();
		String digestHash = request.getDigestHash();
		String nonce = request.getNonce();
		String timestamp = request.getTimeStamp();
		String algorithm = request.getAlgorithm();

		if (log.isDebugEnabled()){
			log.debug("authenticate: LOG_START");
	
			log.debug("authenticate: incoming username: "+username);
			log.debug("authenticate: incoming timestamp: "+timestamp);
			log.debug("authenticate: incoming nonce: "+nonce);
			log.debug("authenticate: incoming digestHash: "+digestHash);
			log.debug("authenticate: LOG_END");
		}

		// A null user name is accepted only when the request allows it. In that case the method
		// returns null and skips the timestamp, nonce and digest checks.
		if (username == null) {
			if (request.allowNullUsername()) {
				return null;
			} 
			throw new VignetteSecurityException(Messages.getMessage("8","Username"));
		}

		// Checks run in a fixed order: timestamp, then nonce uniqueness, then digest. The first
		// check that fails decides which message is thrown.
		if (!DigestUtilityServices.verifyTimestampIsValid(securityConfig,
				timestamp)) {
			throw new VignetteSecurityException(Messages
					.getMessage("13"));
		}
		log.debug("authenticate: timestamp valid");

		// verify that the nonce is unique
		if (!DigestUtilityServices.isNonceIsUnique(nonce)) {
			throw new VignetteSecurityException(Messages
					.getMessage("12"));
		}
		log.debug("authenticate: nonce unique");

		// verify the digest hash to authenticate
		if (!DigestUtilityServices.verifyDigestHash(securityConfig,
				digestHash, nonce, timestamp, algorithm)) {
			throw new VignetteSecurityException(Messages
					.getMessage("11"));
		}
		log.debug("authenticate: digest hash verified");

		// Reached only when all three checks pass.
		return username;
	}

	/**
	 * authenticate does not call this, and it simply reads the field from the request.
	 */
	public String getLicense(InboundRequest request){
		return request.getLicense();
	}
}
