package com.garderen.shared.security.soap.axis.handler.client;

import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.soap.axis.handler.AxisSecurityHelper;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * Client-side Axis handler. It notarizes outgoing requests and validates the responses that come
 * back.
 */
public class VignetteSecurityNotaryHandler extends BasicHandler {

	/**
	 * The security helper
	 */
	protected AxisSecurityHelper securityHelper = new AxisSecurityHelper();

	public VignetteSecurityNotaryHandler() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.axis.Handler#invoke(org.apache.axis.MessageContext)
	 */
	public void invoke(MessageContext msgContext) throws AxisFault {
		try {
			// Before the pivot the message is the outbound request. After it, the message is the
			// inbound response.
			if (!msgContext.getPastPivot())
				handleRequest(msgContext);
			else
				handleResponse(msgContext);
		} catch (Exception e) {
			// Any failure, security-related or not, reaches Axis as an AxisFault and aborts the
			// call.
			throw AxisFault.makeFault(e);
		}
	}

	/**
	 * Handle an outbound request.
	 * 
	 * @param msgContext
	 *            the message context
	 * @throws AxisFault
	 *             if a general <code>Axis</code> exception occurs
	 * @throws VignetteSecurityException
	 *             if a Security related exception occurs
	 */
	private void handleRequest(MessageContext msgContext) throws AxisFault,
			VignetteSecurityException {
		securityHelper.notarizeOutboundRequest(msgContext);
	}

	/**
	 * Handle an inbound response.
	 * 
	 * @param msgContext
	 *            the message context
	 * @throws Exception
	 *             if a Security related exception occurs
	 * @throws VignetteSecurityException
	 *             VignetteSecurityException if unable to locate a Security SOAP
	 *             Header
	 */
	private void handleResponse(MessageContext msgContext) throws Exception,
			VignetteSecurityException {
		securityHelper.validateInboundResponse(msgContext);
	}

}
