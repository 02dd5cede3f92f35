/*
 * Static helpers that join byte arrays, compare a byte range, and convert shorts and ints to and
 * from two- or four-byte arrays in either byte order.
 */
package com.tellelia.app.net;

/**
 * Byte order helpers for the frames: lengths and CRCs go on the wire low byte first.
 */
public class FormatTransfer {
	/** a followed by b; a null b counts as empty. */
	public static byte[] byteMerger(byte[] a, byte[] b) {
		if (b == null)
			b = new byte[0];
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Compares only indexes off to off+len-1; a null array, or one too short for that range, gives
	 * false rather than an exception.
	 */
	public static boolean bytesEqual(byte[] a, byte[] b, int off, int len) {
		if (a == null || b == null || a.length < off + len || b.length < off + len)
			return false;
		for (int i = off; i < off + len; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	public static byte[] getBytes(short s, boolean bigEndian) {
		return bigEndian ? toHH(s) : toLH(s);
	}

	/** Low byte first. */
	public static byte[] toLH(short n) {
		// Example: 0x1234 gives {0x34, 0x12}; the mask after the shift drops the sign-extended
		// bits of negative values.
		return new byte[] { (byte) (n & 0xff), (byte) ((n >> 8) & 0xff) };
	}

	/** High byte first. */
	public static byte[] toHH(short n) {
		return new byte[] { (byte) ((n >> 8) & 0xff), (byte) (n & 0xff) };
	}

	/**
	 * Reads b[0] as the lowest byte; each byte is masked to 0..255 so that a negative byte does
	 * not spread its sign into the higher bits.
	 */
	public static int lBytesToInt(byte[] b) {
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	public static int hBytesToInt(byte[] b) {
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	public static short hBytesToShort(byte[] b) {
		return (short) ((b[0] & 0xff) << 8 | (b[1] & 0xff));
	}
}
