/*
 * Runs the controller journeys as one long test on one AppHost: adding by QR scan, adding by typed
 * id with its refusals and failure paths, refreshing with online state shown, renaming, deleting
 * and picking in select mode. Before the test Hosts starts and a back camera with the CAMERA
 * permission is set up; after it Hosts stops. Each step builds on the ones before: the scanned
 * A001 and the typed A002 feed the list steps, and A001 renamed to Kitchen is what select mode
 * finds. The static helpers drive the device tab's menu, the id and edit dialogs, and the grids.
 */
package com.galvatro.app;

import static com.galvatro.app.CodeDownTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.net.RS;
import com.tellelia.app.util.App;
import com.tellelia.app.util.D;
import com.zentaria.uhome.core.CaptureActivity;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Cloud;
import standin.Hosts;

/** J2 (add a controller by scanning or typing its id) and J4 (list, refresh, rename, delete, pick). */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
	/**
	 * JUnit creates a new ControllerTest for each test method, so every test gets a new host and
	 * stack.
	 */
	private final AppHost host = new AppHost();

	@Before
	public void up() throws Exception {
		Hosts.start(null);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registered as camera 0, facing back.
		ShadowCamera.addCameraInfo(0, back);
		// Granted in advance, so the app's camera permission check passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	@After
	public void down() {
		Hosts.stop();
	}

	@Test
	public void addListRenameDeletePick() throws Exception {
		// The UDP socket count before the app starts; later the app must fall back to it.
		long udp = AppHost.udpSockets();
		host.launchMain();

		// J2 by scanning: the device tab's add item opens the scanner; the camera sees the QR code.
		// The cloud's answers come with their header in two pieces, as TCP may deliver them.
		Cloud.splitHeader = true;
		menu(host, R.id.control_add_ll);
		// CaptureActivity's private camera field, read through reflection.
		Camera camera = ReflectionHelpers.getField((CaptureActivity) host.top(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is built to the camera's preview size, so it is decoded as a real preview
		// would be.
		shadowOf(camera).invokePreviewCallback(qrFrame("DF070512A001", size.width, size.height));
		A3ControllerSetingWifi setup = waitFor(host, A3ControllerSetingWifi.class);
		assertEquals("DF070512A001", ((TextView) setup.findViewById(R.id.control_setting_id_tv)).getText().toString());
		((EditText) setup.findViewById(R.id.control_setting_name_edit)).setText("Hall");
		setup.findViewById(R.id.control_setting_codedown_btn).performClick();
		// Also waits for the controller list to be gone, so the setup flow has fully closed.
		until(host, () -> D.listCon.containsKey("DF070512A001") && host.find(A2ControllerList.class) == null);
		assertEquals("Hall", D.listCon.get("DF070512A001").controlname);
		// Its device list arrives too (AS13).
		until(host, () -> !D.listDevice2.isEmpty());
		// Reset once the scan path is done, so the typed-id path gets whole headers.
		Cloud.splitHeader = false;

		// J2 by typing: the checks refuse bad ids; a controller on the LAN is found and saved.
		menu(host, R.id.control_manage_ll);
		A2ControllerList list = (A2ControllerList) host.top();
		// 11 characters, one short of a 12-character id, so the length check refuses it.
		typeId(host, "DF070512A00");
		assertEquals(list.getString(R.string.barcode_lenth_fail), ShadowToast.getTextOfLatestToast());
		// 12 characters, but the content check refuses it.
		typeId(host, "DF070512A102");
		assertEquals(list.getString(R.string.barcode_content_error), ShadowToast.getTextOfLatestToast());
		// The scanned controller's id is refused as already present.
		typeId(host, "DF070512A001");
		assertEquals(list.getString(R.string.control_exist), dialogText());
		// A refused lookup (unknown id) and an unanswered one reach their messages.
		typeId(host, "DF070512B0FF");
		until(host, () -> list.getString(R.string.erroe_30001).equals(dialogText()));
		Cloud.stop();
		// With the cloud stopped, this socket on its port accepts connections but never answers,
		// so the app's read times out; try-with-resources closes it afterwards.
		try (ServerSocket silent = new ServerSocket(Hosts.CLOUD_PORT)) {
			typeId(host, "DF070512A002");
			// The read's time-out ends as a data error, as RS reports it.
			until(host, () -> list.getString(R.string.socket_get_message).equals(ShadowToast.getTextOfLatestToast()));
		}
		// A cloud whose name does not resolve: a network error, and no thread dies of it (on a
		// phone that ends the app).
		List<Throwable> died = Collections.synchronizedList(new ArrayList<>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected here instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		// The .invalid top-level domain never resolves; clearSerIp is called after each change of
		// SERVER_IP so that RS takes up the new name.
		App.SERVER_IP = "cloud.invalid";
		RS.clearSerIp();
		typeId(host, "DF070512A002");
		until(host, () -> list.getString(R.string.dialog_error_connet).equals(ShadowToast.getTextOfLatestToast()));
		App.SERVER_IP = "127.0.0.1";
		RS.clearSerIp();
		// Restored before the assertion, so a failure does not leave the collecting handler in
		// place.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals(Collections.emptyList(), died);
		Cloud.start();
		Hosts.ctl("DF070512A002").status = 0;
		// Not on the LAN yet, and no controller answers: the search ends, and the app holds no
		// UDP socket then.
		Hosts.ctl("DF070512A001").mode = "off";
		// Typed in lower case; the name saved at the end is DF070512A002, so the id is taken in
		// upper case.
		typeId(host, "df070512a002");
		waitFor(host, A3ControllerSetingWifi.class).findViewById(R.id.control_setting_codedown_btn).performClick();
		until(host, () -> list.getString(R.string.controller_not_in_WIFI).equals(ShadowToast.getTextOfLatestToast()));
		// Waits until the count is back to at most what it was before the app started.
		until(host, () -> AppHost.udpSockets() <= udp);
		Hosts.ctl("DF070512A001").mode = "lan";
		Hosts.ctl("DF070512A002").mode = "lan";
		// The same setup screen, still on top, tries again now that both controllers answer on the
		// LAN.
		host.top().findViewById(R.id.control_setting_codedown_btn).performClick();
		// Done once A002 is saved and the controller list has finished.
		until(host, () -> D.listCon.containsKey("DF070512A002") && list.isFinishing());
		assertEquals("DF070512A002", D.listCon.get("DF070512A002").controlname);

		// J4: pull-to-refresh takes the state from the cloud (AS01) and the LAN (discovery, matched
		// by MAC): A001 is on the LAN though the cloud says offline, A002 is neither.
		Hosts.ctl("DF070512A001").status = 1;
		Hosts.ctl("DF070512A002").status = 1;
		Hosts.ctl("DF070512A002").mode = "off";
		menu(host, R.id.control_manage_ll);
		A2ControllerList manage = (A2ControllerList) host.top();
		PullToRefreshGridView pull = (PullToRefreshGridView) manage.findViewById(R.id.pull_refresh_grid);
		AppHost.pull(pull);
		// Waits both for A001's local flag and for the refresh indicator to stop, so the grid
		// shows the final state.
		until(host, () -> D.listCon.get("DF070512A001").isLocalOnline && !pull.isRefreshing());
		GridView grid = grid(manage);
		assertEquals(2, grid.getChildCount());
		// A002 was saved with its id as its name, so its cell shows the id.
		View a1 = cell(grid, R.id.name, "Hall"), a2 = cell(grid, R.id.name, "DF070512A002");
		assertEquals(R.drawable.control_green, icon(a1));
		assertEquals(R.drawable.control_gray, icon(a2));
		// udpId holds the address A001 answered discovery from, here loopback.
		assertEquals("127.0.0.1", D.listCon.get("DF070512A001").udpId);

		// A tap renames.
		a1.performClick();
		edit(host, "Kitchen");
		// cell throws AssertionError when no cell shows the name, so this call checks the rename.
		cell(grid, R.id.name, "Kitchen");

		// A long press enters edit mode, where a tap deletes; the push status is resent (AS36).
		a2.performLongClick();
		// In edit mode a tap asks to delete, and the dialog's confirm button carries it out.
		cell(grid, R.id.name, "DF070512A002").performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
		assertNull(D.listCon.get("DF070512A002"));
		// Hosts.push must hold one entry whose key set equals the remaining controller ids, now
		// only A001.
		until(host, () -> Hosts.push.size() == 1 && Hosts.push.values().iterator().next().keySet().equals(D.listCon.keySet()));
		// Back closes the manage list, and settle pops it.
		manage.findViewById(R.id.headbar_left_btn).performClick();
		host.settle();

		// Select mode (the device tab's extension item) returns the tapped controller.
		menu(host, R.id.control_extension_ll);
		cell(grid(host.top()), R.id.name, "Kitchen").performClick();
		// The tapped cell's controller id reaches A3ExtList in the controlId extra.
		assertEquals("DF070512A001", waitFor(host, A3ExtList.class).getIntent().getStringExtra("controlId"));
	}

	static void menu(AppHost host, int item) {
		// AMain.cur is the main screen; its current child is the device tab, whose header holds
		// the menu button.
		Activity device = AMain.cur.getLocalActivityManager().getCurrentActivity();
		device.findViewById(R.id.headbar_right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		host.settle();
	}

	static void typeId(AppHost host, String id) {
		// Finds the controller list anywhere in the stack; its input button opens the id dialog.
		host.find(A2ControllerList.class).findViewById(R.id.ib_input_id).performClick();
		edit(host, id);
	}

	static void edit(AppHost host, String text) {
		// Works on the latest dialog; settle after confirm follows any start or finish the confirm
		// caused.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_edit_et_message)).setText(text);
		d.findViewById(R.id.dialog_btn_confirm).performClick();
		host.settle();
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog has shown or the latest has no message view, so until can poll it
		// before a dialog appears.
		return d == null || d.findViewById(R.id.dialog_tv_message) == null ? null : ((TextView) d.findViewById(R.id.dialog_tv_message)).getText().toString();
	}

	static GridView grid(Activity a) {
		return ((PullToRefreshGridView) a.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/** The grid's cell whose text view (nameId) shows name. */
	static View cell(GridView grid, int nameId, String name) {
		// Only laid-out children are searched, so a cell scrolled out of view is not found.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (name.equals(((TextView) grid.getChildAt(i).findViewById(nameId)).getText().toString()))
				return grid.getChildAt(i);
		throw new AssertionError("no cell " + name);
	}

	private static int icon(View cell) {
		// The icon's resource is read from the bitmap's shadow, so the cell must hold a
		// BitmapDrawable.
		return shadowOf(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.iv_icon)).getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T waitFor(AppHost host, Class<T> cls) throws InterruptedException {
		// Fails through until when no activity of cls reaches the top in time.
		until(host, () -> cls.isInstance(host.top()));
		return (T) host.top();
	}

	/** An NV21 preview frame of the given size showing the QR code of text. */
	private static byte[] qrFrame(String text, int w, int h) throws Exception {
		// The code is h/2 pixels square and drawn at the frame's top left corner.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2);
		// NV21 is a full-size Y plane followed by an interleaved VU plane at half resolution:
		// w*h*3/2 bytes, e.g. 640x480 gives 460800.
		byte[] f = new byte[w * h * 3 / 2];
		// 128 leaves the chroma neutral; the Y plane is overwritten below.
		Arrays.fill(f, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				f[y * w + x] = (byte) (x < m.getWidth() && y < m.getHeight() && m.get(x, y) ? 0 : 255);
		return f;
	}
}
