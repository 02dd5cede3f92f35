/*
 * Builds and identifies the packets of the association protocol that brings new devices into the
 * mesh. The nested classes fix each message's byte layout: most messages start with a one-byte
 * opcode and a four-byte UUID hash, while the device inquiry and device ID messages carry only the
 * opcode before their parameters. associateDevice builds the first association request and records
 * the authorization code per UUID hash in a map that getAuthCode and removeAuthCode share.
 * getUniqueId turns each packet into the UUID hash that keys its MaspStateMachine. MTL calls
 * encryptPacket and decryptPacket, which run the same XOR routine in both directions.
 */
package com.calterex.mesh;

import java.util.concurrent.ConcurrentHashMap;

/**
 * MASP protocol layer
 * 
 * Used to associate new devices with the mesh and to hand out their device IDs and keys.
 */
final class MASP extends UpperProtocolLayer {
        
    /**
     * Copied byte for byte into the eight-byte algorithms field of each association request, so
     * its length must stay equal to ASSOCIATION_REQUEST.ALGORITHMS_LENGTH.
     */
    static final byte[] SUPPORTED_ALGORITHMS = new byte[] {0,0,0,0,0,0,0,1};
            
    /**
     * Common header of the UUID-hash messages: opcode at byte 0, UUID hash at bytes 1 to 4,
     * parameters from byte 5.
     */
    static final class HEADER {
        static final int OFFSET_OPCODE = 0;
        static final int OPCODE_LENGTH = 1;
        
        static final int OFFSET_UUID_HASH = OFFSET_OPCODE + OPCODE_LENGTH;
        static final int UUID_HASH_LENGTH = 4;
            
        static final int OFFSET_PARAMS = OFFSET_UUID_HASH + UUID_HASH_LENGTH;
    };
    
    /**
     * Header for messages that carry no UUID hash: only the opcode, with parameters from byte 1.
     */
    static final class HEADER_SPECIAL {
        static final int OFFSET_OPCODE = 0;
        static final int OFFSET_PARAMS = OFFSET_OPCODE + HEADER.OPCODE_LENGTH;
    }
    
    static final class DEVICE_INQUIRY {
        static final byte OPCODE = 0;
        
        static final int OFFSET_MSN = HEADER_SPECIAL.OFFSET_PARAMS;
    }
    
    /**
     * The 16-byte UUID sits at bytes 1 to 16 and the MSN at byte 17; getUniqueId hashes this UUID
     * instead of reading a hash field.
     */
    static final class DEVICE_ID {
        static final byte OPCODE = 1;
        
        static final int OFFSET_UUID = HEADER_SPECIAL.OFFSET_PARAMS;
        
        static final int UUID_LENGTH = 16;
                
        static final int OFFSET_MSN = HEADER_SPECIAL.OFFSET_PARAMS + UUID_LENGTH;
    }
    
    static final class ASSOCIATION_REQUEST {
        static final int AC_KNOWN_LENGTH = 1;
        static final int ALGORITHMS_LENGTH = 8;
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 2;
        /**
         * 5 header bytes + 1 + 8 + 1 = 15 bytes, with the MSN last at byte 14.
         */
        static final int LENGTH = HEADER.OFFSET_PARAMS + AC_KNOWN_LENGTH + ALGORITHMS_LENGTH + MSN_LENGTH;
        static final int OFFSET_AC_KNOWN = HEADER.OFFSET_PARAMS;
        static final int OFFSET_ALGORITHMS = HEADER.OFFSET_PARAMS + AC_KNOWN_LENGTH;
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + AC_KNOWN_LENGTH + ALGORITHMS_LENGTH;
    }
    
    static final class ASSOCIATION_RESPONSE {
        static final int ALGORITHM_LENGTH = 1;
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 3;
        /**
         * 5 + 1 + 1 = 7 bytes.
         */
        static final int LENGTH = HEADER.OFFSET_PARAMS + ALGORITHM_LENGTH + MSN_LENGTH;
        static final int OFFSET_ALGORITHM = HEADER.OFFSET_PARAMS;
                
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + ALGORITHM_LENGTH;
    }
    
    static final class PUBLIC_KEY_REQUEST {
        static final int PARTOF_LENGTH = 1;
        static final int PUBLIC_KEY_PART_LENGTH = 8;
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 4;
        /**
         * 5 + 1 + 8 + 1 = 15 bytes, with the MSN last at byte 14.
         */
        static final int LENGTH = HEADER.OFFSET_PARAMS + PARTOF_LENGTH + PUBLIC_KEY_PART_LENGTH + MSN_LENGTH;
        
        static final int OFFSET_PARTOF = HEADER.OFFSET_PARAMS;
        static final int OFFSET_PUBLIC_KEY_PART = HEADER.OFFSET_PARAMS + PARTOF_LENGTH;
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + PARTOF_LENGTH + PUBLIC_KEY_PART_LENGTH;
    }
    
    static final class PUBLIC_KEY_RESPONSE {
        static final int PARTOF_LENGTH = 1;
        static final int PUBLIC_KEY_PART_LENGTH = 8;
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 5;
        static final int LENGTH = HEADER.OFFSET_PARAMS + PARTOF_LENGTH + PUBLIC_KEY_PART_LENGTH + MSN_LENGTH;

        static final int OFFSET_PARTOF = HEADER.OFFSET_PARAMS;
        static final int OFFSET_PUBLIC_KEY_PART = HEADER.OFFSET_PARAMS + PARTOF_LENGTH;
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + PARTOF_LENGTH + PUBLIC_KEY_PART_LENGTH;
    }
    
    static final class CONFIRM_REQUEST {
        static final int CONFIRMATION_LENGTH = 8;
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 6;
        /**
         * 5 + 8 + 1 = 14 bytes.
         */
        static final int LENGTH = HEADER.OFFSET_PARAMS + CONFIRMATION_LENGTH + MSN_LENGTH;
        
        static final int OFFSET_CONFIRMATION = HEADER.OFFSET_PARAMS;
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + CONFIRMATION_LENGTH;
    }
    
    static final class CONFIRM_RESPONSE {
        static final int CONFIRMATION_LENGTH = 8;
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 7;
        static final int LENGTH = HEADER.OFFSET_PARAMS + CONFIRMATION_LENGTH + MSN_LENGTH;
        
        static final int OFFSET_CONFIRMATION = HEADER.OFFSET_PARAMS;
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + CONFIRMATION_LENGTH;
    }
    
    static final class RANDOM_REQUEST {
        static final int RESPONSE_LENGTH = 8;
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 8;
        /**
         * 5 + 8 + 1 = 14 bytes.
         */
        static final int LENGTH = HEADER.OFFSET_PARAMS + RESPONSE_LENGTH + MSN_LENGTH;
        
        static final int OFFSET_RESPONSE = HEADER.OFFSET_PARAMS;
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + RESPONSE_LENGTH;
    }
    
    static final class RANDOM_RESPONSE {
        static final int RESPONSE_LENGTH = 8;
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 9;
        static final int LENGTH = HEADER.OFFSET_PARAMS + RESPONSE_LENGTH + MSN_LENGTH;

        static final int OFFSET_RESPONSE = HEADER.OFFSET_PARAMS;
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + RESPONSE_LENGTH;
    }
    
    static final class ID_DISTRIBUTION {
        static final int ENC_DEVICE_ID_LENGTH = 2;
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 10;
        /**
         * 5 + 2 + 1 = 8 bytes.
         */
        static final int LENGTH = HEADER.OFFSET_PARAMS + ENC_DEVICE_ID_LENGTH + MSN_LENGTH;
        
        static final int OFFSET_ENC_DEVICE_ID = HEADER.OFFSET_PARAMS;
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + ENC_DEVICE_ID_LENGTH;
    }
    
    static final class ID_ACK {
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 11;
        /**
         * 5 + 1 = 6 bytes; the MSN follows the header directly.
         */
        static final int LENGTH = HEADER.OFFSET_PARAMS + MSN_LENGTH;

        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS;
    }
    
    static final class KEY_DISTRIBUTION {
        static final int PARTOF_LENGTH = 1;
        static final int KEY_LENGTH = 8;
        static final int MSN_LENGTH = 1;
        
        static final byte OPCODE = 12;
        /**
         * 5 + 1 + 8 + 1 = 15 bytes.
         */
        static final int LENGTH = HEADER.OFFSET_PARAMS + PARTOF_LENGTH + KEY_LENGTH + MSN_LENGTH;
        
        static final int OFFSET_PARTOF = HEADER.OFFSET_PARAMS;
        static final int OFFSET_KEY = HEADER.OFFSET_PARAMS + PARTOF_LENGTH;
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + PARTOF_LENGTH + KEY_LENGTH;
    }
    
    static final class KEY_ACK {
        static final int PARTOF_LENGTH = 1;
        
        static final byte OPCODE = 13;
        // Header, part-of byte and one MSN byte
        static final int LENGTH = HEADER.OFFSET_PARAMS + PARTOF_LENGTH + 1;
        
        static final int OFFSET_PARTOF = HEADER.OFFSET_PARAMS;
        static final int OFFSET_MSN = HEADER.OFFSET_PARAMS + PARTOF_LENGTH;
    }
    
    /**
     * Key for xorBytes; its 25 bytes cover packets up to that length, and longer packets reuse the
     * final byte.
     */
    private static final byte[] XOR_KEY = new byte[] {        
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
    };
    
    static final byte[] networkIv = new byte[8];
    
    /**
     * A ConcurrentHashMap, so that putIfAbsent in associateDevice checks and inserts in one atomic
     * step.
     */
    private ConcurrentHashMap<Integer, Long> mAuthCodes = new ConcurrentHashMap<Integer, Long>();
    
    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach the
     * layer.
     */
    private static MASP mSingleInstance = new MASP();
    
    private MASP() {
        super(false);
    }
        
    static MASP getInstance() {
        return mSingleInstance;
    }
        
    /* (non-Javadoc)
     * @see com.calterex.mesh.UpperProtocolLayer#getStateMachineInstance(int)
     */
    @Override
    StateMachine getStateMachineInstance(int uniqueId) {
        // Each UUID hash gets its own MaspStateMachine, and all of them post to the layer's shared
        // mLocalHandler.
        return new MaspStateMachine(uniqueId, mLocalHandler);
    }
    
    /* (non-Javadoc)
     * @see com.calterex.mesh.UpperProtocolLayer#getUniqueTxId(com.calterex.mesh.Packet)
     */
    @Override
    int getUniqueTxId(Packet packet) {
        // Transmit and receive both key on the UUID hash, so a request and its response reach the
        // same state machine.
        return getUniqueId(packet);
    }
    
    /* (non-Javadoc)
     * @see com.calterex.mesh.UpperProtocolLayer#getUniqueRxId(com.calterex.mesh.Packet)
     */
    @Override
    int getUniqueRxId(Packet packet) {
        return getUniqueId(packet);
    }
    
    /**
     * Builds and sends an ASSOCIATION_REQUEST for the device with this UUID hash; a nonzero
     * authorizationCode is stored and flagged as 1 in the AC-known byte, while zero means no code,
     * stores nothing and writes 0.
     */
    void associateDevice(int uuidHash, long authorizationCode) throws AssociationFailedException {
        Packet assRequestPacket = new Packet(Packet.ProtocolId.MASP, ASSOCIATION_REQUEST.LENGTH);
        assRequestPacket.putField(ASSOCIATION_REQUEST.OPCODE, HEADER.OFFSET_OPCODE);
        assRequestPacket.putField(uuidHash, HEADER.OFFSET_UUID_HASH, HEADER.UUID_HASH_LENGTH, true);
        
        if (authorizationCode != 0) {
            // putIfAbsent makes check and insert one step: a second call for the same hash, while
            // the first code is still stored, gets the old code back and throws instead of
            // overwriting it. The entry stays until removeAuthCode is called.
            Long previousCode = mAuthCodes.putIfAbsent(uuidHash, authorizationCode);
            if (previousCode == null) {
                assRequestPacket.putField((byte)1, ASSOCIATION_REQUEST.OFFSET_AC_KNOWN);
            } else {
                throw new AssociationFailedException("Association already in progress with a device with the same authorisation code");
            }
        } else {
            assRequestPacket.putField((byte)0, ASSOCIATION_REQUEST.OFFSET_AC_KNOWN);
        }
        
        assRequestPacket.putField(SUPPORTED_ALGORITHMS, 0, ASSOCIATION_REQUEST.OFFSET_ALGORITHMS, ASSOCIATION_REQUEST.ALGORITHMS_LENGTH, true);
        // The association request always carries MSN 0.
        assRequestPacket.putField((byte)0, ASSOCIATION_REQUEST.OFFSET_MSN);
        
        // The packet goes to the inherited sendPacket together with STATE_ASSOC_REQUEST_SENT, the
        // MaspStateMachine state tied to this send.
        sendPacket(assRequestPacket, MaspStateMachine.STATE_ASSOC_REQUEST_SENT);
    }
    
    /**
     * Returns 0 when no code is stored, the same value associateDevice treats as no code, so
     * callers cannot tell an absent entry from a zero code.
     */
    long getAuthCode (int uuidHash) {
        Long authCode = mAuthCodes.get(uuidHash);
        
        if (authCode == null) {
            return 0;
        } else {
            return authCode;
        }
    }
    
    void removeAuthCode(int uuidHash) {
        mAuthCodes.remove(uuidHash);
    }
    
    @Override
    byte[] encryptPacket(byte[] packet) {        
        // Works on a copy so the caller's raw packet data stays as it was; decryptPacket, by
        // contrast, changes its argument in place.
        byte [] encryptedPacket = new byte[packet.length];
        System.arraycopy(packet, 0, encryptedPacket, 0, encryptedPacket.length);
        
        xorBytes(encryptedPacket);
        return encryptedPacket;
    }
    
    @Override
    void decryptPacket(byte[] packet) {        
        // XOR undoes itself, so the routine used for encryption also decrypts.
        xorBytes(packet);
    }
    
    private int getUniqueId(Packet packet) {
        int uuidHash = 0;
        
        // Device inquiries carry neither UUID nor hash and all map to id 0; device ID messages
        // carry the full UUID, which is hashed with MeshSecurity.hashUUID; every other message
        // reads the four-byte hash at bytes 1 to 4.
        if( packet.getByteField(HEADER.OFFSET_OPCODE) != DEVICE_INQUIRY.OPCODE ) {
            if( packet.getByteField(HEADER.OFFSET_OPCODE) == DEVICE_ID.OPCODE ) {
                byte[] uuid = packet.getArrayField(DEVICE_ID.OFFSET_UUID, DEVICE_ID.UUID_LENGTH, false);
                uuidHash = MeshSecurity.hashUUID(uuid, true);
            } else {
                uuidHash = packet.getIntField(HEADER.OFFSET_UUID_HASH, HEADER.UUID_HASH_LENGTH, false);
            }
        }
        return uuidHash;
    }
  
    /**
     * Simple XOR ciphering of the packet bytes; bytes past the end of the key reuse its last byte.
     */
    private void xorBytes(byte[] bytes) {        
        for (int i = 0; i < bytes.length; i++) {
            // Example: with the 25-byte key, byte 30 of a packet uses keyIndex min(30, 24) = 24.
            int keyIndex = Math.min(i, XOR_KEY.length - 1);
            bytes[i] ^= XOR_KEY[keyIndex];
        }
    }
    
    /* (non-Javadoc)
     * @see com.calterex.mesh.UpperProtocolLayer#packetShouldBeDropped(com.calterex.mesh.Packet)
     */
    @Override
    boolean packetShouldBeDropped(Packet packet) {
        // No filtering happens here: every packet whose HMAC matched under the MASP key in MTL is
        // passed on.
        return false;
    }
}
