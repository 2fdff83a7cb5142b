package com.garderen.shared.security.soap.axis.handler;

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
import javax.xml.soap.SOAPMessage;

import org.apache.axis.MessageContext;

/**
 * Does for the Apache Axis handlers what JAXWSSecurityHelper does for the JAX-WS ones, with the same property
 * names. Axis keeps one MessageContext for a request and its response, so the properties live there.
 */
public class AxisSecurityHelper {

	/**
	 * Client side: notarizes the request with the user name lookup, license holder and actor properties.
	 */
	public void notarizeOutboundRequest(MessageContext context) throws VignetteSecurityException {
		SOAPMessage msg = message(context.getRequestMessage());
		Object userNameLookup = context.getProperty("com.garderen.shared.security.usernamelookup");
		if (userNameLookup instanceof String) {
			userNameLookup = new SimpleUsernameLookup((String) userNameLookup);
		}
		if (userNameLookup == null) {
			throw new VignetteSecurityException(Messages.getMessage("16"));
		}
		LicenseHolder licenseHolder = (LicenseHolder) context.getProperty("com.garderen.shared.security.licenseholder");
		String license = licenseHolder == null ? null : licenseHolder.getLicense();
		Notary notary = NotaryFactory.getNotary();
		notary.notarize(new SimpleSOAPOutboundRequest(msg), (UsernameLookup) userNameLookup, license,
				(String) context.getProperty("com.garderen.shared.security.actor"));
	}

	/**
	 * Client side: hands the license of the response to the caller's license holder.
	 */
	public void validateInboundResponse(MessageContext context) throws VignetteSecurityException, SOAPException {
		SOAPMessage msg = message(context.getResponseMessage());
		if (msg.getSOAPPart().getEnvelope().getBody().hasFault()) {
			return;
		}
		LicenseHolder licenseHolder = (LicenseHolder) context.getProperty("com.garderen.shared.security.licenseholder");
		if (licenseHolder != null) {
			licenseHolder.setLicense(new InboundSOAPResponse(msg).getLicense());
		}
	}

	/**
	 * Server side: authenticates the request and keeps its user name and license in the context.
	 */
	public void validateInboundRequest(MessageContext context) throws VignetteSecurityException {
		InboundSOAPRequest soapRequest = new InboundSOAPRequest(message(context.getRequestMessage()));
		new Authenticator().authenticate(soapRequest);
		context.setProperty("Username", soapRequest.getUserName());
		context.setProperty("com.garderen.shared.security.licenseholder", new LicenseHolder(soapRequest.getLicense()));
	}

	/**
	 * Server side: notarizes the response with the license of the request.
	 */
	public void notarizeOutboundResponse(MessageContext context) throws SecurityNotaryException, SOAPException {
		SOAPMessage msg = context.getResponseMessage();
		if (msg == null) {
			throw new SOAPException(Messages.getMessage("17"));
		}
		if (msg.getSOAPPart().getEnvelope().getBody().hasFault()) {
			return;
		}
		if (msg.getSOAPPart().getEnvelope().getHeader() == null) {
			msg.getSOAPPart().getEnvelope().addHeader();
		}
		LicenseHolder licenseHolder = (LicenseHolder) context.getProperty("com.garderen.shared.security.licenseholder");
		new VignetteLicenseNotary().notarize(new OutboundSOAPResponse(msg),
				licenseHolder == null ? null : licenseHolder.getLicense());
	}

	private static SOAPMessage message(SOAPMessage msg) throws VignetteSecurityException {
		if (msg == null) {
			throw new VignetteSecurityException(Messages.getMessage("17"));
		}
		return msg;
	}
}
