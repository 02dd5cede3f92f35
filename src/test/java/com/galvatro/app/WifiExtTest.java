/*
 * Sets a controller's Wi-Fi and manages its extensions through the device tab, checking each step
 * against Hosts' controllers and the app's lists in D. open() and close() bracket every visit to
 * the Wi-Fi screen, so each controller id starts from the same menu. The phone's Wi-Fi name and
 * active network are set through Robolectric shadows before any settings are sent.
 */
package com.galvatro.app;

import static com.galvatro.app.ControllerTest.cell;
import static com.galvatro.app.ControllerTest.edit;
import static com.galvatro.app.ControllerTest.grid;
import static com.galvatro.app.ControllerTest.menu;
import static com.galvatro.app.ControllerTest.typeId;
import static com.galvatro.app.CodeDownTest.until;
import static com.galvatro.app.ControllerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.util.D;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.Hosts;

/** J3 (a controller's Wi-Fi by each setting type) and J5 (its extensions: list, pair, rename, delete). */
@RunWith(RobolectricTestRunner.class)
public class WifiExtTest {
	private final AppHost host = new AppHost();

	@After
	public void down() {
		Hosts.stop();
	}

	/** Opens the Wi-Fi screen of a controller typed into the controller list. */
	private A3ControllerSetingWifi open(String id) throws Exception {
		menu(host, R.id.control_manage_ll);
		typeId(host, id);
		A3ControllerSetingWifi setup = waitFor(host, A3ControllerSetingWifi.class);
		// The connectivity broadcast makes the screen read the network state set by the test, and
		// settle lets it act before returning.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle();
		return setup;
	}

	/** Leaves the Wi-Fi screen and the controller list. */
	private void close() {
		// Two Back presses: one leaves the Wi-Fi screen, the next leaves the controller list.
		host.top().findViewById(R.id.headbar_left_btn).performClick();
		host.settle().findViewById(R.id.headbar_left_btn).performClick();
		host.settle();
	}

	@Test
	public void wifiByEachTypeThenExtensions() throws Exception {
		Hosts.start(null);
		host.launchMain();
		Context app = RuntimeEnvironment.getApplication();

		// Not on a Wi-Fi network: no name to send.
		A3ControllerSetingWifi setup = open("DF07040AA003");
		// With no Wi-Fi set yet, sending stops with a toast.
		setup.findViewById(R.id.control_setting_wifi_btn).performClick();
		assertEquals(app.getString(R.string.tip_wifi_not_connected), ShadowToast.getTextOfLatestToast());
		close();

		// J3: the phone joins "HomeNet"; ids dated for method 1, 2 and 3 each get the settings.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(
				new WifiInfo.Builder().setSsid("HomeNet".getBytes(StandardCharsets.UTF_8)).build());
		// Both the Wi-Fi name above and a connected Wi-Fi network are set before the ids are
		// tried.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		for (String id : new String[] { "DF07040AA003", "DF070601A004", "E0070601A005" }) {
			setup = open(id);
			((EditText) setup.findViewById(R.id.control_setting_wifi_pass_edit)).setText("pw" + id);
			setup.findViewById(R.id.control_setting_wifi_btn).performClick();
			// Done once the controller is in D.listCon and the controller list has closed.
			until(host, () -> D.listCon.containsKey(id) && host.find(A2ControllerList.class) == null);
			assertEquals(app.getString(R.string.tip_device_config_success), ShadowToast.getTextOfLatestToast());
			assertEquals("HomeNet", Hosts.ctl(id).ssid);
			assertEquals("pw" + id, Hosts.ctl(id).pwd);
			// Hosts received the network name and the per-id password, with status 0.
			assertEquals(0, Hosts.ctl(id).status);
			until(host, () -> D.listCon.get(id).isLocalOnline);
		}
		// An id dated after the three methods.
		open("E2070101A006").findViewById(R.id.control_setting_wifi_btn).performClick();
		// An id dated later than the three methods gets this toast, and no Wi-Fi setting screen
		// opens.
		assertEquals(app.getString(R.string.id_upgrade), ShadowToast.getTextOfLatestToast());
		assertFalse(host.top() instanceof A4WIFISeting);
		close();

		// J5: the device tab's extension item, a controller picked, its extensions from the cloud.
		menu(host, R.id.control_extension_ll);
		cell(grid(host.top()), R.id.name, "DF07040AA003").performClick();
		A3ExtList ext = waitFor(host, A3ExtList.class);
		GridView grid = grid(ext);
		until(host, () -> !ext.loadDialog.isShowing());
		// The grid shows one cell before any extension is paired.
		assertEquals(1, grid.getChildCount());
		// Pair a new one (AS08); the app asks for its name at once.
		ext.findViewById(R.id.add_btn).performClick();
		// Pairing puts extension 1 on the controller and one sensor in D.listSensor before the
		// name prompt is filled.
		until(host, () -> Hosts.ctl("DF07040AA003").exts.containsKey(1) && D.listSensor.size() == 1);
		edit(host, "Kitchen");
		assertEquals("Kitchen", D.listSensor.get(0).DeviceName);
		// A refresh lists them from the cloud (AS06), this one under the name given here.
		Hosts.ctl("DF07040AA003").exts.put(2, "Porch");
		// Extension 2 was added only on the controller's side, so only this refresh can show it.
		AppHost.pull(ext.findViewById(R.id.pull_refresh_grid));
		until(host, () -> grid.getChildCount() == 3);
		cell(grid, R.id.tv_name, "Porch");
		// A long press enters edit mode, where a tap deletes (AS07).
		cell(grid, R.id.tv_name, "Kitchen").performLongClick();
		// After the long press above switches the grid to edit mode, this tap asks to delete, and
		// the delete is confirmed next.
		cell(grid, R.id.tv_name, "Kitchen").performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
		// A pull while the delete runs leaves the list as it is and ends at once.
		PullToRefreshGridView pull = (PullToRefreshGridView) ext.findViewById(R.id.pull_refresh_grid);
		// The pull comes while the delete is still running, and the refresh ends at once.
		AppHost.pull(pull);
		assertFalse(pull.isRefreshing());
		// Two cells are left, D.listSensor is empty, and the controller no longer has extension 1.
		until(host, () -> grid.getChildCount() == 2 && D.listSensor.isEmpty());
		assertFalse(Hosts.ctl("DF07040AA003").exts.containsKey(1));
	}
}
