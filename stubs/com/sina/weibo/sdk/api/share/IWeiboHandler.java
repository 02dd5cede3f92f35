/* Stands in for com.sina.weibo.sdk.api.share.IWeiboHandler of the Weibo SDK. */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	/** Implemented by the activity that shares: it hears the client's answer. */
	interface Response {
		void onResponse(BaseResponse response);
	}
}
