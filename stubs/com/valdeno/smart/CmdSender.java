/*
 * Stands in for com.valdeno.smart.CmdSender of the Wi-Fi light SDK (JNI in the real one). It plays
 * the lights of the "light" rows of stubs/standins.txt (uuid, type, name, 8 PWM values, then "wifi"
 * for a light waiting for Wi-Fi) on this machine at 127.0.0.1: a search reports the lights on the
 * Wi-Fi, ndkSetWifi gives the waiting ones the network, ndkSetPWM sets a light's 8 PWM channels, and
 * light(uuid) shows a light's state. Answers come on another thread, as network answers would.
 */
package com.valdeno.smart;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

public class CmdSender {
	/** Command number reported with inflateGetErrorDataCallback. */
	public static final int CMD_SET_PWM = 2;
	/** How long a LAN search waits for answers. */
	static final long SEARCH_MS = 500;

	public static final class Light {
		public final long uuid;
		public final int type;
		public final String name;
		public volatile int[] pwm = new int[8];
		/** The Wi-Fi the light has joined; a waiting light has none and no search finds it. */
		public volatile String ssid, password;
		volatile boolean waiting;

		Light(String[] row) {
			uuid = Long.parseLong(row[0]);
			type = Integer.parseInt(row[1]);
			name = row[2];
			for (int i = 0; i < 8; i++) {
				pwm[i] = Integer.parseInt(row[3 + i]);
			}
			waiting = row.length > 11 && row[11].equals("wifi");
		}
	}

	private static List<Light> lights;
	private final MainDataInflater inflater;
	private long userId;
	private boolean exited;

	public CmdSender(MainDataInflater inflater) {
		this.inflater = inflater;
	}

	public static synchronized List<Light> lights() {
		if (lights == null) {
			lights = new ArrayList<Light>();
			for (String[] r : StandIns.rows("light")) {
				lights.add(new Light(r));
			}
		}
		return lights;
	}

	public static Light light(long uuid) {
		for (Light l : lights()) {
			if (l.uuid == uuid) {
				return l;
			}
		}
		return null;
	}

	private void answer(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** User 0 registers a new user (numbered from the clock), any other logs in. */
	public int ndkSetEnv(long userid) {
		if (exited) {
			return -1;
		}
		final boolean register = userid == 0;
		userId = register ? System.currentTimeMillis() : userid;
		answer(new Runnable() {
			public void run() {
				if (register) {
					inflater.inflateRegisterCallback(userId);
				} else {
					inflater.inflateLoginCallback();
				}
			}
		});
		return 0;
	}

	public int ndkDeviceSearch() {
		if (exited || userId == 0) {
			return -1;
		}
		answer(new Runnable() {
			public void run() {
				// A LAN search gathers the lights' answers for a while before it reports the list.
				try {
					Thread.sleep(SEARCH_MS);
				} catch (InterruptedException e) {
					return;
				}
				List<Light> all = new ArrayList<Light>();
				for (Light l : lights()) {
					if (!l.waiting) {
						all.add(l);
					}
				}
				int n = all.size();
				long[] uuids = new long[n];
				int[] types = new int[n];
				String[] names = new String[n], ips = new String[n];
				for (int i = 0; i < n; i++) {
					uuids[i] = all.get(i).uuid;
					types[i] = all.get(i).type;
					names[i] = all.get(i).name;
					ips[i] = "127.0.0.1";
				}
				inflater.inflateGetDevListCallback(n, uuids, types, names, ips);
			}
		});
		return 0;
	}

	/** Each light waiting for Wi-Fi keeps the network's name and password, joins it and says so. */
	public int ndkSetWifi(final String ssid, final String password) {
		if (exited) {
			return -1;
		}
		for (final Light l : lights()) {
			if (l.waiting) {
				answer(new Runnable() {
					public void run() {
						l.ssid = ssid;
						l.password = password;
						l.waiting = false;
						System.out.println("[light] " + l.uuid + " joined Wi-Fi " + ssid);
						inflater.inflateConfigCallback(l.uuid, l.type);
					}
				});
			}
		}
		return 0;
	}

	/** Sets the light's 8 PWM channels; an unknown light is reported as an error (state 1). */
	public int ndkSetPWM(final long uuid, int[] pwm) {
		if (exited) {
			return -1;
		}
		Light l = light(uuid);
		if (l == null) {
			answer(new Runnable() {
				public void run() {
					inflater.inflateGetErrorDataCallback(CMD_SET_PWM, uuid, 1);
				}
			});
			return -1;
		}
		l.pwm = java.util.Arrays.copyOf(pwm, 8);
		return 0;
	}

	public int ndkExit() {
		exited = true;
		return 0;
	}
}
