package com.hiflying.smartlink.v7;

import android.content.Context;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkSender;
import com.hiflying.smartlink.SmartLinkedModule;

import java.net.SocketException;

/**
 * Stand-in for the HF multicast smart-link library (Wi-Fi setting type 3): hands the SSID and
 * password to the controller stand-in on loopback (SmartLinkSender, tag "HF-SMARTLINK7") and
 * reports the module that answered, then completion, or a time-out.
 */
public class MulticastSmartLinker {
	private static MulticastSmartLinker instance;
	private OnSmartLinkListener listener;
	private SmartLinkSender sender;

	public static synchronized MulticastSmartLinker getInstance() {
		if (instance == null)
			instance = new MulticastSmartLinker();
		return instance;
	}

	public void setOnSmartLinkListener(OnSmartLinkListener listener) {
		this.listener = listener;
	}

	public void start(Context context, String pwd, String ssid) throws SocketException {
		stop();
		final OnSmartLinkListener l = listener;
		sender = new SmartLinkSender("HF-SMARTLINK7", ssid, pwd);
		sender.begin(new SmartLinkSender.Answer() {
			@Override
			public void linked(String ip, String mac, String module) {
				l.onLinked(new SmartLinkedModule(module, mac, ip));
				l.onCompleted();
			}

			@Override
			public void timeOut() {
				l.onTimeOut();
			}
		});
	}

	public void stop() {
		if (sender != null)
			sender.halt();
	}
}
