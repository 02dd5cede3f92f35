/*
 * Stands in for com.decoder.util.DecG726, the native audio decoder of the IP-camera SDK: G.711
 * mu-law to 16-bit little-endian PCM, the form the stand-in camera (com.tutk.IOTC.AVAPIs) and
 * com.encoder.util.EncG726 produce.
 */
package com.decoder.util;

public class DecG726 {
	/** Decodes inLen bytes into 2 * inLen bytes of PCM and returns that count. */
	public static int g711_decode(byte[] outPcm, byte[] in, int inLen, int flag) {
		for (int i = 0; i < inLen; i++) {
			int u = ~in[i] & 0xff;
			int s = ((((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
			if ((u & 0x80) != 0) {
				s = -s;
			}
			outPcm[2 * i] = (byte) s;
			outPcm[2 * i + 1] = (byte) (s >> 8);
		}
		return 2 * inLen;
	}
}
