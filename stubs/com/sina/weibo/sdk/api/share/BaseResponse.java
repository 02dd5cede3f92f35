/* Stands in for com.sina.weibo.sdk.api.share.BaseResponse of the Weibo SDK: the client's answer to a share (0 done, 1 cancelled, 2 failed). */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}
