/*
 * Checks push registration, the settings push checkbox, and how pushed alarms surface. Hosts.push
 * maps a registration id to a map from controller id to push state. SecurityTest.start supplies a
 * returning user with one controller. CodeDownTest.until polls the host until each asynchronous
 * upload shows in both Hosts.push and the D globals.
 */
package com.galvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tellelia.app.util.D;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import standin.Hosts;

/** J20: push registration (AS36), the settings' push box, a pushed alarm shown while the app is in use. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	final AppHost host = new AppHost();

	@After
	public void stop() {
		Hosts.stop();
	}

	@Test
	public void registerTurnOffOnAndShowAlarm() throws Exception {
		AMain main = SecurityTest.start(host);
		Application app = RuntimeEnvironment.getApplication();
		String id = JPushInterface.getRegistrationID(app), ctl = SecurityTest.CTL;
		// The receiver keeps the registration id and sends it with the controllers, push on.
		CodeDownTest.until(host, () -> Hosts.push.containsKey(id) && D.isUpdataPushOK);
		// The id must be stored under pushId in the app's preferences file named by A.xmlName.
		assertEquals(id, app.getSharedPreferences(A.xmlName, Context.MODE_PRIVATE).getString("pushId", ""));
		Map<String, Integer> reg = Hosts.push.get(id);
		// State 1 for the controller means push is on.
		assertEquals(Integer.valueOf(1), reg.get(ctl));

		// Settings: push off, then on; the state is kept.
		main.findViewById(R.id.tab_setting).performClick();
		host.settle();
		CheckBox box = (CheckBox) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.cb_push);
		box.performClick();
		// One click turns push off: the server entry and D.pushStatus both become 0, and the
		// preference default of 1 in the next check makes a missing key fail.
		CodeDownTest.until(host, () -> Integer.valueOf(0).equals(Hosts.push.get(id).get(ctl)) && D.pushStatus == 0);
		assertEquals(0, app.getSharedPreferences(A.xmlName, Context.MODE_PRIVATE).getInt("pushStatus", 1));
		// With push off, an alarm shows nothing.
		JPushInterface.push(app, "Back door opened");
		host.settle();
		// settle runs the delivery first, so a null here means the alarm was dropped, not that it
		// is still pending.
		assertNull(host.find(A2_ShowSecurityInfo.class));
		box.performClick();
		CodeDownTest.until(host, () -> Integer.valueOf(1).equals(Hosts.push.get(id).get(ctl)) && D.pushStatus == 1);

		// A pushed alarm opens the alarm screen with its message while the app is in use.
		JPushInterface.push(app, "Front door opened");
		host.settle();
		A2_ShowSecurityInfo info = host.find(A2_ShowSecurityInfo.class);
		assertEquals("Front door opened", ((TextView) info.findViewById(R.id.dialog_tv_message)).getText().toString());
		info.findViewById(R.id.dialog_btn_confirm).performClick();
		host.settle();
		// Confirming closes the alarm screen, so no instance is left.
		assertNull(host.find(A2_ShowSecurityInfo.class));
	}
}
