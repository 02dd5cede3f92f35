/*
 * Keeps one shared queue of outgoing packets with at most one GATT write in flight. sendPacket
 * queues a packet and tries to write. MeshService calls writeComplete from its write callback to
 * release the next packet. setBridge swaps the connection and discards whatever was queued. Every
 * entry point is synchronized, so the queue and the writing flag stay consistent between the
 * Bluetooth callback thread and callers.
 */
package com.calterex.mesh;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayDeque;

/**
 * Carries outgoing MTL packets to the mesh: each one is written to the mesh characteristic of the
 * bridge's GATT connection, one write at a time (the next goes when MeshService reports the last
 * one written). Without a bridge, packets are dropped.
 */
final class LeBearer {

    private static final String TAG = "Mesh:LeBearer";
    private static final LeBearer mSingleInstance = new LeBearer();

    private final ArrayDeque<byte[]> mQueue = new ArrayDeque<byte[]>();
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * True while a write is outstanding; writeNext sends nothing more until writeComplete clears
     * it.
     */
    private boolean mWriting = false;

    static LeBearer getInstance() {
        return mSingleInstance;
    }

    synchronized void setBridge(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mGatt = gatt;
        mCharacteristic = characteristic;
        // Packets meant for the old bridge are discarded, and an unanswered write on it no longer
        // blocks the new one.
        mQueue.clear();
        mWriting = false;
    }

    synchronized boolean isConnected() {
        return mGatt != null;
    }

    synchronized void sendPacket(byte[] data) {
        if (mGatt == null) {
            Log.e(TAG, "No bridge connected. Packet not sent.");
            return;
        }
        mQueue.add(data);
        writeNext();
    }

    synchronized void writeComplete() {
        mWriting = false;
        writeNext();
    }

    private void writeNext() {
        byte[] data;
        // Loops so that a write refused at once does not stall the queue: the next packet is tried
        // straight away. Example: with three queued and the first write accepted, the loop stops
        // and two wait.
        while (!mWriting && mGatt != null && (data = mQueue.poll()) != null) {
            // Set before writing: the write callback may come before writeCharacteristic returns.
            mWriting = true;
            mCharacteristic.setValue(data);
            // A false return means the write was not started, so the flag is reset here instead of
            // waiting for a callback.
            if (!mGatt.writeCharacteristic(mCharacteristic)) {
                Log.e(TAG, "Write to bridge failed. Packet dropped.");
                mWriting = false;
            }
        }
    }
}
