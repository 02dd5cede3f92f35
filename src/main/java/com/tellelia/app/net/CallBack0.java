/*
 * Callback contract for RS requests: parsed Body with a Message, ResultCode values, and server,
 * network or timeout failures.
 */
package com.tellelia.app.net;

import android.os.Message;

public abstract class CallBack0<T> {
	/** 通讯结果 **/
	public abstract void callBack(T body, Message msg) throws Exception;

	public abstract void serverError();

	public abstract void netError();

	public abstract void timeOut();
	/**交互完成,ResultCode=0**/
	public abstract void callFinish(Message msg);

	public abstract void callResultCode(int code);
}
