/*
 * Follows a first launch: the loading screen, the guide without its header, the Start button on
 * the guide's last page, the device tab's empty state, each of the five tabs, and Back finishing
 * the app.
 */
package com.galvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: loading screen, first-run guide, the five tabs, Back closes the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsLoadingGuideThenTabs() {
		AppHost host = new AppHost();
		AMain main = (AMain) host.launch();
		// launch returns AMain, but the loading screen is on top at first.
		assertTrue(host.settle() instanceof ALogin);

		// After the loading screen, the first run shows the guide without its header.
		Activity guide = host.run(1200);
		assertTrue(guide instanceof A2Help);
		assertEquals(View.GONE, guide.findViewById(R.id.headbar_lt).getVisibility());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.help_desc_vp);
		// Start is checked only once the pager shows its last page.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		View start = guide.findViewById(R.id.startBtn);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertEquals(main, host.settle());

		// The device tab shows its empty state; every tab opens.
		host.run(200);
		ADevice device = (ADevice) main.getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, device.findViewById(R.id.no_device_controls_back_layout).getVisibility());
		Class<?>[] tabs = { ADevice.class, AScene.class, ASecurity.class, ASensor.class, ASetting.class };
		int[] ids = { R.id.tab_device, R.id.tab_scene, R.id.tab_security, R.id.tab_sensor, R.id.tab_setting };
		// The loop goes from the last tab to the first, so the device tab, which is already
		// current, is clicked last and every click switches tabs.
		for (int i = tabs.length - 1; i >= 0; i--) {
			main.findViewById(ids[i]).performClick();
			host.settle();
			assertTrue(tabs[i].isInstance(main.getLocalActivityManager().getCurrentActivity()));
		}

		// Back on a tab closes the app.
		main.getLocalActivityManager().getCurrentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
