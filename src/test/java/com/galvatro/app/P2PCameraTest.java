/*
 * Adds a camera through the LAN search list, opens it from the device grid, and checks that the
 * video info text follows the resolution OnlineService reports. host.await polls until a condition
 * holds, and host.settle returns the activity on top. The last part checks that a search answer
 * arriving on another thread after the screen was left starts no call.
 */
package com.galvatro.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.util.D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import x1.Studio.Core.OnlineService;

/** J12: add a P2P camera by LAN search, open it from the grid, play it and switch it to 320*240. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class P2PCameraTest {
	@Test
	public void addFromLanSearchAndView() throws Exception {
		AppHost host = new AppHost();
		AMain main = host.launchMain();
		ADevice grid = (ADevice) main.getLocalActivityManager().getCurrentActivity();
		IPCameraTest.menu(host, grid, R.id.control_add_p2p_camera);
		ListView lv = (ListView) host.top().findViewById(R.id.list);
		// The search list fills asynchronously; the test waits for two rows and then picks the
		// second.
		host.await(() -> lv.getCount() == 2);
		lv.performItemClick(null, 1, 1);
		IPCameraTest.confirm(ShadowDialog.getLatestDialog(), R.id.dialog_edit_et_message, "Hall");
		assertSame(main, host.settle());
		int index = -1;
		// The new camera's grid position is found by its device id; index stays -1 if it is
		// absent, and the get below then throws.
		for (int i = 0; i < D.listDevice2.size(); i++)
			if ("X1CAM0002".equals(D.listDevice2.get(i).DeviceId)) index = i;
		assertEquals("Hall", D.listDevice2.get(index).DeviceName);

		GridView gv = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		// The adapter's own row view is passed as the clicked view, so the listener sees a real
		// row at that position.
		gv.performItemClick(gv.getAdapter().getView(index, null, gv), index, index);
		Activity view = host.settle();
		assertTrue(view instanceof A2_UserDeviceP2PCamera);
		TextView info = (TextView) view.findViewById(R.id.tv_video_info);
		host.await(() -> "640*480".equals(info.getText().toString()));
		assertEquals("640*480", info.getText().toString());
		view.findViewById(R.id.button320).performClick();
		// The 320 button must have written enc 3 into camera 102's settings before the text
		// changes.
		assertEquals("3", OnlineService.getInstance().find(102).settings.get("enc"));
		host.await(() -> "320*240".equals(info.getText().toString()));
		assertEquals("320*240", info.getText().toString());
		view.findViewById(R.id.headbar_left_btn).performClick();
		assertSame(main, host.settle());
		// Leaving the player must end every call it started.
		assertTrue(OnlineService.getInstance().calls.isEmpty());

		// Left before the search found the camera: its late answer starts no call.
		OnlineService.Cam cam = OnlineService.getInstance().find(102);
		// With camera 102 removed the search cannot answer while the screen is open, so the screen
		// is left before the camera is found.
		OnlineService.getInstance().cams.remove(cam);
		gv.performItemClick(gv.getAdapter().getView(index, null, gv), index, index);
		A2_UserDeviceP2PCamera left = (A2_UserDeviceP2PCamera) host.settle();
		left.findViewById(R.id.headbar_left_btn).performClick();
		assertSame(main, host.settle());
		// The camera is put back so the late callback refers to a known camera.
		OnlineService.getInstance().cams.add(cam);
		// The SDK answers on a thread of its own.
		Thread late = new Thread(() -> left.OnCallbackFunForLanDate("X1CAM0002", "H264", 102, 0, 1, "G711"));
		late.start();
		// join waits for the callback to return, and settle then runs whatever it posted to the
		// main thread before calls is checked.
		late.join();
		host.settle();
		assertTrue(OnlineService.getInstance().calls.isEmpty());
	}
}
