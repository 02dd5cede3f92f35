/*
 * Stands in for cn.jpush.android.api.JPushInterface, the push service's Android client. init
 * registers this install: its registration id is computed from the package name and the device's
 * ANDROID_ID and sent to the app's receivers (ACTION_REGISTRATION_ID). There is no push server:
 * push(context, alert) delivers a notification as the service would (status-bar notification and
 * ACTION_NOTIFICATION_RECEIVED, with ACTION_NOTIFICATION_OPENED when it is tapped). Broadcasts go
 * to this package only.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.security.MessageDigest;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	private static boolean registered;
	private static int lastId;

	/**
	 * This stub registers at once and broadcasts the id, with no server; the real SDK registers
	 * with the push server in the background and only then sends ACTION_REGISTRATION_ID.
	 */
	public static void init(Context context) {
		registered = true;
		context.sendBroadcast(new Intent(ACTION_REGISTRATION_ID).setPackage(context.getPackageName())
				.putExtra(EXTRA_REGISTRATION_ID, getRegistrationID(context)));
	}

	/** 20 hex digits of SHA-1(package name + ":" + ANDROID_ID); "" before init. */
	public static String getRegistrationID(Context context) {
		if (!registered) {
			return "";
		}
		// The id is derived locally here, so it stays the same for a package and device; in the
		// real SDK the push server assigns it.
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest((context.getPackageName() + ":" + device).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 10; i++) {
				sb.append(String.format("%02x", d[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void clearNotificationById(Context context, int notificationId) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
	}

	/** Delivers a pushed notification to this install; false when init has not registered it. The id is returned in EXTRA_NOTIFICATION_ID. */
	public static synchronized boolean push(Context context, String alert) {
		if (!registered) {
			return false;
		}
		int id = ++lastId;
		Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(context.getPackageName())
				.putExtra(EXTRA_NOTIFICATION_ID, id).putExtra(EXTRA_ALERT, alert);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
		nm.notify(id, new Notification.Builder(context, "push").setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager())).setContentText(alert)
				.setAutoCancel(true).setContentIntent(PendingIntent.getBroadcast(context, id, opened, PendingIntent.FLAG_IMMUTABLE))
				.build());
		context.sendBroadcast(new Intent(ACTION_NOTIFICATION_RECEIVED).setPackage(context.getPackageName())
				.putExtra(EXTRA_NOTIFICATION_ID, id).putExtra(EXTRA_ALERT, alert));
		return true;
	}
}
