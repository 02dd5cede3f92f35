/* Stands in for com.sina.weibo.sdk.api.WeiboMultiMessage of the Weibo SDK: what one share carries. */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public WebpageObject mediaObject;
}
