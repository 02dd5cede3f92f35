/* Stands in for com.sina.weibo.sdk.auth.AuthInfo of the Weibo SDK: the app's key, redirect URL and asked scope. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	public final String appKey, redirectUrl, scope;

	/**
	 * The context is ignored here; the real AuthInfo also takes the app's package name and signing
	 * key hash from it.
	 */
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
