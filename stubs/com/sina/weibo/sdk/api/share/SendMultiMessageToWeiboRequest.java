/* Stands in for com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest of the Weibo SDK: a share request. */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
	public String transaction;
	public WeiboMultiMessage multiMessage;
}
