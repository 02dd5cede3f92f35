/*
 * Runs one daemon thread per UDP socket; each thread receives datagrams until its socket closes
 * and passes a copy of each one to discovery or command. command checks the AA AA header and finds
 * the controller by the six id bytes. It then acts on the payload and replies with the first 13
 * request bytes, a new little-endian length, the reply bytes and a CRC from Hosts.crc. Controller
 * state lives in Hosts, which Cloud reads too, so a Wi-Fi setup or an AC01 handled here changes
 * what the cloud reports.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Hosts.Ctl;
import standin.Hosts.Part;

/**
 * Stands in for the app's IR/RF controllers on the LAN, all at 127.0.0.1 (a command names its
 * controller in its header). UDP 48899: answers the discovery text "HF-A11ASSISTHREAD" with
 * "<ip>,<MAC>,HF-LPB100" for every controller on the LAN, and takes Wi-Fi settings
 * ("EASYLINK", "HF-SMARTLINK" or "HF-SMARTLINK7", then SSID and password on their own lines) in
 * a controller waiting for them whose module uses that method (1, 2 or 3 by the date in its id,
 * as A3ControllerSetingWifi reckons it): the controller keeps them, joins the LAN and answers as
 * to discovery. UDP 18899: the AC/CS commands in the app's frame, answered to the sender in the
 * same frame with the header echoed; keys are recorded in Hosts.keys, circuits, accessories,
 * sensors, temperature and firmware live in Hosts.Ctl. A search that finds nothing, and a
 * controller off the LAN, stay silent, as a real one does.
 *
 * Start alone: javac -d /tmp/standin stubs/standin/*.java && java -cp /tmp/standin standin.Controller [seed]
 */
public final class Controller {
	private static final String[] SETUP = { "EASYLINK", "HF-SMARTLINK", "HF-SMARTLINK7" };
	/** How long a controller takes to join the network after it got the Wi-Fi settings. */
	private static final int JOIN_MS = 1000;
	private static DatagramSocket discovery, commands;
	/** Which controller took the Wi-Fi settings a sender keeps repeating. */
	private static final Map<SocketAddress, Ctl> setups = new HashMap<SocketAddress, Ctl>();

	public static void start() throws IOException {
		start(Hosts.DISCOVERY_PORT, Hosts.COMMAND_PORT);
	}

	public static synchronized void start(int discoveryPort, int commandPort) throws IOException {
		stop();
		synchronized (setups) {
			setups.clear();
		}
		discovery = bind(discoveryPort);
		commands = bind(commandPort);
		listen(discovery, true);
		listen(commands, false);
	}

	public static synchronized void stop() {
		if (discovery == null)
			return;
		discovery.close();
		commands.close();
		discovery = null;
	}

	public static void main(String[] args) throws Exception {
		Hosts.load(args.length > 0 ? args[0] : Hosts.SEED);
		start();
		System.out.println("controllers on UDP 127.0.0.1:" + discovery.getLocalPort() + "/" + commands.getLocalPort());
		Thread.currentThread().join();
	}

	private static DatagramSocket bind(int port) throws IOException {
		return new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	private static void listen(final DatagramSocket s, final boolean isDiscovery) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (!s.isClosed())
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					byte[] d = Arrays.copyOf(p.getData(), p.getLength());
					if (isDiscovery)
						discovery(s, d, p.getSocketAddress());
					else
						command(s, d, p.getSocketAddress());
				} catch (Exception e) {
					if (!s.isClosed())
						e.printStackTrace();
				}
		}, "controller-standin-" + s.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	private static void discovery(final DatagramSocket s, byte[] d, final SocketAddress to) throws IOException {
		String[] text = new String(d, StandardCharsets.UTF_8).split("\n", -1);
		if (text[0].equals("HF-A11ASSISTHREAD")) {
			synchronized (Hosts.ctls) {
				for (Ctl c : Hosts.ctls.values())
					if (c.mode.equals("lan"))
						answer(s, c, to);
			}
			return;
		}
		if (text.length < 3)
			return;
		// Wi-Fi settings: the first controller waiting for them by this method takes them; the
		// sender's repeats go to the same one. It answers once it has joined the network.
		synchronized (setups) {
			if (setups.containsKey(to))
				return;
			for (Ctl c : Hosts.ctls.values().toArray(new Ctl[0]))
				if (c.mode.equals("setup") && c.setupType() > 0 && text[0].equals(SETUP[c.setupType() - 1])) {
					setups.put(to, c);
					c.ssid = text[1];
					c.pwd = text[2];
					c.mode = "lan";
					System.out.println("[controller] " + c.id + " joins Wi-Fi " + c.ssid);
					Thread t = new Thread(() -> {
						try {
							Thread.sleep(JOIN_MS);
							answer(s, c, to);
						} catch (Exception e) {
						}
					});
					t.setDaemon(true);
					t.start();
					return;
				}
		}
	}

	/** "<ip>,<MAC>,HF-LPB100", as an HF module answers discovery. */
	private static void answer(DatagramSocket s, Ctl c, SocketAddress to) throws IOException {
		byte[] r = (commands.getLocalAddress().getHostAddress() + "," + c.mac + ",HF-LPB100").getBytes(StandardCharsets.UTF_8);
		s.send(new DatagramPacket(r, r.length, to));
	}

	/** AA AA, length, controller id, ext id, command [NN,00], payload, CRC. */
	private static void command(DatagramSocket s, byte[] d, SocketAddress to) throws IOException {
		if (d.length < 15 || (d[0] & 0xFF) != 0xAA || (d[1] & 0xFF) != 0xAA)
			return;
		Ctl c = Hosts.ctl(Hosts.hex(d, 4, 6));
		if (c == null || !c.mode.equals("lan"))
			return;
		int ext = d[10] & 0xFF, cmd = d[11] & 0xFF, n = ((d[2] & 0xFF) | (d[3] & 0xFF) << 8) - 13;
		byte[] p = Arrays.copyOfRange(d, 13, 13 + n);
		byte[] r = { 0 };
		switch (cmd) {
		case 0x01: // AC01 after Wi-Fi setup: the controller with that MAC goes online at the cloud
			if (Hosts.hex(p, 0, 6).equalsIgnoreCase(c.mac))
				c.status = 0;
			break;
		case 0x07: // AC07 IR key: type, key index (2 bytes), code
			int key = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
			String dev = c.find(ext, p[0], -1);
			c.lastKey.put(dev, key);
			Hosts.emit("AC07", c.id, ext, dev, p[0], key, -1, Arrays.copyOfRange(p, 3, p.length));
			break;
		case 0x12: // AC12 RF key: type, key index, device index, code
			dev = c.find(ext, p[0], p[2]);
			c.lastKey.put(dev, (int) p[1]);
			Hosts.emit("AC12", c.id, ext, dev, p[0], p[1], p[2], Arrays.copyOfRange(p, 3, p.length));
			break;
		case 0x13: // AC13 test
			Hosts.emit("AC13", c.id, ext, "", 0, p[3], -1, p);
			break;
		case 0x0E: // AC14: search a module of a type, or bind / unbind one by id
			Part m = null;
			synchronized (c.modules) {
				for (Part x : c.modules)
					if (m == null && (p.length == 1 ? x.type == p[0] && !x.bound : x.id.equalsIgnoreCase(Hosts.hex(p, 1, 6))))
						m = x;
			}
			if (p.length != 1) {
				// Unbind what the cloud has (a delete follows), bind what it has not (AS31 follows).
				if (m != null)
					m.bound = c.device(m.id) == null;
				r = p;
			} else if (m == null)
				return;
			else
				r = concat(new byte[] { p[0] }, unhex(m.id), new byte[] { (byte) m.circuits });
			break;
		case 0x0F: // AC15 module circuit: type, id (6), line, value; line F1 asks the circuit mask
			String id = Hosts.hex(p, 1, 6);
			int line = p[7] & 0xFF;
			if (line == 0xF1)
				r = concat(Arrays.copyOf(p, 8), new byte[] { (byte) c.mask(id) });
			else {
				c.setCircuit(id, line, p[8] & 0xFF);
				Hosts.emit("AC15", c.id, ext, id, p[0], line, p[8] & 0xFF, new byte[0]);
				r = p;
			}
			break;
		case 0x14: // AC20 security sensor search: 00, type, device index -> + 5-byte id
			Part sensor = null;
			synchronized (c.sensors) {
				for (Part x : c.sensors)
					if (x.type == (p[1] & 0xFF) && c.device(x.id) == null && sensor == null)
						sensor = x;
			}
			if (sensor == null)
				return;
			r = concat(Arrays.copyOf(p, 3), unhex(sensor.id));
			break;
		case 0x09: // CS09 firmware version
			r = new byte[] { (byte) c.fwVersion };
			break;
		case 0x0A: // CS0A firmware: announce (version), packet count, then packets counting down to 1
			synchronized (c) {
				if (n == 1) {
					c.announced = p[0];
					c.chunks.clear();
				} else if (n == 2)
					c.chunkCount = p[0] & 0xFF;
				else {
					c.chunks.put(p[0] & 0xFF, Arrays.copyOfRange(p, 2, n));
					if (c.chunks.size() == c.chunkCount) {
						ByteArrayOutputStream f = new ByteArrayOutputStream();
						for (int i = c.chunkCount; i > 0; i--)
							f.write(c.chunks.get(i));
						c.firmware = f.toByteArray();
						c.fwVersion = c.announced;
						System.out.println("[controller] " + c.id + " firmware " + c.fwVersion + ", " + c.firmware.length + " bytes");
					}
				}
			}
			break;
		case 0x0D: // CS15 temperature and humidity of an extension
			int[] cl = c.climate(ext);
			r = new byte[] { (byte) cl[0], (byte) cl[1] };
			break;
		default:
			return;
		}
		byte[] f = new byte[15 + r.length];
		System.arraycopy(d, 0, f, 0, 13);
		f[2] = (byte) (r.length + 13);
		f[3] = (byte) ((r.length + 13) >> 8);
		System.arraycopy(r, 0, f, 13, r.length);
		int crc = Hosts.crc(f, 2, 13 + r.length);
		f[13 + r.length] = (byte) crc;
		f[14 + r.length] = (byte) (crc >> 8);
		s.send(new DatagramPacket(f, f.length, to));
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] x : parts)
			b.write(x, 0, x.length);
		return b.toByteArray();
	}

	private static byte[] unhex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** The keys recorded so far for one controller, in order (for tests). */
	public static List<Hosts.Key> keys(String ctrl) {
		List<Hosts.Key> l = new ArrayList<Hosts.Key>();
		synchronized (Hosts.keys) {
			for (Hosts.Key k : Hosts.keys)
				if (k.ctrl.equals(ctrl))
					l.add(k);
		}
		return l;
	}
}
