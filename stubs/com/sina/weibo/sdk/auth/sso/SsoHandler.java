/*
 * Stands in for com.sina.weibo.sdk.auth.sso.SsoHandler of the Weibo SDK, playing the Weibo client's
 * authorization: the stand-in account STANDIN_UID grants the app a fresh token (valid 30 days),
 * unless -Dweibo.auth=cancel, when the user cancels. The answer comes on the main thread through
 * authorizeCallBack, as the client's activity result would.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.utils.Utility;

public class SsoHandler {
	public static final int REQUEST_CODE = 32973;
	public static final String STANDIN_UID = "5000000001";
	private final Activity activity;
	private final AuthInfo authInfo;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.activity = activity;
		this.authInfo = authInfo;
	}

	public void authorizeClientSso(WeiboAuthListener listener) {
		this.listener = listener;
		final boolean cancel = "cancel".equals(System.getProperty("weibo.auth"));
		final Intent data = new Intent().putExtra("access_token", Utility.generateGUID())
				.putExtra("uid", STANDIN_UID).putExtra("expires_in", String.valueOf(30L * 24 * 3600))
				.putExtra("scope", authInfo.scope);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				authorizeCallBack(REQUEST_CODE, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, cancel ? null : data);
			}
		});
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || listener == null) {
			return;
		}
		WeiboAuthListener l = listener;
		listener = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			l.onComplete(data.getExtras());
		} else {
			l.onCancel();
		}
	}
}
