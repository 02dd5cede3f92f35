/*
 * Checks that the sensor tab shows an extension's temperature and humidity from the controller on
 * the local network, then from the cloud once the phone is on mobile data. Progress is judged by
 * polling the app's shared lists in D and the text of the list's first row.
 */
package com.galvatro.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.util.D;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Hosts;

/** J21: temperature and humidity of the extensions' sensors, from the controller on the LAN, else from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
	final AppHost host = new AppHost();

	/**
	 * JUnit runs this after every test, even a failing one, so Hosts is always stopped before the
	 * next test starts.
	 */
	@After
	public void stop() {
		Hosts.stop();
	}

	/**
	 * Yields an empty string while the list has no rows, so the polls below can call it before the
	 * adapter fills the list; only the first row is read.
	 */
	static String text(ListView lv, int id) {
		return lv.getChildCount() == 0 ? "" : ((TextView) lv.getChildAt(0).findViewById(id)).getText().toString();
	}

	@Test
	public void readingsFromControllerThenCloud() throws Exception {
		AMain main = SecurityTest.start(host);
		String ctl = SecurityTest.CTL;
		CodeDownTest.until(host, () -> D.listCon.get(ctl).isLocalOnline && D.listSensor.size() == 1);
		main.findViewById(R.id.tab_sensor).performClick();
		host.settle();
		// Tabs are child activities of AMain, so the sensor screen is reached through its
		// LocalActivityManager.
		ASensor sensor = (ASensor) main.getLocalActivityManager().getCurrentActivity();
		ListView lv = (ListView) sensor.findViewById(R.id.lv);
		// Extension 1 of the seed: 22 °C, 61 % (CS15).
		CodeDownTest.until(host, () -> text(lv, R.id.ext_tem_text).equals("22℃") && text(lv, R.id.ext_humidity_text).equals("61%"));
		sensor.findViewById(R.id.headbar_left_btn).performClick();
		assertEquals(1, ((ListView) sensor.findViewById(R.id.left_menu)).getAdapter().getCount());

		// The phone leaves the Wi-Fi for mobile data: the controller is out of reach, the cloud answers (AS15).
		Hosts.ctl(ctl).mode = "off";
		// These values differ from 22 and 61, so the wait below passes only on readings given
		// after the switch.
		Hosts.ctl(ctl).climate.put(1, new int[] { 19, 40 });
		SecurityTest.network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		// The broadcast tells the app's receivers about the network type set on the line above.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CodeDownTest.until(host, () -> !D.listCon.get(ctl).isLocalOnline && D.listCon.get(ctl).status == 0 && !D.isLoadDataController);
		lv.getChildAt(0).performClick();
		CodeDownTest.until(host, () -> text(lv, R.id.ext_tem_text).equals("19℃") && text(lv, R.id.ext_humidity_text).equals("40%"));

		// The header's right button leads to the controller picker, then to the controller's extensions.
		sensor.findViewById(R.id.headbar_right_btn).performClick();
		// settle returns the activity now on top, and the first picker cell is built straight from
		// the adapter.
		GridView gv = ((PullToRefreshGridView) host.settle().findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		gv.getAdapter().getView(0, null, gv).performClick();
		assertEquals(A3ExtList.class, host.settle().getClass());
	}
}
