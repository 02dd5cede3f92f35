/*
 * Encrypts and decrypts MCP packets with one routine, because counter mode is its own inverse.
 * crypt copies the clear sequence and source bytes into a 16-byte counter block. aesCtr then runs
 * every later byte of the packet through AES-CTR into a copy. Cipher failures are rethrown as
 * CryptoFailedException with the cause's text.
 */
package com.calterex.mesh;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in counter mode for MCP packets. The sequence number and source address (bytes 0-4)
 * stay in clear, since MTL checks the sequence before decrypting; they make up the per-packet
 * part of the counter block: 8-byte network IV (zero) | SQN (3) | SRC (2) | 0 | block counter (2).
 */
public final class AesCtrMcp {

    /**
     * Number of leading bytes left in clear, and also the number of bytes copied into the counter
     * block.
     */
    private static final int CLEAR_LENGTH = MCP.HEADER.SQN_LENGTH + MCP.HEADER.SRC_ADDR_LENGTH;
    /**
     * Position in the counter block where the clear header goes; the eight bytes before it stay
     * zero.
     */
    private static final int NONCE_OFFSET = 8;

    public static byte[] encryptMCP(byte[] packet, byte[] key) throws CryptoFailedException {
        return crypt(packet, key);
    }

    public static byte[] decryptMCP(byte[] packet, byte[] key) throws CryptoFailedException {
        return crypt(packet, key);
    }

    private static byte[] crypt(byte[] packet, byte[] key) throws CryptoFailedException {
        if (packet.length < CLEAR_LENGTH) {
            throw new CryptoFailedException("MCP packet too short (length= " + packet.length + ")");
        }
        // Only the copied header varies from packet to packet, so two packets with the same
        // sequence and source get the same keystream. The trailing zero bytes count blocks from
        // zero.
        byte[] counter = new byte[16];
        System.arraycopy(packet, 0, counter, NONCE_OFFSET, CLEAR_LENGTH);
        try {
            return aesCtr(key, counter, packet, CLEAR_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new CryptoFailedException(e.toString());
        }
    }

    /**
     * Returns a copy of data with the bytes from offset on run through AES-CTR (both directions).
     */
    static byte[] aesCtr(byte[] key, byte[] counter, byte[] data, int offset) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
        // The clone carries the clear header into the output, since doFinal writes only from
        // offset on; the input array is left untouched.
        byte[] out = data.clone();
        cipher.doFinal(data, offset, data.length - offset, out, offset);
        return out;
    }
}
