/*
 * Builds, numbers, encrypts and checks packets of the mesh command protocol. Every packet starts
 * with an eight-byte header: a 24-bit sequence number, source and destination addresses and an
 * opcode. makeMcpPacket fills this header from the shared sequence counter; MTL then calls
 * encryptPacket before sending, and on receive calls isSqnValid, decryptPacket and
 * processReceivedPacket in that order. getUniqueTxId and getUniqueRxId pick the McpStateMachine
 * for a packet: the UUID hash for opcodes 10 and 5, otherwise the peer's address. A static block
 * registers McpMessageProcessor parsers for response messages when the class loads.
 */
package com.calterex.mesh;

import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MCP protocol layer
 * 
 * Used to send mesh commands to devices addressed by their device ID.
 */
final class MCP extends UpperProtocolLayer {
    
    /**
     * Largest value of the three-byte sequence field, 0xFFFFFF; sequence numbers wrap from it to
     * 0.
     */
    static final long MAX_SQN = 0x0FFFFFFL;
    static final long SQN_OVERFLOW_MASK = 0xFF000000L;
    /**
     * Largest forward step that isSqnValid accepts from one source.
     */
    static final int MAX_SQN_INCREMENT = 512;
    
    /**
     * 8 bytes: a packet holding just the header and no parameters.
     */
    static final int MIN_PACKET_SIZE = HEADER.LENGTH;
    static final int MAX_PACKET_SIZE = 40;
    
    static final int MAX_TTL = 0xFF;
    
    /**
     * This side's own address, equal to DEVICE_ADDR_BASE; packetShouldBeDropped keeps only packets
     * sent to it.
     */
    static final int LOCAL_ADDR       = 0x8000;
    static final int BROADCAST_ADDR   = 0x0000;
    static final int DEVICE_ADDR_BASE = 0x8000;
    static final int GROUP_ADDR_BASE  = 0x0000;
    
    static final byte OPCODE_TYPE_MASK      = (byte) 0x80;
    
    static final byte[] networkIv = new byte[8];
    
    /**
     * Sequence at bytes 0 to 2, source at 3 and 4, destination at 5 and 6, opcode at 7, parameters
     * from 8.
     */
    static final class HEADER {
        static final int SQN_LENGTH = 3;
        static final int SRC_ADDR_LENGTH = 2;
        static final int DST_ADDR_LENGTH = 2;
        static final int OPCODE_LENGTH = 1;

        static final int OFFSET_SQN = 0;
        static final int OFFSET_SRC_ADDR = OFFSET_SQN + SQN_LENGTH;
        static final int OFFSET_DST_ADDR = OFFSET_SRC_ADDR + SRC_ADDR_LENGTH;
        static final int OFFSET_OPCODE = OFFSET_DST_ADDR + DST_ADDR_LENGTH;
        static final int OFFSET_PARAMS = OFFSET_OPCODE + OPCODE_LENGTH;
        
        static final int LENGTH = OFFSET_PARAMS;
    };
    
    private static MCP mSingleInstance = new MCP();
    /**
     * Starts at LOCAL_ADDR, so the first getNextDeviceId returns 0x8001, one above this side's own
     * address.
     */
    private AtomicInteger mLastAddress = new AtomicInteger(LOCAL_ADDR);
    private AtomicInteger mNextSequence = new AtomicInteger(0);
    private AtomicInteger mNextTid = new AtomicInteger(0);
    /**
     * Last accepted sequence number per source address, read and updated by isSqnValid.
     */
    private SparseArray<Long> mReceivedSqns = new SparseArray<Long>();
    
    // Register the parsers for the response messages
    static {
        // Each processor is registered for one opcode byte, or for two bytes, with named fields
        // given as type, byte offset and length; fields of the one-byte processors start at offset
        // 8, HEADER.OFFSET_PARAMS, and those of the two-byte processors at offset 9.
        McpMessageProcessor.newProcessor((byte) 10, 202)
                .addField(McpMessageProcessor.FieldType.LONG, 8, 8, "UUIDHASH64");
        McpMessageProcessor.newProcessor((byte) 14, 204)
                .addField(McpMessageProcessor.FieldType.BYTE, 8, 1, "MODELNO")
                .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "NUMGROUPIDS");
        McpMessageProcessor.newProcessor((byte) 17, 205)
                .addField(McpMessageProcessor.FieldType.BYTE, 8, 1, "MODELNO")
                .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "GROUPINDEX")
                .addField(McpMessageProcessor.FieldType.INT, 11, 2, "GROUPID");
        McpMessageProcessor.newProcessor((byte) 121, 207)
                .addField(McpMessageProcessor.FieldType.INT, 8, 2, "FWVERMAJ")
                .addField(McpMessageProcessor.FieldType.INT, 10, 2, "FWVERMIN");
        McpMessageProcessor.newProcessor((byte) -119, (byte) 5, 209)
                .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "POWERSTATE");
        McpMessageProcessor.newProcessor((byte) -118, (byte) 8, 208)
                .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "POWERSTATE")
                .addField(McpMessageProcessor.FieldType.BYTE, 10, 1, "LEVEL")
                .addField(McpMessageProcessor.FieldType.BYTE, 11, 1, "RED")
                .addField(McpMessageProcessor.FieldType.BYTE, 12, 1, "GREEN")
                .addField(McpMessageProcessor.FieldType.BYTE, 13, 1, "BLUE")
                .addField(McpMessageProcessor.FieldType.INT, 14, 2, "COLORTEMP")
                .addField(McpMessageProcessor.FieldType.BYTE, 16, 1, "SUPPORTS");
        McpMessageProcessor.newProcessor((byte) -126, (byte) 1, 211)
                .addField(McpMessageProcessor.FieldType.INT, 9, 4, "PINGAB")
                .addField(McpMessageProcessor.FieldType.BYTE, 13, 1, "PINGTTL")
                .addField(McpMessageProcessor.FieldType.BYTE, 14, 1, "PINGRSSI");
        McpMessageProcessor.newProcessor((byte) -124, (byte) 1, 212)
                .addField(McpMessageProcessor.FieldType.BOOLEAN, 9, 1, "ATTRACTATT");
        McpMessageProcessor.newProcessor((byte) -127, (byte) 2, 206)
                .addField(McpMessageProcessor.FieldType.INT, 9, 2, "RELAYENABLED")
                .addField(McpMessageProcessor.FieldType.INT, 11, 2, "BEARERENABLED")
                .addField(McpMessageProcessor.FieldType.BOOLEAN, 13, 1, "PROMISCUOUS");
    }
    
    private MCP() {
        super(true);
        
        // Starts the counter at a random 24-bit value, so the sequence does not begin at the same
        // number each time the class is loaded.
        mNextSequence.set(new SecureRandom().nextInt() & 0x00FFFFFF);
    }
        
    static MCP getInstance() {
        return mSingleInstance;
    }
        
    /* (non-Javadoc)
     * @see com.calterex.mesh.UpperProtocolLayer#getStateMachineInstance(int)
     */
    @Override
    StateMachine getStateMachineInstance(int uniqueId) {
        return new McpStateMachine(uniqueId, mLocalHandler);
    }
    
    /* (non-Javadoc)
     * @see com.calterex.mesh.UpperProtocolLayer#getUniqueTxId(com.calterex.mesh.Packet)
     */
    @Override
    int getUniqueTxId(Packet packet) {
        // Transmit falls back to the destination address and receive to the source address, so a
        // command to a device and that device's reply share one state machine.
        int id = getSpecialId(packet);
        
        if( id == 0 ) {
            id = packet.getIntField(HEADER.OFFSET_DST_ADDR, HEADER.DST_ADDR_LENGTH, true);
        }
        return id;
    }
    
    /* (non-Javadoc)
     * @see com.calterex.mesh.UpperProtocolLayer#getUniqueRxId(com.calterex.mesh.Packet)
     */
    @Override
    int getUniqueRxId(Packet packet) {
        int id = getSpecialId(packet);
        
        if( id == 0 ) {
            id = packet.getIntField(HEADER.OFFSET_SRC_ADDR, HEADER.SRC_ADDR_LENGTH, true);
        }
        return id;
    }
    
    int getNextDeviceId() {
        return mLastAddress.incrementAndGet();
    }
    
    void setNextDeviceId(int nextId) {
        mLastAddress.set(nextId - 1); // Stored one lower so that the next getNextDeviceId() returns nextId.
    }
    
    long getNextSequenceNo() {
        // Masking keeps the low 24 bits: 0x00FFFFFF + 1 gives 0x01000000, masked to 0. After the
        // int overflows it is sign-extended to long before the mask, and its low 24 bits still
        // count on without a jump.
        return (mNextSequence.incrementAndGet() & MAX_SQN);
    }
    
    byte getNextTid() {
           // Wraps from 255 back to 0.
           return (byte) (mNextTid.incrementAndGet() & 0xFF);
      }
    
    Packet makeMcpPacket(int length, byte opCode, int srcId, int dstId) {
        Packet mcpPacket = new Packet(Packet.ProtocolId.MCP, length);
        // Every call takes a new sequence number, so a packet built and never sent leaves a gap;
        // receivers allow gaps up to MAX_SQN_INCREMENT.
        mcpPacket.putField(getNextSequenceNo(), HEADER.OFFSET_SQN, HEADER.SQN_LENGTH, true);
        mcpPacket.putField(srcId, HEADER.OFFSET_SRC_ADDR, HEADER.SRC_ADDR_LENGTH, true);
        mcpPacket.putField(dstId, HEADER.OFFSET_DST_ADDR, HEADER.DST_ADDR_LENGTH, true);
        mcpPacket.putField(opCode, HEADER.OFFSET_OPCODE);
        
        return mcpPacket;
    }
    
    // Packets with opcode 10 or 5 are identified by four bytes of the UUID hash they carry
    private int getSpecialId(Packet packet) {
        int uuidHash = 0;
        
        if( packet.getByteField(HEADER.OFFSET_OPCODE) == 10 ) {
            // Reads the four bytes at offsets 12 to 15; a result of 0 makes both callers fall back
            // to the address.
            uuidHash = packet.getIntField(12, 4, false);
        } else if ( packet.getByteField(HEADER.OFFSET_OPCODE) == 5 ) {
            uuidHash = packet.getIntField(12, 4, false);
        }
        return uuidHash;
    }
    
    /** 
    * Encrypt MCP using AES in counter mode with the network key
    *
    */
    @Override
    protected byte[] encryptPacket(byte[] packet) throws CryptoFailedException {   
        byte[] key = MeshSecurity.getHmacKey("NETKEY");
        return AesCtrMcp.encryptMCP(packet, key);
    }
    
    /** 
     * Decrypt MCP using AES in counter mode with the network key
     */
    @Override
     protected void decryptPacket(byte[] packet) throws CryptoFailedException {    
        // MTL's constructor stores a network key if getHmacKey finds none.
        byte[] key = MeshSecurity.getHmacKey("NETKEY");
        byte[] decryptedPacket = AesCtrMcp.decryptMCP(packet, key);
        
        // Copies back over the caller's array so MTL can go on using it; only packet.length bytes
        // are copied.
        System.arraycopy(decryptedPacket, 0, packet, 0, packet.length);
    }

    /**
     * MTL calls this before decryptPacket, so it reads the sequence number and source address from
     * the bytes as received. A first packet from a source is always accepted and stored; later
     * ones must move forward by 1 to MAX_SQN_INCREMENT.
     */
    boolean isSqnValid(byte[] mcpPacket) {        
        boolean validSequence = true;
        
        long newSequenceNo = Utils.extractLongField(mcpPacket, HEADER.OFFSET_SQN, HEADER.SQN_LENGTH, true);
        int srcAddr = Utils.extractIntField(mcpPacket, HEADER.OFFSET_SRC_ADDR, HEADER.SRC_ADDR_LENGTH, true);
        
        // The broadcast address is never tracked, so its packets always pass this check.
        if( srcAddr != BROADCAST_ADDR ) {
            Long previousVal = mReceivedSqns.get(srcAddr);
            
            if( previousVal != null ) {
                long previousSequenceNo = previousVal;
                
                long sequenceDiff = newSequenceNo - previousSequenceNo;
                
                if( sequenceDiff < 0 ) {
                    // Handles the wrap from 0xFFFFFF to 0: previous 0xFFFFF0 and new 0x000005 give
                    // 0xFFFFFF - 0xFFFFF0 + 5 + 1 = 21, which is accepted.
                    sequenceDiff = MAX_SQN - previousSequenceNo + newSequenceNo + 1;
                }
                
                // Check for valid increase of the sequence number - disallow if the value is too large, or doesn't change.
                if( sequenceDiff > MAX_SQN_INCREMENT || sequenceDiff < 1) {
                    // A rejected number is not stored, so the next packet is still compared with
                    // the last accepted one; a repeated number gives 0 and is rejected.
                    validSequence = false;
                } else {
                    mReceivedSqns.put(srcAddr, newSequenceNo);
                    validSequence = true;
                }
            } else {
                mReceivedSqns.put(srcAddr, newSequenceNo);
            }
        }
        
        return validSequence;
    }
    
    /* (non-Javadoc)
     * @see com.calterex.mesh.UpperProtocolLayer#packetShouldBeDropped(com.calterex.mesh.Packet)
     */
    @Override
    boolean packetShouldBeDropped(Packet packet) {
        // Drop packet if it isn't a local device packet.
        return (packet.getIntField(HEADER.OFFSET_DST_ADDR, HEADER.DST_ADDR_LENGTH, true) != LOCAL_ADDR);
    }
}
