/* Stands in for com.tutk.IOTC.st_LanSearchInfo of the TUTK IP-camera SDK: one LAN search answer. */
package com.tutk.IOTC;

public class st_LanSearchInfo {
	public byte[] UID, IP;
	public int port;

	st_LanSearchInfo(String uid, String ip, int port) {
		UID = uid.getBytes();
		IP = ip.getBytes();
		this.port = port;
	}
}
