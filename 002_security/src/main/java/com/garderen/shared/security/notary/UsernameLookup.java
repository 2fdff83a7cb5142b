package com.garderen.shared.security.notary;

import com.garderen.shared.security.exception.SecurityNotaryException;

/**
 * Interface used to notify a {@link com.garderen.shared.security.notary} of the
 * Username to be used in creating a security credential for an outbound
 * request.
 *
 * @see SOAPNotaryHelper
 * @see HTTPRequestNotaryHelper
 */

public interface UsernameLookup {

    /**
     * Returns username to be used in credential generation for an outbound
     * request.
     *
     * @return username value to be used.
     */
    public String getUsername() throws SecurityNotaryException;
}
