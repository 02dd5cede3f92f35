/*
 * Drives a device's panel editor end to end under Robolectric: first on a TV panel reached from
 * the device grid, then on a window module's panel. Shared helpers open a panel by tapping its
 * grid cell, fetch the newest popup or dialog, and play a touch drag. Each popup() or ShadowDialog
 * lookup sees only the newest window, so the tests must call them in a strict order. The editor's
 * curKeyIndex is read after each step to learn which button is selected or was just created. The
 * saved result is checked by reopening the panel or by reading ButtonDetailDB.
 */
package com.galvatro.app;

import static com.galvatro.app.InfraredStudyTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.D;
import com.tellelia.app.view.TouchView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Hosts;

/** J9: a TV's panel gets a new button, renamed, learned, moved; loses another; saved, it shows so when opened again. */
@RunWith(RobolectricTestRunner.class)
public class CustomerEditTest {

	/**
	 * Runs after each test to stop Hosts, which both tests start through InfraredStudyTest.launch
	 * or DeviceControlTest.seeded.
	 */
	@After
	public void stop() {
		Hosts.stop();
	}

	/**
	 * Only the newest popup window is returned, so callers must fetch it right after the click
	 * that shows it; a reference kept from earlier still points at the older popup.
	 */
	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * The grid position clicked is the device's index in D.listDevice2, so the grid must list
	 * devices in that order. The method returns only once the panel has drawn a Button with view
	 * id key, which lets a caller pass the id of a newly saved button.
	 */
	static Activity openPanel(AppHost host, ADevice tab, Device2 tv, int key) throws InterruptedException {
		GridView grid = InfraredStudyTest.grid(tab);
		int at = D.listDevice2.indexOf(tv);
		grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
		Activity panel = host.settle();
		host.await(() -> panel.findViewById(key) instanceof Button);
		return panel;
	}

	/**
	 * All three events share one timestamp and start at (1, 1); drag(v, 100, 60) moves to (101,
	 * 61) before lifting, and drag(v, 0, 0) acts as a plain tap.
	 */
	static void drag(View v, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1 + dx, 1 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1 + dx, 1 + dy, 0));
	}

	static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
	}

	@Test
	public void addRenameDeleteAndSave() throws Exception {
		AppHost host = new AppHost();
		ADevice tab = InfraredStudyTest.launch(host);
		Device2 tv = D.getDevice("DF0705000001", "DF070512A001");
		// Waits for button 3, which is later selected and deleted.
		Activity panel = openPanel(host, tab, tv, 3);
		panel.findViewById(R.id.headbar_right_btn).performClick();
		popup().findViewById(R.id.pop_btn4).performClick();
		// The cast fails if menu item pop_btn4 opens anything but the editor.
		A3CustomerDeviceEdit edit = (A3CustomerDeviceEdit) host.settle();
		host.run(100);
		// Kept for the whole test: every later menu click goes through this first popup, while the
		// picture grid is fetched afresh with popup().
		View menu = popup();

		// Add a system button: past the learning hint, the second entry, then a picture.
		menu.findViewById(R.id.customer_add).performClick();
		confirm();
		click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv), 1);
		GridView pics = popup().findViewById(R.id.custormer_gridview);
		pics.getAdapter().getView(0, null, pics).performClick();
		// A freshly added button has index 20001 before it has been learned.
		assertEquals(20001, edit.curKeyIndex);

		menu.findViewById(R.id.customer_rename).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.dialog_edit_et_message)).setText("Fan speed");
		confirm();

		// Learning it takes a key index from the cloud (AS29); its test sends the learned code.
		Hosts.ctl("DF070512A001").queueLearned("FAN SPEED".getBytes(StandardCharsets.UTF_8));
		menu.findViewById(R.id.customer_study).performClick();
		// Looks up the new button's TouchView by curKeyIndex at each check and waits for it to be
		// marked as learned.
		host.await(() -> ((TouchView) edit.findViewById(edit.curKeyIndex)).isStudy);
		// Read only after learning, because learning assigns the button's index; the send below
		// expects key 1001.
		int added = edit.curKeyIndex;
		menu.findViewById(R.id.send_test).performClick();
		host.await(() -> !Hosts.keys.isEmpty());
		Hosts.Key sent = Hosts.keys.get(0);
		// Command, key and learned bytes are joined so that one assertion covers all three.
		assertEquals("AS12 1001 FAN SPEED", sent.via + " " + sent.key + " " + new String(sent.code, StandardCharsets.UTF_8));

		// Drag it 100 px right and 60 px down; touch key 3 to select it, then delete that.
		drag(edit.findViewById(added), 100, 60);
		drag(edit.findViewById(3), 0, 0);
		// The zero-length drag selected key 3, so the delete below removes it rather than the new
		// button.
		assertEquals(3, edit.curKeyIndex);
		menu.findViewById(R.id.customer_delete).performClick();
		confirm();

		// The AC's mode key, imported twice from the device list: the second is refused.
		for (int i = 0; i < 2; i++) {
			menu.findViewById(R.id.customer_add).performClick();
			click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv), 0);
			click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv), 0);
			// Each pass picks the first entry of two lists and then the view with id 903; the
			// second pass tries to add the same key again.
			ShadowDialog.getLatestDialog().findViewById(903).performClick();
		}
		assertEquals(edit.getString(R.string.button_isext), ShadowToast.getTextOfLatestToast());

		edit.findViewById(R.id.headbar_right_btn).performClick();
		host.await(() -> panel.isDestroyed());
		// Saving closes both the editor and the panel, so the check must reopen the panel from the
		// grid.
		assertTrue(edit.isDestroyed());

		Activity again = openPanel(host, tab, tv, added);
		Button renamed = again.findViewById(added);
		// The saved name comes back with one space on each side.
		assertEquals(" Fan speed ", renamed.getText().toString());
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) renamed.getLayoutParams();
		// The margins equal the drag's 100 and 60 pixels.
		assertEquals("100 60", at.leftMargin + " " + at.topMargin);
		assertNull(((ViewGroup) renamed.getParent()).findViewById(3));
	}

	/** A window module's panel: an imported button asks to be saved; Back on the study type list lets learning ask again. */
	@Test
	public void unsavedButtonsAndStudyListBack() throws Exception {
		AppHost host = new AppHost();
		Activity panel = DeviceControlTest.open(host, DeviceControlTest.seeded(host, true), "0A1B2C3D4E18");
		DeviceControlTest.menu(panel, R.id.pop_btn4);
		A3CustomerDeviceEdit edit = (A3CustomerDeviceEdit) host.settle();
		host.run(100);
		View menu = popup();

		// The AC's mode key imported, and nothing else: Back asks whether to save.
		menu.findViewById(R.id.customer_add).performClick();
		click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv), 0);
		ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv);
		int ac = 0;
		// The AC's position in the device list is found by its DeviceId rather than assumed.
		while (!((Device2) devices.getAdapter().getItem(ac)).DeviceId.equals("DF0705000002"))
			ac++;
		click(devices, ac);
		ShadowDialog.getLatestDialog().findViewById(903).performClick();
		int imported = edit.curKeyIndex;
		// Back with an unsaved import must bring up the save prompt that is checked next.
		edit.findViewById(R.id.headbar_left_btn).performClick();
		assertEquals(edit.getString(R.string.edit_chage), InfraredStudyTest.dialogText());
		// Back dismisses the prompt, and the editor stays open.
		ShadowDialog.getLatestDialog().onBackPressed();

		// A new button's learning asks for the study type; after Back on that list it asks again.
		menu.findViewById(R.id.customer_add).performClick();
		click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv), 1);
		GridView pics = popup().findViewById(R.id.custormer_gridview);
		pics.getAdapter().getView(0, null, pics).performClick();
		menu.findViewById(R.id.customer_study).performClick();
		host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.study_type_list_lv) != null);
		ShadowDialog.getLatestDialog().onBackPressed();
		// Lets the dialog's dismissal run before learning is asked for again.
		host.settle();
		menu.findViewById(R.id.customer_study).performClick();
		Dialog types = ShadowDialog.getLatestDialog();
		assertTrue(types.isShowing() && types.findViewById(R.id.study_type_list_lv) != null);
		types.onBackPressed();
		host.settle();

		// Exit leaves without the two buttons.
		int added = edit.curKeyIndex;
		// Cancel in the save prompt leaves without storing either button.
		edit.findViewById(R.id.headbar_left_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
		host.settle();
		assertTrue(edit.isDestroyed());
		SparseArray<ButtonDetail> keys = new SparseArray<>();
		// Reads the buttons stored for the window module under controller DF070512A001; neither
		// index may be there.
		new ButtonDetailDB().searchButtonDetailArray(keys, "0A1B2C3D4E18", "DF070512A001");
		assertNull(keys.get(imported));
		assertNull(keys.get(added));
	}
}
