package com.garderen.shared.security.notary;

import com.garderen.shared.security.config.ConfigurationAdapter;
import com.garderen.shared.security.core.WSSecurityHeader;
import com.garderen.shared.security.exception.VignetteSecurityException;

import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

/**
 * SOAPNotaryHelper implements Notary methods for the username (required) and
 * license (optional) values for a SOAP header for use in a SOAP request.
 *
 * @see AbstractNotaryHelper
 * @see Notary
 */
public class SOAPNotaryHelper extends HTTPRequestNotaryHelper {

	/**
	 * WS-Security header built from the signed values.
	 */
	private WSSecurityHeader header;

	/**
	 * Sets instance values for username, license, and overrides nonce,
	 * timestamp, digestHash values
	 *
	 * @param username String holding clients user name
	 */
	public SOAPNotaryHelper(String username) throws VignetteSecurityException {
		// Every constructor ends in the four-argument one, so each instance is signed and holds
		// its header as soon as it exists.
		this(username, null, null);
	}

	/**
	 * Sets instance values for username, license, and overrides nonce,
	 * timestamp, digestHash values. Allows notary configuration by providing
	 * instance of
	 * <code>com.garderen.shared.security.config.ConfigurationAdapter</code>.
	 *
	 * @param username String holding clients user name
	 * @param configAdapter Notary configuration
	 */
	public SOAPNotaryHelper(String username, ConfigurationAdapter configAdapter)
			throws VignetteSecurityException {
		this(username, null, configAdapter);
	}

	/**
	 * Sets instance values for username and license, and overrides nonce,
	 * timestamp, digestHash values
	 *
	 * @param username String holding clients user name
	 * @param license String holding clients license
	 */
	public SOAPNotaryHelper(String username, String license)
			throws VignetteSecurityException {
		this(username, license, null);
	}

	/**
	 * Sets instance values for username and license, and overrides nonce,
	 * timestamp, digestHash values. Allows notary configuration by providing
	 * instance of
	 * <code>com.garderen.shared.security.config.ConfigurationAdapter</code>.
	 *
	 * @param username String holding clients user name
	 * @param license String holding clients license
	 * @param configAdapter Notary configuration
	 */
	public SOAPNotaryHelper(String username, String license,
			ConfigurationAdapter configAdapter) throws VignetteSecurityException {
		// init must come after super so that sign() sees the username, license and configuration.
		super(username, license, configAdapter);
		init();
	}

	/**
	 * Initializes instance of SOAPNotaryHelper by calling super.sign() before
	 * creating an instance of WSSecurityHeader. Thus, nonce and timestamp are
	 * populated in super prior to use in SOAP Header creation.
	 */
	private void init() throws VignetteSecurityException {
		// The header receives the strings that sign() produced here. A later sign(), such as the
		// one run by the inherited getHeaders or getCookie, reassigns the fields but leaves this
		// header unchanged.
		super.sign();
		header = new WSSecurityHeader(username, digestHash, timestamp, nonce,
				algorithm, license);
	}

	/**
	 * Returns the security header element for the given SOAP header.
	 */
	public SOAPHeaderElement getSOAPHeaderElement(SOAPHeader soapHeader)
			throws VignetteSecurityException {
		// Each call uses the header built at construction, so every SOAP header given to one
		// instance gets the same nonce and timestamp.
		return header.getSOAPHeaderElement(soapHeader);

	}
}
