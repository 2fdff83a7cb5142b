package com.garderen.shared.security.license;

import com.garderen.shared.security.exception.SecurityNotaryException;

/**
 * <p>
 * Interface all license notary implementations must implement.
 * </p>
 */
public interface LicenseNotary {

    /**
     * <p>
     * Issues a new license notarization for the given response.
     * </p>
     * @param outboundResponse The outbound response to be notarized.
     * @param licensePrincipal The license key to notarize to.
     * @return True if successful.
     * @throws SecurityNotaryException if any errors occur during notarization.
     */
    public boolean notarize(OutboundResponse outboundResponse,
            String licensePrincipal) throws SecurityNotaryException;
}
