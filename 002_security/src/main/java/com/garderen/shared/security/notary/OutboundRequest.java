package com.garderen.shared.security.notary;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Outbound request type that can optionally carry a SOAP message to be
 * signed by the Notary.
 */

public interface OutboundRequest extends BaseOutboundRequest {

    /**
     * Returns true if subclass implementations support SOAP header signing
     * helper.
     *
     * @return <code>true</code> if the outbound request supports SOAP headers
     *         otherwise <code>false</code>
     */
    public boolean supportsSOAPHeader();

    /**
     * Allows outbound request expose its SOAPHeader extension to helper classes
     * in {@link com.garderen.shared.security.notary} for convenience.
     *
     * @param headerElement SOAP header document
     */
    public void setSOAPHeader(Document headerElement);

    /**
     * Returns the SOAPMessage
     */
    public SOAPMessage getSOAPMessage();

}
