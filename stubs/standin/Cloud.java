/*
 * Serves each accepted TCP connection on a pooled daemon thread: serve skips bytes until two 0xAA
 * bytes in a row, reads a two-byte little-endian length and the rest of the frame, takes the JSON
 * Body and, after any per-command delay from Hosts.delay, passes it to handle. handle answers the
 * commands that name several controllers or none, then passes the rest to the per-controller
 * handle. That method answers from the state in Hosts.Ctl, records key and circuit events through
 * Hosts.emit, or hands the study commands to study. Hosts.load must run before start, since every
 * answer reads that shared state. start calls stop first, so calling it again rebinds both ports.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import standin.Hosts.Ctl;

/**
 * Stands in for the app's cloud server: TCP on loopback at App.SERVER_PORT. It reads one request
 * frame a connection (AA AA, length, controller id, ext id, command [NN,0F], JSON, CRC), works
 * out the answer from the state in Hosts and writes it in the frame SerNet, RS and S read
 * (AA AA, 4-byte length, header, {"ResultCode":…,"Body":…}, CRC), one frame a write; with
 * splitHeader set (by a test) a frame goes in two writes 0.1 s apart, its first two bytes and then
 * the rest, as TCP may deliver a frame in pieces. Study
 * requests (AS10/AS26) get an in-progress frame and then the result on the same connection. An
 * HTTP server on loopback (App.IM_RUL's port) serves the brand logos (/logo/…) and the app
 * update file (/update/…; chunked, with no length, while Hosts.chunkedUpdate is set).
 *
 * Result codes, as the app reads them: 10003 bad request, 10001 unknown command, 30001 unknown
 * controller, 40001 unknown device, 40002 unknown extension (AS07), 40003 unknown device (AS05,
 * AS38 delete), 40007 controller offline, 40008 no brands, 40009 no such code set or index,
 * 40010 unknown timer, 40011 unknown security device, 40012 no key came during a study.
 *
 * Start alone: javac -d /tmp/standin stubs/standin/*.java && java -cp /tmp/standin standin.Cloud [seed]
 */
public final class Cloud {
	private static ServerSocket server;
	private static HttpServer http;
	private static ExecutorService pool;
	private static int httpPort;
	private static int timerCount;
	/** Sends each answer's header in two writes (see the top). */
	public static volatile boolean splitHeader;

	public static void start() throws IOException {
		start(Hosts.CLOUD_PORT, Hosts.HTTP_PORT);
	}

	public static synchronized void start(int port, int httpPort) throws IOException {
		stop();
		Cloud.httpPort = httpPort;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cloud-standin");
			t.setDaemon(true);
			return t;
		});
		final ServerSocket ss = server;
		pool.execute(() -> {
			while (!ss.isClosed())
				try {
					Socket s = ss.accept();
					pool.execute(() -> serve(s));
				} catch (IOException e) {
				}
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/", Cloud::http);
		http.setExecutor(pool);
		http.start();
	}

	public static synchronized void stop() {
		if (server == null)
			return;
		try {
			server.close();
		} catch (IOException e) {
		}
		http.stop(0);
		pool.shutdownNow();
		try {
			// The port is free once the accepting thread has left.
			pool.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		server = null;
	}

	public static void main(String[] args) throws Exception {
		Hosts.load(args.length > 0 ? args[0] : Hosts.SEED);
		start();
		System.out.println("cloud on 127.0.0.1:" + server.getLocalPort() + ", HTTP " + httpPort);
		Thread.currentThread().join();
	}

	/** One request and its answer. */
	private static final class Req {
		final String ctrl;
		final int ext, cmd;
		final Object body;
		final OutputStream out;

		Req(String ctrl, int ext, int cmd, Object body, OutputStream out) {
			this.ctrl = ctrl;
			this.ext = ext;
			this.cmd = cmd;
			this.body = body;
			this.out = out;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> map() {
			return (Map<String, Object>) body;
		}

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list() {
			return (List<Map<String, Object>>) body;
		}

		String str(String k) {
			Object o = map().get(k);
			return o == null ? "" : String.valueOf(o);
		}

		int num(String k) {
			Object o = map().get(k);
			return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o));
		}

		void send(int rc, Object body) throws IOException {
			send(Json.obj("ResultCode", rc, "Body", body));
		}

		/** One frame in one write (two with splitHeader): AA AA, length (JSON + 15, 4 bytes), 6 zero bytes, ext, command, JSON, CRC. */
		void send(Map<String, Object> answer) throws IOException {
			if (answer.get("Body") == null)
				answer.remove("Body");
			String j = Json.write(answer);
			System.out.println("[cloud] " + String.format("AS%02X", cmd) + " " + ctrl + "/" + ext + " " + body + " -> " + j);
			for (;;) {
				byte[] t = j.getBytes(StandardCharsets.UTF_8);
				byte[] f = new byte[t.length + 17];
				int len = t.length + 15;
				f[0] = f[1] = (byte) 0xAA;
				for (int k = 0; k < 4; k++)
					f[2 + k] = (byte) (len >> (8 * k));
				f[12] = (byte) ext;
				f[13] = (byte) cmd;
				f[14] = 0x0F;
				System.arraycopy(t, 0, f, 15, t.length);
				int c = Hosts.crc(f, 2, 15 + t.length);
				f[f.length - 2] = (byte) c;
				f[f.length - 1] = (byte) (c >> 8);
				// SerNet and RS read the JSON up to the last '}', so a CRC byte must not be one.
				if (f[f.length - 2] == '}' || f[f.length - 1] == '}') {
					j += " ";
					continue;
				}
				if (splitHeader) {
					out.write(f, 0, 2);
					out.flush();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					out.write(f, 2, f.length - 2);
				} else
					out.write(f);
				out.flush();
				return;
			}
		}
	}

	private static void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(30000);
			DataInputStream in = new DataInputStream(sock.getInputStream());
			int prev = 0, b;
			while ((b = in.readUnsignedByte()) != 0xAA || prev != 0xAA)
				prev = b;
			int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
			byte[] f = new byte[len - 2];
			in.readFully(f);
			String text = new String(f, 9, f.length - 11, StandardCharsets.UTF_8);
			Req r;
			try {
				r = new Req(Hosts.hex(f, 0, 6), f[6] & 0xFF, f[7] & 0xFF,
						text.isEmpty() ? null : ((Map<?, ?>) Json.parse(text)).get("Body"), sock.getOutputStream());
			} catch (RuntimeException e) {
				new Req(Hosts.hex(f, 0, 6), f[6] & 0xFF, f[7] & 0xFF, text, sock.getOutputStream()).send(10003, null);
				return;
			}
			try {
				Thread.sleep(Hosts.delay.getOrDefault(r.cmd, 0L));
				handle(r);
			} catch (RuntimeException e) {
				e.printStackTrace();
				r.send(10003, null);
			}
		} catch (Exception e) {
			// the app closed first (RS reType -1) or sent no whole frame
		}
	}

	private static void handle(Req r) throws IOException {
		Ctl c = Hosts.ctl(r.ctrl);
		switch (r.cmd) {
		case 0x01: // status and lookup; requests say ControllerID, answers ControllerId
			List<Object> st = new ArrayList<Object>();
			for (Map<String, Object> m : r.list()) {
				Ctl k = Hosts.ctl(String.valueOf(m.get("ControllerID")));
				if (k != null)
					st.add(Json.obj("ControllerId", k.id, "Status", k.status, "IRCodeUpdateDT", k.updateDT(),
							"MacAddress", k.mac));
			}
			if (st.isEmpty())
				r.send(30001, null);
			else
				r.send(0, st);
			return;
		case 0x20: // app update
			String url = "http://127.0.0.1:" + httpPort + "/update/app-" + Hosts.newestVersion + ".apk";
			r.send(0, newer(Hosts.newestVersion, r.str("CurrentVersion"))
					? Json.obj("hasNewVersion", true, "Version", Hosts.newestVersion, "ReleaseNotes", Hosts.releaseNotes, "DownPath", url)
					: Json.obj("hasNewVersion", false));
			return;
		case 0x23: // brand list of a device type
			List<Object> bl = new ArrayList<Object>();
			synchronized (Hosts.brands) {
				for (String[] b : Hosts.brands)
					if (b[0].equals(r.str("Type")))
						bl.add(Json.obj("Name", b[3], "BrandCode", b[1], "LOGO", b[1].toLowerCase() + ".png"));
			}
			r.send(bl.isEmpty() ? 40008 : 0, bl.isEmpty() ? null : bl);
			return;
		case 0x24: // timer create or update
			String id = r.str("Id");
			Map<String, Object> old = Hosts.timers.get(id);
			if (old == null)
				synchronized (Cloud.class) {
					id = "T" + System.currentTimeMillis() % 100000000 + "" + ++timerCount;
				}
			List<Object> steps = new ArrayList<Object>();
			for (Object o : (List<?>) r.map().get("Steps")) {
				Map<?, ?> m = (Map<?, ?>) o;
				steps.add(Json.obj("name", m.get("Name"), "controllerId", m.get("ControllerId"), "extId", m.get("ExtId"),
						"deviceId", m.get("DeviceId"), "keyIndex", m.get("Key"), "value", m.get("Value"), "delay", m.get("Delay")));
			}
			Hosts.timers.put(id, Json.obj("timerId", id, "name", r.str("Name"), "enabled", old == null || (Boolean) old.get("enabled"),
					"deleted", false, "time", r.str("Time"), "weekDays", r.num("Weekdays"), "steps", steps));
			r.send(0, Json.obj("TimerId", id));
			return;
		case 0x25: // timer delete
			r.send(Hosts.timers.remove(r.str("TimerId")) == null ? 40010 : 0, null);
			return;
		case 0x30: // timer on/off: 1/0 in, a boolean out
			Map<String, Object> t = Hosts.timers.get(r.str("Id"));
			if (t != null)
				t.put("enabled", r.num("Enabled") == 1);
			r.send(t == null ? 40010 : 0, null);
			return;
		case 0x33: // timers of the given controllers
			List<Object> tl = new ArrayList<Object>();
			List<String> ids = new ArrayList<String>();
			for (Map<String, Object> m : r.list())
				ids.add(String.valueOf(m.get("ControllerId")));
			synchronized (Hosts.timers) {
				for (Map<String, Object> tm : Hosts.timers.values()) {
					boolean mine = ((List<?>) tm.get("steps")).isEmpty();
					for (Object o : (List<?>) tm.get("steps"))
						mine |= ids.contains(((Map<?, ?>) o).get("controllerId"));
					if (mine)
						tl.add(tm);
				}
			}
			r.send(0, Json.obj("Timer", tl));
			return;
		case 0x36: // push registration
			Map<String, Integer> p = new java.util.LinkedHashMap<String, Integer>();
			for (Object o : (List<?>) r.map().get("Controller"))
				p.put(String.valueOf(((Map<?, ?>) o).get("ControllerId")), ((Number) ((Map<?, ?>) o).get("Status")).intValue());
			Hosts.push.put(r.str("RegistrationId"), p);
			r.send(0, null);
			return;
		case 0x37: // arm or disarm security devices
			for (Map<String, Object> m : r.list()) {
				Ctl k = Hosts.ctl(String.valueOf(m.get("ControllerId")));
				Map<String, Object> d = k == null ? null : k.device(String.valueOf(m.get("DeviceId")));
				if (d == null) {
					r.send(40011, null);
					return;
				}
				d.put("Status", m.get("Status"));
			}
			r.send(0, null);
			return;
		case 0x39: // security device states
			List<Object> sl = new ArrayList<Object>();
			for (Map<String, Object> m : r.list()) {
				Ctl k = Hosts.ctl(String.valueOf(m.get("ControllerId")));
				if (k != null)
					synchronized (k.devices) {
						for (Map<String, Object> d : k.devices)
							if ((Long) d.get("DeviceType") >= 128)
								sl.add(Json.obj("DeviceId", d.get("DeviceId"), "ControllerId", k.id, "Status", d.get("Status")));
					}
			}
			r.send(0, sl);
			return;
		}
		if (c == null) {
			r.send(30001, null);
			return;
		}
		handle(r, c);
	}

	/** Commands about one controller, named in the frame header. */
	private static void handle(Req r, Ctl c) throws IOException {
		long now = System.currentTimeMillis();
		Map<String, Object> d = r.body instanceof Map && r.map().get("DeviceId") != null ? c.device(r.str("DeviceId")) : null;
		String id = d == null ? "" : (String) d.get("DeviceId");
		switch (r.cmd) {
		case 0x13: // device list
			synchronized (c.devices) {
				r.send(0, new ArrayList<Object>(c.devices));
			}
			return;
		case 0x06: // extensions
			List<Object> el = new ArrayList<Object>();
			synchronized (c.exts) {
				for (Map.Entry<Integer, String> e : c.exts.entrySet())
					el.add(Json.obj("ExtId", e.getKey(), "Name", e.getValue()));
			}
			r.send(0, el);
			return;
		case 0x07: // delete an extension and its devices
			if (r.ext == 0 || c.exts.remove(r.ext) == null) {
				r.send(40002, null);
				return;
			}
			c.devices.removeIf(x -> (Long) x.get("ExtId") == r.ext);
			r.send(0, null);
			return;
		case 0x08: // pair a new extension
			int ext = 1;
			synchronized (c.exts) {
				while (c.exts.containsKey(ext))
					ext++;
				c.exts.put(ext, String.valueOf(ext));
			}
			c.devices.add(Hosts.sensorDevice(c, ext, now));
			r.send(0, Json.obj("ExtId", ext));
			return;
		case 0x11: // save a device with a code index of a brand (the offline AC library sends its brand's name as BrandCode)
			String[] b = Hosts.brand(r.str("BrandCode"));
			String nid = d != null ? id : newId(c);
			c.devices.remove(d);
			c.devices.add(Hosts.device(nid, r.num("Type"), r.ext, r.num("IRCodeIndex"), 0, 0,
					b == null ? r.str("BrandCode") : b[1], r.str("Name"), now));
			r.send(0, Json.obj("DeviceId", nid));
			return;
		case 0x31: // register a network-module accessory
			c.devices.remove(d);
			c.devices.add(Hosts.device(r.str("DeviceId"), r.num("Type"), r.ext, -1, r.num("DeviceIndex"),
					r.num("CircuitCount"), r.str("BrandCode"), r.str("DeviceName"), now));
			r.send(0, null);
			return;
		case 0x38: // security device: Command 0 adds, 1 deletes
			if (r.num("Command") == 1) {
				r.send(c.devices.remove(d) ? 0 : 40003, null);
				return;
			}
			int index = 0;
			synchronized (c.devices) {
				for (Map<String, Object> x : c.devices)
					if ((Long) x.get("DeviceType") >= 128)
						index = Math.max(index, ((Long) x.get("DeviceIndex")).intValue());
			}
			c.devices.remove(d);
			Map<String, Object> n = Hosts.device(r.str("DeviceId"), r.num("Type"), r.ext, -1, index + 1, 0,
					r.str("BrandCode"), r.str("DeviceName"), now);
			n.put("Status", r.str("Status"));
			c.devices.add(n);
			r.send(0, Json.obj("DeviceIndex", index + 1));
			return;
		case 0x05: // delete a device
			c.circuits.remove(id);
			r.send(c.devices.remove(d) ? 0 : 40003, null);
			return;
		case 0x29: // highest key index of a device
			int max = -1;
			if (d != null)
				for (Object o : (List<?>) d.get("IRCode"))
					max = Math.max(max, ((Long) ((Map<?, ?>) o).get("KeyIndex")).intValue());
			r.send(d == null ? 40001 : 0, Json.obj("MaxKeyIndex", max));
			return;
		case 0x04: // last key of a device; for a network module its circuit levels, 7 bits each
			int type = r.num("DeviceType");
			String found = c.find(r.ext, type, r.num("DeviceIndex"));
			long v = 0;
			if (type > 10 && type < 16 || type == 18) {
				Map<Integer, Integer> m = c.circuits.get(found);
				if (m != null)
					for (Map.Entry<Integer, Integer> e : m.entrySet())
						if (e.getKey() >= 1 && e.getKey() <= 7)
							v += (long) e.getValue() << (7 * (e.getKey() - 1));
			} else if (c.lastKey.containsKey(found))
				v = c.lastKey.get(found);
			r.send(found.isEmpty() ? 40001 : 0, Json.obj("LastPressedKeyIndex", v));
			return;
		}
		// The rest reach the controller itself, through the cloud.
		if (c.status != 0) {
			r.send(r.cmd == 0x10 || r.cmd == 0x26 ? Json.obj("ResultCode", 40007, "OptCode", r.cmd == 0x10 ? 3856 : 3878)
					: Json.obj("ResultCode", 40007));
			return;
		}
		switch (r.cmd) {
		case 0x10:
		case 0x26:
			study(r, c, d, now);
			return;
		case 0x15: // temperature and humidity
			int[] cl = c.climate(r.ext);
			r.send(0, Json.obj("Temperature", cl[0], "Humidity", cl[1]));
			return;
		case 0x09: // test one code index of a brand
			String[] b = Hosts.brand(r.str("BrandCode"));
			int index = r.num("IRCodeIndex");
			if (b == null || index < 0 || index >= Integer.parseInt(b[2])) {
				r.send(40009, null);
				return;
			}
			Hosts.emit("AS09", c.id, r.ext, r.str("DeviceId"), r.num("Type"), r.num("KeyIndex"), index, Hosts.codeSet(b[1], index));
			r.send(0, Json.obj("NextIRCodeIndex", index + 1 < Integer.parseInt(b[2]) ? index + 1 : -1));
			return;
		case 0x32: // network-module circuit, or its state (circuit 241)
		case 0x12: // IR key
		case 0x28: // RF key
			if (d == null) {
				r.send(40001, null);
				return;
			}
			break;
		default:
			r.send(10001, null);
			return;
		}
		int type = ((Long) d.get("DeviceType")).intValue();
		if (r.cmd == 0x32) {
			int line = r.num("CircuitNo");
			if (line == 241) {
				r.send(0, Json.obj("CircuitValue", c.mask(id)));
				return;
			}
			c.setCircuit(id, line, r.num("Value"));
			Hosts.emit("AS32", c.id, r.ext, id, type, line, r.num("Value"), new byte[0]);
			r.send(0, Json.obj());
			return;
		}
		// IR or RF key: the key's learned code, else the device's code set
		int key = r.num("KeyIndex");
		byte[] code = Base64.getDecoder().decode((String) d.get("StandardIRCode"));
		for (Object o : (List<?>) d.get("IRCode"))
			if (((Long) ((Map<?, ?>) o).get("KeyIndex")).intValue() == key)
				code = Base64.getDecoder().decode((String) ((Map<?, ?>) o).get("IRCode"));
		c.lastKey.put(id, key);
		Hosts.emit(String.format("AS%02X", r.cmd), c.id, r.ext, id, type, key, ((Long) d.get("DeviceIndex")).intValue(), code);
		r.send(0, null);
	}

	/** AS10 (IR) and AS26 (RF): asks the controller to learn a key, answers in progress, then the result. */
	private static void study(Req r, Ctl c, Map<String, Object> d, long now) throws IOException {
		int done = r.cmd == 0x10 ? 3856 : 3878, busy = r.cmd == 0x10 ? 3860 : 3879;
		r.send(Json.obj("ResultCode", 0, "OptCode", busy));
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		byte[] code = c.nextLearned();
		if (code == null) {
			r.send(Json.obj("ResultCode", 40012, "OptCode", done));
			return;
		}
		if (d == null) {
			d = Hosts.device(r.str("DeviceId").equals("{NEW_DEVICE}") ? newId(c) : r.str("DeviceId"), r.num("Type"), r.ext, -1, r.map().containsKey("DeviceIndex") ? r.num("DeviceIndex") : 0, 0,
					r.str("BrandCode"), r.str("DeviceName"), now);
			c.devices.add(d);
		}
		int key = r.num("KeyIndex");
		@SuppressWarnings("unchecked")
		List<Object> ir = (List<Object>) d.get("IRCode");
		synchronized (c.devices) {
			for (Iterator<Object> it = ir.iterator(); it.hasNext();)
				if (((Long) ((Map<?, ?>) it.next()).get("KeyIndex")).intValue() == key)
					it.remove();
			ir.add(Json.obj("KeyIndex", (long) key, "IRCode", Hosts.base64(code), "LastEditDT", now, "CodeType",
					(long) (r.map().containsKey("CodeType") ? r.num("CodeType") : 0), "Json", Json.write(r.map().get("Json"))));
		}
		r.send(Json.obj("ResultCode", 0, "OptCode", done, "Body", Json.obj("DeviceId", d.get("DeviceId"))));
	}

	/** A new 12-hex device id on a controller. */
	private static String newId(Ctl c) {
		for (int n = c.devices.size() + 1;; n++) {
			String id = c.id.substring(0, 6) + String.format("%06X", n);
			if (c.device(id) == null)
				return id;
		}
	}

	/** True when version a is above b, compared number by number ("1.10" > "1.9"). */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return p > q;
		}
		return false;
	}

	/** /logo/<code>.png: a square in the brand's own colour; /update/…: the newest version's file. */
	private static void http(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] data = null;
		if (path.startsWith("/logo/") && path.endsWith(".png")) {
			BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			String name = path.substring(6, path.length() - 4);
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 64; y++)
					im.setRGB(x, y, x < 4 || y < 4 || x > 59 || y > 59 ? Color.DARK_GRAY.getRGB() : name.hashCode() | 0xFF000000);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(im, "png", b);
			data = b.toByteArray();
		} else if (path.equals("/update/app-" + Hosts.newestVersion + ".apk")) {
			StringBuilder s = new StringBuilder();
			while (s.length() < 64 * 1024)
				s.append("app update ").append(Hosts.newestVersion).append('\n');
			data = s.toString().getBytes(StandardCharsets.UTF_8);
		}
		System.out.println("[cloud] HTTP " + path + " -> " + (data == null ? 404 : data.length));
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive");
		ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : Hosts.chunkedUpdate && path.startsWith("/update/") ? 0 : data.length);
		if (data != null)
			ex.getResponseBody().write(data);
		ex.close();
	}
}
