/*
 * Reads and writes per-circuit levels inside one packed long, seven bits per circuit.
 */
package com.tellelia.app.util;

import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;

/**
 * The circuit levels of a network-module device, packed in Device2.lastIndex: circuit n (from
 * 1) holds its 0..100 level in bits 7*(n-1) to 7*(n-1)+6. Keys 2n-1 and 2n belong to circuit n.
 */
public class Key {

	/**
	 * Level of the circuit the button drives; the outer key counts when the button has one, and
	 * dev is then the outer device.
	 */
	public static int getButtonStatus(ButtonDetail cdd, Device2 dev) {
		int key = cdd.outKeyId != -1 ? cdd.outKeyId : cdd.keyId;
		// Keys 1 and 2 give circuit 1 and keys 3 and 4 give circuit 2; for example, key 3 reads
		// bits 7 to 13.
		int line = (int) Math.ceil(key / 2.0);
		return (int) ((dev.lastIndex >>> (7 * (line - 1))) & 0x7F);
	}

	/**
	 * lastIndex with the level of circuit lineIndex replaced by value.
	 */
	public static long repl(long lastIndex, int lineIndex, int value) {
		int shift = 7 * (lineIndex - 1);
		// Clears the seven bits first, then masks value to 0..127, so a larger value cannot spill
		// into the next circuit.
		return (lastIndex & ~(0x7FL << shift)) | ((long) (value & 0x7F) << shift);
	}
}
