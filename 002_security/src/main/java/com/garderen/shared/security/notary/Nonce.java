package com.garderen.shared.security.notary;

import com.garderen.shared.security.i18n.Messages;
import com.garderen.shared.security.services.Base64;

/**
 * Holds Base64 and byte[] encoded nonce.
 */
public class Nonce {

    private byte[] decodedNonce = null;
    private String nonce = null;

    /**
     * Constructor check for valid input byte[] and encodes Base64 nonce
     *
     * @param decodedNonce required byte[] nonce
     */
    public Nonce(byte[] decodedNonce) {
        super();
        // Null and zero-length arrays are rejected, so the encoded form below always comes from at
        // least one byte.
        if (decodedNonce == null || decodedNonce.length == 0) {
            throw new IllegalArgumentException(Messages.getMessage("8",
                    "Nonce"));
        }

        // The array is stored, not copied. Later changes by the caller show through
        // getDecodedNonce, but the encoded string keeps the value from construction.
        this.decodedNonce = decodedNonce;
        this.nonce = Base64.encode(decodedNonce);

    }

    /**
     * Returns original unencoded nonce
     *
     * @return byte[] nonce
     */
    public byte[] getDecodedNonce() {
        return decodedNonce;
    }

    /**
     * Returns Base64 encoded nonce
     *
     * @return encoding String
     */
    public String getNonce() {
        return nonce;
    }

}
