/*
 * Handles broadcasts from the JPush SDK and routes them by action. On registration it stores the
 * registration ID in D.pushId and in private shared preferences under "pushId", then calls
 * D.setPushStatus(context, 1). An arriving notification is either removed, or removed and shown,
 * depending on D.pushStatus and D.count. A tapped notification opens A2_ShowSecurityInfo with the
 * alert text. Message, rich-push and connection-change actions are matched but do nothing.
 */
package com.example.jpushdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.tellelia.app.util.D;
import com.galvatro.app.A;
import com.galvatro.app.A2_ShowSecurityInfo;

public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			D.pushId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			//初始化的时候获取pushId
			SharedPreferences pre = context.getSharedPreferences(A.xmlName, Context.MODE_PRIVATE);
			// commit() writes to disk synchronously and returns a success flag, which is ignored
			// here.
			pre.edit().putString("pushId", D.pushId).commit();
    		D.setPushStatus(context, 1);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// With D.pushStatus at 0 the notification is always removed and nothing is shown.
			// Otherwise it is removed and shown only while D.count is above zero, and left in
			// place when D.count is zero or less.
			if(D.pushStatus == 0){
				JPushInterface.clearNotificationById(context, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
			}else{
				if(D.count>0){
					JPushInterface.clearNotificationById(context, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
					showInfo(context, bundle);
				}
				 
			} 
			 
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			showInfo(context, bundle);
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			
		}
	}

	// 显示推送通知内容
	private void showInfo(Context con, Bundle bundle) {
		String content = bundle.getString(JPushInterface.EXTRA_ALERT);

		Intent in = new Intent(con, A2_ShowSecurityInfo.class);
		// A receiver is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to start one from
		// here. CLEAR_TOP brings back an existing A2_ShowSecurityInfo by closing the activities
		// above it.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The value is null when the push carried no alert text.
		in.putExtra("message", content);
		con.startActivity(in);
	}

}
