package com.garderen.shared.security.notary;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Simple Outbound HTTP request subclass of
 * {@link com.garderen.shared.security.notary.BaseHTTPOutboundRequest} intended for
 * callers who simply wish to notarize the outbound HTTP headers, cookies or
 * query string parameters.
 *
 *
 * @see com.garderen.shared.security.notary.BaseHTTPOutboundRequest
 */
public class SimpleHTTPOutboundRequest extends BaseHTTPOutboundRequest
		implements OutboundRequest {

	/**
	 * Returning false makes VignetteSecurityNotary skip its SOAP step, so that step never calls
	 * the two methods below.
	 */
	public boolean supportsSOAPHeader() {
		return false;
	}

	/**
	 * This throws rather than ignoring the call, so a caller that skips the supportsSOAPHeader
	 * check fails at once.
	 */
	public void setSOAPHeader(Document headerElement) {
		throw new UnsupportedOperationException("SOAP Headers not supported.");
	}

	public SOAPMessage getSOAPMessage() {
		throw new UnsupportedOperationException("SOAP Headers not supported.");
	}
}
