/* Stands in for com.tutk.IOTC.Packet of the TUTK IP-camera SDK: little-endian int helpers. */
package com.tutk.IOTC;

public class Packet {
	public static int byteArrayToInt_Little(byte[] b, int offset) {
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
	}

	static void intToByteArray_Little(int v, byte[] b, int offset) {
		for (int i = 0; i < 4; i++) {
			b[offset + i] = (byte) (v >> (8 * i));
		}
	}
}
