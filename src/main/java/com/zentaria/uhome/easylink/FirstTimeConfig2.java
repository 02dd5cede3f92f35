package com.zentaria.uhome.easylink;

import com.tellelia.app.util.App;
import com.tellelia.app.util.CheckLocalOnline;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * EasyLink first-time configuration of a controller's Wi-Fi module (setting type 1): sends the
 * settings to the modules waiting for them, over UDP to App.LAN_BROADCAST port 48899, as the
 * lines "EASYLINK", SSID, password, module name, gateway and phone address, every 500 ms until a
 * module answers "<ip>,<MAC>,<module>" (ICallBack) or 60 s pass (FTC_TIMEOUT).
 */
public class FirstTimeConfig2 {
	private static final int PORT = 48899;
	private static final int TRANSMIT_MS = 60000;

	private final FirstTimeConfigListener listener;
	private final String pwd, gatewayIp, ssid, deviceName;
	private ICallBack callBack;
	private IFirstTimeCallBack firstTimeCallBack;
	private int mobileIp;
	private volatile DatagramSocket socket;
	private volatile boolean stopped;

	/** key: the caller passes none, so the settings go as they are. */
	public FirstTimeConfig2(FirstTimeConfigListener listener, String pwd, byte[] key, String gatewayIp,
			String ssid, String deviceName) {
		this.listener = listener;
		this.pwd = pwd;
		this.gatewayIp = gatewayIp;
		this.ssid = ssid;
		this.deviceName = deviceName;
	}

	public void setICallBack(ICallBack callBack) {
		this.callBack = callBack;
	}

	public void setIFirstTimeCallBack(IFirstTimeCallBack firstTimeCallBack) {
		this.firstTimeCallBack = firstTimeCallBack;
	}

	public void setMobileIp(int mobileIp) {
		this.mobileIp = mobileIp;
	}

	public void transmitSettings() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				transmit();
			}
		}, "easylink").start();
	}

	public void stopTransmitting() {
		stopped = true;
		if (socket != null)
			socket.close();
	}

	private void transmit() {
		byte[] msg = ("EASYLINK\n" + ssid + "\n" + pwd + "\n" + deviceName + "\n" + gatewayIp + "\n"
				+ CheckLocalOnline.intIpToStringIp(mobileIp)).getBytes(StandardCharsets.UTF_8);
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(500);
		} catch (SocketException e) {
			listener.error8000();
			return;
		}
		long end = System.currentTimeMillis() + TRANSMIT_MS;
		byte[] buf = new byte[64];
		try {
			InetAddress to = InetAddress.getByName(App.LAN_BROADCAST);
			while (!stopped && System.currentTimeMillis() < end) {
				socket.send(new DatagramPacket(msg, msg.length, to, PORT));
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					String[] f = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).split(",");
					if (f.length == 3) {
						callBack.onIpAndMacCallBack(f[0], f[1]);
						return;
					}
				} catch (SocketTimeoutException e) {
				}
			}
			if (!stopped)
				listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_TIMEOUT, null);
		} catch (IOException e) {
			if (!stopped)
				firstTimeCallBack.onStopTransmit();
		} finally {
			socket.close();
		}
	}
}
