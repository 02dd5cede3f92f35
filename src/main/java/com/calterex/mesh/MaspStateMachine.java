/*
 * Runs the initiating side of a MASP association with one remote device. Each state accepts one
 * response opcode, and its action builds the next request. After an association response picks a
 * P-192 algorithm, the two sides swap public keys in 8-byte parts. The local side then commits to
 * an HMAC confirmation, swaps randoms, checks the remote confirmation, and sends an encrypted
 * device id and then an encrypted network key in parts. The fields are the state that these
 * actions share, so the actions must run in that order. Progress, success and failure reach the
 * client handler as Messages.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * Each action returns the packet to send next, or null when nothing is to be sent. A failure in
 * any action goes through cancelAssociation.
 */
final class MaspStateMachine extends StateMachine{
    private static final String TAG = "Mesh:MaspStateMachine";



    // AES encrypted random values are always 8 bytes long.
    private static final byte RANDOM_SIZE = 8;

    //AES authentication codes (hashed with provided random) are always 8 bytes long.
    private static final byte AUTH_SIZE = 8;

    /**
     * Shared by all instances; it is used only to fill mLocalRandom.
     */
    private static final SecureRandom randomGenerator = new SecureRandom();

    // Number of communication packet parts needed to transfer public key for various diffie-hellman algorithms.
    private static final byte P192_PARTS = 6;
    /**
     * Set only on the algorithm 3 path, which cancels before any key part is sent.
     */
    private static final byte P256_PARTS = 8;
    /**
     * The encrypted network key is sent as this many KEY_LENGTH slices. KeyAckAction finishes once
     * mPartOf reaches this count.
     */
    private static final int NETWORK_KEY_PARTS = 2;

    /**
     * Filled only when the last remote key part arrives. It keys the local HMAC, and the random
     * request reveals it only after the remote confirmation has been received.
     */
    private byte[] mLocalRandom = new byte[RANDOM_SIZE];
    private byte[] mLocalConfirmation;
    private byte[] mRemoteConfirmation;
    /**
     * Looked up by remote hash in AssociationRspAction. Both confirmation formats append it as 8
     * bytes. The non-RC1 format also writes a flag byte that is 0 when the code is 0.
     */
    private long mAuthCode = 0L;

    /**
     * Raw hash bytes from the association response, copied into the header of each later request.
     */
    private byte[] mRemoteUuidHash31 = null;

    // This points to the position in mLocalPubKey192 extended to handle sending of both X and Y coordinates
    private int mLocalPubKeyOffset = 0;

    // This stores remote public key position so we know where to save new part of key.
    private int mRemotePubKeyIndex = 0;

    // Numbers of packet parts to send so we know when we should stop sending, this depends on the algorithm used.
    private byte mNumPubKeyParts = 0;

    // Index variables to determine the DH algorithm used
    private byte mSelectedAlgorithm;

    /**
     * Local key laid out as Y in bytes 0..23, then X in bytes 24..47. Six 8-byte parts cover it.
     */
    private byte[] mLocalPubKey192 = new byte[48];
    /**
     * Remote parts 0..2 fill Y and parts 3..5 fill X, which matches the Y-then-X order of the
     * local key.
     */
    private byte[] mRemotePubKey192X = new byte[24];
    private byte[] mRemotePubKey192Y = new byte[24];

    // for a P192 key: issued 0,1,2,3,4,5
    // for a P256 key: issued 0,1,2,3,4,5,6,7
    private byte  mPartOf  = 0;

    /**
     * Derived from the complete remote key. It keys the encryption of both mEncryptedDeviceId and
     * mEncryptedNetworkKey.
     */
    private byte[] mSharedSecret;
    private byte[] mEncryptedDeviceId;
    private byte[] mEncryptedNetworkKey;
    private int mDeviceId;

    /**
     * True when the response offered algorithm 0. It selects the shorter confirmation layout (key
     * plus auth code) in both HMAC calculations.
     */
    private boolean mRC1Association = false;


    private final StateAction mDeviceIdReceivedAction = new DeviceIdReceivedAction();
    private final StateAction mAssociationRspAction =  new AssociationRspAction();
    private final StateAction mPubKeyRspAction =  new PubKeyRspAction();
    private final StateAction mConfirmRspAction =  new ConfirmRspAction();
    private final StateAction mRandomRspAction =  new RandomRspAction();
    private final StateAction mIdAckAction =  new IdAckAction();
    private final StateAction mKeyAckAction =  new KeyAckAction();

    static final int STATE_IDLE = 2;
    static final int  STATE_ASSOC_REQUEST_SENT = 3;
    static final int  STATE_PUB_KEY_REQUEST_SENT = 4;
    static final int  STATE_CONFIRM_REQUEST_SENT = 5;
    static final int  STATE_RANDOM_REQUEST_SENT = 6;
    static final int  STATE_ID_DIST_SENT =7;
    static final int  STATE_KEY_DISTRIBUTE_SENT = 8;

    /**
     * Denominator for the progress percentage; the steps reported run from 1 to 11.
     */
    private final int NUM_ASSOCIATION_STATES = 12;

    /**
     * Each state is given an action for exactly one opcode.
     */
    MaspStateMachine(int deviceId, Handler clientHandler) {
        super(STATE_IDLE, deviceId, clientHandler);
        newTransactionState(STATE_IDLE, "MASP:IDLE" ).addActionForEvent(MASP.DEVICE_ID.OPCODE, mDeviceIdReceivedAction);
        newTransactionState(STATE_ASSOC_REQUEST_SENT, "MASP:STATE_ASSOC_REQUEST_SENT" ).addActionForEvent(MASP.ASSOCIATION_RESPONSE.OPCODE, mAssociationRspAction);
        newTransactionState(STATE_PUB_KEY_REQUEST_SENT, "MASP:STATE_PUB_KEY_REQUEST_SENT" ).addActionForEvent(MASP.PUBLIC_KEY_RESPONSE.OPCODE, mPubKeyRspAction);
        newTransactionState(STATE_CONFIRM_REQUEST_SENT, "MASP:STATE_CONFIRM_REQUEST_SENT" ).addActionForEvent(MASP.CONFIRM_RESPONSE.OPCODE, mConfirmRspAction);
        newTransactionState(STATE_RANDOM_REQUEST_SENT, "MASP:STATE_RANDOM_REQUEST_SENT" ).addActionForEvent(MASP.RANDOM_RESPONSE.OPCODE, mRandomRspAction);
        newTransactionState(STATE_ID_DIST_SENT, "MASP:WAIT_ID_DIST_ACK" ).addActionForEvent(MASP.ID_ACK.OPCODE, mIdAckAction);
        newTransactionState(STATE_KEY_DISTRIBUTE_SENT, "MASP:STATE_KEY_DISTRIBUTE_SENT" ).addActionForEvent(MASP.KEY_ACK.OPCODE, mKeyAckAction);
    }

    @Override
    protected int getEvent(Packet packet) {
        // The opcode byte is the event that picks the current state's action.
        return packet.getByteField(MASP.HEADER.OFFSET_OPCODE);
    }

    /**
     * Sends the next slice of mLocalPubKey192 and advances both counters. For example, mPartOf 3
     * sends from offset 24, the first X byte, and leaves the offset at 32.
     */
    private Packet makePubKeyPacket(){
        final Packet pubRequestPacket = new Packet(Packet.ProtocolId.MASP, MASP.PUBLIC_KEY_REQUEST.LENGTH);

        pubRequestPacket.putField(MASP.PUBLIC_KEY_REQUEST.OPCODE, MASP.HEADER.OFFSET_OPCODE);
        pubRequestPacket.putField(mRemoteUuidHash31, 0, MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
        pubRequestPacket.putField(mPartOf, MASP.PUBLIC_KEY_REQUEST.OFFSET_PARTOF);
        pubRequestPacket.setRawData(mLocalPubKey192,  mLocalPubKeyOffset, MASP.PUBLIC_KEY_REQUEST.OFFSET_PUBLIC_KEY_PART, MASP.PUBLIC_KEY_REQUEST.PUBLIC_KEY_PART_LENGTH);
        // Each new packet starts with sequence number 0; modifyPacketForResend raises it on each
        // retry.
        pubRequestPacket.putField((byte) 0, MASP.PUBLIC_KEY_REQUEST.OFFSET_MSN);
        mPartOf++;
        mLocalPubKeyOffset = mLocalPubKeyOffset + 8;
        return pubRequestPacket;
    }

    private Packet makeNetKeyPacket() {
        final Packet keyDistPacket = new Packet(Packet.ProtocolId.MASP, MASP.KEY_DISTRIBUTION.LENGTH);

        keyDistPacket.putField(MASP.KEY_DISTRIBUTION.OPCODE, MASP.HEADER.OFFSET_OPCODE);
        keyDistPacket.putField(mRemoteUuidHash31, 0, MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
        keyDistPacket.putField(mPartOf, MASP.KEY_DISTRIBUTION.OFFSET_PARTOF);
        // The slice starts at mPartOf * KEY_LENGTH, so parts 0 and 1 carry consecutive slices of
        // the encrypted key.
        keyDistPacket.putField(mEncryptedNetworkKey, mPartOf * MASP.KEY_DISTRIBUTION.KEY_LENGTH, MASP.KEY_DISTRIBUTION.OFFSET_KEY, MASP.KEY_DISTRIBUTION.KEY_LENGTH, false);
        keyDistPacket.putField((byte) 0, MASP.KEY_DISTRIBUTION.OFFSET_MSN);

        // Reported as progress steps 10 and 11 for the two parts.
        notifyAssociationProgress(mPartOf + 10, "Sending encrypted network key part " + (mPartOf + 1) + "/2");
        ++mPartOf;

        return keyDistPacket;
    }

    private class DeviceIdReceivedAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle bundle) {
            int uuidHash31;
            int rssi;
            long mostSigBits;
            long leastSigBits;
            byte[] discoveredUuidBytes;
            byte[] discoveredHashUuidBytes;

            // The same UUID bytes are read twice with different flags. The first copy is hashed,
            // and the second builds the UUID reported to the client.
            discoveredUuidBytes = packet.getArrayField(MASP.DEVICE_ID.OFFSET_UUID, MASP.DEVICE_ID.UUID_LENGTH, false);
            discoveredHashUuidBytes = packet.getArrayField(MASP.DEVICE_ID.OFFSET_UUID, MASP.DEVICE_ID.UUID_LENGTH, true);
            uuidHash31 = MeshSecurity.hashUUID(discoveredUuidBytes, false);
            mostSigBits = Utils.extractLongField(discoveredHashUuidBytes, 0, 8, false);
            leastSigBits = Utils.extractLongField(discoveredHashUuidBytes, 8, 8, false);
            final ParcelUuid challengeUUID = new ParcelUuid(new UUID(mostSigBits, leastSigBits));


            // A device id needs no reply, so the transaction ends before the client is told.
            // Returning null sends nothing.
            transactionComplete();

            // And finally, send a message to the client handler.
            rssi = packet.getRssi();
            final Bundle messageBundle = new Bundle();
            // Message code 100 carries the UUID, its hash and the RSSI of the packet.
            final Message msg = Message.obtain(getClientHandler(), 100);

            messageBundle.putParcelable("UUID", challengeUUID);
            messageBundle.putInt("UUIDHASH31", uuidHash31);
            messageBundle.putInt("RSSI", rssi);
            msg.setData(messageBundle);
            msg.sendToTarget();


            return null;
        }
    }

    @Override
    protected void modifyPacketForResend(Packet packet) {
        // Finds where this opcode keeps its sequence number and increments that byte in place, so
        // a resent packet differs from the earlier copy. A byte at 127 wraps to -128.
        int messageSeqNumOffset = 0;
        byte messageSeqNumber;
        // The position of the message sequence number depends on the packet type.
        switch (packet.getByteField(MASP.HEADER.OFFSET_OPCODE)) {
            case MASP.DEVICE_INQUIRY.OPCODE:
                messageSeqNumOffset = MASP.DEVICE_INQUIRY.OFFSET_MSN;
                break;
            case MASP.ASSOCIATION_REQUEST.OPCODE:
                messageSeqNumOffset = MASP.ASSOCIATION_REQUEST.OFFSET_MSN;
                break;
            case MASP.PUBLIC_KEY_REQUEST.OPCODE:
                messageSeqNumOffset = MASP.PUBLIC_KEY_REQUEST.OFFSET_MSN;
                break;
            case MASP.CONFIRM_REQUEST.OPCODE:
                messageSeqNumOffset = MASP.CONFIRM_REQUEST.OFFSET_MSN;
                break;
            case MASP.RANDOM_REQUEST.OPCODE:
                messageSeqNumOffset = MASP.RANDOM_REQUEST.OFFSET_MSN;
                break;
            case MASP.ID_DISTRIBUTION.OPCODE:
                messageSeqNumOffset = MASP.ID_DISTRIBUTION.OFFSET_MSN;
                break;
            case MASP.KEY_DISTRIBUTION.OPCODE:
                messageSeqNumOffset = MASP.KEY_DISTRIBUTION.OFFSET_MSN;
                break;
            default:
                break;
        }
        messageSeqNumber = packet.getByteField(messageSeqNumOffset);
        messageSeqNumber++;
        packet.putField(messageSeqNumber, messageSeqNumOffset);
    }

    @Override
    protected void onTransactionTimeout() {
        // Need to remove auth code since we won't do association with this device anymore.
        // The machine's id is the hash bytes of this device's packets read most significant byte
        // first, and the auth code is kept under them read least significant first. The id is
        // known even when no association response has arrived.
        int hash = Integer.reverseBytes(getDeviceId());
        MASP.getInstance().removeAuthCode(hash);

        // And finally, send a message to the client handler.
        final Message msg = Message.obtain(getClientHandler(), 102);
        // Message code 102 has no bundle. cancelAssociation reuses this same notice for every
        // failure.
        msg.sendToTarget();
    }

    /**
     * Shared failure path: it removes the auth code, sends the timeout notice and ends the
     * transaction. Every caller then returns null, so no packet goes out.
     */
    private void cancelAssociation() {
        onTransactionTimeout();
        transactionComplete();
    }

    private void notifyAssociationProgress(int step, String msg) {
        // Integer division truncates. Step 8 gives 800 / 12 = 66, and step 11 gives 1100 / 12 =
        // 91.
        int progress = (int) Math.ceil((step * 100 / NUM_ASSOCIATION_STATES));
        final Bundle messageBundle = new Bundle();
        final Message msgAu = Message.obtain(getClientHandler(), 217);

        messageBundle.putInt("PROGRESSINFO", progress);
        messageBundle.putString("PROGRESSMESSAGE", msg);

        msgAu.setData(messageBundle);
        msgAu.sendToTarget();
    }

    private class AssociationRspAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle bundle) {
            notifyAssociationProgress(1, "Got association response");
            // Kept as raw bytes for later headers. The same bytes, read as an int with the true
            // flag, key the auth-code lookup.
            mRemoteUuidHash31 = packet.getArrayField(MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
            int remoteAddress = packet.getIntField(MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, true);

            mAuthCode = MASP.getInstance().getAuthCode(remoteAddress);

            byte algorithm = packet.getByteField(MASP.ASSOCIATION_RESPONSE.OFFSET_ALGORITHM);

            Packet pubRequestPacket = null;
            // Algorithm 3 is recognised but cancelled. Algorithms 0 and 1 both use P-192, and 0
            // also selects the RC1 layouts. Any other value cancels.
            if (algorithm == 3) {
                mNumPubKeyParts = P256_PARTS;
                mSelectedAlgorithm = 3;
                cancelAssociation();
                return pubRequestPacket;
            } else if (algorithm == 0 || algorithm == 1) {
                mSelectedAlgorithm = 1;
                mNumPubKeyParts = P192_PARTS;

                if (algorithm == 0) {
                    mRC1Association = true;
                }
                else {
                    mRC1Association = false;
                }

                // Y is placed first. The remote key is rebuilt in the same order because both
                // confirmation layouts put Y before X.
                System.arraycopy(MeshSecurity.getDhkPublicY(), 0, mLocalPubKey192, 0, 24);
                System.arraycopy(MeshSecurity.getDhkPublicX(), 0, mLocalPubKey192, 24, 24);

                // Reset so that the first part sent is part 0 from offset 0 and the first reply
                // expected is part 0.
                mPartOf = 0;
                // This points to the position in mLocalPubKey192 extended to handle sending of both X and Y coordinates
                mLocalPubKeyOffset = 0;

                // This stores remote public key position so we know where to save new part of the key.
                mRemotePubKeyIndex = 0;

                // State is set before the packet is built, so the reply to part 0 goes to
                // PubKeyRspAction.
                setState(STATE_PUB_KEY_REQUEST_SENT);
                pubRequestPacket = makePubKeyPacket();
            }
            else {
                cancelAssociation();
            }
            return pubRequestPacket;
        }
    }


    private class ConfirmRspAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle bundle) {
            notifyAssociationProgress(8, "Got confirm rsp");
            // Stored until RandomRspAction can check it against the remote random. The local
            // random is revealed only after this commitment has arrived.
            mRemoteConfirmation = packet.getArrayField(MASP.CONFIRM_RESPONSE.OFFSET_CONFIRMATION, MASP.CONFIRM_RESPONSE.CONFIRMATION_LENGTH, false);

            Packet randRequestPacket = new Packet(Packet.ProtocolId.MASP, MASP.RANDOM_REQUEST.LENGTH);
            randRequestPacket.putField(MASP.RANDOM_REQUEST.OPCODE, MASP.HEADER.OFFSET_OPCODE);
            randRequestPacket.putField(mRemoteUuidHash31, 0, MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
            randRequestPacket.putField(mLocalRandom, 0, MASP.RANDOM_REQUEST.OFFSET_RESPONSE, MASP.RANDOM_REQUEST.RESPONSE_LENGTH, false);
            randRequestPacket.putField((byte) 0, MASP.RANDOM_REQUEST.OFFSET_MSN);

            setState(STATE_RANDOM_REQUEST_SENT);
            return randRequestPacket;
        }
    }

    private class PubKeyRspAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle bundle) {
            byte recvPartOf = packet.getByteField(MASP.PUBLIC_KEY_RESPONSE.OFFSET_PARTOF);
            // calculate what we should expect to receive
            byte expectedPartOf = (byte) (mRemotePubKeyIndex / 8);
            Packet confirmRequestPacket = null;
            // A repeated or out-of-order part is dropped with no reply, and the counters do not
            // advance.
            if (recvPartOf != expectedPartOf) {
                return confirmRequestPacket;
            }
            // Save data from this part of the public key
            if (mRemotePubKeyIndex < 24) {
                packet.copyRawData(MASP.PUBLIC_KEY_RESPONSE.OFFSET_PUBLIC_KEY_PART, mRemotePubKey192Y, mRemotePubKeyIndex, MASP.PUBLIC_KEY_RESPONSE.PUBLIC_KEY_PART_LENGTH);
            }
            else {
                packet.copyRawData(MASP.PUBLIC_KEY_RESPONSE.OFFSET_PUBLIC_KEY_PART, mRemotePubKey192X, mRemotePubKeyIndex - 24, MASP.PUBLIC_KEY_RESPONSE.PUBLIC_KEY_PART_LENGTH);
            }

            mRemotePubKeyIndex = mRemotePubKeyIndex + 8;
            // Reported as progress steps 2 to 7 for parts 0 to 5.
            notifyAssociationProgress(recvPartOf + 2, "Public key response received (" + (recvPartOf + 1) + "/" + mNumPubKeyParts + ")");
            //
            //  If we have received the last of the 6 or 8 parts we can generate the shared key
            //  and build the confirmation request
            //
            if (recvPartOf == (byte) (mNumPubKeyParts - 1)) {
                mSharedSecret = MeshSecurity.generateDhSecret(mRemotePubKey192X, mRemotePubKey192Y);

                if (mSharedSecret == null) {
                    cancelAssociation();
                    return confirmRequestPacket;
                }

                // The id is stored low byte first, so 0x0102 becomes {0x02, 0x01} before
                // encryption.
                mDeviceId = MCP.getInstance().getNextDeviceId();
                byte[] idBytes = new byte[2];
                idBytes[1] = (byte)((mDeviceId >> 8) & 0xFF);
                idBytes[0] = (byte)(mDeviceId & 0xFF);

                try {
                    mEncryptedDeviceId = MeshSecurity.generateEncrypted(idBytes, mSharedSecret, "DeviceID");
                } catch (InvalidKeyException e) {
                    Log.e(TAG, "Invalid key when generating encrypted device id.");
                    cancelAssociation();
                    return confirmRequestPacket;
                }

                try {
                    mEncryptedNetworkKey = MeshSecurity.generateEncrypted(MeshSecurity.getHmacKey("NETKEY"), mSharedSecret, "NetworkKey");
                } catch (InvalidKeyException e) {
                    Log.e(TAG, "Invalid key when generating encrypted network key.");
                    cancelAssociation();
                    return confirmRequestPacket;
                }

                // A fresh random for each association, drawn only after both encryptions have
                // succeeded.
                randomGenerator.nextBytes(mLocalRandom);

                // Build the data the local confirmation value is calculated over
                int formattedDataSize;
                int confirmFormatOffset = 0;
                byte[] formattedData;
                // The RC1 layout is 48 key bytes plus 8 auth bytes, giving 56. The other layout is
                // the supported algorithms, the selected algorithm, an auth flag, the key and the
                // auth code; with N algorithms that is N + 58 bytes.
                if (mRC1Association) {
                    formattedDataSize = mLocalPubKey192.length;
                    formattedDataSize += AUTH_SIZE;

                    formattedData = new byte[formattedDataSize];

                    int dataOffset = 0;
                    Utils.putArrayField(mLocalPubKey192, 0, formattedData, dataOffset, mLocalPubKey192.length, false);
                    dataOffset += mLocalPubKey192.length;

                    Utils.putField(mAuthCode, formattedData, dataOffset, AUTH_SIZE, true);
                }
                else {
                    formattedDataSize = MASP.SUPPORTED_ALGORITHMS.length;
                    // selected algorithm
                    formattedDataSize += 1;
                    // auth code indication
                    formattedDataSize += 1;
                    formattedDataSize += mLocalPubKey192.length;
                    formattedDataSize += AUTH_SIZE;

                    formattedData = new byte[formattedDataSize];

                    int dataOffset = 0;
                    Utils.putArrayField(MASP.SUPPORTED_ALGORITHMS, 0, formattedData, dataOffset, MASP.SUPPORTED_ALGORITHMS.length, true);
                    dataOffset += MASP.SUPPORTED_ALGORITHMS.length;
                    formattedData[dataOffset] = mSelectedAlgorithm;
                    dataOffset++;
                    // The flag is 1 whenever the lookup found a nonzero code.
                    if (mAuthCode == 0) {
                        formattedData[dataOffset] = 0;
                    }
                    else {
                        formattedData[dataOffset] = 1;
                    }
                    dataOffset++;
                    Utils.putArrayField(mLocalPubKey192, 0, formattedData, dataOffset, mLocalPubKey192.length, false);
                    dataOffset += mLocalPubKey192.length;
                    Utils.putField(mAuthCode, formattedData, dataOffset, AUTH_SIZE, true);
                }

                try {
                    // HMAC over the layout, keyed with the local random. The remote side can check
                    // it only after the random request.
                    mLocalConfirmation = MeshSecurity.calculateHmac(formattedData,
                            mLocalRandom,
                            mLocalRandom.length);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, "Invalid key when generating local confirmation value.");
                    cancelAssociation();
                    return confirmRequestPacket;
                }

                confirmRequestPacket = new Packet(Packet.ProtocolId.MASP, MASP.CONFIRM_REQUEST.LENGTH);
                confirmRequestPacket.putField(MASP.CONFIRM_REQUEST.OPCODE, MASP.HEADER.OFFSET_OPCODE);
                confirmRequestPacket.putField(mRemoteUuidHash31, 0, MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
                confirmRequestPacket.putField((byte) 0, MASP.CONFIRM_REQUEST.OFFSET_MSN);
                confirmRequestPacket.putField(mLocalConfirmation, 0, MASP.CONFIRM_REQUEST.OFFSET_CONFIRMATION, MASP.CONFIRM_REQUEST.CONFIRMATION_LENGTH, false);

                setState(STATE_CONFIRM_REQUEST_SENT);
            }
            else {
                // The remote key is still incomplete, so the next local part is sent; local and
                // remote parts alternate one for one.
                setState(STATE_PUB_KEY_REQUEST_SENT);
                confirmRequestPacket = makePubKeyPacket();
            }
            return confirmRequestPacket;
        }
    }


    private class RandomRspAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle bundle) {
            byte[] formattedData;
            // Builds the same layout as the local confirmation, but over the remote key, because
            // that is what the remote confirmation is checked against.
            if (mRC1Association) {
                int formattedDataSize = mRemotePubKey192X.length + mRemotePubKey192Y.length;

                formattedDataSize += AUTH_SIZE;

                formattedData = new byte[formattedDataSize];

                int dataOffset = 0;
                Utils.putArrayField(mRemotePubKey192Y, 0, formattedData, dataOffset, mRemotePubKey192Y.length, false);
                dataOffset += mRemotePubKey192Y.length;
                Utils.putArrayField(mRemotePubKey192X, 0, formattedData, dataOffset, mRemotePubKey192X.length, false);
                dataOffset += mRemotePubKey192X.length;

                // The RC1 data is 56 bytes here, so the auth code lands at offset 48, right after
                // the key.
                Utils.putField(mAuthCode, formattedData, formattedData.length - 8, AUTH_SIZE, true);
            }
            else {
                int formattedDataSize = MASP.SUPPORTED_ALGORITHMS.length;
                // selected algorithm
                formattedDataSize += 1;
                // auth code indication
                formattedDataSize += 1;
                formattedDataSize += mRemotePubKey192X.length;
                formattedDataSize += mRemotePubKey192Y.length;
                formattedDataSize += AUTH_SIZE;

                formattedData = new byte[formattedDataSize];

                int dataOffset = 0;
                Utils.putArrayField(MASP.SUPPORTED_ALGORITHMS, 0, formattedData, dataOffset, MASP.SUPPORTED_ALGORITHMS.length, true);
                dataOffset += MASP.SUPPORTED_ALGORITHMS.length;
                formattedData[dataOffset] = mSelectedAlgorithm;
                dataOffset++;
                if (mAuthCode == 0) {
                    formattedData[dataOffset] = 0;
                }
                else {
                    formattedData[dataOffset] = 1;
                }
                dataOffset++;
                Utils.putArrayField(mRemotePubKey192Y, 0, formattedData, dataOffset, mRemotePubKey192Y.length, false);
                dataOffset += mRemotePubKey192Y.length;
                Utils.putArrayField(mRemotePubKey192X, 0, formattedData, dataOffset, mRemotePubKey192X.length, false);
                dataOffset += mRemotePubKey192X.length;

                Utils.putField(mAuthCode, formattedData, dataOffset, AUTH_SIZE, true);
            }

            // The remote random is the HMAC key, the mirror of how mLocalRandom keyed the local
            // confirmation.
            byte[] remoteRandom = packet.getArrayField(MASP.RANDOM_RESPONSE.OFFSET_RESPONSE, MASP.RANDOM_RESPONSE.RESPONSE_LENGTH, false);

            byte[] calculatedHmac;
            try {
                calculatedHmac = MeshSecurity.calculateHmac(formattedData,
                        remoteRandom,
                        remoteRandom.length);
            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key when generating remote confirmation.");
                cancelAssociation();
                return null;
            }

            Packet idDistPacket = null;
            // Only a matching HMAC lets the encrypted device id go out; a mismatch cancels the
            // association.
            if (Arrays.equals(mRemoteConfirmation, calculatedHmac)) {
                idDistPacket = new Packet(Packet.ProtocolId.MASP, MASP.ID_DISTRIBUTION.LENGTH);
                idDistPacket.putField(MASP.ID_DISTRIBUTION.OPCODE, MASP.HEADER.OFFSET_OPCODE);
                idDistPacket.putField(mRemoteUuidHash31, 0, MASP.HEADER.OFFSET_UUID_HASH, MASP.HEADER.UUID_HASH_LENGTH, false);
                idDistPacket.putField(mEncryptedDeviceId, 0, MASP.ID_DISTRIBUTION.OFFSET_ENC_DEVICE_ID, MASP.ID_DISTRIBUTION.ENC_DEVICE_ID_LENGTH, false);
                idDistPacket.putField((byte) 0, MASP.ID_DISTRIBUTION.OFFSET_MSN);

                // Reported as progress step 9 of the association.
                notifyAssociationProgress(9, "Sending encrypted device id");
                setState(STATE_ID_DIST_SENT);
            } else {
                // Need to remove auth code since we didn't do
                // association with this device.
                cancelAssociation();
            }
            return idDistPacket;
        }
    }

    private class IdAckAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle bundle) {
            // mPartOf is reset so that the network key is sent from part 0.
            mPartOf = 0;
            setState(STATE_KEY_DISTRIBUTE_SENT);

            return makeNetKeyPacket();
        }
    }



    private class KeyAckAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle bundle) {
            Packet nextKeyDistribute = null;
            // Check to make sure we are acking the correct message
            if (packet.getByteField(MASP.KEY_ACK.OFFSET_PARTOF) != (mPartOf - 1)) {
                return nextKeyDistribute;
            }

            // Test for additional parts required?
            if (mPartOf == NETWORK_KEY_PARTS) {
                // Need to remove auth code since we won't do association with this device anymore.
                int hash = Utils.extractIntField(mRemoteUuidHash31, 0, 4, true);
                // The hash is read with the true flag, giving the same key that was used for the
                // lookup in AssociationRspAction.
                MASP.getInstance().removeAuthCode(hash);

                // reset the state machine back to idle.
                transactionComplete();

                final Bundle messageBundle = new Bundle();
                // Message code 101 reports success with the hash and the assigned device id.
                final Message msg = Message.obtain(getClientHandler(), 101);
                messageBundle.putInt("UUIDHASH31", hash);
                messageBundle.putInt("DEVICEID", mDeviceId);
                msg.setData(messageBundle);
                msg.sendToTarget();
            }
            // yes - send the next packet
            else {
                // Stays in this state to wait for the ack of the next part.
                setState(STATE_KEY_DISTRIBUTE_SENT);

                nextKeyDistribute = makeNetKeyPacket();
            }
            return nextKeyDistribute;
        }
    }
}
