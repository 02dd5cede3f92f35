/*
 * Checked exception with a message only, for an association that cannot be started.
 */
package com.calterex.mesh;

/**
 * Thrown when an association with a device cannot be started.
 */
public class AssociationFailedException extends Exception {
    public AssociationFailedException(String message) {
        super(message);
    }
}
