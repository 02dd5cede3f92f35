/* Stands in for com.sina.weibo.sdk.utils.Utility of the Weibo SDK. */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
	/** A fresh random id, 32 hex digits. */
	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
