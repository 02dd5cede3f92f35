/*
 * Deletes the light from the device grid and checks that it is gone everywhere. A long press
 * enters edit mode, a tap asks to delete, and a second confirm also resets the light on its
 * controller. The test then checks the grid count, the app's lists, devDb, the Hosts controller's
 * device list and the module's bound flag. Finally the header button ends edit mode.
 */
package com.galvatro.app;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.util.D;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Hosts;

/** J27: a device is deleted in the grid's edit mode: from its controller, the cloud and the phone. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDeviceTest {
	static final String LIGHT = "0A1B2C3D4E03";

	@After
	public void stop() {
		// Stops Hosts, which DeviceControlTest.seeded started.
		Hosts.stop();
	}

	@Test
	public void lightIsUnboundAndDeleted() throws Exception {
		AppHost host = new AppHost();
		ADevice grid = DeviceControlTest.seeded(host, false);
		GridView gv = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		// n is taken before deleting so the wait below can see the count drop by one.
		int n = gv.getCount(), i = D.listDevice2.indexOf(D.getDevice(LIGHT, DeviceControlTest.CTL));
		// getChildAt(i) assumes the grid shows its first cells without scrolling, so that child i
		// is position i.
		gv.getChildAt(i).performLongClick();
		assertTrue(grid.aut.isEdit);
		gv.performItemClick(gv.getChildAt(i), i, i);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
		// A light asks whether to reset it on its controller too: yes.
		Dialog reset = ShadowDialog.getLatestDialog();
		assertEquals(grid.getString(R.string.delete_tellelia_is_set), ((android.widget.Button) reset.findViewById(R.id.dialog_btn_confirm)).getText());
		reset.findViewById(R.id.dialog_btn_confirm).performClick();
		host.await(() -> gv.getCount() < n);
		assertEquals(n - 1, gv.getCount());
		assertNull(D.getDevice(LIGHT, DeviceControlTest.CTL));
		assertFalse(D.devDb.deviceExists(DeviceControlTest.CTL, LIGHT));
		assertNull(Hosts.ctl(DeviceControlTest.CTL).device(LIGHT));
		// The light's module may still be listed, but it must no longer be bound.
		for (Hosts.Part m : Hosts.ctl(DeviceControlTest.CTL).modules)
			if (m.id.equals(LIGHT))
				assertFalse(m.bound);
		grid.findViewById(R.id.headbar_right_btn).performClick();
		assertFalse(grid.aut.isEdit);
	}
}
