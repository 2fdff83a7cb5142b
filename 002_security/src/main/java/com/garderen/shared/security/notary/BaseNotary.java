package com.garderen.shared.security.notary;

import com.garderen.shared.security.exception.SecurityNotaryException;

/**
 * <p>
 * Interface all notary implementations must implement.
 * </p>
 * <p>
 * Factory for implementations of this interface is
 * {@link com.garderen.shared.security.notary.BaseNotaryFactory}.  See the factory
 * for details on configuration, however a method is provided
 * on the factory for easy retrieval of a properly configured 
 * BaseNotary instance:  
 * </p>
 * <pre>
 *   BaseNotaryFactory.getBaseNotary();
 * </pre>
 * @see com.garderen.shared.security.notary.BaseNotaryFactory
 */
public interface BaseNotary {

    /**
     * <p>
     * Issues a new base notarization without an associated license.
     * </p>
     * @param outboundRequest The outbound request to be notarized.
     * @param userLookup The user lookup which returns a well known user for
     *          this notarization request.
     * @return True if successful.
     * @throws SecurityNotaryException if any errors occur during notarization.
     */
    public boolean notarize(BaseOutboundRequest outboundRequest,
            UsernameLookup userLookup) throws SecurityNotaryException;

    /**
     * <p>
     * Issues a new base notarization with an associated notarized license
     * string.
     * </p>
     * @param outboundRequest The outbound request to be notarized.
     * @param userLookup The user lookup which returns a well known user for
     *          this notarization request.
     * @param licensePrincipal The notarized license principal.
     * @return True if successful.
     * @throws SecurityNotaryException if any errors occur during notarization.
     */
    public boolean notarize(BaseOutboundRequest outboundRequest,
            UsernameLookup userLookup, String licensePrincipal)
            throws SecurityNotaryException;

}
