/*
 * Exercises a device's control panel, opened from the device grid, against the Hosts controller.
 * seeded starts Hosts, optionally adds an AC extension and a window module, registers the
 * controller, and waits for it to load and be online on the LAN; open then taps a device's grid
 * cell. press, refresh and pick each wait on the panel's own flags so that steps never overlap.
 * key() formats the newest entry in Hosts.keys for comparison. The test changes the controller's
 * mode and status to move the panel between LAN, cloud and offline sending.
 */
package com.galvatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.entity.Control;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.Key;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Hosts;

/** J10: a device's panel from the grid: keys over the LAN or the cloud, AC state, circuits, drawer, menu, guide. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
	static final String CTL = "DF070512A001";

	@After
	public void stop() {
		// Stops Hosts, which seeded started.
		Hosts.stop();
	}


	/**
	 * The device tab once the seeded controller is added and its devices loaded. more: the AC is on
	 * extension 1 (whose sensor gives the room's temperature) and a window module (18) is added.
	 */
	static ADevice seeded(AppHost host, boolean more) throws Exception {
		Hosts.start(null);
		if (more) {
			Hosts.ctl(CTL).device("DF0705000002").put("ExtId", 1L);
			// The existing 0A1B2C3D4E02 entry is copied first, so overriding the id, type and name
			// leaves that device unchanged.
			Map<String, Object> w = new HashMap<>(Hosts.ctl(CTL).device("0A1B2C3D4E02"));
			w.putAll(Map.of("DeviceId", "0A1B2C3D4E18", "DeviceType", 18L, "DeviceName", "Window"));
			Hosts.ctl(CTL).devices.add(w);
		}
		AMain main = host.launchMain();
		Control c = new Control(CTL);
		c.macAddress = "ACCF23A0B101";
		new D().saveControl(c, true);
		// Returns only once device loading is done and the controller is online on the LAN, so
		// every caller starts from the LAN case.
		host.await(() -> !D2.isLoadDataDevice && c.isLocalOnline);
		return (ADevice) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the device in the grid and returns the screen it opens. */
	static Activity open(AppHost host, ADevice grid, String deviceId) {
		GridView gv = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		// The position clicked is the device's index in D.listDevice2, so the grid must follow
		// that list's order.
		int i = D.listDevice2.indexOf(D.getDevice(deviceId, CTL));
		gv.performItemClick(gv.getAdapter().getView(i, null, gv), i, i);
		return host.settle();
	}

	/** The last key a stand-in received: command, device, key (or circuit), value. */
	static String key() {
		// Only the newest entry is formatted; earlier keys are ignored.
		Hosts.Key k = Hosts.keys.get(Hosts.keys.size() - 1);
		return k.via + " " + k.deviceId + " " + k.key + " " + k.value;
	}

	static void press(AppHost host, A2_UserDevice ud, int key, boolean reaches) throws InterruptedException {
		// Counting keys before the click lets the wait tell a new key from old ones. With reaches
		// false, only isSending is waited on, so callers can then check that nothing was sent.
		int n = Hosts.keys.size();
		host.await(() -> ud.mPullRefreshScrollView.findViewById(key) != null);
		ud.mPullRefreshScrollView.findViewById(key).performClick();
		host.await(() -> (!reaches || Hosts.keys.size() > n) && !ud.isSending);
	}

	static void refresh(AppHost host, A2_UserDevice ud, boolean lan) throws InterruptedException {
		host.await(() -> ud.mPullRefreshScrollView.getRefreshableView().getChildCount() > 0);
		AppHost.pull(ud.mPullRefreshScrollView);
		// Waiting for loading to start before waiting for it to end keeps the second wait from
		// passing on the state left by the previous load.
		host.await(() -> D.isLoadDataController);
		host.await(() -> !D.isLoadDataController && ud.dev.con.isLocalOnline == lan);
	}

	/** Picks a device in the drawer and waits for its panel to show, as a user does before picking again. */
	static void pick(AppHost host, A2_UserDevice ud, ListView drawer, int position) throws InterruptedException {
		// The item is clicked by position alone, with no row view.
		drawer.performItemClick(null, position, position);
		host.await(() -> ud.mPullRefreshScrollView.getRefreshableView().getChildCount() > 0);
	}

	static void menu(Activity a, int item) {
		a.findViewById(R.id.headbar_right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void panelSendsKeysOverLanOrCloudAndShowsState() throws Exception {
		AppHost host = new AppHost();
		A2_UserDevice ud = (A2_UserDevice) open(host, seeded(host, true), "DF0705000001");
		TextView title = (TextView) ud.findViewById(R.id.headbar_title_tx);
		assertEquals("Living room TV", title.getText());
		Dialog guide = ShadowDialog.getLatestDialog();
		// The first open shows a guide dialog; button1 dismisses it before any key is pressed.
		assertTrue(guide.isShowing());
		guide.findViewById(R.id.button1).performClick();

		// A TV key goes to the controller on the LAN; off the LAN through the cloud; offline nowhere.
		press(host, ud, 1, true);
		assertEquals("AC07 DF0705000001 1 -1", key());
		Hosts.ctl(CTL).mode = "off";
		// With mode off, the refresh waits for isLocalOnline to become false, and the next key
		// goes out as AS12 with value 0.
		refresh(host, ud, false);
		press(host, ud, 1, true);
		assertEquals("AS12 DF0705000001 1 0", key());
		// Status 1, with mode still off, makes the panel refuse to send: no key arrives and the
		// device_off_line toast shows.
		Hosts.ctl(CTL).status = 1;
		refresh(host, ud, false);
		int sent = Hosts.keys.size();
		press(host, ud, 1, false);
		assertEquals(sent, Hosts.keys.size());
		assertEquals(ud.getString(R.string.device_off_line), ShadowToast.getTextOfLatestToast());
		Hosts.ctl(CTL).status = 0;
		Hosts.ctl(CTL).mode = "lan";
		refresh(host, ud, true);

		// The drawer (all but the Bluetooth light) switches to the AC: room temperature; mode
		// needs it on; on, mode steps the shown state.
		ud.findViewById(R.id.headbar_menu).performClick();
		ListView drawer = (ListView) ud.findViewById(R.id.left_menu);
		assertEquals(8, drawer.getCount());
		pick(host, ud, drawer, 0);
		assertEquals("Bedroom AC", title.getText());
		TextView room = (TextView) ud.findViewById(R.id.ac_room_tem_tx);
		host.await(() -> room.getText().length() > 0);
		assertEquals("22" + ud.getString(R.string.device_ac_tem), room.getText());
		// The mode key, view 903, pressed before the AC is on: no key is sent and ac_no_open is
		// shown.
		press(host, ud, 903, false);
		assertEquals(ud.getString(R.string.ac_no_open), ShadowToast.getTextOfLatestToast());
		press(host, ud, 2, true);
		assertEquals("AC07 DF0705000002 2 -1", key());
		press(host, ud, 903, true);
		// 3 + 120 + 25 - 16 is 132, the key the mode press must send; the older screen's check
		// later waits for a key other than this one.
		assertEquals("AC07 DF0705000002 " + (3 + 120 + 25 - 16) + " -1", key());
		assertEquals(ud.getResources().getStringArray(R.array.ac_mode_arrays)[1], ((TextView) ud.findViewById(R.id.ac_mode_tx)).getText());
		// Its mode key learned before the code set came: the state that mode steps to is no key
		// of the panel, so the app says there is no code.
		((List<Object>) Hosts.ctl(CTL).device("DF0705000002").get("IRCode")).add(standin.Json.obj("KeyIndex", 903L,
				"IRCode", "TU9ERQ==", "LastEditDT", System.currentTimeMillis() + 1000, "CodeType", 0L, "Json", "{}"));
		// The refresh brings in the code just added for key 903, whose LastEditDT is a second past
		// the current time; the wait after it lets device loading finish.
		refresh(host, ud, true);
		host.await(() -> !D2.isLoadDataDevice);
		// Picking another device and then the AC again makes the panel load the AC afresh after
		// the reload.
		pick(host, ud, drawer, 1);
		pick(host, ud, drawer, 0);
		press(host, ud, 903, false);
		assertEquals(ud.getString(R.string.no_ircode), ShadowToast.getTextOfLatestToast());
		// The reload left the AC's state behind; a pull has the panel take it back from the cloud's
		// AS04 answer.
		refresh(host, ud, true);
		assertTrue(host.await(() -> ud.dev.lastIndex == 132132));

		// A switch shows its circuits' levels; a key toggles its circuit alone.
		Hosts.ctl(CTL).circuits.put("0A1B2C3D4E02", new HashMap<>(Map.of(2, 100)));
		// Circuit 2 of switch 0A1B2C3D4E02 starts at level 100; the panel reads levels through
		// cddlist, where entry 1 shows 0 and entry 3 shows 100.
		pick(host, ud, drawer, 4);
		refresh(host, ud, true);
		host.await(() -> ud.dev.lastIndex != 0);
		assertEquals(0, Key.getButtonStatus(ud.cddlist.get(1), ud.dev));
		assertEquals(100, Key.getButtonStatus(ud.cddlist.get(3), ud.dev));
		// Key 5 sends AC15 for circuit 3 at level 100. After it, the entry at cddlist 3 keeps its
		// level, the entry at cddlist 5 turns on, and the controller's mask reads 0b110.
		press(host, ud, 5, true);
		assertEquals("AC15 0A1B2C3D4E02 3 100", key());
		assertEquals(100, Key.getButtonStatus(ud.cddlist.get(3), ud.dev));
		assertEquals(100, Key.getButtonStatus(ud.cddlist.get(5), ud.dev));
		assertEquals(0b110, Hosts.ctl(CTL).mask("0A1B2C3D4E02"));

		// The drawer's last entry; the header menu renames it, opens code download and panel editing.
		pick(host, ud, drawer, 7);
		assertEquals("Window", title.getText());
		menu(ud, R.id.pop_btn1);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.dialog_edit_et_message)).setText("Hall window");
		name.findViewById(R.id.dialog_btn_confirm).performClick();
		assertEquals("Hall window", title.getText());
		// Moves off the window module before opening code download and the editor from the menu.
		pick(host, ud, drawer, 1);
		Class<?>[] opens = { A2CodeDown.class, A3CustomerDeviceEdit.class };
		int[] items = { R.id.pop_btn3, R.id.pop_btn4 };
		for (int i = 0; i < 2; i++) {
			menu(ud, items[i]);
			// A device with downloaded codes offers no learning.
			assertEquals(View.GONE, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_btn2).getVisibility());
			assertTrue(opens[i].isInstance(host.settle()));
			// Each opened screen is finished and settled so that the next pass of the loop starts
			// from the panel.
			host.top().finish();
			host.settle();
		}

		// The older AC screen, started by its intent, steps the AC's state too.
		A2_UserDeviceControl_AC old = (A2_UserDeviceControl_AC) host.start(new Intent(ud, A2_UserDeviceControl_AC.class).putExtra("index", 0), null, -1);
		host.await(() -> old.findViewById(904) != null);
		old.findViewById(904).performClick();
		// The previous key contained 132, so waiting for any other key shows that the older
		// screen's press arrived; it must send 133 and show 26.
		host.await(() -> !key().contains(" 132 ") && !old.isSending);
		assertEquals("AC07 DF0705000002 133 -1", key());
		assertEquals("26", ((TextView) old.findViewById(R.id.ac_tem_tx)).getText());
	}
}
