package com.garderen.shared.security.license;

import com.garderen.shared.security.exception.VignetteSecurityException;

/**
 * <p>
 * Interface all inbound response implementations must implement.
 * </P>
 */
public interface InboundResponse {
    
    /**
     * Gets the notarized license string for this response.
     * @return The notarized license key, null if none found.
     * @throws VignetteSecurityException if any problems occur.
     */
    public String getLicense() throws VignetteSecurityException;

}
