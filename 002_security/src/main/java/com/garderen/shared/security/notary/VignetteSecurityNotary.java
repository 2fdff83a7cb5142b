package com.garderen.shared.security.notary;

import com.garderen.shared.security.config.ConfigurationAdapter;
import com.garderen.shared.security.exception.SecurityNotaryException;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.i18n.Messages;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Specific implementation of Notary interface providing support for HTTP and
 * SOAP.
 *
 * @see com.garderen.shared.security.notary.Notary
 * @see SOAPNotaryHelper
 * @see HTTPRequestNotaryHelper
 */

public class VignetteSecurityNotary extends BaseVignetteSecurityNotary
		implements Notary {

	/**
	 * Constructor that uses the default configuration.
	 */
	public VignetteSecurityNotary() {
		// Passing null selects the default configuration.
		super(null);
	}

	/**
	 * Constructor that allows overriding the default configuration.
	 *
	 * @param configAdapter notary configuration
	 */
	public VignetteSecurityNotary(ConfigurationAdapter configAdapter) {
		super(configAdapter);
	}

	/**
	 * Sign an <code>OutboundRequest</code> implementation using the username
	 * from the passed lookup.
	 *
	 * @see com.garderen.shared.security.notary.Notary#notarize(com.garderen.shared.security.notary.OutboundRequest,
	 *      com.garderen.shared.security.notary.UsernameLookup)
	 */
	public boolean notarize(OutboundRequest outboundRequest,
			UsernameLookup userLookup) throws SecurityNotaryException {
		// This delegates with a null license and a null actor.
		return notarize(outboundRequest, userLookup, null);
	}

	/**
	 * Sign an <code>OutboundRequest</code> implementation using the username
	 * from the passed lookup and the passed license.
	 *
	 * @see com.garderen.shared.security.notary.Notary#notarize(com.garderen.shared.security.notary.OutboundRequest,
	 *      com.garderen.shared.security.notary.UsernameLookup, java.lang.String)
	 */
	public boolean notarize(OutboundRequest outboundRequest,
			UsernameLookup userLookup, String license)
			throws SecurityNotaryException {
		return notarize(outboundRequest, userLookup, license, null);
	}

	/**
	 * Sign an <code>OutboundRequest</code> implementation using the username
	 * from the passed lookup and the passed license; the SOAP security header
	 * element gets the passed actor.
	 *
	 * @see com.garderen.shared.security.notary.Notary#notarize(com.garderen.shared.security.notary.OutboundRequest,
	 *      com.garderen.shared.security.notary.UsernameLookup, java.lang.String, java.lang.String)
	 */
	public boolean notarize(OutboundRequest outboundRequest,
			UsernameLookup userLookup, String license, String actor)
			throws SecurityNotaryException {

		// Base notarization runs first. On a false result the SOAP message is left untouched and
		// false is returned.
		boolean notarized = super.notarize(outboundRequest, userLookup, license);

		/*
		 * Only a request notarized by super is prepared for SOAP.
		 */
		if (notarized) {

			try {
				/*
				 * If outboundRequest supports SOAP, need to add the SOAP header
				 * element(s)
				 */
				if (outboundRequest.supportsSOAPHeader()) {

					// A null license picks the constructor without a license. Either constructor
					// signs immediately.
					SOAPNotaryHelper soapNotary = null;
					if (license == null) {
						soapNotary = new SOAPNotaryHelper(userLookup
								.getUsername(), this.getConfigurationAdapter());
					} else {
						soapNotary = new SOAPNotaryHelper(userLookup
								.getUsername(), license, this
								.getConfigurationAdapter());
					}

					// get SOAPMessage from outbound request passed in
					SOAPMessage soapMessage = outboundRequest.getSOAPMessage();

					// A missing message raises an exception instead of returning false. This check
					// runs after the helper has already signed.
					if (soapMessage == null) {
						throw new SecurityNotaryException(Messages
								.getMessage("6"));
					}

					if (log.isDebugEnabled()) {
						log.debug("notarize: SOAPMessage extracted from outboundRequest");
					}

					// add the security header element to the SOAPMessage header
					SOAPHeaderElement element = soapNotary.getSOAPHeaderElement(soapMessage.getSOAPPart()
							.getEnvelope().getHeader());
					// With a null actor, the actor set by the helper is left as it is.
					if (actor != null) {
						element.setActor(actor);
					}

					if (log.isDebugEnabled()) {
						log.debug("notarize: SOAPHeaderElement added to SOAPMessage in outboundRequest");
					}

				}
			} catch (VignetteSecurityException e) {
				// Both failure types are wrapped with their message, so callers only ever see
				// SecurityNotaryException.
				throw new SecurityNotaryException(e.getMessage(), e);
			} catch (SOAPException e) {
				throw new SecurityNotaryException(e.getMessage(), e);
			}

			if (log.isDebugEnabled()) {
				log.debug("notarize: LOG_END");
			}

		}

		// A true result means the SOAP step either succeeded or did not apply, because any SOAP
		// failure throws above.
		return notarized;
	}

	/**
	 * Logger
	 */
	private static transient Log log = LogFactory
			.getLog(VignetteSecurityNotary.class);

}
