/*
 * Called by setState with the bundle sendPacket last stored.
 */
package com.calterex.mesh;

import android.os.Bundle;

/**
 * Runs when its transaction state is entered, with the transaction's state data.
 */
abstract class StateEntryAction {
    abstract void process(Bundle state);
}
