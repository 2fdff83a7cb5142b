package com.garderen.shared.security.notary;

import com.garderen.shared.security.exception.SecurityNotaryException;

/**
 * Primary entry point class that generates the appropriate credentials for
 * outbound requests.
 *
 * Specific credential signing is delegated to the appropriate helper class to
 * sign the request based on the request context. For example,
 * <code>HTTPRequestNotaryHelper</code> and <code>SOAPNotaryHelper</code>
 * handle HTTP and SOAP signing, respectively.
 *
 * @see SOAPNotaryHelper
 * @see HTTPRequestNotaryHelper
 * @see UsernameLookup
 * @see NotaryFactory
 */
public interface Notary {

    /**
     * Signs the request using the username provided by the passed lookup.
     *
     * @param request Base request implementation that all outbound request
     *        types should extend
     * @param userLookup Interface for providing an appropriate username
     * @return boolean True value denotes successful credential generation, and
     *         False value denotes failure.
     * @throws SecurityNotaryException
     */
    public boolean notarize(OutboundRequest request, UsernameLookup userLookup)
        throws SecurityNotaryException;

    /**
     * Signs the request using the username provided by the passed lookup and
     * the given license.
     *
     * @param request Base request implementation that all outbound request
     *        types should extend
     * @param userLookup Interface for providing an appropriate username
     * @param license String that includes the licensing in order to sign an
     *        unique version of the request credential for the provided
     *        licensing info.
     * @return boolean True value denotes successful credential generation, and
     *         False value denotes failure.
     * @throws SecurityNotaryException
     */
    public boolean notarize(OutboundRequest request, UsernameLookup userLookup,
                            String license) throws SecurityNotaryException;

    /**
     * Signs the request as {@link #notarize(OutboundRequest, UsernameLookup, String)}
     * does; a SOAP security header added to the request gets the given actor.
     *
     * @param request Base request implementation that all outbound request
     *        types should extend
     * @param userLookup Interface for providing an appropriate username
     * @param license the license to sign, may be null
     * @param actor the SOAP actor of the security header
     * @return boolean True value denotes successful credential generation, and
     *         False value denotes failure.
     * @throws SecurityNotaryException
     */
    public boolean notarize(OutboundRequest request, UsernameLookup userLookup,
                            String license, String actor) throws SecurityNotaryException;

}
