/*
 * Holds the mesh key material in static state: a thread-safe map of named 16-byte keys built from
 * pass phrases, and one Diffie-Hellman key pair on P-192. generateDhKeys must run before the
 * public key getters or generateDhSecret, which read that pair. The shared secret feeds
 * generateEncrypted, which derives a per-label AES key and reuses AesCtrMcp's counter-mode
 * routine. All HMACs go through one HMAC-SHA-256 helper. Check values keep its last eight bytes,
 * and keys keep its first sixteen.
 */
package com.calterex.mesh;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mesh security: named 128-bit keys derived from a pass phrase, 8-byte check values (the last
 * eight bytes of HMAC-SHA-256), the P-192 Diffie-Hellman key agreement used in association and
 * the label-keyed AES-CTR that hides the device id and network key sent under the shared secret.
 */
public final class MeshSecurity {

    /**
     * Length of stored and derived AES keys, cut from the 32-byte HMAC output.
     */
    private static final int KEY_SIZE = 16;
    private static final int HMAC_SIZE = 8;
    /**
     * Byte length of a P-192 coordinate; every output is left-padded with zeros to this length.
     */
    private static final int P192_SIZE = 24;

    private static final X9ECParameters P192 = SECNamedCurves.getByName("secp192r1");
    private static final ECDomainParameters P192_DOMAIN =
            new ECDomainParameters(P192.getCurve(), P192.getG(), P192.getN(), P192.getH());

    /**
     * Storing under a name already in use replaces the earlier key.
     */
    private static final ConcurrentHashMap<String, byte[]> mKeys = new ConcurrentHashMap<String, byte[]>();
    /**
     * Volatile so a pair made on one thread is seen by others. It is null until generateDhKeys
     * runs: publicKey then throws NullPointerException, and generateDhSecret returns null.
     */
    private static volatile AsymmetricCipherKeyPair mDhKeys;

    private MeshSecurity() {
    }

    /**
     * Stores under name the first 16 bytes of HMAC-SHA-256(salt, passPhrase).
     */
    public static void storeHmacKey(String name, String passPhrase, String salt) {
        try {
            // The salt is the HMAC key and the pass phrase is the message, so the same phrase
            // gives different keys under different salts.
            byte[] key = hmac(salt.getBytes(StandardCharsets.UTF_8), passPhrase.getBytes(StandardCharsets.UTF_8));
            mKeys.put(name, Arrays.copyOf(key, KEY_SIZE));
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @throws IndexOutOfBoundsException when no key is stored under name.
     */
    public static byte[] getHmacKey(String name) {
        byte[] key = mKeys.get(name);
        if (key == null) {
            // Unchecked; calcPacketHmac catches it to turn a missing key into a null result.
            throw new IndexOutOfBoundsException("No key stored as " + name);
        }
        // The stored array itself is returned, so a caller writing into it changes the key.
        return key;
    }

    /**
     * The 8-byte check value of a message under a stored key, or null if there is no such key.
     */
    public static byte[] calcPacketHmac(String keyName, byte[] message) {
        try {
            // Example: of the 32 HMAC bytes, indexes 24 to 31 become the check value.
            return lastBytes(hmac(getHmacKey(keyName), message));
        } catch (IndexOutOfBoundsException | InvalidKeyException e) {
            return null;
        }
    }

    /**
     * The 8-byte check value of data under the first keyLength bytes of key.
     */
    public static byte[] calculateHmac(byte[] data, byte[] key, int keyLength) throws InvalidKeyException {
        // A keyLength longer than key pads the key with zero bytes; a shorter one truncates it.
        return lastBytes(hmac(Arrays.copyOf(key, keyLength), data));
    }

    public static void generateDhKeys() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        // Each call replaces the stored pair, so public coordinates handed out earlier no longer
        // match the private key.
        generator.init(new ECKeyGenerationParameters(P192_DOMAIN, new SecureRandom()));
        mDhKeys = generator.generateKeyPair();
    }

    /**
     * X coordinate of the local public key, 24 bytes, most significant first.
     */
    public static byte[] getDhkPublicX() {
        // asUnsignedByteArray left-pads, so an X with leading zero bytes still comes out as
        // exactly 24 bytes.
        return BigIntegers.asUnsignedByteArray(P192_SIZE, publicKey().getAffineXCoord().toBigInteger());
    }

    public static byte[] getDhkPublicY() {
        return BigIntegers.asUnsignedByteArray(P192_SIZE, publicKey().getAffineYCoord().toBigInteger());
    }

    /**
     * The shared secret (X coordinate of the shared point, 24 bytes) with a remote public key, or
     * null if the remote key is not a point of the curve.
     */
    public static byte[] generateDhSecret(byte[] remoteX, byte[] remoteY) {
        try {
            // Remote coordinates are read as unsigned big-endian numbers; validatePoint throws for
            // a point off the curve, and the catch turns that into null.
            ECPublicKeyParameters remote = new ECPublicKeyParameters(P192_DOMAIN.getCurve().validatePoint(
                    new BigInteger(1, remoteX), new BigInteger(1, remoteY)), P192_DOMAIN);
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(mDhKeys.getPrivate());
            // The agreement result is the shared point's X coordinate as a BigInteger, padded back
            // to 24 bytes.
            return BigIntegers.asUnsignedByteArray(P192_SIZE, agreement.calculateAgreement(remote));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Encrypts (or decrypts) data with AES-CTR under the first 16 bytes of
     * HMAC-SHA-256(sharedSecret, label), counter starting at zero.
     */
    public static byte[] generateEncrypted(byte[] data, byte[] sharedSecret, String label) throws InvalidKeyException {
        // The label is the HMAC message, so different labels give unrelated keys for the same
        // secret.
        byte[] key = Arrays.copyOf(hmac(sharedSecret, label.getBytes(StandardCharsets.UTF_8)), KEY_SIZE);
        try {
            // Zero counter and offset 0 transform the whole of data, so running it again on the
            // result restores the input.
            return AesCtrMcp.aesCtr(key, new byte[16], data, 0);
        } catch (InvalidKeyException e) {
            // Key problems are rethrown as the declared checked exception; any other failure means
            // the platform lacks AES-CTR, and becomes unchecked.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 31-bit hash of a 16-byte UUID: the first four bytes of its SHA-256, most significant first,
     * top bit cleared. With reverse set the hash comes byte-swapped.
     */
    public static int hashUUID(byte[] uuid, boolean reverse) {
        int hash;
        try {
            // Example: digest bytes 9A 12 34 56 give 0x9A123456, masked to 0x1A123456; with
            // reverse set the result is 0x5634121A.
            hash = Utils.extractIntField(MessageDigest.getInstance("SHA-256").digest(uuid), 0, 4, false) & 0x7FFFFFFF;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return reverse ? Integer.reverseBytes(hash) : hash;
    }

    private static org.bouncycastle.math.ec.ECPoint publicKey() {
        // normalize converts to affine coordinates, which the affine X and Y getters need.
        return ((ECPublicKeyParameters) mDhKeys.getPublic()).getQ().normalize();
    }

    private static byte[] hmac(byte[] key, byte[] data) throws InvalidKeyException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] lastBytes(byte[] hmac) {
        // Copies the final eight bytes; the input must be at least eight bytes long.
        return Arrays.copyOfRange(hmac, hmac.length - HMAC_SIZE, hmac.length);
    }
}
