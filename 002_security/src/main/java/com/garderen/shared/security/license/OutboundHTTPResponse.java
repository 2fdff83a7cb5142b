/*
 * Holds the headers, cookies and query string parameters that a LicenseNotary sets on an outgoing
 * HTTP response. Setters store the given references and getters return them unchanged, so each
 * stays null until it is set. SOAP is refused.
 */
package com.garderen.shared.security.license;

import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * <p>
 * Implementation of OutboundResponse for handling HTTP responses.
 * </p>
 * @see com.garderen.shared.security.license.OutboundResponse
 */
public class OutboundHTTPResponse implements OutboundResponse {

    private Map headers = null;
    private Map queryStringParams = null;
    private Set cookies = null;

    public boolean supportsHeaders() {
        return true;
    }

    public boolean supportsCookies() {
        return true;
    }

    /**
     * VignetteLicenseNotary checks this flag before it calls getSOAPMessage, so returning false
     * keeps it away from the two SOAP methods here, which throw.
     */
    public boolean supportsSOAPHeader() {
        return false;
    }

    public boolean supportsQueryString() {
        return true;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public void setCookies(Set cookies) {
        this.cookies = cookies;
    }

    public void setSOAPHeader(Document headerElement) {
        throw new UnsupportedOperationException("SOAP Headers not supported.");
    }

    public void setQueryStringParams(Map queryStringParams) {
        this.queryStringParams = queryStringParams;
    }

    public Set getCookies() {
        return cookies;
    }

    public Map getQueryStrinParams() {
        return queryStringParams;
    }

    public Map getHeaders() {
        return headers;
    }

    public SOAPMessage getSOAPMessage() {
        throw new UnsupportedOperationException("SOAP Headers not supported.");
    }
}
