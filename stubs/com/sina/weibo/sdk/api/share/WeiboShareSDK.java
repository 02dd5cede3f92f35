/*
 * Stands in for com.sina.weibo.sdk.api.share.WeiboShareSDK of the Weibo SDK, and plays the Weibo
 * client it links to: installed (unless -Dweibo.installed=false) at API level SUPPORT_API, it takes
 * the messages shared by a registered app into shared and answers the sharing activity's
 * IWeiboHandler.Response on the main thread.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeiboShareSDK {
	public static final int SUPPORT_API = 10355;
	/** The messages the stand-in client has taken. */
	public static final List<WeiboMultiMessage> shared = new CopyOnWriteArrayList<WeiboMultiMessage>();
	private static final List<String> registeredKeys = new CopyOnWriteArrayList<String>();

	public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
		return new IWeiboShareAPI() {
			public boolean registerApp() {
				return isWeiboAppInstalled() && (registeredKeys.contains(appKey) || registeredKeys.add(appKey));
			}

			public boolean isWeiboAppInstalled() {
				return !"false".equals(System.getProperty("weibo.installed"));
			}

			public int getWeiboAppSupportAPI() {
				return isWeiboAppInstalled() ? SUPPORT_API : -1;
			}

			public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request) {
				if (!isWeiboAppInstalled()) {
					return false;
				}
				final BaseResponse r = new BaseResponse();
				WeiboMultiMessage m = request.multiMessage;
				if (!registeredKeys.contains(appKey)) {
					r.errCode = 2;
					r.errMsg = "app not registered";
				} else if (m == null || (m.textObject == null && m.mediaObject == null)) {
					r.errCode = 2;
					r.errMsg = "empty message";
				} else {
					shared.add(m);
				}
				if (activity instanceof IWeiboHandler.Response) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							((IWeiboHandler.Response) activity).onResponse(r);
						}
					});
				}
				return true;
			}
		};
	}
}
