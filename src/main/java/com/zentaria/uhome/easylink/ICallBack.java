package com.zentaria.uhome.easylink;

/** Told the address and MAC of the module that took the Wi-Fi settings. */
public interface ICallBack {
	void onIpAndMacCallBack(String ipString, String macString);
}
