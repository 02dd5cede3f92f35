package com.zentaria.uhome.easylink;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.tellelia.app.util.CheckLocalOnline;

/** The phone's Wi-Fi addresses that FirstTimeConfig2 sends along with the settings. */
public class EasyLinkWifiManager {
	private final WifiManager wifi;

	public EasyLinkWifiManager(Context context) {
		wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public String getGatewayIpAddress() {
		DhcpInfo d = wifi.getDhcpInfo();
		return CheckLocalOnline.intIpToStringIp(d == null ? 0 : d.gateway);
	}

	public int getCurrentIpAddressConnectedInt() {
		return wifi.getConnectionInfo().getIpAddress();
	}
}
