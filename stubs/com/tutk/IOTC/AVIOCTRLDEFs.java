/*
 * Stands in for com.tutk.IOTC.AVIOCTRLDEFs of the TUTK IP-camera SDK: the request structs the app
 * sends, laid out as the stand-in camera (AVAPIs) reads them. Strings are NUL-padded to 32 bytes
 * (the camera reads them as UTF-8), ints little-endian.
 */
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;

public class AVIOCTRLDEFs {

	static void putString(byte[] s, byte[] b, int offset) {
		System.arraycopy(s, 0, b, offset, Math.min(s.length, 31));
	}

	static String getString(byte[] b, int offset) {
		int end = offset;
		while (end < offset + 32 && end < b.length && b[end] != 0) {
			end++;
		}
		return new String(b, offset, end - offset, StandardCharsets.UTF_8);
	}

	/** control, speed, point, limit, aux, channel, 2 spare. */
	public static class SMsgAVIoctrlPtzCmd {
		public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
			return new byte[] { control, speed, point, limit, aux, channel, 0, 0 };
		}
	}

	/** channel (int), 4 spare. */
	public static class SMsgAVIoctrlAVStream {
		public static byte[] parseContent(int channel) {
			byte[] b = new byte[8];
			Packet.intToByteArray_Little(channel, b, 0);
			return b;
		}
	}

	/** old password[32], new password[32]. */
	public static class SMsgAVIoctrlSetPasswdReq {
		public static byte[] parseContent(String oldPwd, String newPwd) {
			byte[] b = new byte[64];
			putString(oldPwd.getBytes(), b, 0);
			putString(newPwd.getBytes(), b, 32);
			return b;
		}
	}

	/** ssid[32], password[32], mode, enctype, 10 spare. */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] pwd, byte mode, byte enctype) {
			byte[] b = new byte[76];
			putString(ssid, b, 0);
			putString(pwd, b, 32);
			b[64] = mode;
			b[65] = enctype;
			return b;
		}
	}

	/** codec id (short), flags (bit 0 key frame), camera index, online count, 3 spare, timestamp (int), 4 spare. */
	public static class SFrameInfo {
		public static byte[] parseContent(short codecId, byte flags, byte camIndex, byte onlineNum, int timestamp) {
			byte[] b = new byte[16];
			b[0] = (byte) codecId;
			b[1] = (byte) (codecId >> 8);
			b[2] = flags;
			b[3] = camIndex;
			b[4] = onlineNum;
			Packet.intToByteArray_Little(timestamp, b, 8);
			return b;
		}
	}
}
