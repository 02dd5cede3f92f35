/* Stands in for com.valdeno.smart.MainDataInflater of the Wi-Fi light SDK: the answers CmdSender reports to the app. */
package com.valdeno.smart;

public interface MainDataInflater {
	void inflateRegisterCallback(long userid);

	void inflateLoginCallback();

	void inflateGetErrorDataCallback(int cmd, long devid, int state);

	void inflateGetDevVersionCallback(long devid, int version);

	void inflateGetDevListCallback(int devnum, long[] uuids, int[] types, String[] names, String[] ips);

	void inflateConfigCallback(long devid, int devtype);
}
