/*
 * Plain mutable holder whose three fields MYBluetoothAdapter reads to draw one row.
 */
package com.tellelia.app.bean;

/**
 * One row of the Bluetooth scan list: name, address and the last signal strength.
 */
public class MYBluetoothDevice {
	public String name;
	public String address;
	public int rssi;

	public MYBluetoothDevice(String name, String address, int rssi) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
	}
}
