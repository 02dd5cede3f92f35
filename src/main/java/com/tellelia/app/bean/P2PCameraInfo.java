package com.tellelia.app.bean;

import x1.Studio.Core.UI.DevInfo;

/**
 * DevInfo with one extra flag, isExt, false by default.
 */
public class P2PCameraInfo extends DevInfo {
	public boolean isExt = false;

}
