package com.garderen.shared.security.soap.jaxws.handler.server;

import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.soap.jaxws.handler.JAXWSSecurityHelper;

import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Server SOAP Authentication Handler.
 */
public class SecurityAuthHandler implements SOAPHandler {
	/* Helper that validates requests and notarizes responses */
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

			/* -- Outbound message : Server response -- */
			if (outboundProperty) {
				// On the server, outbound means the response. It is notarized only when its body
				// is not a fault.
				handleResponse(soapMessageContext);
			}
			/* -- Inbound message : Client request -- */
			else {
				// Every inbound request must pass authentication before it reaches the endpoint.
				handleRequest(soapMessageContext);
			}
			return true;
		}
		/* Any unhandled exception in handleMessage stops the remote call */
		catch (VignetteSecurityException e) {
			// Both catch blocks log the trace and keep the original message as the
			// RuntimeException message, so the cause text reaches the runtime.
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Handle SOAP request
	 * 
	 * @param context
	 * @throws SOAPException
	 * @throws VignetteSecurityException
	 */
	private void handleRequest(SOAPMessageContext context)
			throws VignetteSecurityException, SOAPException {
		/* Get the SOAP Request and process it */
		securityHelper.validateInboundRequest(context);
	}

	/**
	 * Handle SOAP response
	 * 
	 * @param context
	 * @throws Exception
	 * @throws VignetteSecurityException
	 */
	private void handleResponse(SOAPMessageContext context) throws Exception,
			VignetteSecurityException {
		/* Get the SOAP Response and process it */
		securityHelper.notarizeOutboundResponse(context);
	}

	/**
	 * Handle fault
	 * 
	 * @see javax.xml.ws.handler.Handler#handleFault(javax.xml.ws.handler.MessageContext)
	 */
	public boolean handleFault(MessageContext messageContext) {
		// Faults pass through unchanged. notarizeOutboundResponse would skip a fault body in any
		// case.
		return true;
	}

	/**
	 * Called at the conclusion of a message exchange pattern just prior to the
	 * JAX-WS runtime dispatching a message, fault or exception.
	 */
	public void close(MessageContext messageContext) {
	}
}
