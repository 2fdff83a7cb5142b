/*
 * Collects security fields for an inbound HTTP call from headers, request parameters and an SSO
 * cookie, on top of the string-parsed values held by the base class. Every constructor ends in
 * init, which replaces null inputs with empty collections, picks out the SSO cookie and refuses a
 * request whose sources are present but give no user name. Each field lookup tries the base values
 * first, then a header, otherwise the SSO cookie, and finally the parameters.
 */
package com.garderen.shared.security.validation;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.core.SSOCookie;
import com.garderen.shared.security.exception.SecurityHeaderNotFoundException;
import com.garderen.shared.security.exception.VignetteSecurityException;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Subclass of InboundRequestBase for HTTP Requests. This class will extract
 * security information from HTTP headers, http params, and/or cookies
 * 
 * 
 */
public class InboundHTTPRequest extends InboundRequestBase {

	/**
	 * http headers
	 */
	protected Map headers;
	/**
	 * http request parameeters
	 */
	protected Map params;

	/**
	 * SSO cookie
	 */
	protected SSOCookie ssoCookie;

	/**
	 * Headers are copied into a new map with one value per name. Passing null to the base leaves
	 * its parsed values empty, so every field comes from headers, cookie or parameters.
	 */
	public InboundHTTPRequest(HttpServletRequest request)
			throws VignetteSecurityException {
		super(null);
		Map params = request.getParameterMap();
		Cookie[] cookies = request.getCookies();
		Map headers = createHeaderMap(request);
		init(headers, params, cookies);
	}

	public InboundHTTPRequest(Map headers, Map params, Cookie[] cookies)
			throws VignetteSecurityException {
		super(null);
		init(headers, params, cookies);
	}

	/**
	 * Fields come only from the parsed string. With empty maps and no cookie, securityInfoFound
	 * returns true without reading the user name, so this path never raises the missing-header
	 * exception.
	 */
	protected InboundHTTPRequest(String request)
			throws VignetteSecurityException {
		super(request);
		init(null, null, null);
	}

	private void init(Map headers, Map params, Cookie[] cookies)
			throws VignetteSecurityException {
		if (headers == null)
			headers = Collections.EMPTY_MAP;
		if (params == null)
			params = Collections.EMPTY_MAP;
		if (cookies == null)
			cookies = new Cookie[] {};
		this.headers = headers;
		this.params = params;
		Cookie secCookie = extractSSOCookie(cookies);
		if (secCookie != null) {
			this.ssoCookie = new SSOCookie(secCookie);
		}
		// A request that carries any headers, parameters or SSO cookie must give a non-empty user
		// name. A request with none of these passes this check.
		if (!securityInfoFound()) {
			throw new SecurityHeaderNotFoundException("Security Header not present.");
		}
	}

	
	/**
	 * @return false if headers, params or an SSO cookie are present but yield no user name
	 */
	private boolean securityInfoFound(){
		boolean result = true;
		if ((headers!=null && headers.size()>0) || (params!=null && params.size()>0)|| ssoCookie!=null){
			String user = getUserName();
			result = (user!=null && !user.equals(""));
		}
		return result;
	}
	
	private Cookie extractSSOCookie(Cookie[] cookies) {
		for (int i = 0; i < cookies.length; ++i) {
			if (cookies[i]
					.getName()
					.equals(SecurityConfiguration.getSecurityKeyName("vign-security-sso"))) {
				return cookies[i];
			}
		}
		return null;
	}

	private Map createHeaderMap(HttpServletRequest request) {
		Map headers = new HashMap();
		for (Enumeration headerNames = request.getHeaderNames(); headerNames
				.hasMoreElements();) {
			String name = (String) headerNames.nextElement();
			String value = request.getHeader(name);
			headers.put(name, value);
		}
		return headers;
	}
	/* (non-Javadoc)
	 * @see InboundRequestBase#lookupValue(java.lang.String)
	 */
	protected String lookupValue(String key) {
		String returnVal = super.lookupValue(key);
		
		// A header holding the key wins, and the SSO cookie is then not consulted. Parameters are
		// tried last, when neither of them gave a value.
		if (returnVal==null){
			if(headers.containsKey(key)) {
				returnVal = (String)headers.get(key);
			} else if (ssoCookie!=null) {
				returnVal = ssoCookie.lookup(key);
			} 
			if (returnVal==null) {
				returnVal = getParamValue(key);
			}
		}
		return returnVal;
	}
	
	
	/**
	 * get parameter value from map
	 * @param paramName
	 * @return the first value of the parameter, or null if absent
	 */
	private String getParamValue(String paramName) {
		String result = null;
		if (params.containsKey(paramName)) {
			Object val = params.get(paramName);
			// Servlet parameter maps hold String arrays, so only the first value of a repeated
			// parameter is used. A plain String value is taken as is.
			if (val instanceof String[])
				result = ((String[])val)[0];
			else 
				result = (String)val;
		}
		return result;
	}
	
}
