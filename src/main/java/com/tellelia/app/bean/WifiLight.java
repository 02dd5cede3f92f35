/*
 * Holds a device's uuid, numeric type, name and IP string, replacing the -1 and empty defaults
 * through the constructor.
 */
package com.tellelia.app.bean;

public class WifiLight {

	public long uuid = -1;
	public int devtype = -1;
	public String devname = "";
	public String devip = "";
	
	
	public WifiLight(long uuid, int devtype, String devname, String devip) {
		super();
		this.uuid = uuid;
		this.devtype = devtype;
		this.devname = devname;
		this.devip = devip;
	}
	
	
}
