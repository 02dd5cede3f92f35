/*
 * Stands in for com.encoder.util.EncG726, the native audio encoder of the IP-camera SDK: 16-bit
 * little-endian PCM to G.711 mu-law, which com.decoder.util.DecG726 and the stand-in camera read.
 */
package com.encoder.util;

public class EncG726 {
	private static int states;

	/** G.711 needs no coder state; this only hands out a state number. */
	public static int g726_enc_state_create(byte law, byte format) {
		return ++states;
	}

	/** Encodes len bytes of PCM (len / 2 samples) and returns the encoded byte count. */
	public static int g711_encode(byte[] out, byte[] pcm, int len, int flag) {
		for (int i = 0; i < len / 2; i++) {
			int s = (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
			int sign = 0;
			if (s < 0) {
				sign = 0x80;
				s = -s;
			}
			s = Math.min(s, 32635) + 0x84;
			int exp = 7;
			for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) {
				exp--;
			}
			out[i] = (byte) ~(sign | exp << 4 | (s >> (exp + 3)) & 0x0f);
		}
		return len / 2;
	}
}
