package com.garderen.shared.security.license;

import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * <p>
 * Interface all outbound response implementations must implement.
 * </p>
 * @see com.garderen.shared.security.license.LicenseNotary
 */
public interface OutboundResponse {
    /**
     * Determines whether or not this response can support
     * HTTP headers.
     * @return True if the OutboundResponse can set on itself
     * the HTTP headers which make up the outgoing Request.
     */
    public boolean supportsHeaders();
    
    /**
     * Determines whether or not this response can support
     * HTTP cookies.
     * @return True if the OutboundResponse can set on itself
     * the HTTP cookies which make up the outgoing Request.
     */
    public boolean supportsCookies();
    
    /**
     * Determines whether or not this response can support
     * a SOAP Header.
     * @return True if the OutboundResponse can set on itself
     * a SOAP Header which makes up the outgoing Request.
     */
    public boolean supportsSOAPHeader();
    
    /**
     * Determines whether or not this response can support
     * a query string.
     * @return True if the OutboundResponse can set on itself
     * a query string which makes up the outgoing Request.
     */
    public boolean supportsQueryString();
    
    /**
     * <p>
     * Sets the HTTP headers to use for this response.
     * </p>
     * @param aHeaders The Map of header to use for this response.
     */
    public void setHeaders(Map aHeaders);
    
    /**
     * <p>
     * Sets the HTTP cookies to use for this response.
     * </p>
     * @param aCookies The Set of cookies to use for this response.
     */
    public void setCookies(Set aCookies);
    
    /**
     * <p>
     * Sets the SOAP Header element to use for this response.
     * </p>
     * @param aHeaderElement The SOAP Header to use for this response.
     */
    public void setSOAPHeader(Document aHeaderElement);
    
    /**
     * <p>
     * Sets the query strings to use for this response.
     * </p>
     * @param aQueryStrings The Map of queryStrings to use for this response.
     */
    public void setQueryStringParams(Map aQueryStrings);
    
    /**
     * <p>
     * Gets the SOAP Message set on this response.  This method is 
     * used by the <code>LicenseNotary</code> implementations to
     * access the SOAP Message and set a notarized 
     * <code>WSSecurityHeader</code> on the message.
     * </p>
     * @return The SOAPMesage set on this implementation of OutboundResponse.
     */
    public SOAPMessage getSOAPMessage();
}
