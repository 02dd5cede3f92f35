package com.zentaria.uhome.easylink;

/**
 * Told how an EasyLink first-time configuration (FirstTimeConfig2) ended when no module answered.
 */
public interface FirstTimeConfigListener {
	enum FtcEvent {
		/** The settings were sent for the whole period and no module answered. */
		FTC_TIMEOUT
	}

	void onFirstTimeConfigEvent(FtcEvent event, Exception exception);

	/** The socket to send the settings could not be opened. */
	void error8000();
}
