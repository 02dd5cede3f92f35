/*
 * Opens the infrared learning form from the device tab's menu and fills in its device type, name,
 * controller and brand. Confirming must then start the AC study screen with a Device2 built from
 * those picks. The helpers launch, grid, click and dialogText are shared with the other tests.
 * launch must run first; the others read whatever screen or dialog is newest.
 */
package com.galvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Hosts;

/** J7: the device tab's menu opens the learning form; its picks lead to the study screen. */
@RunWith(RobolectricTestRunner.class)
public class InfraredStudyTest {

	@After
	public void stop() {
		// Stops Hosts, which launch started.
		Hosts.stop();
	}

	/** Starts the stand-ins and the app with the seed's controller, on the device tab. */
	static ADevice launch(AppHost host) throws Exception {
		Hosts.start(null);
		AMain main = host.launchMain();
		new D().saveControl(new Control("DF070512A001"), true);
		// Waits until devices are listed and loading has ended, so callers can tap grid cells
		// straight away.
		host.await(() -> !D.listDevice2.isEmpty() && !D2.isLoadDataDevice);
		return (ADevice) main.getLocalActivityManager().getCurrentActivity();
	}

	static A2InfraredStudy openForm(AppHost host) throws Exception {
		launch(host).findViewById(R.id.headbar_right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.control_red_ll).performClick();
		A2InfraredStudy form = (A2InfraredStudy) host.settle();
		form.findViewById(R.id.controller_imagebtn).performClick();
		// Picks the first controller in the list screen; the assertion after it shows the form is
		// back on top.
		grid(host.settle()).getChildAt(0).performClick();
		assertEquals(form, host.settle());
		return form;
	}

	/** Runs the app until the condition holds, giving the stand-ins real time. */

	static GridView grid(Activity a) {
		// Unwraps the grid inside a screen's pull-to-refresh view; used for the device grid, the
		// controller list and the brand list.
		return ((PullToRefreshGridView) a.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	static void click(AdapterView<?> list, int position) {
		// The item view comes from the adapter, so the click listener receives a real row view
		// rather than null.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static void pickType(A2InfraredStudy form, int position) {
		form.findViewById(R.id.device_type_imagebtn).performClick();
		click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv), position);
	}

	static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_message)).getText().toString();
	}

	@Test
	public void picksLeadToStudyScreen() throws Exception {
		AppHost host = new AppHost();
		A2InfraredStudy form = openForm(host);
		pickType(form, 0);
		((EditText) form.findViewById(R.id.device_name_edit)).setText("Hall AC");

		// An air conditioner needs its brand.
		form.findViewById(R.id.sure_btn).performClick();
		assertEquals(form.getString(R.string.device_brand_hint), dialogText());
		form.findViewById(R.id.device_brand_imagebtn).performClick();
		GridView brands = grid(host.settle());
		host.await(() -> brands.getAdapter().getCount() > 0);
		click(brands, 0);
		assertEquals(form, host.settle());

		form.findViewById(R.id.sure_btn).performClick();
		Activity study = host.settle();
		assertTrue(study instanceof A3StudyAc && form.isFinishing());
		Device2 dev = (Device2) study.getIntent().getSerializableExtra("Device2");
		// One string checks the name, type id 1, brand code B0101 and the controller id together.
		assertEquals("Hall AC 1 B0101 DF070512A001", dev.DeviceName + " " + dev.DeviceTypeId + " " + dev.BrandCode + " " + dev.controlId);
		// The AC's power keys and its 15 temperature keys are shown to learn.
		host.run(200);
		// 3 + 14 is 17, the last of 15 keys counted from 3.
		assertTrue(study.findViewById(1) != null && study.findViewById(3 + 14) != null);
	}
}
