/*
 * Wraps a byte array together with an optional protocol id and an RSSI. The typed getters and
 * putters work through Utils at offsets into that one array, so writes through putField change
 * what getRawData returns. Outgoing packets start zero-filled from the length constructor and are
 * filled field by field. Received packets wrap the given bytes with no protocol. Parceling writes
 * the protocol ordinal (-1 for none), the bytes and the RSSI, and reads them back in the same
 * order.
 */
package com.calterex.mesh;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A mesh packet: the raw bytes of one MCP or MASP message, the protocol it belongs to and, for a
 * received packet, the RSSI it arrived with. Field access follows Utils: the reverse flag set
 * means the field is stored least significant byte first (or, for arrays, in reverse order).
 */
final class Packet implements Parcelable {

    enum ProtocolId {
        MCP,
        MASP
    }

    /**
     * Null in packets built without a protocol, as MeshService builds received ones.
     */
    private final ProtocolId mProtocolId;
    private final byte[] mData;
    private final int mRssi;

    /**
     * Zero-filled array with RSSI 0, for packets to be built and sent.
     */
    Packet(ProtocolId protocolId, int length) {
        this(protocolId, new byte[length], 0);
    }

    Packet(ProtocolId protocolId, byte[] data, int rssi) {
        mProtocolId = protocolId;
        // The array is kept, not copied, so later changes by the caller show in the packet.
        mData = data;
        mRssi = rssi;
    }

    ProtocolId getProtocolId() {
        return mProtocolId;
    }

    byte[] getRawData() {
        return mData;
    }

    int getDataLength() {
        return mData.length;
    }

    int getRssi() {
        return mRssi;
    }

    byte getByteField(int offset) {
        // No bounds check of its own: an offset past the end throws
        // ArrayIndexOutOfBoundsException.
        return mData[offset];
    }

    int getIntField(int offset, int length, boolean reverse) {
        return Utils.extractIntField(mData, offset, length, reverse);
    }

    long getLongField(int offset, int length, boolean reverse) {
        return Utils.extractLongField(mData, offset, length, reverse);
    }

    byte[] getArrayField(int offset, int length, boolean reverse) {
        // A copy, so changing the result leaves the packet alone. Example: bytes 01 02 03 with
        // reverse set come back as 03 02 01.
        byte[] field = Arrays.copyOfRange(mData, offset, offset + length);
        if (reverse) {
            Utils.reverseBytes(field);
        }
        return field;
    }

    void putField(long value, int offset, int length, boolean reverse) {
        Utils.putField(value, mData, offset, length, reverse);
    }

    void putField(byte value, int offset) {
        mData[offset] = value;
    }

    void putField(byte[] src, int srcOffset, int dstOffset, int length, boolean reverse) {
        Utils.putArrayField(src, srcOffset, mData, dstOffset, length, reverse);
    }

    void setRawData(byte[] src, int srcOffset, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, mData, dstOffset, length);
    }

    void copyRawData(int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(mData, srcOffset, dst, dstOffset, length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // -1 stands for no protocol, since ordinals start at 0.
        out.writeInt(mProtocolId == null ? -1 : mProtocolId.ordinal());
        out.writeByteArray(mData);
        out.writeInt(mRssi);
    }

    public static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {
        @Override
        public Packet createFromParcel(Parcel in) {
            int protocol = in.readInt();
            // Arguments are evaluated left to right, so the reads follow the write order:
            // protocol, bytes, RSSI.
            return new Packet(protocol < 0 ? null : ProtocolId.values()[protocol], in.createByteArray(), in.readInt());
        }

        @Override
        public Packet[] newArray(int size) {
            return new Packet[size];
        }
    };
}
