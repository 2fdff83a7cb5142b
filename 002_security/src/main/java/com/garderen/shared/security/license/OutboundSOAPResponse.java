/*
 * Extends the HTTP response so that a LicenseNotary can also reach a SOAP message; it inherits
 * header, cookie and query string support and switches SOAP support on.
 */
package com.garderen.shared.security.license;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * <p>
 * Implementation of OutboundResponse for handling SOAP responses.
 * </p>
 * @see com.garderen.shared.security.license.OutboundResponse
 */
public class OutboundSOAPResponse extends OutboundHTTPResponse {
    private Document soapHeader;
    private SOAPMessage soapMessage = null;
    
    /**
     * The message may be null, in which case VignetteLicenseNotary fails with
     * SecurityNotaryException when it reaches the SOAP step.
     */
    public OutboundSOAPResponse(SOAPMessage aSoapMessage) {
        this.soapMessage = aSoapMessage;
    }
    
    public boolean supportsSOAPHeader() {
        return true;
    }
    
    public void setSOAPHeader(Document headerElement) {
        soapHeader = headerElement;
    }
    
    public Document getSoapHeader() {
        return soapHeader;
    }
    
    public SOAPMessage getSOAPMessage() {
        return soapMessage;
    }

}
