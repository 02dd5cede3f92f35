/*
 * One event step of a transaction; all steps of a transaction share the state bundle.
 */
package com.calterex.mesh;

import android.os.Bundle;

/**
 * Handles one event of a transaction state. The returned packet is sent next; null sends nothing.
 */
abstract class StateAction {
    abstract Packet process(Packet in, Bundle state);
}
