/* Stands in for com.sina.weibo.sdk.auth.WeiboAuthListener of the Weibo SDK: how an authorization ends. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
