package com.garderen.shared.security.soap.jaxrpc.handler.server;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.SOAPFaultExceptionFactory;
import com.garderen.shared.security.exception.SecurityNotaryException;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.license.LicenseHolder;
import com.garderen.shared.security.license.OutboundSOAPResponse;
import com.garderen.shared.security.license.VignetteLicenseNotary;
import com.garderen.shared.security.validation.Authenticator;
import com.garderen.shared.security.validation.InboundSOAPRequest;
import com.garderen.shared.security.validation.InteropInboundSOAPRequest;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * The authentication handler for the <code>JAXRPC</code>Web Service
 * container. Client calls are intercepted by the handlerRequest method. Server
 * responses are intercepted by the handleResponse method. The Authentication
 * handler is mapped by the web service deployment descriptor to intercept one
 * or more Web Service container endpoints.
 *
 * @see		SecurityConfiguration
 *
 */
@SuppressWarnings({ "unchecked", "serial" })
public class VignetteSecurityJAXRPCAuthHandler extends GenericHandler {
	// Taken once per handler instance, and every request this handler sees is authenticated
	// against it.
	protected SecurityConfiguration securityConfig = SecurityConfiguration.getDefault();

	/**
	 * The handler information; namespaces headers and ports.
	 */
	private HandlerInfo handlerInfo;

	/* (non-Javadoc)
	 * @see javax.xml.rpc.handler.Handler#handleRequest(javax.xml.rpc.handler.MessageContext)
	 */
	public boolean handleRequest(MessageContext context) {
		// Get the SOAPMessage from the context
		// Verify it against the configuration

		SOAPMessage msg = ((SOAPMessageContext) context).getMessage();

		try {
			// Failed authentication and a missing header both arrive here as exceptions and are
			// turned into a SOAP fault below.
			InboundSOAPRequest soapRequest = handleRequestInternal(msg);

			String username = soapRequest.getUserName();
			// The user name may be null, because the interop request lets a request without a user
			// name pass authenticate.
			context.setProperty("com.garderen.shared.security.username", username);
			String license = soapRequest.getLicense();

			// The holder is stored only when the request carried a license. handleResponse reads
			// this property to notarize the reply.
			if (license != null) {
				LicenseHolder licenseHolder = new LicenseHolder(license);
				context.setProperty("com.garderen.shared.security.licenseholder",
						licenseHolder);
			}

		} catch (Exception e) {
			// a request without a security header is refused as well
			throw SOAPFaultExceptionFactory.getException(e);
		}

		// Returning true lets processing continue to the next handler and the endpoint.
		return true;
	}

	/**
	 * Handle an inbound message.
	 *
	 * @param msg the inbound SOAP message
	 * @throws VignetteSecurityException if there are problems encountered when authenticating the request
	 */
	public InboundSOAPRequest handleRequestInternal(SOAPMessage msg) throws VignetteSecurityException {
		// The interop variant accepts a missing user name. For such a request authenticate returns
		// before any timestamp, nonce or digest check.
		InboundSOAPRequest soapRequest = new InteropInboundSOAPRequest(msg);
		Authenticator auth = new Authenticator();
		auth.authenticate(securityConfig, soapRequest);
		return soapRequest;
	}

	/* (non-Javadoc)
	 * @see javax.xml.rpc.handler.Handler#handleResponse(javax.xml.rpc.handler.MessageContext)
	 */
	public boolean handleResponse(MessageContext context) {
		SOAPMessage msg = ((SOAPMessageContext) context).getMessage();

		String license = null;
		// This property is absent when the request had no license, and then the response is
		// notarized with a null license.
		LicenseHolder licenseHolder = (LicenseHolder) context
				.getProperty("com.garderen.shared.security.licenseholder");

		if (licenseHolder != null) {
			license = licenseHolder.getLicense();
		}
		handleResponseInternal(msg, license);
		return true;
	}

	/**
	 * Handle an outbound message. Fault responses are left untouched.
	 *
	 * @param msg the outbound SOAP message
	 * @param license the license to notarize the response with, may be null
	 */
	public void handleResponseInternal(SOAPMessage msg, String license) {
		try {

			SOAPBody body = msg.getSOAPPart().getEnvelope().getBody();
			if (body.hasFault()) {
				return;
			}

			OutboundSOAPResponse soapResponse = 
				new OutboundSOAPResponse(msg);
			VignetteLicenseNotary notary = new VignetteLicenseNotary();
			notary.notarize(soapResponse, license);
		} catch (SecurityNotaryException e) {
			// Notary and SOAP errors both reach the client as SOAP faults rather than as a
			// notarized reply.
			throw SOAPFaultExceptionFactory.getException(e);
		} catch (SOAPException e) {
			throw SOAPFaultExceptionFactory.getException(e);
		}
	}

	/* (non-Javadoc)
	 * @see javax.xml.rpc.handler.Handler#init(javax.xml.rpc.handler.HandlerInfo)
	 */
	public void init(HandlerInfo info) {
		handlerInfo = info;
	}

	/* (non-Javadoc)
	 * @see javax.xml.rpc.handler.Handler#getHeaders()
	 */
	public QName[] getHeaders() {
		// Relies on init having run first, since handlerInfo is set only there.
		return handlerInfo.getHeaders();
	}

}
