package com.tellelia.app.bean;

import com.tellelia.app.entity.Device2;

/**
 * 操作摄像头的一些参数
 */
public class IPCameraInfo {
	
	public String userName;
	public String IP;
	public String pwd;
	public int cameraType;
	public int port = 0;
	/**
	 * Stays -1 until loadCamera stores the avClientStart result; a negative value means no AV
	 * channel.
	 */
	public int avIndex = -1;
	public String resolution = "";
	
	public Device2 dev;
	
	
}
