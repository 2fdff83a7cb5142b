package com.garderen.shared.security.notary;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Simple Outbound SOAP request subclass of
 * {@link com.garderen.shared.security.notary.SimpleHTTPOutboundRequest}
 * intended for callers who simply wish to notarize the outbound SOAP headers.
 *
 *
 * @see com.garderen.shared.security.notary.SimpleHTTPOutboundRequest
 */
public class SimpleSOAPOutboundRequest extends SimpleHTTPOutboundRequest {

	private Document soapHeader;
	
	private SOAPMessage soapMessage = null;

	/**
	 * constructor that takes soap message for request
	 * 
	 * @param soapMessage Soap message for request
	 */
	public SimpleSOAPOutboundRequest(SOAPMessage soapMessage) {
		// A null message is accepted here. VignetteSecurityNotary rejects it later, during
		// notarizing, with a SecurityNotaryException.
		this.soapMessage = soapMessage;
	}

	/**
	 * Returning true sends this request through the SOAP header step of VignetteSecurityNotary.
	 */
	public boolean supportsSOAPHeader() {
		return true;
	}

	/**
	 * This only stores the document; it is not written into the SOAP message.
	 */
	public void setSOAPHeader(Document headerElement) {
		this.soapHeader = headerElement;

	}

	/**
	 * @return the SOAP header document set via setSOAPHeader
	 */
	public Document getSoapHeader() {
		return this.soapHeader;
	}

	/**
	 * @return SOAPMessage
	 */
	public SOAPMessage getSOAPMessage() {
		return soapMessage;
	}
}
