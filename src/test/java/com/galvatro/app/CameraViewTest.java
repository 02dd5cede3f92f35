/*
 * Drives the IP camera's device screen end to end against the StandInCamera registered under its
 * id. The test answers the password prompt, waits for the title to show the video size, saves
 * snapshots into HostMediaStore (its full flag forces a refused write), joins a Wi-Fi network
 * through IPCameraTest's helpers, and checks sound, talk, full screen and flip. All steps share
 * one screen and one camera in one sequence, each waiting through AppHost.await for its effect;
 * @After stops Hosts.
 */
package com.galvatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.IOTC.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** J11 (view): the grid's IP camera plays in the device screen; its buttons and settings work. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
	@After
	public void stop() {
		standin.Hosts.stop();
	}

	@Test
	public void cameraPlaysStandInPicture() throws Exception {
		AppHost host = new AppHost();
		// seeded and open are DeviceControlTest's helpers; the cast holds because this camera id
		// opens A2_UserDevice.
		A2_UserDevice ud = (A2_UserDevice) DeviceControlTest.open(host, DeviceControlTest.seeded(host, false), "TLCAMA00000000000001");
		StandInCamera cam = StandInCamera.find("TLCAMA00000000000001");
		// The seeded camera has no password stored: the camera refuses, the app asks for it.
		host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ed_pwd) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.ed_pwd)).setText(cam.pwd);
		d.findViewById(R.id.dialog_btn_confirm).performClick();
		TextView title = (TextView) ud.contentLayout.findViewById(R.id.headbar_title_tx);
		// The title gains the frame size only once video arrives, so this waits for playback and
		// not only for login.
		host.await(() -> title.getText().toString().endsWith("(640*480)"));
		assertEquals("Camera(640*480)", title.getText().toString());
		assertEquals(View.VISIBLE, ud.findViewById(R.id.surfaceView_video).getVisibility());

		// A snapshot is stored as a picture.
		ud.findViewById(R.id.bu_save_img).performClick();
		// The test reads row 1 of the images table as the first saved picture and its column 1 as
		// a file path; a non-empty file shows that the bytes were written.
		android.database.Cursor pic = ud.getContentResolver().query(android.net.Uri.parse("content://media/external/images/media/1"), null, null, null, null);
		assertTrue(pic.moveToFirst() && new java.io.File(pic.getString(1)).length() > 0);
		// One the media store cannot write is reported as not saved.
		HostMediaStore.full = true;
		ud.findViewById(R.id.bu_save_img).performClick();
		// Reset straight after the click, so later saves in this test are not refused.
		HostMediaStore.full = false;
		assertEquals(ud.getString(R.string.save_imgage_erroe), ShadowToast.getTextOfLatestToast());

		// A network whose name is not ASCII is shown and joined by its own name.
		StandInCamera.networks.add(new String[] { "Caf\u00e9", "1", "4", "70" });
		assertEquals("Caf\u00e9", IPCameraTest.joinLastWifi(host, ud.findViewById(R.id.camer_set)));
		assertEquals(ud.getString(R.string.set_wifi_succeess), IPCameraTest.message());
		assertEquals("Caf\u00e9", cam.ssid);

		// Sound on, talk (the camera's speaker plays it), full screen, the flip setting.
		AtomicInteger played = new AtomicInteger();
		// Counts every byte the app writes to any AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		View sound = ud.findViewById(R.id.bu_audio);
		sound.performClick();
		host.await(() -> played.get() > 0);
		assertEquals(R.drawable.camera_audio_close, shadowOf(sound.getBackground()).getCreatedFromResId());
		// No UP follows, so the talk button stays held and the camera keeps speaking.
		ud.findViewById(R.id.bu_sound_recording).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		host.await(() -> cam.heard > 0);
		assertTrue(played.get() > 0 && cam.speaking);
		ud.findViewById(R.id.button1).performClick();
		// button1 switches to full screen, which asks for landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ud.getRequestedOrientation());
		ud.findViewById(R.id.camer_set).performClick();
		IPCameraTest.choose(3, 2);
		// The flip reaches the camera asynchronously, so the test waits for it.
		host.await(() -> cam.flip == 2);
		assertEquals(2, cam.flip);
	}
}
