package com.tellelia.app.bean;

import com.tutk.IOTC.st_LanSearchInfo;

public class SearchCamera {
	public int port = 0;
	public int cameraType;
	public String UID;
	public String IP;
	public String pwd;

	public String userName;

	public boolean isExt;

	/**
	 * Takes only UID, IP and port from one LAN search result; pwd, userName, cameraType and isExt
	 * keep their defaults until set elsewhere.
	 */
	public SearchCamera(st_LanSearchInfo sl) {
		UID = new String(sl.UID);
		IP = new String(sl.IP);
		port = sl.port;

	}
}
