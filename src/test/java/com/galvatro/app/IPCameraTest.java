/*
 * Adds an IP camera through the device tab's menu and LAN search, then drives its viewer. The
 * viewer steps cover resolution, Wi-Fi joining, snapshots and a password change, each checked
 * against StandInCamera's recorded state or the stored device. The helpers fetch the newest dialog
 * on every call, so each pick applies to whatever dialog the previous pick opened. A second test
 * round-trips a camera's fields and enciphered password through CameraUtil, with no screen
 * involved.
 */
package com.galvatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellelia.app.bean.IPCameraInfo;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.CameraUtil;
import com.tellelia.app.util.D;
import com.tellelia.app.util.Pwd;
import com.tutk.IOTC.StandInCamera;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J11: add an IP camera by LAN search, then its viewer's password setting. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class IPCameraTest {
	private static final String UID = "TLCAMB00000000000002";

	static void menu(AppHost host, ADevice grid, int item) {
		grid.findViewById(R.id.headbar_right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		host.settle();
	}


	static String message() {
		TextView m = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_message);
		// Gives an empty string when the newest dialog has no message view, so waits can poll it
		// before the message dialog appears.
		return m == null ? "" : m.getText().toString();
	}

	/** Picks each position in turn in the latest dialog's list, as the camera's settings lists are used. */
	static void choose(int... positions) {
		// The dialog is looked up again for each position, so choose(4, 0) picks entry 4, then
		// entry 0 in the dialog that first pick opened.
		for (int p : positions)
			((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv)).performItemClick(null, p, p);
	}

	static void confirm(Dialog d, int field, String text) {
		((EditText) d.findViewById(field)).setText(text);
		d.findViewById(R.id.dialog_btn_confirm).performClick();
	}

	/** Joins the camera to the last network of its Wi-Fi list through the settings button; gives the name shown. */
	static String joinLastWifi(AppHost host, View settings) throws InterruptedException {
		// n is read before the click; the wait then needs a list of exactly n networks, and the
		// last one, at n - 1, is picked.
		int n = StandInCamera.networks.size();
		settings.performClick();
		choose(2);
		host.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			ListView lv = (ListView) d.findViewById(R.id.dialog_choose_lv);
			return d.isShowing() && lv != null && lv.getCount() == n;
		});
		choose(n - 1);
		Dialog d = ShadowDialog.getLatestDialog();
		String name = ((TextView) d.findViewById(R.id.tv_wifi_name)).getText().toString();
		confirm(d, R.id.ed_pwd, "cafe1234");
		String ok = d.getContext().getString(R.string.set_wifi_succeess), failed = d.getContext().getString(R.string.set_wifi_error);
		// Either result ends the wait; the caller checks which message was shown.
		host.await(() -> message().equals(ok) || message().equals(failed));
		return name;
	}

	@Test
	public void addByLanSearchThenChangePassword() throws Exception {
		AppHost host = new AppHost();
		AMain main = host.launchMain();
		menu(host, (ADevice) main.getLocalActivityManager().getCurrentActivity(), R.id.control_add_ip_camera);
		A3IPCameraSeting add = (A3IPCameraSeting) host.top();
		ListView lv = (ListView) add.findViewById(R.id.list);
		// The LAN search is expected to find two cameras; the second is added.
		host.await(() -> lv.getCount() == 2);
		assertEquals(2, lv.getCount());
		lv.performItemClick(null, 1, 1);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.device_name)).setText("Porch");
		// A wrong password gets the user_name_or_pwd_error toast and keeps the add screen open;
		// the same dialog is then confirmed again with 123456.
		confirm(d, R.id.ed_pwd, "000000");
		String refused = add.getString(R.string.user_name_or_pwd_error);
		host.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		confirm(d, R.id.ed_pwd, "123456");
		// Adding has succeeded once the add screen closes back to the main screen.
		host.await(() -> host.top() == main);
		assertSame(main, host.settle());
		int index = -1;
		// The last device with the camera's UID gives the index passed to the viewer.
		for (int i = 0; i < D.listDevice2.size(); i++)
			if (UID.equals(D.listDevice2.get(i).DeviceId)) index = i;
		assertEquals("Porch", D.listDevice2.get(index).DeviceName);

		// The viewer plays the camera with the stored password, then changes it.
		Activity view = host.start(new Intent(add, A2_UserDeviceIPCamera.class).putExtra("index", index), null, -1);
		TextView title = (TextView) view.findViewById(R.id.headbar_title_tx);
		// The title shows the camera's name followed by the video size.
		host.await(() -> title.getText().toString().endsWith("(640*480)"));
		assertEquals(View.VISIBLE, view.findViewById(R.id.surfaceView_video).getVisibility());
		// "Lowest", the last of the resolution list, asks the camera for 320x240.
		view.findViewById(R.id.camer_set).performClick();
		// Entry 4 of the settings list, then entry 4 of the resolution list.
		choose(4, 4);
		host.await(() -> StandInCamera.find(UID).resolution != 0);
		assertEquals(5, StandInCamera.find(UID).resolution);
		// Back up to "Highest": the viewer learns the larger size from the decoder and shows it.
		view.findViewById(R.id.camer_set).performClick();
		choose(4, 0);
		host.await(() -> title.getText().toString().endsWith("(1280*720)"));
		assertEquals("Porch(1280*720)", title.getText().toString());
		// A network whose name is not ASCII is shown and joined by its own name.
		StandInCamera.networks.add(new String[] { "Caf\u00e9", "1", "4", "70" });
		assertEquals("Caf\u00e9", joinLastWifi(host, view.findViewById(R.id.camer_set)));
		assertEquals(view.getString(R.string.set_wifi_succeess), message());
		// The camera stores the SSID with its non-ASCII letter.
		assertEquals("Caf\u00e9", StandInCamera.find(UID).ssid);
		// A snapshot the media store cannot write is reported as not saved.
		HostMediaStore.full = true;
		view.findViewById(R.id.test).performClick();
		// Reset right after the click, because the flag is static and later snapshots and tests
		// must be able to write again.
		HostMediaStore.full = false;
		assertEquals(view.getString(R.string.save_imgage_erroe), ShadowToast.getTextOfLatestToast());
		view.findViewById(R.id.camer_set).performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv);
		// Entry 1 of the settings list opens the password dialog.
		items.performItemClick(null, 1, 1);
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.ed_old_pwd)).setText("123456");
		confirm(d, R.id.ed_pwd, "654321");
		String done = view.getString(R.string.pwd_set_success);
		host.await(() -> message().equals(done));
		assertEquals(done, message());
		assertEquals("654321", StandInCamera.find(UID).pwd);
		List<Device2> stored = new ArrayList<Device2>();
		D.devDb.searchDevice(stored, new ArrayList<Device2>(), new ArrayList<Device2>());
		String pwd = null;
		// The stored password is deciphered with Pwd.HloveyRC4 before it is compared.
		for (Device2 s : stored)
			if (UID.equals(s.DeviceId)) pwd = new Pwd().HloveyRC4(new CameraUtil().deviceToCamera(s).pwd, null);
		assertEquals("654321", pwd);
		// Paused (the video stops) and resumed without a restart, the viewer has no picture to save.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(view);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(view);
		view.findViewById(R.id.test).performClick();
		assertEquals(view.getString(R.string.video_not_open), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedCameraKeepsItsFieldsAndPasswordEnciphered() {
		IPCameraInfo c = new IPCameraInfo();
		c.userName = "admin";
		c.IP = "127.0.0.1";
		c.port = 20001;
		c.cameraType = 1;
		c.resolution = "3";
		c.dev = new Device2(UID);
		new CameraUtil().updateUserNameAndPwd(c, "pa55w\u00f6rd");
		// The plain password must not appear in StandardIRCode.
		assertFalse(c.dev.StandardIRCode.contains("pa55w"));
		IPCameraInfo r = new CameraUtil().deviceToCamera(c.dev);
		assertEquals("admin 127.0.0.1 20001 1 3", r.userName + " " + r.IP + " " + r.port + " " + r.cameraType + " " + r.resolution);
		assertEquals("pa55w\u00f6rd", new Pwd().HloveyRC4(r.pwd, null));
		// deviceToCamera keeps the same Device2 object rather than a copy.
		assertSame(c.dev, r.dev);
	}
}
