/*
 * Holder for small shared enums; reordering OpenType changes which mode each stored number means.
 */
package com.tellelia.app.util;

public class C {
	/**
	 * How a list screen is opened (Intent extra "OpenType"). A missing extra reads as 0, so the
	 * plain browse mode comes first and Select is never 0.
	 */
	public enum OpenType {
		Normal, Select
	}
}
