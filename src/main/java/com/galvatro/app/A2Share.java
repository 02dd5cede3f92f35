/*
 * Shares a fixed text-and-webpage message to Weibo from an activity. When the intent's shareType
 * is 1, it first checks that the Weibo client is installed and recent enough, then runs SSO
 * authorization, and on a valid token builds and sends a multi-message share request. Results come
 * back in two stages: onActivityResult forwards the SSO result to the handler, which triggers
 * AuthListener, and onNewIntent passes the client's share result to onResponse. Each error, cancel
 * or finished share shown here ends by finishing the activity.
 */
package com.galvatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.tellelia.app.util.Img;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

public class A2Share extends CountActivity implements IWeiboHandler.Response{
	private IWeiboShareAPI  mWeiboShareAPI;
	private AuthInfo mAuthInfo;
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;
	/**
	 * Read once in onCreate; only the value 1 starts a Weibo share, and any other value leaves the
	 * layout shown with nothing started.
	 */
	int shareType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2_share);
		// A missing extra defaults to 1, so callers that pass nothing still get the Weibo share.
		shareType=getIntent().getIntExtra("shareType", 1);
		//1-weibo
		if(shareType==1)weiboShare();
	}
   
	private void weiboShare() {
		// 创建微博 SDK 接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(cur, "YOUR_WEIBO_APP_KEY");

        // 注册第三方应用到微博客户端中，注册成功后该应用将显示在微博的应用列表中。
        // NOTE：请务必提前注册，即界面初始化的时候或是应用程序初始化时，进行注册
        mWeiboShareAPI.registerApp();

        // 获取微博客户端相关信息，如是否安装、支持 SDK 的版本
        boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();
        int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();
        
        // A support level of -1 is treated the same as a missing client, so both cases toast the
        // not-installed message and close.
        if (isInstalledWeibo && supportApi != -1) {
						// Clients reporting a level below 10351 are rejected before authorization;
						// for example, 10350 toasts and finishes, while 10351 goes on to SSO.
						if (supportApi < 10351) {
							A.toast(R.string.share_10351);
							cur.finish();
						} else {
							mAuthInfo = new AuthInfo(cur, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
									"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
			                mSsoHandler = new SsoHandler(cur, mAuthInfo);
			                // The authorization result comes back through onActivityResult, which
			                // must call authorizeCallBack before AuthListener runs.
			                mSsoHandler.authorizeClientSso(new AuthListener());
							
						}
				
		}else {
			A.toast(R.string.weibosdk_not_instr);
			cur.finish();
			}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The handler is cleared after its single callback, so any later activity result takes the
		// else branch and finishes the activity.
		if (mSsoHandler != null) {
		        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		        mSsoHandler = null;
		    }else{
		    	finish();
		    }
	}
	
	/**
	    * 微博认证授权回调类。
	    * SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
	    * 该回调才会被执行。
	    */
	    private class AuthListener implements WeiboAuthListener {
	        
	        @Override
	        public void onComplete(Bundle values) {
	            // 从 Bundle 中解析 Token
	            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
	            // Only a valid session builds and sends the message; an invalid token falls
	            // through to the failure toast, which includes any returned code.
	            if (mAccessToken.isSessionValid()) {
	                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				        TextObject textObject = new TextObject();
				        textObject.text = cur.getResources().getString(R.string.share_info);
				        weiboMessage.textObject = textObject;

				        WebpageObject mediaObject = new WebpageObject();
				        // A fresh GUID is generated on each share, so every webpage object carries
				        // its own identifier.
				        mediaObject.identify = Utility.generateGUID();
								mediaObject.title = "智能家居";
				        mediaObject.description = "智慧互联，智能生活";
				        
				        Img img=new Img();
				        // The thumbnail is loaded from the app logo drawable through the Img
				        // helper.
				        mediaObject.setThumbImage(img.getBitmap(R.drawable.tellelia_logo));
				        mediaObject.actionUrl = "http://www.smarthome.example";
				        mediaObject.defaultText = "Webpage 默认文案";
				        weiboMessage.mediaObject = mediaObject;

				        // 2. 初始化从第三方到微博的消息请求
						SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
				        // 用transaction唯一标识一个请求
				        request.transaction = String.valueOf(System.currentTimeMillis());
				        request.multiMessage = weiboMessage;

						// 3. 发送请求消息到微博，唤起微博分享界面
						mWeiboShareAPI.sendRequest(cur, request);
	            } else {
	                // 以下几种情况，您会收到 Code：
	                // 1. 当您未在平台上注册的应用程序的包名与签名时；
	                // 2. 当您注册的应用程序包名与签名不正确时；
	                // 3. 当您在平台上注册的包名和签名与您当前测试的应用的包名和签名不匹配时。
	                String code = values.getString("code");
	                String message = cur.getString(R.string.weibosdk_demo_toast_auth_failed);
	                // The code is appended only when the bundle holds a non-empty value, so a null
	                // or empty code leaves the base message unchanged.
	                if (!TextUtils.isEmpty(code)) {
	                    message = message + "\nObtained the code: " + code;
	                }
	                Toast.makeText(cur, message, Toast.LENGTH_LONG).show();
	                cur.finish();
	            }
	        }

	        @Override
	        public void onCancel() {
	            Toast.makeText(cur, 
	                    R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();
	            cur.finish();
	        }

	        @Override
	        public void onWeiboException(WeiboException e) {
	            Toast.makeText(cur, 
	                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
	            cur.finish();
	        }
	        
	    }
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The Weibo client comes back here with the share result, which the API hands to onResponse.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}
	@Override
	public void click(View v) {
		// Only the header's left button is handled, and it closes the activity.
		switch(v.getId()){
		case R.id.headbar_left_btn:
			finish();
			break;
		}
	}
	@Override
	public void onResponse(BaseResponse baseResp) {
		// 0: success, 1: canceled, 2: failed
		switch (baseResp.errCode) {
        case 0:
            Toast.makeText(this, R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_LONG).show();
            break;
        case 1:
            Toast.makeText(this, R.string.weibosdk_demo_toast_share_canceled, Toast.LENGTH_LONG).show();
            break;
        case 2:
            Toast.makeText(this, 
                    getString(R.string.weibosdk_demo_toast_share_failed) + "Error Message: " + baseResp.errMsg, 
                    Toast.LENGTH_LONG).show();
            break;
    }
		// The activity finishes after every response, including error codes outside 0 to 2, which
		// show no toast.
		cur.finish();
	}
}
