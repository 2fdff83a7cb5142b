/*
 * Adds a WS-Security header as the last source of security fields, after everything
 * InboundHTTPRequest can find. The header is built from a SOAP message, a DOM element, header text
 * or the request's own serialized string. lookupValue falls back to it only when the inherited
 * lookup returns null.
 */
package com.garderen.shared.security.validation;

import com.garderen.shared.security.core.WSSecurityHeader;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.i18n.Messages;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * A subclass of InboundHTTPRequest. This class is capable of extracting 
 * security information from WSSecurityHeaders
 * 
 * 
 */
public class InboundSOAPRequest extends InboundHTTPRequest {
	private WSSecurityHeader soapHeader;

	public InboundSOAPRequest(Element soapHeader) throws VignetteSecurityException {
		this(null, null, null,soapHeader );
	}

	public InboundSOAPRequest(SOAPMessage soapMessage) throws VignetteSecurityException {
		this(null, null, null,soapMessage );
	}
	
	/**
	 * Builds the request from its serialized string form.
	 * 
	 * @param soapHeader the serialized request
	 * @throws VignetteSecurityException
	 */
	public InboundSOAPRequest(String soapHeader) throws VignetteSecurityException {
		super(soapHeader);
		// soapHeader is still null here, so these getters read only the values parsed from the
		// string, and the header just mirrors them.
		this.soapHeader = new WSSecurityHeader(
				super.getUserName(),
				super.getDigestHash(),
				super.getTimeStamp(),
				super.getNonce(),
				super.getAlgorithm(),
				super.getLicense()
		);
	}

	public InboundSOAPRequest(Map headers, Map params, Cookie[] cookies, SOAPMessage soapMessage) throws VignetteSecurityException {
		// The user-name check in init runs inside this call, before soapHeader is assigned, so
		// fields carried only in the SOAP header do not count toward it.
		super(headers, params, cookies);
		this.soapHeader = new WSSecurityHeader(soapMessage);
	}
	
	public InboundSOAPRequest(Map headers, Map params, Cookie[] cookies, Element soapHeaderElem) throws VignetteSecurityException {
		super(headers, params, cookies);
		this.soapHeader = new WSSecurityHeader(soapHeaderElem);
	}
	
	public InboundSOAPRequest(Map headers, Map params, Cookie[] cookies, String soapHeaderText) throws VignetteSecurityException {
		super(headers, params, cookies);
		if (soapHeaderText==null)
			throw new IllegalArgumentException(Messages.getMessage("8","SOAP Header string"));
		this.soapHeader = new WSSecurityHeader(soapHeaderText);
	}
	
	protected String lookupValue(String key){
		String value = super.lookupValue(key);
		if ((value==null) && (soapHeader!=null)){
			value = soapHeader.lookup(key);
		}
		return value;
	}
	
}
