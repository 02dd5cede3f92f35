/*
 * Stands in for com.tutk.IOTC.AVAPIs of the TUTK IP-camera SDK (native in the real one): the AV
 * channels of a session, where the stand-in camera (StandInCamera) checks the password, answers
 * the ioctrl requests from its settings, and sends video and audio.
 * Video: 10 frames a second after request 511 (until 767), each a whole picture, codec id 78, key
 * frame flag set, in the frame form com.decoder.util.DecH264 reads: width and height (2 bytes
 * each, little-endian) then the RGB565 test picture of standin.StandIns.
 * Audio: after request 768 (until 769), 20 ms frames of a 440 Hz tone, G.711 mu-law, codec id 138.
 * Each request replaces the answer waiting for avRecvIOCtrl with its own answer, or with none.
 */
package com.tutk.IOTC;

import com.decoder.util.DecG726;
import com.encoder.util.EncG726;

import java.nio.charset.StandardCharsets;

import standin.StandIns;

public class AVAPIs {
	public static final int AV_ER_INVALID_ARG = -20000;
	public static final int AV_ER_EXCEED_MAX_CHANNEL = -20002;
	public static final int AV_ER_WRONG_VIEWACCOUNT = -20009;
	public static final int AV_ER_INVALID_SID = -20010;
	public static final int AV_ER_TIMEOUT = -20011;
	public static final int AV_ER_DATA_NOREADY = -20012;
	public static final int AV_ER_INCOMPLETE_FRAME = -20013;
	public static final int AV_ER_LOSED_THIS_FRAME = -20014;
	public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
	public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;
	public static final int AV_ER_NOT_INITIALIZED = -20019;

	private static int users, maxChannels;
	private static final Av[] slots = new Av[16];

	/** One AV channel: the app's client channel, or a server channel it talks through. */
	private static final class Av {
		final int sid, ch;
		final StandInCamera cam;
		boolean video;
		long nextFrame, audioFrom;
		int frameNo, audioSent, replyType;
		byte[] reply;

		Av(int sid, int ch, StandInCamera cam) {
			this.sid = sid;
			this.ch = ch;
			this.cam = cam;
		}
	}

	public static synchronized int avInitialize(int maxChannels) {
		users++;
		AVAPIs.maxChannels = Math.min(slots.length, Math.max(AVAPIs.maxChannels, maxChannels));
		return 0;
	}

	/** Channels stay open while another user of the library still holds it. */
	public static synchronized int avDeInitialize() {
		if (users > 0 && --users == 0) {
			for (int i = 0; i < slots.length; i++) {
				free(i);
			}
			maxChannels = 0;
		}
		return 0;
	}

	private static synchronized int open(int sid, int ch) {
		if (users == 0) {
			return AV_ER_NOT_INITIALIZED;
		}
		StandInCamera cam = IOTCAPIs.sessions.get(sid);
		if (cam == null) {
			return AV_ER_INVALID_SID;
		}
		for (int i = 0; i < maxChannels; i++) {
			if (slots[i] == null) {
				slots[i] = new Av(sid, ch, cam);
				return i;
			}
		}
		return AV_ER_EXCEED_MAX_CHANNEL;
	}

	private static synchronized void free(int i) {
		Av av = slots[i];
		slots[i] = null;
		if (av != null) {
			synchronized (av) {
				av.notifyAll();
			}
		}
	}

	static synchronized int find(int sid, int ch) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].sid == sid && slots[i].ch == ch) {
				return i;
			}
		}
		return -1;
	}

	/** The channel, or null once it or its session is closed. */
	private static synchronized Av get(int i) {
		Av av = i >= 0 && i < slots.length ? slots[i] : null;
		return av != null && IOTCAPIs.sessions.containsKey(av.sid) ? av : null;
	}

	/** Logs in with the camera's password (the user name is not checked); the result is the channel index. */
	public static int avClientStart(int sid, String user, String pwd, long timeoutMs, long[] servType, int channel) {
		StandInCamera cam = IOTCAPIs.sessions.get(sid);
		if (cam != null && !cam.pwd.equals(pwd)) {
			return AV_ER_WRONG_VIEWACCOUNT;
		}
		return open(sid, channel);
	}

	public static int avClientStop(int avIndex) {
		free(avIndex);
		return 0;
	}

	/** Opens the channel the app sends its talk audio on. */
	public static int avServStart(int sid, String user, String pwd, int timeoutSec, int servType, int channel) {
		return open(sid, channel);
	}

	public static int avServExit(int sid, int channel) {
		int i = find(sid, channel);
		if (i >= 0) {
			free(i);
		}
		return 0;
	}

	public static int avSendIOCtrl(int avIndex, int ioType, byte[] data, int len) {
		Av av = get(avIndex);
		if (av == null) {
			return AV_ER_INVALID_SID;
		}
		StandInCamera cam = av.cam;
		byte[] answer = new byte[8];
		int answerType = ioType + 1;
		switch (ioType) {
		case 511: // start video
			av.video = true;
			av.nextFrame = System.currentTimeMillis();
			answer = null;
			break;
		case 767: // stop video
			av.video = false;
			answer = null;
			break;
		case 768: // start audio
			av.audioFrom = System.currentTimeMillis();
			av.audioSent = 0;
			answer = null;
			break;
		case 769: // stop audio
			av.audioFrom = 0;
			answer = null;
			break;
		case 800: // resolution, in bytes 1 and 4
			if (data[1] >= 0 && data[1] < StandInCamera.SIZES.length) {
				cam.resolution = data[1];
			} else {
				answer[0] = 1;
			}
			break;
		case 818: // password: old, new
			if (AVIOCTRLDEFs.getString(data, 0).equals(cam.pwd)) {
				cam.pwd = AVIOCTRLDEFs.getString(data, 32);
			} else {
				answer[0] = 1;
			}
			break;
		case 832: // Wi-Fi list: count, then 36-byte records
			answer = new byte[4 + 36 * StandInCamera.networks.size()];
			Packet.intToByteArray_Little(StandInCamera.networks.size(), answer, 0);
			for (int i = 0; i < StandInCamera.networks.size(); i++) {
				String[] n = StandInCamera.networks.get(i);
				int base = 4 + 36 * i;
				AVIOCTRLDEFs.putString(n[0].getBytes(StandardCharsets.UTF_8), answer, base);
				answer[base + 32] = Byte.parseByte(n[1]);
				answer[base + 33] = Byte.parseByte(n[2]);
				answer[base + 34] = Byte.parseByte(n[3]);
				answer[base + 35] = (byte) (n[0].equals(cam.ssid) ? 1 : 0);
			}
			break;
		case 834: // join Wi-Fi: ssid, password, mode, enctype
			answer[0] = 1;
			for (String[] n : StandInCamera.networks) {
				if (n[0].equals(AVIOCTRLDEFs.getString(data, 0))) {
					cam.ssid = n[0];
					cam.wifiPwd = AVIOCTRLDEFs.getString(data, 32);
					answer[0] = 0;
				}
			}
			break;
		case 848: // speaker on / off
		case 849:
			cam.speaking = ioType == 848;
			answer = null;
			break;
		case 880: // flip, in bytes 1 and 4: bit 0 upside down, bit 1 mirrored
			if (data[1] >= 0 && data[1] < 4) {
				cam.flip = data[1];
			} else {
				answer[0] = 1;
			}
			break;
		case 4097: // PTZ: 1/2 tilt down/up, 3/6 pan right/left, by speed * 8 pixels
			int step = data[1] * 8;
			cam.panY += data[0] == 1 ? step : data[0] == 2 ? -step : 0;
			cam.panX += data[0] == 3 ? step : data[0] == 6 ? -step : 0;
			answer = null;
			break;
		default:
			answer = null;
		}
		synchronized (av) {
			av.reply = answer;
			av.replyType = answerType;
			av.notifyAll();
		}
		return 0;
	}

	public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int bufLen, int timeoutMs) {
		Av av = get(avIndex);
		if (av == null) {
			return AV_ER_INVALID_SID;
		}
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (av) {
			while (av.reply == null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return AV_ER_TIMEOUT;
				}
				if (get(avIndex) != av) {
					return AV_ER_INVALID_SID;
				}
				try {
					av.wait(left);
				} catch (InterruptedException e) {
					return AV_ER_TIMEOUT;
				}
			}
			int n = Math.min(bufLen, av.reply.length);
			System.arraycopy(av.reply, 0, buf, 0, n);
			ioType[0] = av.replyType;
			av.reply = null;
			return n;
		}
	}

	public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] outBufSize, int[] outFrmSize,
			byte[] frameInfo, int frameInfoSize, int[] outFrmInfoBufSize, int[] frameIdx) {
		Av av = get(avIndex);
		if (av == null) {
			return AV_ER_INVALID_SID;
		}
		long wait = av.video ? av.nextFrame - System.currentTimeMillis() : 20;
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				return AV_ER_DATA_NOREADY;
			}
		}
		if (!av.video) {
			return AV_ER_DATA_NOREADY;
		}
		av.nextFrame = Math.max(av.nextFrame + 100, System.currentTimeMillis());
		StandInCamera cam = av.cam;
		int[] size = cam.size();
		byte[] px = StandIns.picture(size[0], size[1], av.frameNo, cam.flip, cam.panX, cam.panY);
		int n = 4 + px.length;
		if (n > bufSize) {
			return AV_ER_INCOMPLETE_FRAME;
		}
		buf[0] = (byte) size[0];
		buf[1] = (byte) (size[0] >> 8);
		buf[2] = (byte) size[1];
		buf[3] = (byte) (size[1] >> 8);
		System.arraycopy(px, 0, buf, 4, px.length);
		byte[] info = AVIOCTRLDEFs.SFrameInfo.parseContent((short) 78, (byte) 1, (byte) 0, (byte) 1, (int) System.currentTimeMillis());
		System.arraycopy(info, 0, frameInfo, 0, Math.min(info.length, frameInfoSize));
		outBufSize[0] = outFrmSize[0] = n;
		outFrmInfoBufSize[0] = info.length;
		frameIdx[0] = av.frameNo++;
		return n;
	}

	/** Audio frames ready since audio started, at most 50 (older ones are dropped). */
	public static int avCheckAudioBuf(int avIndex) {
		Av av = get(avIndex);
		if (av == null) {
			return AV_ER_INVALID_SID;
		}
		if (av.audioFrom == 0) {
			return 0;
		}
		int n = (int) ((System.currentTimeMillis() - av.audioFrom) / 20) - av.audioSent;
		if (n > 50) {
			av.audioSent += n - 50;
			n = 50;
		}
		return n;
	}

	public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize, int[] frameIdx) {
		int ready = avCheckAudioBuf(avIndex);
		if (ready < 0) {
			return ready;
		}
		if (ready == 0 || bufSize < 160) {
			return AV_ER_DATA_NOREADY;
		}
		Av av = get(avIndex);
		byte[] pcm = new byte[320];
		for (int i = 0; i < 160; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (av.audioSent * 160 + i) / 8000));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		int n = EncG726.g711_encode(buf, pcm, pcm.length, 0);
		byte[] info = AVIOCTRLDEFs.SFrameInfo.parseContent((short) 138, (byte) 2, (byte) 0, (byte) 1, (int) System.currentTimeMillis());
		System.arraycopy(info, 0, frameInfo, 0, Math.min(info.length, frameInfoSize));
		frameIdx[0] = av.audioSent++;
		return n;
	}

	/** Talk audio from the app (G.711); the camera plays it while its speaker is on. */
	public static int avSendAudioData(int avIndex, byte[] data, int len, byte[] frameInfo, int frameInfoLen) {
		Av av = get(avIndex);
		if (av == null) {
			return AV_ER_INVALID_SID;
		}
		if (av.cam.speaking && len > 0) {
			av.cam.heard += DecG726.g711_decode(new byte[2 * len], data, len, 0) / 2;
		}
		return 0;
	}
}
