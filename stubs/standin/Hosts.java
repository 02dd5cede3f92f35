/*
 * Holds the state that the cloud and controller servers share on loopback. load clears every
 * static collection and refills it from the seed file's lines, so it has to run before Cloud.start
 * and Controller.start, and start calls it first. Controllers, brands, keys, push registrations
 * and timers live only in memory after that. emit appends each key a controller sends to keys and
 * prints it.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the two hosts the app talks to that are not here: its cloud server (Cloud.java,
 * TCP and HTTP) and the IR/RF controllers on its LAN (Controller.java, UDP). Both run as one
 * program on loopback and share the state kept here, so a controller that comes online is online
 * at the cloud too. The state is read from a seed file (seed.txt beside this file) at start and
 * lives in memory afterwards.
 *
 * Start: javac -d /tmp/standin stubs/standin/*.java && java -cp /tmp/standin standin.Hosts [seed]
 */
public final class Hosts {
	public static final int CLOUD_PORT = Integer.getInteger("app.server.port", 8600);
	/** Port of App.IM_RUL: brand logos and the app update file. */
	public static final int HTTP_PORT = 8601;
	public static final int DISCOVERY_PORT = 48899;
	public static final int COMMAND_PORT = 18899;
	public static final String SEED = "stubs/standin/seed.txt";

	/** Every controller both stand-ins know, by id, in seed order. */
	public static final Map<String, Ctl> ctls = Collections.synchronizedMap(new LinkedHashMap<String, Ctl>());
	/** Brand code sets: {DeviceType, BrandCode, number of code indexes, name}. */
	public static final List<String[]> brands = Collections.synchronizedList(new ArrayList<String[]>());
	/** Every key a controller emitted, in order, whether it came over the LAN or the cloud. */
	public static final List<Key> keys = Collections.synchronizedList(new ArrayList<Key>());
	/** Push registrations from AS36: registration id → controller id → push status (1 on). */
	public static final Map<String, Map<String, Integer>> push = Collections.synchronizedMap(new HashMap<String, Map<String, Integer>>());
	/** Timers from AS24, by TimerId, in the field names AS33 answers with. */
	public static final Map<String, Map<String, Object>> timers = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
	/** How long the cloud waits before it answers a command (AS number, e.g. 0x39 → ms): a slow network. */
	public static final Map<Integer, Long> delay = Collections.synchronizedMap(new HashMap<Integer, Long>());
	/** The newest app version the cloud offers (AS20). */
	public static volatile String newestVersion = "1.0";
	public static volatile String releaseNotes = "";
	/** When set, the update file is sent chunked, with no length, as a server that streams it sends it. */
	public static volatile boolean chunkedUpdate;

	/** One controller: what the cloud knows of it and what the device itself holds. */
	public static final class Ctl {
		public final String id;
		public volatile String mac;
		/** At the cloud: 0 online, 1 offline, 2 unregistered (Control.Status). */
		public volatile int status;
		/** On the LAN: "lan" answers discovery and commands, "off" nothing, "setup" waits for Wi-Fi settings. */
		public volatile String mode;
		public volatile String ssid, pwd;
		public volatile int fwVersion;
		public volatile byte[] firmware;
		final Map<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
		int announced, chunkCount;
		/** Extensions by ExtId; 0 is the controller itself. */
		public final Map<Integer, String> exts = Collections.synchronizedMap(new TreeMap<Integer, String>());
		/** Devices in the form AS13 lists them. */
		public final List<Map<String, Object>> devices = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
		/** Temperature and humidity by ExtId (CS15/AS15). */
		public final Map<Integer, int[]> climate = Collections.synchronizedMap(new HashMap<Integer, int[]>());
		/** Network-module accessories in reach (AC14) and security sensors in reach (AC20). */
		public final List<Part> modules = Collections.synchronizedList(new ArrayList<Part>());
		public final List<Part> sensors = Collections.synchronizedList(new ArrayList<Part>());
		/** Circuit values by DeviceId, then circuit (AC15/AS32). */
		public final Map<String, Map<Integer, Integer>> circuits = Collections.synchronizedMap(new HashMap<String, Map<Integer, Integer>>());
		/** Codes the next key studies receive, in order (queueLearned); null means no key comes. */
		final Deque<byte[]> learn = new LinkedList<byte[]>();
		int learned;
		/** The last key sent to each device, by DeviceId (AS04). */
		public final Map<String, Integer> lastKey = Collections.synchronizedMap(new HashMap<String, Integer>());

		Ctl(String id, String mac, int status, String mode, int fw) {
			this.id = id;
			this.mac = mac;
			this.status = status;
			this.mode = mode;
			fwVersion = fw;
			exts.put(0, id);
		}

		public Map<String, Object> device(String deviceId) {
			synchronized (devices) {
				for (Map<String, Object> d : devices)
					if (deviceId.equals(d.get("DeviceId")))
						return d;
			}
			return null;
		}

		/** The newest change of its device list, which AS01 reports as IRCodeUpdateDT. */
		long updateDT() {
			long t = 0;
			synchronized (devices) {
				for (Map<String, Object> d : devices) {
					t = Math.max(t, (Long) d.get("StandardIRCodeUpdateDT"));
					for (Object c : (List<?>) d.get("IRCode"))
						t = Math.max(t, (Long) ((Map<?, ?>) c).get("LastEditDT"));
				}
			}
			return t;
		}

		/** The Wi-Fi setting method of its module (1, 2, 3 or none: 0), from the date in its id. */
		int setupType() {
			int y = Integer.parseInt(id.substring(0, 2), 16) + (Integer.parseInt(id.substring(2, 4), 16) << 8);
			int date = y * 10000 + Integer.parseInt(id.substring(4, 6), 16) * 100 + Integer.parseInt(id.substring(6, 8), 16);
			return date < 20150518 ? 1 : date < 20160519 ? 2 : date <= 20170519 ? 3 : 0;
		}

		public int[] climate(int ext) {
			int[] c = climate.get(ext);
			return c == null ? new int[] { 26, 55 } : c;
		}

		void setCircuit(String deviceId, int line, int value) {
			synchronized (circuits) {
				circuits.computeIfAbsent(deviceId, k -> new TreeMap<Integer, Integer>()).put(line, value);
			}
		}

		/** Bit i set when circuit i+1 is on. */
		public int mask(String deviceId) {
			int b = 0;
			Map<Integer, Integer> m = circuits.get(deviceId);
			if (m != null)
				for (Map.Entry<Integer, Integer> e : m.entrySet())
					if (e.getKey() >= 1 && e.getKey() <= 8 && e.getValue() > 0)
						b |= 1 << (e.getKey() - 1);
			return b;
		}

		/** The first device on an extension with a type (and device index when not -1), or "". */
		String find(int ext, int type, int deviceIndex) {
			synchronized (devices) {
				for (Map<String, Object> d : devices)
					if (((Long) d.get("ExtId")).intValue() == ext && ((Long) d.get("DeviceType")).intValue() == type
							&& (deviceIndex < 0 || ((Long) d.get("DeviceIndex")).intValue() == deviceIndex))
						return (String) d.get("DeviceId");
			}
			return "";
		}

		/** The code the next study receives; null makes it fail. Without one a made-up code comes. */
		public synchronized void queueLearned(byte[] code) {
			learn.add(code);
		}

		synchronized byte[] nextLearned() {
			return learn.isEmpty() ? ("LRN " + id + " " + ++learned).getBytes(StandardCharsets.UTF_8) : learn.poll();
		}
	}

	/** A module or sensor within a controller's reach. */
	public static final class Part {
		public final int type;
		public final String id;
		public final int circuits;
		public volatile boolean bound;

		public Part(int type, String id, int circuits) {
			this.type = type;
			this.id = id;
			this.circuits = circuits;
		}
	}

	/** A key a controller emitted. via: the command that carried it (AC07, AC12, AC13, AC15, AS09, AS12, AS28, AS32). */
	public static final class Key {
		public final String via, ctrl, deviceId;
		public final int ext, type, key, value;
		public final byte[] code;
		/** When the key was emitted (ms). */
		public final long at = System.currentTimeMillis();

		Key(String via, String ctrl, int ext, String deviceId, int type, int key, int value, byte[] code) {
			this.via = via;
			this.ctrl = ctrl;
			this.ext = ext;
			this.deviceId = deviceId;
			this.type = type;
			this.key = key;
			this.value = value;
			this.code = code;
		}

		@Override
		public String toString() {
			return via + " " + ctrl + "/" + ext + " " + deviceId + " type=" + type + " key=" + key + " value=" + value
					+ " code=" + new String(code, StandardCharsets.UTF_8);
		}
	}

	public static Ctl ctl(String id) {
		return ctls.get(id);
	}

	/** Forgets all state and reads the seed file (see seed.txt for its lines). */
	public static void load(String seed) throws IOException {
		ctls.clear();
		brands.clear();
		keys.clear();
		push.clear();
		timers.clear();
		delay.clear();
		long now = System.currentTimeMillis();
		for (String line : Files.readAllLines(Paths.get(seed), StandardCharsets.UTF_8)) {
			String l = line.replaceAll("#.*", "").trim();
			String kind = l.split("\\s+")[0];
			if (kind.isEmpty())
				continue;
			// The last field of these lines is a name that may hold spaces.
			String[] f = l.split("\\s+", kind.equals("device") ? 10 : kind.equals("ext") ? 4 : kind.equals("brand") ? 5 : kind.equals("version") ? 3 : 0);
			Ctl c = f.length > 1 ? ctls.get(f[1]) : null;
			switch (f[0]) {
			case "controller":
				ctls.put(f[1], new Ctl(f[1], f[2], Integer.parseInt(f[3]), f[4], f.length > 5 ? Integer.parseInt(f[5]) : 2));
				break;
			case "ext":
				c.exts.put(Integer.parseInt(f[2]), f[3]);
				c.devices.add(sensorDevice(c, Integer.parseInt(f[2]), now));
				break;
			case "device":
				int type = Integer.parseInt(f[3]), index = Integer.parseInt(f[5]);
				c.devices.add(device(f[2], type, Integer.parseInt(f[4]), index, Integer.parseInt(f[6]),
						Integer.parseInt(f[7]), f[8].equals("-") ? "" : f[8], f[9], now));
				break;
			case "module":
				c.modules.add(new Part(Integer.parseInt(f[2]), f[3], Integer.parseInt(f[4])));
				break;
			case "sensor":
				c.sensors.add(new Part(Integer.parseInt(f[2]), f[3], 0));
				break;
			case "climate":
				c.climate.put(Integer.parseInt(f[2]), new int[] { Integer.parseInt(f[3]), Integer.parseInt(f[4]) });
				break;
			case "brand":
				brands.add(new String[] { f[1], f[2], f[3], f[4] });
				break;
			case "version":
				newestVersion = f[1];
				releaseNotes = f.length > 2 ? f[2] : "";
				break;
			default:
				throw new IOException("unknown seed line: " + line);
			}
		}
		// A module whose device the cloud already has is bound to its controller.
		for (Ctl c : ctls.values())
			for (Part m : c.modules)
				m.bound = c.device(m.id) != null;
	}

	/**
	 * A device entry as AS13 lists it. A code-library device (index > -1) gets its brand's code set
	 * and its time; the app overwrites a stored device with the list's entry only when that time is
	 * above 0, so names changed in the app stay for the others.
	 */
	static Map<String, Object> device(String id, int type, int ext, int index, int deviceIndex, int circuits,
			String brandCode, String name, long time) {
		String[] b = brand(brandCode);
		Map<String, Object> d = Json.obj("DeviceId", id, "IRCodeUpdated", true, "IRCodeIndex", (long) index, "IRCode",
				new ArrayList<Object>(), "StandardIRCodeUpdateDT", index < 0 ? 0L : time, "DeviceType", (long) type, "DeviceName", name,
				"ExtId", (long) ext, "BrandCode", b == null ? brandCode : b[1], "BrandName", b == null ? brandCode : b[3],
				"DeviceTypeName", "", "StandardIRCode", index < 0 ? "" : base64(codeSet(brandCode, index)),
				"DeviceIndex", (long) deviceIndex, "CircuitCount", (long) circuits);
		if (type >= 128)
			d.put("Status", "00");
		return d;
	}

	/** The temperature/humidity sensor of an extension, listed as a device of type 0 under the extension's name. */
	static Map<String, Object> sensorDevice(Ctl c, int ext, long time) {
		return device(c.id.substring(0, 8) + String.format("EE%02X", ext), 0, ext, -1, 0, 0, "", c.exts.get(ext), time);
	}

	/** A brand of the code library by its code. */
	static String[] brand(String code) {
		synchronized (brands) {
			for (String[] b : brands)
				if (b[1].equals(code))
					return b;
		}
		return null;
	}

	/** The code set a brand's code index stands for, as the controller receives it. */
	static byte[] codeSet(String brandCode, int index) {
		String[] b = brand(brandCode);
		return ("SET " + (b == null ? brandCode : b[1]) + " " + index).getBytes(StandardCharsets.UTF_8);
	}

	/** CRC-16/XMODEM, as the app's frames carry it (low byte first). */
	static int crc(byte[] b, int from, int to) {
		int c = 0;
		for (int i = from; i < to; i++) {
			c ^= (b[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++)
				c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
		}
		return c & 0xFFFF;
	}

	static String hex(byte[] b, int from, int n) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < from + n; i++)
			s.append(String.format("%02X", b[i] & 0xFF));
		return s.toString();
	}

	static String base64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static void emit(String via, String ctrl, int ext, String deviceId, int type, int key, int value, byte[] code) {
		Key k = new Key(via, ctrl, ext, deviceId, type, key, value, code);
		keys.add(k);
		System.out.println("[controller] " + k);
	}

	/** Reads the seed (default stubs/standin/seed.txt) and starts both stand-ins on their default ports. */
	public static void start(String seed) throws IOException {
		load(seed == null ? SEED : seed);
		Cloud.start(CLOUD_PORT, HTTP_PORT);
		Controller.start(DISCOVERY_PORT, COMMAND_PORT);
	}

	public static void stop() {
		Cloud.stop();
		Controller.stop();
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : null);
		System.out.println("cloud on 127.0.0.1:" + CLOUD_PORT + " (HTTP " + HTTP_PORT + "), controllers on UDP "
				+ DISCOVERY_PORT + "/" + COMMAND_PORT + ": " + ctls.keySet());
		Thread.currentThread().join();
	}
}
