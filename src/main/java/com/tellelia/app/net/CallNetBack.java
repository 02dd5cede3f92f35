/*
 * Callback for S that receives each reply as JSON text and reports errors to a Handler as empty
 * messages 4 and 5.
 */
package com.tellelia.app.net;

import android.os.Handler;

public abstract class CallNetBack {
	
	Handler mh;

	public abstract void getCallBack(String jsonStr);

	public CallNetBack(Handler handler) {
		this.mh = handler;
	}

	public void netError() {
		if (mh != null)
			mh.sendEmptyMessage(4);
	}

	public void serverError() {
		if (mh != null)
			mh.sendEmptyMessage(5);
	}
}
