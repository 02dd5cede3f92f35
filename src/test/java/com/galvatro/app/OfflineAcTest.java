/*
 * Walks the code-download screen through choosing an air conditioner from the brand list bundled
 * with the app, stepping through its code sets, saving it, and reopening it for edit. The
 * statically imported CodeDownTest helpers (launch, pickController, pickType, onGrid) carry the
 * shared steps. Hosts.stop after each test ends whatever Hosts started.
 */
package com.galvatro.app;

import static com.galvatro.app.CodeDownTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.tellelia.app.entity.Device2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Hosts;

/** J28: an AC from the offline Midea code library in the app's assets, saved through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAcTest {
	@After
	public void stop() {
		Hosts.stop();
	}

	@Test
	public void saveOfflineAc() throws Exception {
		AppHost host = new AppHost();
		ADevice tab = launch(host);
		A2CodeDown2 a = (A2CodeDown2) host.start(new Intent(tab, A2CodeDown2.class), null, -1);
		pickController(host, a);
		pickType(a, 0); // AC

		// The brand list is the app's own; picking Midea reads its nine code sets from the assets.
		a.findViewById(R.id.code_down_device_brand_imagebtn).performClick();
		// settle() returns the activity now on top, here the brand picker that holds the grid.
		GridView g = (GridView) host.settle().findViewById(R.id.grid);
		assertEquals(1, g.getAdapter().getCount());
		g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
		assertEquals(a, host.settle());
		// The size is 9 and get(9) still succeeds, so irDatas is keyed from 1 to 9 rather than
		// being a zero-based list.
		assertEquals(9, a.irDatas.size());
		assertArrayEquals(new byte[] { (byte) 0xB2, 0x4D }, java.util.Arrays.copyOf(a.irDatas.get(9), 2));

		// Testing the code set lets it be saved; the AC shows on the grid.
		a.findViewById(R.id.code_down_repeat_btn).performClick();
		// The repeat click tests set 1, and eight next clicks step through sets 2 to 9, after
		// which next is disabled.
		for (int set = 2; set <= 9; set++)
			a.findViewById(R.id.code_down_next_btn).performClick();
		assertFalse(a.findViewById(R.id.code_down_next_btn).isEnabled()); // the last of nine sets
		assertTrue(a.findViewById(R.id.code_down_ok_btn).isEnabled());
		((TextView) a.findViewById(R.id.code_down_device_name_edit)).setText("Study AC");
		a.findViewById(R.id.code_down_ok_btn).performClick();
		Device2 d = onGrid(host, "Study AC");
		// The saved device keeps type 1, the brand name, and IRCodeIndex 8, which is the ninth set
		// counted from zero.
		assertEquals("1 Midea 8", d.DeviceTypeId + " " + d.BrandName + " " + d.IRCodeIndex);

		// Editing it: a test before a brand is picked here asks for the brand.
		A2CodeDown2 edit = (A2CodeDown2) host.start(new Intent(tab, A2CodeDown2.class).putExtra("Device2", d), null, -1);
		// The edit screen gets the saved device but no brand picked on it, so a test press warns
		// with the brand hint toast.
		edit.findViewById(R.id.code_down_repeat_btn).performClick();
		assertEquals(edit.getString(R.string.device_brand_hint), ShadowToast.getTextOfLatestToast());
	}
}
