package com.zentaria.uhome.easylink;

/** Told when sending the Wi-Fi settings broke off before a module answered. */
public interface IFirstTimeCallBack {
	void onStopTransmit();
}
