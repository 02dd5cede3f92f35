/*
 * Drives the app under Robolectric through adding a Wi-Fi light, from the add-light menu to
 * deleting the light again. The flow is: search and find two lights, give the phone's network and
 * a password so two more join, switch a light from the list, name one and add it, then open it
 * from the main grid to switch and colour it. AppHost launches and steps the activities, and
 * IPCameraTest's helpers open menus and fill dialogs. Each step is checked through what
 * CmdSender.light(id) records for that light, through D's device list and store, and through
 * toasts. Later steps depend on earlier ones, for example the light named at row 0 is the one
 * opened from the grid.
 */
package com.galvatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.util.D;
import com.valdeno.smart.CmdSender;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J13: find the Wi-Fi lights, set one up on the Wi-Fi, switch one from the list, add it, then switch and colour it from the grid. */
@RunWith(RobolectricTestRunner.class)
public class WifiLightTest {

	@Test
	public void findAddSwitchAndColour() throws Exception {
		AppHost host = new AppHost();
		AMain main = host.launchMain();
		// The grid runs inside main's LocalActivityManager, so the test takes it from there; it is
		// needed again to find the pull-to-refresh grid.
		ADevice grid = (ADevice) main.getLocalActivityManager().getCurrentActivity();
		IPCameraTest.menu(host, grid, R.id.control_add_wifi_light);
		Activity add = host.top();
		add.findViewById(R.id.search_wifi_light).performClick();
		ListView lv = (ListView) add.findViewById(R.id.list_wifi_light);
		// Search results arrive after the click, so the count is waited for before it is asserted.
		host.await(() -> lv.getCount() == 2);
		assertEquals(2, lv.getCount());

		// Two lights wait for Wi-Fi: given the phone's network and its password, they join and each is found once.
		shadowOf((WifiManager) add.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(
				new WifiInfo.Builder().setSsid("HomeNet".getBytes(StandardCharsets.UTF_8)).build());
		// The SSID was put on the shadow WifiManager first, so the dialog prefills it; the check
		// below depends on that order.
		add.findViewById(R.id.set_wifi_light).performClick();
		Dialog wifi = ShadowDialog.getLatestDialog();
		assertEquals("HomeNet", ((TextView) wifi.findViewById(R.id.dialog_wifi_control_tv)).getText().toString());
		IPCameraTest.confirm(wifi, R.id.dialog_edit_et_message, "home1234");
		// The wait uses ">= 4" rather than "== 4" so it also ends if the late answer adds
		// duplicates; the assert after the pause then fails on the extra rows.
		host.await(() -> lv.getCount() >= 4);
		// Each join starts a search; the later answer must not add the lights again.
		Thread.sleep(1000);
		// After the pause this gives the second search answer time to be handled before the count
		// is checked.
		host.run(100);
		assertEquals(4, lv.getCount());
		assertEquals(add.getString(R.string.wifi_light_config_success), ShadowToast.getTextOfLatestToast());
		// 4099 is one of the lights that joined, so it must hold exactly the SSID and password
		// typed above.
		assertEquals("HomeNet home1234", CmdSender.light(4099).ssid + " " + CmdSender.light(4099).password);
		// getView builds row 1 fresh instead of reading a laid-out child; its buttons act on light
		// 4098.
		View row = lv.getAdapter().getView(1, null, lv);
		row.findViewById(R.id.bt_open).performClick();
		// The list's open button sets only channel 4, to 127; close then zeroes all eight
		// channels.
		assertEquals(127, CmdSender.light(4098).pwm[4]);
		row.findViewById(R.id.bt_close).performClick();
		assertArrayEquals(new int[8], CmdSender.light(4098).pwm);

		// Clicking row 0 asks for a name: " " is refused with the name_none toast and the dialog
		// comes back, then "Desk" adds the light and returns to main.
		lv.performItemClick(null, 0, 0);
		IPCameraTest.confirm(ShadowDialog.getLatestDialog(), R.id.dialog_edit_et_message, " ");
		assertEquals(add.getString(R.string.name_none), ShadowToast.getTextOfLatestToast());
		IPCameraTest.confirm(ShadowDialog.getLatestDialog(), R.id.dialog_edit_et_message, "Desk");
		assertSame(main, host.settle());
		// The grid position is taken to be the index in D.listDevice2; if 4097 is missing, index
		// stays -1 and get(-1) throws.
		int index = -1;
		for (int i = 0; i < D.listDevice2.size(); i++)
			if ("4097".equals(D.listDevice2.get(i).DeviceId)) index = i;
		assertEquals("Desk", D.listDevice2.get(index).DeviceName);

		GridView gv = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		gv.performItemClick(gv.getAdapter().getView(index, null, gv), index, index);
		Activity light = host.settle();
		assertTrue(light instanceof A2_UserDeviceWifiLight);
		// The dialog shown while the light screen opens must be gone before its buttons are used.
		host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		light.findViewById(R.id.bt_open).performClick();
		// Open on the light's own screen gives slot 0 the value 0xab and four channels 0x80,
		// unlike the list button above.
		assertArrayEquals(new int[] { 0xab, 0x80, 0x80, 0x80, 0x80, 0, 0, 0 }, CmdSender.light(4097).pwm);
		View wheel = light.findViewById(R.id.color_picker_view);
		// One timestamp serves as both down time and event time of the single ACTION_DOWN.
		long t = SystemClock.uptimeMillis();
		// The wheel's right edge is pure red.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() - 1, wheel.getHeight() / 2f, 0));
		// Picking red keeps 0xab in slot 0 and sets only channel 3, to 127.
		assertArrayEquals(new int[] { 0xab, 0, 0, 127, 0, 0, 0, 0 }, CmdSender.light(4097).pwm);

		// Deleted in the grid's edit mode (J27), it leaves the grid and the phone.
		light.findViewById(R.id.headbar_left_btn).performClick();
		host.settle();
		// The count before deleting lets the wait below see the grid shrink.
		int n = gv.getCount();
		// getChildAt(index) matches the position only while the grid is scrolled to its top; the
		// long click enters edit mode and the item click then asks to delete.
		gv.getChildAt(index).performLongClick();
		gv.performItemClick(gv.getChildAt(index), index, index);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
		host.await(() -> gv.getCount() < n);
		// Both the in-memory device list and the device store must have lost the light.
		assertNull(D.getDevice("4097", ""));
		assertFalse(D.devDb.deviceExists("", "4097"));
	}
}
