package com.garderen.shared.security.soap.jaxws.handler.client;

import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.soap.jaxws.handler.JAXWSSecurityHelper;

import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Client side: notarizes outgoing requests and reads the returned license from responses.
 */
public class SecurityNotaryHandler implements SOAPHandler {

	protected JAXWSSecurityHelper securityHelper = new JAXWSSecurityHelper();

	/**
	 * This handler does not implement any specific header
	 * 
	 * @see javax.xml.ws.handler.soap.SOAPHandler#getHeaders()
	 */
	public Set<QName> getHeaders() {
		// Returning null declares no header QNames as understood by this handler.
		return null;
	}

	/**
	 * Handle SOAP request and response
	 * 
	 * @see javax.xml.ws.handler.Handler#handleMessage(javax.xml.ws.handler.MessageContext)
	 */
	public boolean handleMessage(MessageContext messageContext) {
		try {
			SOAPMessageContext soapMessageContext = (SOAPMessageContext) messageContext;

			/* Get property for outbound SOAP message */
			Boolean outboundProperty = (Boolean) soapMessageContext
					.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

			/* -- Outbound message : Client request -- */
			if (outboundProperty) {
				// On the client, outbound means the request. A username lookup property must be
				// set on it, or notarizing fails.
				handleRequest(soapMessageContext);
			}
			/* -- Inbound message : Server response -- */
			else {
				handleResponse(soapMessageContext);
			}
			// Returning true lets the rest of the handler chain run.
			return true;
		}
		/* Any unhandled exception in handleMessage stops the remote call */
		catch (Exception e) {
			// Checked exceptions are wrapped because handleMessage cannot declare them.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Handle fault
	 * 
	 * @see javax.xml.ws.handler.Handler#handleFault(javax.xml.ws.handler.MessageContext)
	 */
	public boolean handleFault(MessageContext messageContext) {
		/* No fault processing needed */
		return true;
	}

	/**
	 * Handle SOAP request
	 * 
	 * @param messageContext
	 * @throws VignetteSecurityException
	 * @throws SOAPException
	 */
	private void handleRequest(MessageContext messageContext)
			throws VignetteSecurityException, SOAPException {
		/* Get the SOAP Request and process it */
		SOAPMessageContext soapMessageContext = (SOAPMessageContext) messageContext;
		// Now do the actual work
		securityHelper.notarizeOutboundRequest(soapMessageContext);
	}

	/**
	 * Handle SOAP response
	 * 
	 * @param context
	 * @throws Exception
	 */
	private void handleResponse(SOAPMessageContext context) throws Exception,
			VignetteSecurityException {
		/* Get the SOAP Response and process it */
		securityHelper.validateInboundResponse(context);
	}

	/**
	 * Called at the conclusion of a message exchange pattern just prior to the
	 * JAX-WS runtime dispatching a message, fault or exception.
	 */
	public void close(MessageContext messageContext) {
	}

}
