/*
 * Stands in for com.decoder.util.DecH264, the native H.264 decoder of the IP-camera SDK. It reads
 * the frames the stand-in camera (com.tutk.IOTC.AVAPIs) sends, which are not H.264: width and
 * height (2 bytes each, little-endian), then width*height RGB565 pixels (2 bytes each, low byte
 * first). The pixels are copied out as they are, which is what Bitmap.copyPixelsFromBuffer reads.
 */
package com.decoder.util;

public class DecH264 {
	private static boolean ready;

	public static int InitDecoder() {
		ready = true;
		return 0;
	}

	public static int UninitDecoder() {
		ready = false;
		return 0;
	}

	/**
	 * gotPicture: [0] 1 when a picture came out, [2] width, [3] height. The size is reported even
	 * when the picture does not fit outPixels, so the caller can make room. Returns the picture's
	 * byte count or -1.
	 */
	public static int DecoderNal(byte[] nal, int len, int[] gotPicture, byte[] outPixels) {
		gotPicture[0] = 0;
		if (!ready || len < 4) {
			return -1;
		}
		int w = (nal[0] & 0xff) | (nal[1] & 0xff) << 8, h = (nal[2] & 0xff) | (nal[3] & 0xff) << 8;
		int n = w * h * 2;
		if (len < 4 + n) {
			return -1;
		}
		gotPicture[2] = w;
		gotPicture[3] = h;
		if (outPixels.length < n) {
			return -1;
		}
		System.arraycopy(nal, 4, outPixels, 0, n);
		gotPicture[0] = 1;
		return n;
	}
}
