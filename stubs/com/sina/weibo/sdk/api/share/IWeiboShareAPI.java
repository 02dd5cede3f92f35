/* Stands in for com.sina.weibo.sdk.api.share.IWeiboShareAPI of the Weibo SDK: the link to the Weibo client. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {
	boolean registerApp();

	boolean isWeiboAppInstalled();

	int getWeiboAppSupportAPI();

	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

	/** Hands the client's answer, brought back in intent, to handler; false when intent holds none. */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
