/*
 * Sits between the LeBearer and the MCP and MASP layers, with one thread for each direction fed by
 * a bounded queue. Incoming packets are checked for repeats against a history of HMAC values,
 * matched against an HMAC under the network key and then under the MASP key, and passed up
 * decrypted to MCP or MASP. Outgoing packets are encrypted by their layer, followed by an
 * eight-byte HMAC and a 0xFF end byte, and handed to the LeBearer. start must be called before
 * queued packets are processed; the constructor stores the keys both directions need.
 */
package com.calterex.mesh;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MTL layer
 * 
 * Checks and decrypts mesh packets and passes them to the MCP/MASP upper protocol layers, and encrypts and signs outgoing packets for the LeBearer.
 */
final class MTL {

    private static final String TAG = "Mesh:MTL";
    /**
     * Both queues hold at most 10 packets; queuePacket and transmitPacket block while theirs is
     * full.
     */
    private static final int QUEUE_SIZE = 10;
    /**
     * Number of HMAC values kept for repeat detection.
     */
    private static final int PACKET_HISTORY_SIZE = 100;
    static final int HMAC_SIZE = 8;
    
    private static final MTL mSingleInstance = new MTL();
    
    private ArrayBlockingQueue<Packet> mTxQueue = new ArrayBlockingQueue<Packet>(QUEUE_SIZE);
    private ArrayBlockingQueue<Packet> mRxQueue = new ArrayBlockingQueue<Packet>(QUEUE_SIZE);
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    // The receive and transmit threads both record packets here.
    private Set<Long> mPacketHistory = Collections.synchronizedSet(new LinkedHashSet<Long>(PACKET_HISTORY_SIZE));
           
    private MTL() {
        // Both keys must exist before any packet is handled, since processPacket and
        // processPacketFromAbove look them up by name.
        MeshSecurity.storeHmacKey("MASPKEY", "", "\0MASP");
        
        try {
            // Called only as a test: IndexOutOfBoundsException means no network key is stored yet.
            MeshSecurity.getHmacKey("NETKEY");
        }
        catch (IndexOutOfBoundsException e) {
            // Until a client sets its network's pass phrase (MeshService.setNetworkPassPhrase),
            // the key comes from a random phrase, so no packet goes out under a known key.
            MeshSecurity.storeHmacKey("NETKEY", UUID.randomUUID().toString(), "\0MCP");
        }
        
        MeshSecurity.generateDhKeys();
        
    }
    
    static MTL getInstance() {
        return mSingleInstance;
    }
    
    void start() {
        // compareAndSet makes a second call a no-op, so only one pair of threads is started.
        if (mStarted.compareAndSet(false, true)) {
            new Thread(rxThread).start();
            new Thread(txThread).start();
        }
    }
    
    void queuePacket(Packet packet) {
        try {
            if (mRxQueue != null) {
                // If interrupted while waiting for space, the packet is dropped without a log.
                mRxQueue.put(packet);
            }
        } catch (InterruptedException e) {}
    }
    
    void transmitPacket(Packet packet) {
        try {
            if (mTxQueue != null) {
                mTxQueue.put(packet);
            }
        } catch (InterruptedException e) {}
    }
    
    private void addSeenPacket(long lastEightBytesOfHmac) {
        // Locks the set's own monitor, the one Collections.synchronizedSet uses, so the size
        // check, removal and add happen as one step between both threads. LinkedHashSet iterates
        // in insertion order, so iterator().next() is the oldest value.
        synchronized (mPacketHistory) {
            if (mPacketHistory.size() >= PACKET_HISTORY_SIZE) {
                // Drop the oldest entry
                mPacketHistory.remove(mPacketHistory.iterator().next());
                
                mPacketHistory.add(lastEightBytesOfHmac);
            } else {
                mPacketHistory.add(lastEightBytesOfHmac);
            }
        }
    }
    
    void resetHistory() {
        mPacketHistory.clear();
    }
    
    private Runnable rxThread = new Runnable() {

        @Override
        public void run() {
            // Runs until the thread is interrupted, handling packets one at a time in arrival
            // order.
            while (!Thread.currentThread().isInterrupted()) {
                Packet packet;
                try {
                    packet = mRxQueue.take();
                    processPacket(packet);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };
    
    private Runnable txThread = new Runnable() {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                Packet packet;
                try {
                    packet = mTxQueue.take();
                    processPacketFromAbove(packet);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };
    
    void processPacket(Packet packet) {
        // Check there is a message in front of the trailing hmac and end byte
        if((packet.getDataLength() - TRAILER_SIZE) > 0) {
            byte[] message = packet.getArrayField(0, packet.getDataLength() - TRAILER_SIZE, false);
            long lastEightBytesOfHmac = packet.getLongField(message.length, HMAC_SIZE, false);
 
            //Ensure the packet hasn't been seen before
            if (!mPacketHistory.contains(lastEightBytesOfHmac)) {
                addSeenPacket(lastEightBytesOfHmac);
                
                byte[] receivedHmac = packet.getArrayField(message.length, HMAC_SIZE, false);
                byte[] calculatedHmac = MeshSecurity.calcPacketHmac("NETKEY", message);
                
                // The network key is tried first; any mismatch falls through to the MASP key.
                if (calculatedHmac != null && Arrays.equals(receivedHmac, calculatedHmac)) {
                    if (message.length < MCP.HEADER.LENGTH) {
                        Log.e(TAG, "Bad MCP packet received. Length is too short (length= " + message.length + ")");
                    }
                    
                    // Check that the sqn is valid
                    if(MCP.getInstance().isSqnValid(message)) {
                        try {
                            MCP.getInstance().decryptPacket(message);
                        } catch (CryptoFailedException e) {
                            Log.e(TAG, "Failed to decrypt MCP packet. Dropped.");
                            return;
                        }
                        MCP.getInstance().processReceivedPacket(new Packet(Packet.ProtocolId.MCP, message, packet.getRssi()));
                    }
                } else { // Assume the packet is intended for MASP
                    calculatedHmac = MeshSecurity.calcPacketHmac("MASPKEY", message);
                    
                    // Check that the hmac is correct
                    if (calculatedHmac != null && Arrays.equals(receivedHmac, calculatedHmac)) {
                        MASP.getInstance().decryptPacket(message);
                        MASP.getInstance().processReceivedPacket(new Packet(Packet.ProtocolId.MASP, message, packet.getRssi()));
                    }
                }
            }
        }
    }
    
    /**
     * Encrypts a packet from an upper protocol layer, appends its HMAC and an end byte and
     * sends the result to the LeBearer.
     * 
     * @param packet packet to be transmitted.
     */
    void processPacketFromAbove(Packet packet) {
        // Calculate the HMAC & Message
        
        byte[] message = null;
        byte[] encryptedMessage = null;
        byte[] hmac = null;
        
        if (packet.getProtocolId() == Packet.ProtocolId.MASP) {
            // MASP encrypts a copy, so the packet's raw data is left as it was.
            encryptedMessage = MASP.getInstance().encryptPacket(packet.getRawData());
            
            if (encryptedMessage != null) {
                hmac = MeshSecurity.calcPacketHmac("MASPKEY", encryptedMessage);
                message = encryptedMessage;
            }
        } else if (packet.getProtocolId() == Packet.ProtocolId.MCP) {
            try {
                encryptedMessage = MCP.getInstance().encryptPacket(packet.getRawData());
            } catch (CryptoFailedException e) {
            }
            // A CryptoFailedException leaves encryptedMessage null, so the packet is logged and
            // not sent.
            if (encryptedMessage != null) {
                hmac = MeshSecurity.calcPacketHmac("NETKEY", encryptedMessage);
                message = encryptedMessage;
            }
        }
        
        if (message == null) {
            Log.e(TAG, "Encryption failed! Packet not sent.");
        } else {
            byte[] dataToSend =  new byte[message.length + HMAC_SIZE + 1];

            // Read with the same length and flag that processPacket uses, so an echo of this
            // packet matches the stored value.
            addSeenPacket(Utils.extractLongField(hmac, 0, HMAC_SIZE, false));
           
            System.arraycopy(message, 0, dataToSend, 0, message.length);
            System.arraycopy(hmac, 0, dataToSend, message.length, HMAC_SIZE);
            // End byte, which processPacket skips through TRAILER_SIZE.
            dataToSend[dataToSend.length - 1] = (byte) 0xFF;

            //Send packet to the LeBearer
            LeBearer.getInstance().sendPacket(dataToSend);
        }
    }
    
    /**
     * HMAC_SIZE plus the one end byte.
     */
    private static final int TRAILER_SIZE = 9;
}
