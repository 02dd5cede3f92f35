/*
 * Keeps the running Application in the static mcon when it is constructed, so static helpers can
 * convert dp and px, vibrate and show toasts without being handed a context. It also holds public
 * static flags, xmlName and appType as state any class can read or set. Every helper dereferences
 * mcon, so it works only once this object exists. sToast hands the toast to the handler D.h
 * instead of showing it on the calling thread.
 */
package com.galvatro.app;

import android.app.Application;
import android.app.Service;
import android.os.Vibrator;
import android.widget.Toast;

import com.tellelia.app.util.D;

public class A extends Application {
	public static boolean isShowLoad;
	public static boolean isShowVoice;
	public static boolean isShowAbout;
	public static boolean isShowFAQ;
	public static String xmlName;
	public static int appType = 0;

	/**
	 * Set by the constructor and never cleared; every static helper below uses it as its context.
	 */
	public static A mcon;

	public A() {
		mcon = this;
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5,
	 * which becomes 15.
	 */
	public static int dip2px(float dpValue) {
		final float scale = mcon.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(float pxValue) {
		final float scale = mcon.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Any exception, such as a missing vibrator service, is printed and ignored, so callers never
	 * see a failure.
	 */
	public static void vibrate(final int time) {
		try {
			Vibrator vibrator = (Vibrator) mcon.getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void toast(String info, int time) {
		Toast.makeText(mcon, info, time).show();
	}

	public static void toast(int id, int time) {
		Toast.makeText(mcon, id, time).show();
	}

	public static void toast(String info) {
		Toast.makeText(mcon, info, Toast.LENGTH_LONG).show();
	}

	public static void toast(int id) {
		Toast.makeText(mcon, id, Toast.LENGTH_LONG).show();
	}

	public static void sToast(final String info) {
		D.h.post(new Runnable() {
			@Override
			public void run() {
				toast(info, Toast.LENGTH_LONG);
			}
		});
	}

	public static void sToast(final int id) {
		D.h.post(new Runnable() {
			@Override
			public void run() {
				toast(id, Toast.LENGTH_LONG);
			}
		});
	}
}
