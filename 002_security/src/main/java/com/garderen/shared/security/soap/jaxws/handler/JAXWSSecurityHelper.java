/*
 * Carries out the SOAP security work for the JAX-WS handlers: the client side notarizes outgoing
 * requests and reads the license back from incoming responses, and the server side authenticates
 * incoming requests and notarizes outgoing responses. The shared state is a LicenseHolder that
 * travels as a message property and is also copied into the SOAPMessageContext. The reply is a
 * different message in the same context, so the request-side method must run before its
 * response-side partner. If it has not run, the holder is missing and the license stays null or is
 * not updated.
 */
package com.garderen.shared.security.soap.jaxws.handler;

import com.garderen.shared.security.config.ConfigurationAdapter;
import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.SecurityHeaderNotFoundException;
import com.garderen.shared.security.exception.SecurityNotaryException;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.i18n.Messages;
import com.garderen.shared.security.license.InboundSOAPResponse;
import com.garderen.shared.security.license.LicenseHolder;
import com.garderen.shared.security.license.OutboundSOAPResponse;
import com.garderen.shared.security.license.VignetteLicenseNotary;
import com.garderen.shared.security.notary.Notary;
import com.garderen.shared.security.notary.NotaryFactory;
import com.garderen.shared.security.notary.SimpleSOAPOutboundRequest;
import com.garderen.shared.security.notary.SimpleUsernameLookup;
import com.garderen.shared.security.notary.UsernameLookup;
import com.garderen.shared.security.validation.Authenticator;
import com.garderen.shared.security.validation.InboundSOAPRequest;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public class JAXWSSecurityHelper {
	private ConfigurationAdapter configAdapter = null;
	/**
	 * Built without an adapter until setConfigAdapter replaces it. Only validateSecurityHeader
	 * reads it.
	 */
	private SecurityConfiguration securityConfig = new SecurityConfiguration();

	public ConfigurationAdapter getConfigurationAdatper() {
		return configAdapter;
	}

	public void setConfigAdapter(ConfigurationAdapter configAdapter) {
		this.configAdapter = configAdapter;
		// Rebuilt so that authentication follows the new adapter, while configAdapter itself feeds
		// NotaryFactory in notarizeOutboundRequest.
		securityConfig = new SecurityConfiguration(configAdapter);
	}

	public void notarizeOutboundRequest(SOAPMessageContext context)
			throws VignetteSecurityException, SOAPException {
		SOAPMessage msg = context.getMessage();
		if (msg == null)
			throw new SOAPException(Messages.getMessage("17"));
		// The property may be a plain String, which is wrapped in a SimpleUsernameLookup. It may
		// also already be a UsernameLookup. Any other type fails with a ClassCastException at the
		// notarize call.
		Object userNameLookup = context.getMessage().getProperty(
				"com.garderen.shared.security.usernamelookup");
		if (userNameLookup instanceof String)
			userNameLookup = new SimpleUsernameLookup((String) userNameLookup);
		if (userNameLookup == null)
			throw new SOAPException(Messages.getMessage("16"));
		String licenseString = null;

		LicenseHolder licenseHolder = (LicenseHolder) context.getMessage().getProperty(
				"com.garderen.shared.security.licenseholder");
		// the response pass has another message but the same context
		context.put("com.garderen.shared.security.licenseholder", licenseHolder);
		if (licenseHolder != null) {
			licenseString = licenseHolder.getLicense();
		}
		Notary notary = NotaryFactory.getNotary(getConfigurationAdatper());
		SimpleSOAPOutboundRequest soapRequest = new SimpleSOAPOutboundRequest(
				msg);
		String actor = (String) context.getMessage()
				.getProperty("com.garderen.shared.security.actor");
		// A configured actor selects the four-argument notarize overload. Otherwise the default
		// one is used.
		if (actor != null)
			notary.notarize(soapRequest, (UsernameLookup) userNameLookup,
					licenseString, actor);
		else {
			notary.notarize(soapRequest, (UsernameLookup) userNameLookup,
					licenseString);
		}
	}

	public void notarizeOutboundResponse(SOAPMessageContext context)
			throws SecurityNotaryException, SOAPException {
		SOAPMessage msg = context.getMessage();
		if (msg == null)
			throw new SOAPException(Messages.getMessage("17"));
		// Fault replies are passed through untouched, with no header added and no notarizing.
		if (msg.getSOAPPart().getEnvelope().getBody().hasFault()) {
			return;
		}
		SOAPHeader hdr = msg.getSOAPPart().getEnvelope().getHeader();
		// Ensures a header element exists before the response wrapper is built over the message.
		if (hdr == null) {
			msg.getSOAPPart().getEnvelope().addHeader();
		}
		OutboundSOAPResponse soapResponse = new OutboundSOAPResponse(msg);

		String license = null;

		LicenseHolder licenseHolder = (LicenseHolder) context.get(
				"com.garderen.shared.security.licenseholder");
		if (licenseHolder != null) {
			license = licenseHolder.getLicense();
		}

		VignetteLicenseNotary notary = new VignetteLicenseNotary();
		notary.notarize(soapResponse, license);
	}

	public void validateInboundRequest(SOAPMessageContext context)
			throws VignetteSecurityException, SecurityHeaderNotFoundException,
			SOAPException {
		SOAPMessage msg = context.getMessage();
		if (msg == null)
			throw new SOAPException(Messages.getMessage("17"));
		InboundSOAPRequest soapRequest = validateSecurityHeader(msg);
		// Exposes the authenticated user to service code under the plain key "Username".
		context.getMessage().setProperty("Username", soapRequest.getUserName());

		String license = soapRequest.getLicense();
		LicenseHolder licenseHolder = new LicenseHolder(license);
		context.getMessage().setProperty(
				"com.garderen.shared.security.licenseholder", licenseHolder);
		// The context copy is what notarizeOutboundResponse later reads to sign the reply with the
		// same license.
		context.put("com.garderen.shared.security.licenseholder", licenseHolder);
	}

	public InboundSOAPRequest validateSecurityHeader(
			SOAPMessage msg) throws VignetteSecurityException {
		InboundSOAPRequest soapRequest = new InboundSOAPRequest(msg);
		Authenticator auth = new Authenticator();
		// The request is returned only when authenticate completes without throwing, so every
		// caller gets an authenticated request.
		auth.authenticate(securityConfig, soapRequest);
		return soapRequest;
	}

	public void validateInboundResponse(SOAPMessageContext context) throws SOAPException, VignetteSecurityException {
		SOAPMessage msg = context.getMessage();
		if (msg == null)
			throw new SOAPException(Messages.getMessage("17"));
		if (msg.getSOAPPart().getEnvelope().getBody().hasFault()) {
			return;
		}
		SOAPHeader hdr = msg.getSOAPPart().getEnvelope().getHeader();
		if (hdr == null) {
			msg.getSOAPPart().getEnvelope().addHeader();
		}
		InboundSOAPResponse soapResponse = new InboundSOAPResponse(msg);

		String licenseString = soapResponse.getLicense();
		LicenseHolder licenseHolder = (LicenseHolder) context.get(
				"com.garderen.shared.security.licenseholder");
		if (licenseHolder != null)
			licenseHolder.setLicense(licenseString);
	}
}
