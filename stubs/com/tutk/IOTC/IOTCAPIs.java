/*
 * Stands in for com.tutk.IOTC.IOTCAPIs of the TUTK IP-camera SDK (native in the real one): the
 * IOTC layer. LAN search answers with the stand-in cameras (StandInCamera, from
 * stubs/standins.txt) at 127.0.0.1; a session is a connection to one of them by UID.
 */
package com.tutk.IOTC;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IOTCAPIs {
	public static final int IOTC_ER_NoERROR = 0;
	public static final int IOTC_ER_ALREADY_INITIALIZED = -3;
	public static final int IOTC_ER_NOT_INITIALIZED = -12;
	public static final int IOTC_ER_INVALID_SID = -14;
	public static final int IOTC_ER_UNKNOWN_DEVICE = -19;

	private static boolean init;
	private static int nextSid;
	/** Open sessions: sid to the camera it reaches. */
	static final Map<Integer, StandInCamera> sessions = new ConcurrentHashMap<Integer, StandInCamera>();

	/** The master server names are not used: the stand-in cameras are found on the LAN only. */
	public static int IOTC_Initialize(int udpPort, String m1, String m2, String m3, String m4) {
		return IOTC_Initialize2(udpPort);
	}

	public static synchronized int IOTC_Initialize2(int udpPort) {
		if (init) {
			return IOTC_ER_ALREADY_INITIALIZED;
		}
		init = true;
		return IOTC_ER_NoERROR;
	}

	public static synchronized int IOTC_DeInitialize() {
		init = false;
		sessions.clear();
		return IOTC_ER_NoERROR;
	}

	/** Every stand-in camera answers; nPort[0] gets how many did. */
	public static st_LanSearchInfo[] IOTC_Lan_Search(int[] nPort, int timeoutMs) {
		if (!init) {
			return null;
		}
		List<StandInCamera> all = StandInCamera.all();
		st_LanSearchInfo[] found = new st_LanSearchInfo[all.size()];
		for (int i = 0; i < found.length; i++) {
			found[i] = new st_LanSearchInfo(all.get(i).uid, "127.0.0.1", all.get(i).port);
		}
		nPort[0] = found.length;
		return found;
	}

	public static synchronized int IOTC_Connect_ByUID(String uid) {
		if (!init) {
			return IOTC_ER_NOT_INITIALIZED;
		}
		StandInCamera c = StandInCamera.find(uid);
		if (c == null) {
			return IOTC_ER_UNKNOWN_DEVICE;
		}
		sessions.put(nextSid, c);
		return nextSid++;
	}

	public static int IOTC_Session_Close(int sid) {
		return sessions.remove(sid) == null ? IOTC_ER_INVALID_SID : IOTC_ER_NoERROR;
	}

	/** The lowest channel above 0 (the client's) that no AV channel of this session uses. */
	public static int IOTC_Session_Get_Free_Channel(int sid) {
		if (!sessions.containsKey(sid)) {
			return IOTC_ER_INVALID_SID;
		}
		int ch = 1;
		while (AVAPIs.find(sid, ch) >= 0) {
			ch++;
		}
		return ch;
	}
}
