/*
 * Plain pair of a device and one of its key ids, held in public fields.
 */
package com.tellelia.app.util;

import com.tellelia.app.entity.Device2;

/**
 * A device shown on a panel and the key whose state is polled for it.
 */
public class LastKeyidList {
	public Device2 dev;
	public int keyid;

	public LastKeyidList(Device2 dev, int keyid) {
		this.dev = dev;
		this.keyid = keyid;
	}
}
