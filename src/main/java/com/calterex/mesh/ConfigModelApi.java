/*
 * Groups configuration model constants; reordering DeviceInfo changes the info type numbers sent
 * on the wire.
 */
package com.calterex.mesh;

/**
 * Configuration model.
 */
final class ConfigModelApi {
    /**
     * Kinds of device information a device reports; the ordinal is the info type on the wire.
     */
    enum DeviceInfo {
        VID_PID_VERSION,
        APPERANCE
    }
}
