/*
 * Stands in for x1.Studio.Core.OnlineService of the P2P-camera SDK (native in the real one). It
 * plays the P2P cameras of the "p2pcam" rows of stubs/standins.txt (devid, hkid) on this machine:
 * a LAN search reports them through the callback, a LAN video call sends 10 frames a second of the
 * standin.StandIns test picture, and their settings ("key=value;" pairs, enc=5 640*480, enc=3
 * 320*240) are kept in memory; a new size applies from the next frame.
 */
package x1.Studio.Core;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandIns;

public class OnlineService {
	/** One stand-in P2P camera. */
	public static final class Cam {
		public final String devid;
		public final int hkid;
		public final Map<String, String> settings = new LinkedHashMap<String, String>();
		public volatile int ptz, panX, panY;

		Cam(String[] row) {
			devid = row[0];
			hkid = Integer.parseInt(row[1]);
			settings.put("enc", "5");
		}

		synchronized String info() {
			StringBuilder sb = new StringBuilder("devid=").append(devid).append(';');
			for (Map.Entry<String, String> e : settings.entrySet()) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
			}
			return sb.toString();
		}
	}

	private static OnlineService instance;
	public final List<Cam> cams = new ArrayList<Cam>();
	/** The running LAN video calls by call id. */
	public final Map<String, Thread> calls = new ConcurrentHashMap<String, Thread>();
	private volatile IVideoDataCallCack cb;
	private volatile boolean decode, lan, dataServer;
	private int queue, callNo;

	private OnlineService() {
		for (String[] r : StandIns.rows("p2pcam")) {
			cams.add(new Cam(r));
		}
	}

	public static synchronized OnlineService getInstance() {
		if (instance == null) {
			instance = new OnlineService();
		}
		return instance;
	}

	public Cam find(int hkid) {
		for (Cam c : cams) {
			if (c.hkid == hkid) {
				return c;
			}
		}
		return null;
	}

	public void setCallBackData(IVideoDataCallCack cb) {
		this.cb = cb;
	}

	/** true: frames come decoded (OnCallbackFunForDataServer), false: undecoded. */
	public void setDecode(boolean decode) {
		this.decode = decode;
	}

	/** How many frames the SDK may hold back; the stand-in hands each frame on at once. */
	public void setQuene(int queue) {
		this.queue = queue;
	}

	public void initLan() {
		lan = true;
	}

	/** Searches the LAN: each camera answers on another thread, as a network answer would. */
	public void refreshLan() {
		if (!lan) {
			return;
		}
		Thread t = new Thread() {
			public void run() {
				for (Cam c : cams) {
					IVideoDataCallCack to = cb;
					if (to != null) {
						to.OnCallbackFunForLanDate(c.devid, "H264", c.hkid, 0, 1, "G711");
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void regionVideoDataServer() {
		dataServer = true;
		if (cb != null) {
			cb.OnCallbackFunForRegionMonServer(1);
		}
	}

	/** Starts the camera's video; the answer is the call id, or "" when there is no such camera or no data server. */
	public synchronized String callLanVideo(int hkid, String videoType, int channel, int flag) {
		final Cam c = find(hkid);
		if (c == null || !dataServer) {
			return "";
		}
		final String callId = c.devid + "-" + (++callNo);
		Thread t = new Thread() {
			public void run() {
				for (int n = 0; calls.get(callId) == this; n++) {
					boolean small;
					synchronized (c) {
						small = "3".equals(c.settings.get("enc"));
					}
					int w = small ? 320 : 640, h = small ? 240 : 480;
					c.panX += c.ptz == 1 ? 8 : c.ptz == 2 ? -8 : 0;
					c.panY += c.ptz == 3 ? 8 : c.ptz == 4 ? -8 : 0;
					byte[] px = StandIns.picture(w, h, n, 0, c.panX, c.panY);
					IVideoDataCallCack to = cb;
					if (to != null && decode) {
						to.OnCallbackFunForDataServer(callId, ByteBuffer.wrap(px), w, h, 0, n * 100);
					} else if (to != null) {
						byte[] f = new byte[4 + px.length];
						f[0] = (byte) w;
						f[1] = (byte) (w >> 8);
						f[2] = (byte) h;
						f[3] = (byte) (h >> 8);
						System.arraycopy(px, 0, f, 4, px.length);
						to.OnCallbackFunForUnDecodeDataServer(callId, f, w, h, 0, n * 100);
					}
					try {
						sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		calls.put(callId, t);
		t.start();
		return callId;
	}

	public synchronized void closeLanVideo(String callId) {
		calls.remove(callId);
	}

	/** Fetches the camera's settings for getLanSysInfo; the answer is their length, or -1. */
	public int getLanSysDevInfo(int hkid, String devid) {
		Cam c = find(hkid);
		return c != null && c.devid.equals(devid) ? c.info().length() : -1;
	}

	/** type 203: the camera's settings, "devid=...;key=value;..." ("" for an unknown camera). */
	public String getLanSysInfo(int type, String devid) {
		for (Cam c : cams) {
			if (c.devid.equals(devid)) {
				return c.info();
			}
		}
		return "";
	}

	/** Sets the "key=value;" pairs given (devid= names the camera and is not stored). */
	public int setLanSysInfo(int hkid, int type, String info) {
		Cam c = find(hkid);
		if (c == null) {
			return -1;
		}
		synchronized (c) {
			for (String kv : info.split(";")) {
				int i = kv.indexOf('=');
				if (i > 0 && !kv.startsWith("devid=")) {
					c.settings.put(kv.substring(0, i), kv.substring(i + 1));
				}
			}
		}
		return 0;
	}

	/** 0 stop, 1 right, 2 left, 3 down, 4 up: while moving the picture pans 8 pixels a frame. */
	public int setLanPTZ(int hkid, int cmd, int channel) {
		Cam c = find(hkid);
		if (c == null) {
			return -1;
		}
		c.ptz = cmd;
		return 0;
	}
}
