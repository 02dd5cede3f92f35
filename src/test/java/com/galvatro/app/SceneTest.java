/*
 * Builds a scene end to end through the UI. The editor refuses to save until the scene has a name
 * and a command. The test then adds a photo, an AC state and a TV key with a 1 s delay, runs the
 * scene against Hosts, and checks both keys and their spacing. It also shows the error dialog with
 * the controller off, renames the scene, deletes it, and finally checks A3SelectButton's result.
 * The static helpers are shared: sceneTab prepares the seed controller and its devices, addFrom
 * and errorDialog read Robolectric's dialog shadows, and saved state is read back from D's global
 * lists.
 */
package com.galvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.db.SceneCommandDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Control;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import standin.Hosts;

/** J17: a scene with an AC state and a TV key, refused without name or command; run in order with its delay; error dialog; edit; delete. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	/**
	 * The controller and two of its devices; sceneTab waits until the TV one is loaded under this
	 * controller.
	 */
	static final String CTL = "DF070512A001", AC = "DF0705000002", TV = "DF0705000001";
	final AppHost host = new AppHost();

	@After
	public void stop() {
		Hosts.stop();
	}

	/**
	 * This is the most recent popup of the whole application, so a caller must read it right after
	 * the click that opened it.
	 */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The message of the scene error dialog on show, or null. */
	static String errorDialog(Activity a) {
		// Scans every dialog shown so far, not only the latest, and returns the message of the one
		// still showing whose title is the scene send error title.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View title = d.findViewById(R.id.dialog_tv_title);
			if (d.isShowing() && title != null && ((TextView) title).getText().toString().equals(a.getString(R.string.scene_send_error_title)))
				return ((TextView) d.findViewById(R.id.dialog_tv_message)).getText().toString();
		}
		return null;
	}

	/** Opens the device list of the editor and picks the device. */
	static void addFrom(Activity edit, String deviceId) {
		edit.findViewById(R.id.scene_command_add_btn).performClick();
		// The row clicked is the device's position in D.listDevice2, so the choose list must keep
		// that order.
		for (int i = 0; i < D.listDevice2.size(); i++)
			if (D.listDevice2.get(i).DeviceId.equals(deviceId))
				((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv)).performItemClick(null, i, i);
	}

	/** The seed's first controller saved and its devices loaded, then the scene tab. */
	static AScene sceneTab(AppHost host) throws Exception {
		Hosts.start(null);
		AMain main = host.launchMain();
		Control c = new Control(CTL);
		c.macAddress = "ACCF23A0B101";
		new D().saveControl(c, true);
		// Saving the controller starts a device load; the wait ends once the load is done and the
		// TV is known under the controller.
		host.await(() -> !D2.isLoadDataDevice && D.getDevice(TV, CTL) != null);
		main.findViewById(R.id.tab_scene).performClick();
		host.settle();
		return (AScene) main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void createRunEditDeleteScene() throws Exception {
		AScene scene = sceneTab(host);

		// A scene needs a name, then a command.
		scene.findViewById(R.id.headbar_right_btn).performClick();
		Activity edit = host.settle();
		edit.findViewById(R.id.headbar_right_btn).performClick();
		assertEquals(edit.getString(R.string.none_scene_name), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.scenename)).setText("Evening");
		edit.findViewById(R.id.headbar_right_btn).performClick();
		assertEquals(edit.getString(R.string.none_command), ShadowToast.getTextOfLatestToast());

		// A photo as its picture.
		edit.findViewById(R.id.scenepicture).performClick();
		popup().getContentView().findViewById(R.id.btn_take_photo).performClick();
		IntentForResult photo = shadowOf(edit).getNextStartedActivityForResult();
		shadowOf(edit).receiveResult(photo.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

		// The AC at 26 degrees, 1 s delay, then the TV's first key.
		addFrom(edit, AC);
		// host.run(100) returns the activity then on top, which must be the AC state picker.
		Activity acStatus = host.run(100);
		assertTrue(acStatus instanceof A3selectAcStatus);
		// The view with id 13 is picked; the same 13 is the key expected for the AC when the scene
		// runs.
		acStatus.findViewById(13).performClick();
		assertEquals(edit, host.settle());
		addFrom(edit, TV);
		ViewGroup keys = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.re_buttom_content);
		// The first key's view id is kept because the TV command is sent with that id as its key.
		int tvKey = keys.getChildAt(0).getId();
		keys.getChildAt(0).performClick();
		ListView cmds = (ListView) edit.findViewById(R.id.scene_lv);
		host.run(100);
		// Row 1 is the TV command; the value 1 set through its edit menu becomes the delay before
		// it.
		cmds.getChildAt(1).performClick();
		popup().getContentView().findViewById(R.id.bt_edit).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_et_message)).setText("1");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
		edit.findViewById(R.id.headbar_right_btn).performClick();
		host.await(() -> D.sceneList.size() == 1);
		assertEquals("Evening", D.sceneList.get(0).sceneName);
		// The photo returned as data was stored as the scene's icon bytes.
		assertTrue(D.sceneList.get(0).sceneIcon.length > 0);

		// A tap runs it: both keys reach the controller in order, the second after the delay.
		GridView grid = ((PullToRefreshGridView) scene.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		assertEquals(1, grid.getAdapter().getCount());
		Hosts.keys.clear();
		grid.performItemClick(null, 0, 0);
		View busy = scene.findViewById(R.id.headba_left_load);
		// Waits for both keys and for the busy indicator to hide, so the run has ended before the
		// keys are counted.
		host.await(() -> Hosts.keys.size() >= 2 && busy.getVisibility() != View.VISIBLE);
		assertEquals(2, Hosts.keys.size());
		Hosts.Key k1 = Hosts.keys.get(0), k2 = Hosts.keys.get(1);
		assertEquals(AC + " 13", k1.deviceId + " " + k1.key);
		assertEquals(TV + " " + tvKey, k2.deviceId + " " + k2.key);
		// The TV key must arrive at least 1000 after the AC key, which is the 1 s delay.
		assertTrue(k2.at - k1.at >= 1000);

		// A controller that does not answer: the scene error dialog.
		Hosts.ctl(CTL).mode = "off";
		grid.performItemClick(null, 0, 0);
		host.await(() -> errorDialog(scene) != null);
		assertTrue(errorDialog(scene).contains(scene.getString(R.string.controller_link_failed)));
		Hosts.ctl(CTL).mode = "lan";

		// Long press: its menu's close button closes it; then edit (rename), then delete.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.dialog_img_close).performClick();
		assertFalse(menu.isShowing());
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv)).performItemClick(null, 0, 0);
		edit = host.settle();
		assertEquals(3, ((ListView) edit.findViewById(R.id.scene_lv)).getAdapter().getCount());
		((EditText) edit.findViewById(R.id.scenename)).setText("Night");
		edit.findViewById(R.id.headbar_right_btn).performClick();
		Activity sceneEdit = edit;
		host.await(() -> sceneEdit.isDestroyed());
		assertEquals("Night", D.sceneList.get(0).sceneName);
		// After the rename the scene still has two stored commands.
		assertEquals(2, new SceneCommandDB().searchSceneCommands(D.sceneList.get(0).sceneId).size());
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv)).performItemClick(null, 1, 1);
		// Item 1 of the long-press menu deletes the scene, leaving the grid empty.
		assertEquals(0, grid.getAdapter().getCount());

		// A3SelectButton, started by its intent, hands back the key picked.
		Activity pick = host.start(new Intent(scene, A3SelectButton.class).putExtra("Device2", D.getDevice(TV, CTL))
				.putExtra("isShowMultiFunctionButton", true), null, -1);
		View first = ((ViewGroup) pick.findViewById(R.id.re_buttom_content)).getChildAt(0);
		first.performClick();
		// The picker reports result code 1 and puts the picked ButtonDetail under
		// CustomerDeviceDetail.
		assertEquals(1, shadowOf(pick).getResultCode());
		ButtonDetail b = (ButtonDetail) shadowOf(pick).getResultIntent().getSerializableExtra("CustomerDeviceDetail");
		assertEquals(TV + " " + first.getId(), b.deviceId + " " + b.keyId);
	}
}
