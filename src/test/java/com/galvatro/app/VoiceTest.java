/*
 * Drives the floating voice button: with a controller and its devices loaded, one phrase sends a
 * device key, an unknown phrase shows a message, and the settings checkbox hides the button and
 * saves that choice. say() plays a hold of the button with the phrase set for recognition.
 */
package com.galvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tellelia.app.entity.Control;
import com.tellelia.app.util.D;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Hosts;

/** J22: holding bu_voice, a recognised phrase runs the device it names; an unknown one says so; the box turns it off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class VoiceTest {
	@After
	public void stop() {
		Hosts.stop();
	}

	/**
	 * The phrase goes into a system property before the press. The button is held for 100 ms of
	 * run time, matching the event times t and t + 100, and another 100 ms passes after release.
	 */
	static void say(AppHost host, View button, String phrase) {
		System.setProperty("speech.phrase", phrase);
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		host.run(100);
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
		host.run(100);
	}

	@Test
	public void phraseRunsKeyUnknownShowsMessage() throws Exception {
		Hosts.start(null);
		AppHost host = new AppHost();
		AMain main = host.launchMain();
		Control c = new Control("DF070512A001");
		c.macAddress = "ACCF23A0B101";
		new D().saveControl(c, true);
		host.await(() -> !D.listDevice2.isEmpty() && c.isLocalOnline);
		View voice = main.findViewById(R.id.bu_voice);
		assertEquals(View.VISIBLE, voice.getVisibility());
		// The tabs' content ends above the button, so no row of a tab is hidden under it.
		View content = main.findViewById(R.id.main_content);
		// Both positions are in window coordinates, so the content's bottom is compared directly
		// with the button's top.
		int[] top = new int[2], at = new int[2];
		content.getLocationInWindow(top);
		voice.getLocationInWindow(at);
		assertTrue(top[1] + content.getHeight() <= at[1]);

		say(host, voice, "打开Socket");
		// The key's answer comes before the next phrase, as a user hears it.
		host.await(() -> main.getString(R.string.device_success).equals(ShadowToast.getTextOfLatestToast()));
		Hosts.Key k = Hosts.keys.get(0);
		// A key sent with via AC15 to the device, key 1 with value 100.
		assertEquals("AC15 0A1B2C3D4E01 1 100", k.via + " " + k.deviceId + " " + k.key + " " + k.value);

		// This phrase names no known device, and no wait is needed because say already ran the app
		// for 200 ms.
		say(host, voice, "打开冰箱");
		assertEquals(main.getString(R.string.voice_not_device), ShadowToast.getTextOfLatestToast());

		// The settings box turns voice off and keeps the choice.
		main.findViewById(R.id.tab_setting).performClick();
		host.settle();
		// The settings tab's checkbox is clicked; the next two lines check that the button is
		// hidden and the choice is saved.
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.cb_voice).performClick();
		assertEquals(View.INVISIBLE, voice.getVisibility());
		// A default of 1 is passed, so reading 0 shows the choice was written.
		assertEquals(0, main.getSharedPreferences(A.xmlName, Context.MODE_PRIVATE).getInt("isInitVoice", 1));
	}
}
