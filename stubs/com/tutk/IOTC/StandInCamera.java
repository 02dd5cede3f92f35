/*
 * Part of the stand-in for the TUTK IOTC/AV IP-camera SDK (com.tutk.IOTC): one IP camera that the
 * stand-in plays on this machine. Cameras come from the "ipcam" rows of stubs/standins.txt (UID,
 * password, Wi-Fi SSID and password), the networks they see from its "wifi" rows. Their settings
 * live here in memory, where sessions (AVAPIs) read and change them and tests can look.
 */
package com.tutk.IOTC;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

public final class StandInCamera {
	/** Picture size per resolution value (800 request): 0 camera default, 1 best .. 5 lowest. */
	static final int[][] SIZES = { { 640, 480 }, { 1280, 720 }, { 800, 600 }, { 640, 480 }, { 480, 360 }, { 320, 240 } };
	private static List<StandInCamera> all;
	/** The networks the cameras see (SSID, mode, enctype, signal), filled when the cameras are read. */
	public static List<String[]> networks;

	public final String uid;
	/** Reported by LAN search; nothing listens there, the camera is played in this process. */
	public final int port;
	public volatile String pwd, ssid, wifiPwd;
	public volatile int resolution, flip, panX, panY;
	/** Whether the speaker is on (848/849) and how many samples of talk it has played. */
	public volatile boolean speaking;
	public volatile long heard;

	private StandInCamera(String[] row, int n) {
		uid = row[0];
		pwd = row[1];
		ssid = row[2];
		wifiPwd = row[3];
		port = 20000 + n;
	}

	public static synchronized List<StandInCamera> all() {
		if (all == null) {
			all = new ArrayList<StandInCamera>();
			for (String[] r : StandIns.rows("ipcam")) {
				all.add(new StandInCamera(r, all.size()));
			}
			networks = StandIns.rows("wifi");
		}
		return all;
	}

	public static StandInCamera find(String uid) {
		for (StandInCamera c : all()) {
			if (c.uid.equals(uid)) {
				return c;
			}
		}
		return null;
	}

	int[] size() {
		return SIZES[resolution];
	}
}
