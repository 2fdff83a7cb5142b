package com.garderen.shared.security.license;

import com.garderen.shared.security.core.WSSecurityHeader;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.i18n.Messages;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * <p>
 * Implementation of InboundResponse for handling SOAP responses.
 * </p>
 * @see com.garderen.shared.security.license.InboundResponse
 */
public class InboundSOAPResponse extends InboundHTTPResponse {

    /**
     * Every constructor assigns this with new, so lookupValue can call it without a null check.
     */
    private WSSecurityHeader soapHeader;
    
    /**
     * <p>
     * Constructs a new InboundSOAPResponse for the given SOAP response.
     * </p>
     * @param aSoapHeader The SOAPHeader from the SOAP response.
     */
    public InboundSOAPResponse(final Element aSoapHeader)throws VignetteSecurityException {
        // The HTTP parts are null, so the superclass sees empty headers and params and no SSO
        // cookie. Only this SOAP header can answer lookups.
        this(null, null, null, aSoapHeader);
    }

    /**
     * <p>
     * Constructs a new InboundSOAPResponse for the given SOAP response.
     * </p>
     * @param aSoapMessage The SOAPMessage from the SOAP response.
     */
    public InboundSOAPResponse(final SOAPMessage aSoapMessage) throws VignetteSecurityException {
        // As above, only the SOAP header from this message can answer lookups.
        this(null, null, null, aSoapMessage);
    }

    /**
     * <p>
     * Constructs a new InboundSOAPResponse instance for the given headers, params,
     * cookies, and SOAP response.
     * </p>
     * @param headers The map of headers from the HTTP request.
     * @param params The map of query string parameters from the HTTP request.
     * @param cookies An array of cookies from the HTTP request.
     * @param soapMessage The SOAPMessage from the SOAP response.
     */
    public InboundSOAPResponse(final Map headers, final Map params,
            final Cookie[] cookies, final SOAPMessage soapMessage)
        throws VignetteSecurityException {
        
        // The superclass runs first, so the SSO cookie is read before the SOAP header. If that
        // fails, the SOAP message is never touched.
        super(headers, params, cookies);
        this.soapHeader = new WSSecurityHeader(soapMessage);
    }
    
    /**
     * <p>
     * Constructs a new InboundSOAPResponse instance for the given headers, params,
     * cookies, and SOAP response.
     * </p>
     * @param headers The map of headers from the HTTP request.
     * @param params The map of query string parameters from the HTTP request.
     * @param cookies An array of cookies from the HTTP request.
     * @param aSoapHeader The SOAPHeader from the SOAP response.
     */
    public InboundSOAPResponse(final Map headers, final Map params,
            final Cookie[] cookies, final Element aSoapHeader)
        throws VignetteSecurityException {
        
        super(headers, params, cookies);
        soapHeader = new WSSecurityHeader(aSoapHeader);
    }
    
    /**
     * <p>
     * Constructs a new InboundSOAPResponse instance for the given headers, params,
     * cookies, and SOAP response.
     * </p>
     * @param aHeaders The map of headers from the HTTP request.
     * @param aParams The map of query string parameters from the HTTP request.
     * @param aCookies An array of cookies from the HTTP request.
     * @param aSoapHeader The SOAP Header from the SOAP response as a string.
     */
    public InboundSOAPResponse(final Map aHeaders, final Map aParams, final Cookie[] aCookies,
            final String aSoapHeader) throws VignetteSecurityException {

        super(aHeaders, aParams, aCookies);
        // This null check happens after the superclass has already processed headers, params and
        // cookies. The Element and SOAPMessage constructors make no such check.
        if (aSoapHeader == null) {
            throw new IllegalArgumentException(Messages.getMessage("8", "SOAP Header string"));
        }
        soapHeader = new WSSecurityHeader(aSoapHeader);
    }
    
    /**
     * {@inheritDoc}
     */
    protected String lookupValue(String aKey)  {
        // The SOAP header is only a fallback. Any non-null value from headers, the SSO cookie or
        // params is returned without consulting it.
        String value = super.lookupValue(aKey);
        if (value == null) {
            value = soapHeader.lookup(aKey);
        }
        return value;
    }
}
