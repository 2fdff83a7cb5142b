package com.garderen.shared.security.soap.axis.handler.server;

import com.garderen.shared.security.exception.SecurityHeaderNotFoundException;
import com.garderen.shared.security.exception.SecurityNotaryException;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.soap.axis.handler.AxisSecurityHelper;

import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * Server-side Axis handler. It validates inbound requests and notarizes the responses sent back.
 */
public class VignetteSecurityAuthHandler extends BasicHandler {

	/**
	 * The security helper
	 */
	protected AxisSecurityHelper securityHelper = new AxisSecurityHelper();

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.axis.Handler#invoke(org.apache.axis.MessageContext)
	 */
	public void invoke(MessageContext msgContext) throws AxisFault {
		try {
			// Before the pivot the message is the client's request. After it, the message is the
			// response being returned.
			if (!msgContext.getPastPivot())
				handleRequest(msgContext);
			else
				handleResponse(msgContext);
		} catch (Exception e) {
			// Every failure, including a missing security header, becomes an AxisFault, so the
			// request does not proceed to the service.
			throw AxisFault.makeFault(e);
		}
	}

	/**
	 * 
	 * Handle an inbound request.
	 * 
	 * @param msgContext
	 *            the <code>Axis</code>message context
	 * @throws AxisFault
	 *             if a generic <code>Axis</code> error occurs
	 * @throws VignetteSecurityException
	 *             is unable to locate a Security SOAP Header
	 */
	private void handleRequest(MessageContext msgContext) throws AxisFault,
			SecurityHeaderNotFoundException, VignetteSecurityException {
		securityHelper.validateInboundRequest(msgContext);
	}

	/**
	 * Handle an outbound response.
	 * 
	 * @param msgContext
	 *            the <code>Axis</code> message context
	 * @throws AxisFault
	 *             if a generic <code>Axis</code>* error occurs
	 * @throws SecurityNotaryException
	 *             if unable to add the license
	 * @throws SOAPException
	 *             if unable to add the license
	 */
	private void handleResponse(MessageContext msgContext) throws AxisFault,
			SecurityNotaryException, SOAPException {
		securityHelper.notarizeOutboundResponse(msgContext);
	}

}
