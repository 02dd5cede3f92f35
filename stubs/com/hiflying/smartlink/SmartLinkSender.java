package com.hiflying.smartlink;

import com.tellelia.app.util.App;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the transmitter of the HF smart-link libraries (used by v7.MulticastSmartLinker and
 * com.example.smartlinklib.SmartLinkManipulator). Instead of coding the Wi-Fi settings into packet
 * lengths it sends them as text to the controllers on loopback (App.LAN_BROADCAST, UDP 48899: the
 * method's tag, the SSID and the password on their own lines) every 500 ms, until a controller
 * answers "<ip>,<MAC>,<module>" or 60 s pass.
 */
public class SmartLinkSender extends Thread {
	public interface Answer {
		void linked(String ip, String mac, String module);

		void timeOut();
	}

	private final DatagramSocket socket;
	private final byte[] settings;
	private Answer answer;
	private volatile boolean stopped;

	public SmartLinkSender(String tag, String ssid, String pwd) throws SocketException {
		socket = new DatagramSocket();
		socket.setSoTimeout(500);
		settings = (tag + "\n" + ssid + "\n" + pwd).getBytes(StandardCharsets.UTF_8);
	}

	public void begin(Answer answer) {
		this.answer = answer;
		start();
	}

	@Override
	public void run() {
		long end = System.currentTimeMillis() + 60000;
		byte[] buf = new byte[64];
		try {
			InetAddress to = InetAddress.getByName(App.LAN_BROADCAST);
			while (!stopped && System.currentTimeMillis() < end) {
				socket.send(new DatagramPacket(settings, settings.length, to, 48899));
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					String[] f = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).split(",");
					if (f.length == 3) {
						stopped = true;
						socket.close();
						answer.linked(f[0], f[1], f[2]);
						return;
					}
				} catch (SocketTimeoutException e) {
				}
			}
		} catch (IOException e) {
		}
		socket.close();
		if (!stopped)
			answer.timeOut();
	}

	public void halt() {
		stopped = true;
		socket.close();
	}
}
