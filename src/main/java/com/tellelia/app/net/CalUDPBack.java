/*
 * Callback contract for UDP requests: a received reply buffer, or a failure while sending or
 * receiving.
 */
package com.tellelia.app.net;

public abstract class CalUDPBack {
	/** 发送成功后接收返回值 **/
	public abstract void getCallBack(byte[]data);
	public abstract void sendUdpError();
}
