package com.hiflying.smartlink;

/** Stand-in for the HF smart-link listener (members FirstSetingWifi implements). */
public interface OnSmartLinkListener {
	void onLinked(SmartLinkedModule module);

	void onCompleted();

	void onTimeOut();
}
