/*
 * Walks the settings tab in the zh locale: sharing through the Weibo row, a share whose
 * authorisation is cancelled, and the help, FAQ and About screens. Each step clicks a row, lets
 * AppHost settle and checks which activity is on top.
 */
package com.galvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * From the settings tab (zh): J23 the Weibo row shares the app's text and page, a cancelled authorisation shares
 * nothing; J24 the help guide (with its header), FAQ and About open, and each header's Back closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class SettingsTest {
	@Test
	public void shareAndHelpScreens() {
		AppHost host = new AppHost();
		AMain main = host.launchMain();
		main.findViewById(R.id.tab_setting).performClick();
		host.settle();
		// The settings tab is a child activity of AMain, so its rows are found on it while AMain
		// stays on top.
		ASetting setting = (ASetting) main.getLocalActivityManager().getCurrentActivity();

		// J23
		setting.findViewById(R.id.settinng_weibo_ll).performClick();
		assertEquals(main, host.settle());
		assertEquals(main.getString(R.string.weibosdk_demo_toast_share_success), ShadowToast.getTextOfLatestToast());
		// shared records the messages sent, and the first one carries the app's text and page
		// link.
		WeiboMultiMessage m = WeiboShareSDK.shared.get(0);
		assertEquals(main.getString(R.string.share_info), m.textObject.text);
		assertEquals("http://www.smarthome.example", ((WebpageObject) m.mediaObject).actionUrl);

		// This property makes the next authorisation end as cancelled.
		System.setProperty("weibo.auth", "cancel");
		setting.findViewById(R.id.settinng_weibo_ll).performClick();
		assertEquals(main, host.settle());
		assertEquals(main.getString(R.string.weibosdk_demo_toast_auth_canceled), ShadowToast.getTextOfLatestToast());
		// There is still one message, so the cancelled attempt shared nothing.
		assertEquals(1, WeiboShareSDK.shared.size());

		// J24
		int[] rows = { R.id.settinng_helpe_ll, R.id.settinng_faq_ll, R.id.settinng_about_ll };
		// This array runs parallel to rows: the row at index i must open the screen at index i.
		Class<?>[] screens = { A2Help.class, A2Faq.class, A2AboutUs.class };
		for (int i = 0; i < rows.length; i++) {
			setting.findViewById(rows[i]).performClick();
			Activity a = host.settle();
			assertTrue(screens[i].isInstance(a));
			assertEquals(View.VISIBLE, a.findViewById(R.id.headbar_lt).getVisibility());
			// Only the help screen is checked for its four pages.
			if (i == 0)
				assertEquals(4, ((ViewPager) a.findViewById(R.id.help_desc_vp)).getAdapter().getCount());
			// Back must bring AMain back on top before the next row is clicked, and the assertion
			// after it checks this.
			a.findViewById(R.id.headbar_left_btn).performClick();
			assertEquals(main, host.settle());
		}
	}
}
