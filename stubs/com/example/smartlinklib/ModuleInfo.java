package com.example.smartlinklib;

/** Stand-in for the smart-link library's answer: the module that took the Wi-Fi settings. */
public class ModuleInfo {
	private final String mac, ip;

	public ModuleInfo(String mac, String ip) {
		this.mac = mac;
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public String getModuleIP() {
		return ip;
	}
}
