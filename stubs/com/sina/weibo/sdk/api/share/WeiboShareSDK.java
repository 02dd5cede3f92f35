/*
 * Stands in for com.sina.weibo.sdk.api.share.WeiboShareSDK of the Weibo SDK, and plays the Weibo
 * client it links to: installed (unless -Dweibo.installed=false) at API level SUPPORT_API, it takes
 * the messages shared by a registered app into shared and, as the client does, comes back to the
 * sharing activity with a new intent (ACTION_SDK_REQ_ACTIVITY, single top) carrying the result,
 * which handleWeiboResponse hands to the activity's IWeiboHandler.Response.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeiboShareSDK {
	public static final int SUPPORT_API = 10355;
	public static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
	private static final String RESP_ERRCODE = "_weibo_resp_errcode", RESP_ERRSTR = "_weibo_resp_errstr";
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
				final Intent back = new Intent(ACTION_SDK_REQ_ACTIVITY).setClassName(activity, activity.getClass().getName())
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(RESP_ERRCODE, r.errCode).putExtra(RESP_ERRSTR, r.errMsg);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						activity.startActivity(back);
					}
				});
				return true;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || handler == null || !intent.hasExtra(RESP_ERRCODE)) {
					return false;
				}
				BaseResponse r = new BaseResponse();
				r.errCode = intent.getIntExtra(RESP_ERRCODE, 2);
				r.errMsg = intent.getStringExtra(RESP_ERRSTR);
				handler.onResponse(r);
				return true;
			}
		};
	}
}
