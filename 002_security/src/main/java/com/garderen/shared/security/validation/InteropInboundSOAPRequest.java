package com.garderen.shared.security.validation;

import com.garderen.shared.security.exception.VignetteSecurityException;

import javax.xml.soap.SOAPMessage;

/**
 * Variation of InboundSOAPRequest that allows requests without a user name
 * to pass authentication.
 * 
 * 
 */
public class InteropInboundSOAPRequest extends InboundSOAPRequest {

	public InteropInboundSOAPRequest(SOAPMessage soapMessage) throws VignetteSecurityException {
		super(soapMessage);
	}

	public InteropInboundSOAPRequest(String soapHeader) throws VignetteSecurityException {
		super(soapHeader);
	}
	
	/* (non-Javadoc)
	 * @see InboundRequest#allowNullUsername()
	 */
	public boolean allowNullUsername() {
		// With this override, Authenticator returns null for a request lacking a user name instead
		// of throwing, and performs no further checks.
		return true;
	}

}
