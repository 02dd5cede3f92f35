/*
 * Checked exception with a message only, thrown by AesCtrMcp for short packets or cipher errors.
 */
package com.calterex.mesh;

/**
 * Thrown when a mesh packet cannot be encrypted or decrypted.
 */
public class CryptoFailedException extends Exception {
    public CryptoFailedException(String message) {
        super(message);
    }
}
