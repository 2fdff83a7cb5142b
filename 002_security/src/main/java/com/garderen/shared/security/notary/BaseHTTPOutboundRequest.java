package com.garderen.shared.security.notary;

import com.garderen.shared.security.exception.VignetteSecurityException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Implementation of BaseOutboundRequest for handling HTTP requests.
 * </p>
 * 
 * @see com.garderen.shared.security.notary.BaseOutboundRequest
 */
public class BaseHTTPOutboundRequest implements BaseOutboundRequest {
    /**
     * Used when getQueryString gets a null or blank encoding.
     */
    public static final String DEFAULT_CHAR_ENCODING = "UTF-8";
    private Map headers = null;
    private Map queryStringParams = null;
    private Set cookies = null;

    /**
     * {@inheritDoc}
     */
    public boolean supportsHeaders() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsCookies() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsQueryString() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    /**
     * {@inheritDoc}
     */
    public void setCookies(Set cookies) {
        this.cookies = cookies;
    }

    /**
     * {@inheritDoc}
     */
    public void setQueryStringParams(Map queryStringParams) {
        this.queryStringParams = queryStringParams;
    }

    public Set getCookies() {
        return cookies;
    }

    public Map getQueryStringParams() {
        return queryStringParams;
    }

    public String getQueryString() throws VignetteSecurityException {
        return getQueryString(null);
    }

    /**
     * <p>
     * Gets the query string representation of the QueryStringParam map
     * that has been stored on this instance.
     * </p>
     * @param encoding The character encoding to URL-encode with; UTF-8 if
     *          null or blank.
     * @return The encoded query string, empty if there are no params.
     * @throws VignetteSecurityException if the encoding is not supported.
     */
    public String getQueryString(String encoding) throws VignetteSecurityException {
        // Params {a="x y", b=null} with UTF-8 give "a=x+y&b=". There is no leading "?", and pair
        // order follows the map's key iteration. The result is empty when params are null or
        // empty. An unsupported encoding name raises VignetteSecurityException.
        String charEncoding = DEFAULT_CHAR_ENCODING;
        StringBuffer queryBuf = new StringBuffer("");
        if (encoding != null && encoding.trim().length() > 0) {
            charEncoding = encoding;
        }
        if (queryStringParams != null && queryStringParams.size() > 0) {
            Set keys = queryStringParams.keySet();
            for (Iterator i = keys.iterator(); i.hasNext();) {
                // Keys and values must be Strings, or the casts throw ClassCastException.
                String key = (String) i.next();
                try {
                    queryBuf.append(URLEncoder.encode(key, charEncoding));
                    queryBuf.append("=");
                    String paramValue = (String) queryStringParams.get(key);
                    // A null value keeps its key with an empty value rather than dropping the
                    // pair.
                    if (paramValue == null) {
                        paramValue = "";
                    }
                    queryBuf.append(URLEncoder.encode(paramValue, charEncoding));
                    // The separator goes only between pairs, so there is none at the end.
                    if (i.hasNext()) {
                        queryBuf.append("&");
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new VignetteSecurityException(e);
                }
            }
        }
        return queryBuf.toString();
    }

    public Map getHeaders() {
        return headers;
    }
}
