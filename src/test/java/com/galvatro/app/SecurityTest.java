/*
 * Adds, arms, disarms, refreshes and deletes a security sensor through the app, checking each step
 * against the controller state that Hosts.ctl exposes. start is shared with other tests. It writes
 * the controller row straight into the database, fakes a connected Wi-Fi network and sends the
 * sticky connectivity broadcast before launching, so the app finds the controller on the LAN.
 * openAdd and row are UI helpers, and until polls the host until a condition holds.
 */
package com.galvatro.app;

import static com.galvatro.app.CodeDownTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellelia.app.db.BaseData;
import com.tellelia.app.util.D;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.Hosts;

/** J19: security sensors: add through the controller search, arm and disarm, delete. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	static final String CTL = "DF070512A001";
	final AppHost host = new AppHost();

	@After
	public void stop() {
		Hosts.stop();
	}

	/** A returning user with the controller stored; Android reports the network when D listens. */
	static AMain start(AppHost host) throws Exception {
		Hosts.start(null);
		SQLiteDatabase db = new BaseData(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The row is written before launch, so the app loads it as an already stored controller.
		db.execSQL("insert into control(controlId,controlname,macAddress,updateTime) values(?,?,?,0)",
				new Object[] { CTL, "Home", Hosts.ctl(CTL).mac });
		db.close();
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		// The broadcast is sticky, so a receiver registered later during launch still gets it.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return host.launchMain();
	}

	/** The phone's connected network, as Android reports it. */
	static void network(int type, String name) {
		// Callers differ only in the type and the type name; mTypeName is set by reflection
		// because the shadow factory takes no name.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(ni, "mTypeName", name);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ni);
	}

	/** Opens the add screen from the security tab and fills it in: the controller, the first type, a name. */
	A2_AddSecurity openAdd(ASecurity sec) {
		sec.findViewById(R.id.headbar_right_btn).performClick();
		A2_AddSecurity add = (A2_AddSecurity) host.settle();
		add.findViewById(R.id.code_down_controller_imagebtn).performClick();
		GridView gv = ((PullToRefreshGridView) host.settle().findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		// The first row's own click selects the controller and returns to the add screen, which
		// the next assert checks.
		gv.getAdapter().getView(0, null, gv).performClick();
		assertEquals(add, host.settle());
		add.findViewById(R.id.code_down_device_type_imagebtn).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv)).performItemClick(null, 0, 0);
		((EditText) add.findViewById(R.id.code_down_device_name_edit)).setText("Hall");
		// search_setting starts the sensor search; callers wait on its outcome themselves.
		add.findViewById(R.id.search_setting).performClick();
		return add;
	}

	/** The list row of a device. */
	View row(ListView lv, String name) {
		// Only rows currently laid out as children are searched, and null means no visible row has
		// that name.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.tv_name);
			if (t != null && t.getText().toString().equals(name))
				return lv.getChildAt(i);
		}
		return null;
	}

	/** A finger pulls the list down and lets go. */
	@Test
	public void addArmDisarmDelete() throws Exception {
		AMain main = start(host);
		// Waits until the controller is online on the LAN and the one existing sensor is listed.
		until(host, () -> D.listCon.get(CTL).isLocalOnline && D.listSecurity.size() == 1);
		main.findViewById(R.id.tab_security).performClick();
		host.settle();
		ASecurity sec = (ASecurity) main.getLocalActivityManager().getCurrentActivity();
		ListView lv = ((PullToRefreshListView) sec.findViewById(R.id.refresh_lv)).getRefreshableView();

		// Add: two searches through the controller find the sensor, the cloud registers it armed.
		A2_AddSecurity add = openAdd(sec);
		until(host, () -> add.findViewById(R.id.save_dev).isEnabled());
		add.findViewById(R.id.save_dev).performClick();
		until(host, () -> add.isDestroyed());
		// Status FF on the controller means the new sensor is armed.
		assertEquals("FF", Hosts.ctl(CTL).device("01020304A0").get("Status"));
		// host.run(200) gives the list time to redraw with the new row before it is read.
		host.run(200);
		CheckBox cb = (CheckBox) row(lv, "Hall").findViewById(R.id.cb_push);
		assertTrue(cb.isChecked());

		// Disarm, then arm again (AS37).
		cb.performClick();
		until(host, () -> "00".equals(Hosts.ctl(CTL).device("01020304A0").get("Status")));
		cb.performClick();
		until(host, () -> "FF".equals(Hosts.ctl(CTL).device("01020304A0").get("Status")));

		// A state changed elsewhere shows after a pull (AS39).
		Hosts.ctl(CTL).device("0102030600").put("Status", "FF");
		AppHost.pull(sec.findViewById(R.id.refresh_lv));
		until(host, () -> ((CheckBox) row(lv, "Door").findViewById(R.id.cb_push)).isChecked());
		// The states answer after the controller reload has redrawn the list: they show as well.
		Hosts.ctl(CTL).device("0102030600").put("Status", "00");
		Hosts.delay.put(0x39, 3000L);
		// Waiting for the previous refresh to end makes the next pull start a new refresh rather
		// than joining the old one.
		until(host, () -> !((PullToRefreshListView) sec.findViewById(R.id.refresh_lv)).isRefreshing());
		AppHost.pull(sec.findViewById(R.id.refresh_lv));
		until(host, () -> !((CheckBox) row(lv, "Door").findViewById(R.id.cb_push)).isChecked());
		// Cleared so later commands answer without delay.
		Hosts.delay.clear();

		// A search that finds nothing (the sensor is registered already) says so.
		A2_AddSecurity again = openAdd(sec);
		String none = again.getString(R.string.setting_nofind);
		until(host, () -> ((EditText) again.findViewById(R.id.set_log)).getText().toString().contains(none));
		// With nothing found, the save button stays disabled.
		assertFalse(again.findViewById(R.id.save_dev).isEnabled());
		again.findViewById(R.id.headbar_left_btn).performClick();
		host.settle();

		// Delete (AS38 Command 1).
		row(lv, "Hall").findViewById(R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
		until(host, () -> Hosts.ctl(CTL).device("01020304A0") == null && row(lv, "Hall") == null);
		// Only the sensor that was there before the add is left.
		assertEquals(1, D.listSecurity.size());
	}
}
