package com.hiflying.smartlink;

/** Stand-in for the HF smart-link library's answer: the module that took the Wi-Fi settings. */
public class SmartLinkedModule {
	private final String id, mac, ip;

	public SmartLinkedModule(String id, String mac, String ip) {
		this.id = id;
		this.mac = mac;
		this.ip = ip;
	}

	public String getId() {
		return id;
	}

	public String getMac() {
		return mac;
	}

	public String getIp() {
		return ip;
	}
}
