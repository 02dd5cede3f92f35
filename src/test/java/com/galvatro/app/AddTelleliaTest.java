package com.galvatro.app;

import static com.galvatro.app.CodeDownTest.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.D;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Hosts;

/** J14: a network-module socket found through the controller, tried, added and on the grid. */
@RunWith(RobolectricTestRunner.class)
public class AddTelleliaTest {
	@After
	public void stop() {
		Hosts.stop();
	}

	@Test
	public void addSocket() throws Exception {
		AppHost host = new AppHost();
		A2AddTellelia a = (A2AddTellelia) open(host, R.id.control_tellelia_ll);
		pickType(a, 0); // socket, type 11
		pickController(host, a);
		until(host, () -> D.listCon.get("DF070512A001").isLocalOnline);
		((TextView) a.findViewById(R.id.code_down_device_name_edit)).setText("Desk socket");

		// The search finds the socket in reach that the controller has not bound; its key is tried.
		a.findViewById(R.id.search_setting).performClick();
		until(host, () -> ShadowDialog.getLatestDialog().findViewById(R.id.re_buttom_content) != null);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.re_buttom_content)).getChildAt(0).performClick();
		until(host, () -> !a.loadDialog.isShowing());
		Hosts.Key k = Hosts.keys.get(0);
		assertEquals("AC15 0A1B2C3D4E11 1=100", k.via + " " + k.deviceId + " " + k.key + "=" + k.value);

		// Adding binds it on the controller and registers it at the cloud; it shows on the grid.
		a.findViewById(R.id.ok_btn).performClick();
		Device2 d = onGrid(host, "Desk socket");
		assertEquals("0A1B2C3D4E11 11 1", d.DeviceId + " " + d.DeviceTypeId + " " + d.CircuitCount);
	}
}
