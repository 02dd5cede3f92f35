/*
 * Adds a remote named Fan through the study form, then learns one key twice through the cloud:
 * first with nothing learned, which shows the cloud's error, then with a code. It then tests the
 * key, saves the device, and checks the code stored in the database and the device's grid entry.
 * Hosts' controller supplies the learned codes and records every key sent.
 */
package com.galvatro.app;

import static com.galvatro.app.InfraredStudyTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.D;
import com.tellelia.app.view.StudyButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.Cloud;
import standin.Hosts;

/** J8: a new 433 MHz remote learns a key through the cloud, tests it and is saved. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {

	@After
	public void stop() {
		Hosts.stop();
	}

	/**
	 * Returns null until a device named Fan exists, so the await below can poll it.
	 */
	static Device2 fan() {
		return D.listDevice2.stream().filter(d -> d.DeviceName.equals("Fan")).findFirst().orElse(null);
	}

	@Test
	public void learnTestAndSave() throws Exception {
		AppHost host = new AppHost();
		A2InfraredStudy form = InfraredStudyTest.openForm(host);
		InfraredStudyTest.pickType(form, 4);
		form.findViewById(R.id.device_studytype_imagebtn).performClick();
		InfraredStudyTest.click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.study_type_list_lv), 2);
		((EditText) form.findViewById(R.id.device_name_edit)).setText("Fan");
		form.findViewById(R.id.sure_btn).performClick();
		A3Study study = (A3Study) host.settle();
		host.run(200);
		// curKeyId names the key that a successful study marks as learned.
		StudyButton key = (StudyButton) study.findViewById(study.curKeyId);

		// No key reaches the controller: the cloud's error is shown. The cloud's frames come with
		// their header in two pieces, as TCP may deliver them.
		Cloud.splitHeader = true;
		Hosts.Ctl ctl = Hosts.ctl("DF070512A001");
		ctl.queueLearned(null);
		study.findViewById(R.id.study_btn).performClick();
		// isStudy goes back to false when the exchange ends, with or without a code.
		host.await(() -> !study.isStudy);
		assertEquals("40012", dialogText());
		assertTrue(!key.isStudy);

		ctl.queueLearned("FAN POWER".getBytes(StandardCharsets.UTF_8));
		study.findViewById(R.id.study_btn).performClick();
		host.await(() -> !study.isStudy);
		assertEquals(study.getString(R.string.dialog_study_key_ok_), ShadowToast.getTextOfLatestToast());
		assertTrue(key.isStudy);
		// The flag is static, so it is set back here and does not carry into later tests.
		Cloud.splitHeader = false;

		// The test key sends the learned code.
		study.findViewById(R.id.study_test_btn).performClick();
		host.await(() -> !Hosts.keys.isEmpty());
		Hosts.Key sent = Hosts.keys.get(0);
		// The key goes out with via AS28 and the learned bytes unchanged.
		assertEquals("AS28 FAN POWER", sent.via + " " + new String(sent.code, StandardCharsets.UTF_8));

		// Done: the device, with its learned key, is on the grid.
		study.findViewById(R.id.headbar_right_btn).performClick();
		host.await(() -> study.isDestroyed() && fan() != null);
		Device2 fan = fan();
		// The saved device has the id the test key was sent with.
		assertEquals(sent.deviceId, fan.DeviceId);
		SparseArray<ButtonDetail> keys = new SparseArray<ButtonDetail>();
		// Each poll reloads the key details from the database until the sent key's stored code is
		// non-empty.
		host.await(() -> {
			new ButtonDetailDB().searchButtonDetailArray(keys, fan.DeviceId, fan.controlId);
			return keys.get(sent.key).irCode.length() > 0;
		});
		// The code is stored Base64-encoded, and decoding it gives the learned bytes back.
		assertEquals("FAN POWER", new String(Base64.getDecoder().decode(keys.get(sent.key).irCode), StandardCharsets.UTF_8));
		GridView grid = InfraredStudyTest.grid(((AMain) host.top()).getLocalActivityManager().getCurrentActivity());
		// The device's grid position equals its index in D.listDevice2.
		TextView name = grid.getAdapter().getView(D.listDevice2.indexOf(fan), null, grid).findViewById(R.id.trendsview_tv);
		assertEquals("Fan", name.getText().toString());
	}
}
