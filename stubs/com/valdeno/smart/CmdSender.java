/*
 * Stands in for com.valdeno.smart.CmdSender of the Wi-Fi light SDK (JNI in the real one). It plays
 * the lights of the "light" rows of stubs/standins.txt (uuid, type, name, 8 PWM values) on this
 * machine at 127.0.0.1: a search reports them, ndkSetPWM sets a light's 8 PWM channels, and
 * light(uuid).pwm shows a light's state. Answers come on another thread, as network answers would.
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

		Light(String[] row) {
			uuid = Long.parseLong(row[0]);
			type = Integer.parseInt(row[1]);
			name = row[2];
			for (int i = 0; i < 8; i++) {
				pwm[i] = Integer.parseInt(row[3 + i]);
			}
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
				List<Light> all = lights();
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
