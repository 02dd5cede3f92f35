/*
 * Checks that the Bluetooth light's screen sends its on, dim and off commands and shows the
 * light's reported state, first with the controller reachable on the LAN and then through the
 * cloud after a grid refresh finds it gone. DeviceControlTest provides the seeded grid, opens the
 * device's screen and reads the last key Hosts received, so each assertion compares that key's
 * text. The @After method stops Hosts so that no server outlives the test.
 */
package com.galvatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellelia.app.util.D;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Hosts;

/** J15: the Bluetooth light (type 17) through its controller, on the LAN or through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLightTest {
	/**
	 * The id of the light's entry in the seeded grid.
	 */
	static final String LIGHT = "DE0707070707";

	@After
	public void stop() {
		Hosts.stop();
	}

	@Test
	public void onBrightnessOffReachTheLight() throws Exception {
		AppHost host = new AppHost();
		ADevice grid = DeviceControlTest.seeded(host, false);
		Activity a = DeviceControlTest.open(host, grid, LIGHT);
		assertTrue(a instanceof A2_UserDeviceBluetoothLight);
		SeekBar ld = (SeekBar) a.findViewById(R.id.sb_brightness), cw = (SeekBar) a.findViewById(R.id.sb_color_temperature);

		// On over the LAN: both channels at 50, shown as full brightness at colour temperature 50.
		a.findViewById(R.id.bt_open).performClick();
		// await's result is not checked here; the assertions after it fail instead if the
		// condition never held.
		host.await(() -> ld.getProgress() == 100);
		assertEquals("AC15 " + LIGHT + " 50 50", DeviceControlTest.key());
		assertEquals("100%", ((TextView) a.findViewById(R.id.tv_brightness)).getText());
		assertEquals(50, cw.getProgress());
		// Dimming to 40% keeps that colour mix: channels 20 and 20.
		shadowOf(ld).getOnSeekBarChangeListener().onProgressChanged(ld, 40, true);
		host.await(() -> DeviceControlTest.key().endsWith(" 20 20"));
		assertEquals("AC15 " + LIGHT + " 20 20", DeviceControlTest.key());

		// Off the LAN (the grid's refresh finds it gone): off goes through the cloud.
		a.finish();
		host.settle();
		Hosts.ctl(DeviceControlTest.CTL).mode = "off";
		AppHost.pull(grid.findViewById(R.id.pull_refresh_grid));
		// The two waits see the controller load start and then end, so the grid holds the
		// refreshed state before the screen is opened again.
		host.await(() -> D.isLoadDataController);
		host.await(() -> !D.isLoadDataController);
		a = DeviceControlTest.open(host, grid, LIGHT);
		SeekBar ld2 = (SeekBar) a.findViewById(R.id.sb_brightness);
		// Set to 100 first, so the wait for 0 shows that the off command's answer changed it.
		ld2.setProgress(100);
		a.findViewById(R.id.bt_close).performClick();
		host.await(() -> ld2.getProgress() == 0);
		assertEquals("AS32 " + LIGHT + " 0 0", DeviceControlTest.key());
		a.findViewById(R.id.bt_open).performClick();
		host.await(() -> ld2.getProgress() == 100);
		// Switching on through the cloud brings back the same colour temperature, 50, as over the
		// LAN.
		assertEquals(50, ((SeekBar) a.findViewById(R.id.sb_color_temperature)).getProgress());
	}
}
