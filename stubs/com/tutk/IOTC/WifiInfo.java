/* Stands in for com.tutk.IOTC.WifiInfo of the TUTK IP-camera SDK: one network of a camera's Wi-Fi list. */
package com.tutk.IOTC;

public class WifiInfo {
	public String SSid;
	public byte mode, enctype, signal, status;

	public WifiInfo(String ssid) {
		SSid = ssid;
	}
}
