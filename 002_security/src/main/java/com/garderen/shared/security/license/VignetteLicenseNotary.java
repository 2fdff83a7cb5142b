/*
 * Notarizes an OutboundResponse by asking the response which carriers it accepts and filling each
 * one from notary helpers. An HTTPRequestNotaryHelper supplies headers, a single cookie and query
 * string parameters, set in that order. When SOAP is supported, a SOAPNotaryHelper then works on
 * the header of the response's SOAP message. Helper and SOAP failures are rethrown as
 * SecurityNotaryException, and every other outcome returns true.
 */
package com.garderen.shared.security.license;

import com.garderen.shared.security.exception.SecurityNotaryException;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.i18n.Messages;
import com.garderen.shared.security.notary.HTTPRequestNotaryHelper;
import com.garderen.shared.security.notary.SOAPNotaryHelper;

import java.util.HashSet;
import java.util.Set;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * An implementation of a Vignette Security LicenseNotary. 
 * </p>
 * <p>
 * The helpers used by this implementation are constructed without a username
 * and without a ConfigurationAdapter, so the default configuration applies.
 * </p>
 */
public class VignetteLicenseNotary implements LicenseNotary {
    
    protected static transient Log log = LogFactory.getLog(VignetteLicenseNotary.class.getName());
    
    public VignetteLicenseNotary() {
        super();
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean notarize(OutboundResponse outboundResponse, 
                String licensePrincipal) throws SecurityNotaryException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("notarize: LOG_START");
            }
            // One helper serves all three HTTP carriers, so the headers, cookie and query params
            // all come from the same helper instance.
            HTTPRequestNotaryHelper httpNotary = new HTTPRequestNotaryHelper(null, licensePrincipal);
            if (outboundResponse.supportsHeaders()) {
                outboundResponse.setHeaders(httpNotary.getHeaders());
                if (log.isDebugEnabled()) {
                    log.debug("notarize: Headers set on outboundResponse");
                }
            }
            if (outboundResponse.supportsCookies()) {
                // The cookie set holds only the helper's one cookie and replaces whatever set the
                // response held before.
                Set cookies = new HashSet(1);
                cookies.add(httpNotary.getCookie());
                outboundResponse.setCookies(cookies);
                if (log.isDebugEnabled()) {
                    log.debug("notarize: Cookies set on outboundResponse");
                }
            }
            if (outboundResponse.supportsQueryString()) {
                outboundResponse.setQueryStringParams(httpNotary.getQueryStringParams());
                if (log.isDebugEnabled()) {
                    log.debug("notarize: QueryStringParams set on outboundResponse");
                }
            }
            if(outboundResponse.supportsSOAPHeader()) {
                SOAPNotaryHelper soapNotary;
                // A null license selects the single-argument constructor rather than passing null
                // as the license.
                if (licensePrincipal == null) {
                    soapNotary = new SOAPNotaryHelper(null);
                } else {
                    soapNotary = new SOAPNotaryHelper(null, licensePrincipal);
                }
                SOAPMessage soapMessage = outboundResponse.getSOAPMessage();
                // This check runs after the HTTP carriers are set, so on failure the response
                // keeps those values while no SOAP header work is done.
                if(soapMessage == null){
                    throw new SecurityNotaryException(Messages.getMessage("5"));
                }
                if (log.isDebugEnabled()) {
                    log.debug("notarize: SOAPMessage extracted from outboundResponse");
                }
                // The returned element is not used; the helper is given the envelope header of the
                // message. getSOAPPart or getEnvelope may throw SOAPException, which is wrapped
                // below.
                soapNotary.getSOAPHeaderElement(soapMessage.getSOAPPart().getEnvelope().getHeader());
                if (log.isDebugEnabled()) {
                    log.debug("notarize: SOAPHeaderElement added to SOAPMessage in outboundResponse");
                }
            }
        } catch (VignetteSecurityException e) {
            throw new SecurityNotaryException(e.getMessage(), e);
        } catch (SOAPException e) {
            throw new SecurityNotaryException(e.getMessage(), e);
        }
        if (log.isDebugEnabled()) {
            log.debug("notarize: LOG_END");
        }
        return true;
    }    
}
