/*
 * Checks app updates and controller firmware upgrades from the settings tab against Hosts. The app
 * check first reports no newer version, then for 1.1 and 1.2 confirms a download and checks the
 * install intent and the file it serves. The firmware part upgrades a controller from version 2 to
 * 3 and then finds it current, with upgrade() shared by both runs.
 */
package com.galvatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.entity.Control;
import com.tellelia.app.util.D;
import com.tellelia.app.util.FileDownLoad;
import com.zentaria.uhome.dialog.DialogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import standin.Hosts;

/**
 * From the settings tab: J25 app update (AS20: current → "no new version"; older → dialog, download, install intent)
 * and J26 controller firmware (the hidden row and the controller picker; CS09, CS0A: a controller below the app's
 * version gets R.raw.version3, a current one is left alone).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@After
	public void stop() {
		Hosts.stop();
	}

	/** Picks the controller for an upgrade, confirms, and returns the message the upgrade ends with. */
	static String upgrade(AppHost host, AMain main, ASetting setting) throws InterruptedException {
		// The hidden row opens the controller picker; picking the first cell returns to AMain with
		// a confirm dialog, and the result is read from the next DialogUtils dialog that shows.
		setting.findViewById(R.id.settinng_hw_ll).performClick();
		((PullToRefreshGridView) host.settle().findViewById(R.id.pull_refresh_grid)).getRefreshableView().getChildAt(0).performClick();
		assertEquals(main, host.settle());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
		host.await(() -> ShadowDialog.getLatestDialog() instanceof DialogUtils && ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_message)).getText().toString();
	}

	@Test
	public void appAndControllerUpdates() throws Exception {
		Hosts.start(null);
		// The socket count before the app starts, compared at the end to show the upgrade left
		// none open.
		long udp = AppHost.udpSockets();
		AppHost host = new AppHost();
		AMain main = host.launchMain();
		Control c = new Control("DF070512A001");
		c.macAddress = "ACCF23A0B101";
		new D().saveControl(c, false);
		// Waits until the saved controller answers locally.
		host.await(() -> c.isLocalOnline);
		main.findViewById(R.id.tab_setting).performClick();
		host.settle();
		ASetting setting = (ASetting) main.getLocalActivityManager().getCurrentActivity();

		// J25
		String none = main.getString(R.string.none_new_version) + ":1.0";
		setting.findViewById(R.id.settinng_sw_ll).performClick();
		// The toast ends with the version found, 1.0 here, before newestVersion is changed.
		host.await(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(none, ShadowToast.getTextOfLatestToast());

		// The package is kept in the app's own files and lent to the installer; 1.2 comes chunked, with no length.
		for (String v : new String[] { "1.1", "1.2" }) {
			Hosts.newestVersion = v;
			// Only 1.2 is served chunked, so both a sized and an unsized download are covered.
			Hosts.chunkedUpdate = v.equals("1.2");
			setting.findViewById(R.id.settinng_sw_ll).performClick();
			host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm) != null);
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
			// peek leaves the intent in place and getNextStartedActivity below takes it, so the
			// next pass waits for a new one.
			host.await(() -> shadowOf(main).peekNextStartedActivity() != null && Intent.ACTION_VIEW.equals(shadowOf(main).peekNextStartedActivity().getAction()));
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(new File(main.getFilesDir(), "Tellelia.apk").getPath(), FileDownLoad.apkPath);
			// The installer gets a content URI with read permission granted, not a file path.
			assertEquals("content", install.getData().getScheme());
			assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			InputStream apk = main.getContentResolver().openInputStream(install.getData());
			// The served package begins with a line naming the version, which tells the two
			// downloads apart.
			assertTrue(new String(apk.readAllBytes(), "UTF-8").startsWith("app update " + v + "\n"));
		}

		// J26
		Hosts.Ctl ctl = Hosts.ctl("DF070512A001");
		// Firmware 2 is below the app's version, so an upgrade is due.
		assertEquals(2, ctl.fwVersion);
		assertEquals(main.getString(R.string.hw_upgrade_finish), upgrade(host, main, setting));
		// Each exchange with the controller closes its socket: the app holds none after.
		assertTrue(host.await(() -> AppHost.udpSockets() <= udp));
		assertEquals(3, ctl.fwVersion);
		// The bytes the controller received must equal R.raw.version3 in full.
		InputStream in = main.getResources().openRawResource(R.raw.version3);
		byte[] file = new byte[in.available()];
		in.read(file);
		assertArrayEquals(file, ctl.firmware);

		// Cleared so the check below shows that the second run, on a current controller, sent
		// nothing.
		ctl.firmware = null;
		assertEquals(main.getString(R.string.setting_hw_latest_version) + ":3", upgrade(host, main, setting));
		assertNull(ctl.firmware);
	}
}
