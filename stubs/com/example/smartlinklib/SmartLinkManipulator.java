package com.example.smartlinklib;

import android.content.Context;

import com.hiflying.smartlink.SmartLinkSender;

import java.net.SocketException;

/**
 * Stand-in for the HF smart-link library (Wi-Fi setting type 2): hands the SSID and password to
 * the controller stand-in on loopback (SmartLinkSender, tag "HF-SMARTLINK") and reports the module
 * that answered, then success, or a time-out.
 */
public class SmartLinkManipulator {
	public interface ConnectCallBack {
		void onConnectTimeOut();

		void onConnect(ModuleInfo mi);

		void onConnectOk();
	}

	private static SmartLinkManipulator instance;
	private SmartLinkSender sender;

	public static synchronized SmartLinkManipulator getInstence() {
		if (instance == null)
			instance = new SmartLinkManipulator();
		return instance;
	}

	public void setConnection(String ssid, String pwd, Context context) throws SocketException {
		StopConnection();
		sender = new SmartLinkSender("HF-SMARTLINK", ssid, pwd);
	}

	public void Startconnection(final ConnectCallBack cb) {
		sender.begin(new SmartLinkSender.Answer() {
			@Override
			public void linked(String ip, String mac, String module) {
				cb.onConnect(new ModuleInfo(mac, ip));
				cb.onConnectOk();
			}

			@Override
			public void timeOut() {
				cb.onConnectTimeOut();
			}
		});
	}

	public void StopConnection() {
		if (sender != null)
			sender.halt();
	}
}
