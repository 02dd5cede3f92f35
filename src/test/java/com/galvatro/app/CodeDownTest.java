/*
 * Adds a TV through the code-download screen. The app starts with one controller saved, the screen
 * opens from the device tab's menu, and the controller, extension, type and brand are picked in
 * turn; each pick opens a list activity or dialog and must return to the same screen. Testing
 * sends keys for successive code indexes through the cloud, and OK saves the device, which must
 * then appear on the device tab's grid. Its static helpers (grid, launch, open, until, onGrid) are
 * package-visible, and until fails the test when AppHost.await runs out of time.
 */
package com.galvatro.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.D;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.Hosts;

/** J6: add a TV by downloading a code set of a brand from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CodeDownTest {
	@After
	public void stop() {
		Hosts.stop();
	}

	/**
	 * The items live in the inner GridView of the pull-to-refresh wrapper.
	 */
	static GridView grid(Activity a) {
		return ((PullToRefreshGridView) a.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/**
	 * Throws if no dialog has shown yet or the latest one has no message view.
	 */
	static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_message)).getText().toString();
	}

	/** Starts the app with a controller known to it; gives the device tab. */
	static ADevice launch(AppHost host) throws Exception {
		// Started before the app, so its first connections find the Hosts servers up.
		Hosts.start(null);
		AMain main = host.launchMain();
		Control c = new Control("DF070512A001");
		c.macAddress = "ACCF23A0B101";
		// Saving makes the app load this controller's devices, and the wait below holds once
		// D.listDevice2 fills.
		new D().saveControl(c, true);
		until(host, () -> !D.listDevice2.isEmpty());
		// At start the main screen's current tab is the device tab.
		return (ADevice) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Opens an entry of the device tab's menu. */
	static Activity open(AppHost host, int item) throws Exception {
		launch(host).findViewById(R.id.headbar_right_btn).performClick();
		// The menu is the application's latest popup window, and item is an id inside its content
		// view.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		// settle follows the start the item triggers and returns the new top.
		return host.settle();
	}

	/** Picks the controller from A2ControllerList (select mode). */
	static void pickController(AppHost host, Activity a) {
		a.findViewById(R.id.code_down_controller_imagebtn).performClick();
		// The controller list opens on top, and its grid lists the saved controllers.
		GridView g = grid(host.settle());
		// getView builds a new view on each call, and the one for DF070512A001 is clicked; settle
		// then sees the list finish and delivers its result.
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			if (((Control) g.getAdapter().getItem(i)).controlId.equals("DF070512A001"))
				g.getAdapter().getView(i, null, g).performClick();
		// The list returned its pick and finished, so the code-download screen must be on top
		// again.
		assertEquals(a, host.settle());
	}

	static void pickType(Activity a, int position) {
		a.findViewById(R.id.code_down_device_type_imagebtn).performClick();
		ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_lv);
		// The position doubles as the item id; the caller's position 1 is TV.
		types.performItemClick(null, position, position);
	}

	/** Runs the looper, giving the stand-ins real time, until c holds. */
	static void until(AppHost host, BooleanSupplier c) throws InterruptedException {
		// Fails the test when the condition still does not hold once AppHost.await's bound runs
		// out.
		assertTrue(host.await(c));
	}

	@Test
	public void downloadTvCode() throws Exception {
		AppHost host = new AppHost();
		A2CodeDown a = (A2CodeDown) open(host, R.id.control_maku_ll);

		// Testing with nothing picked is refused with the first missing pick.
		a.findViewById(R.id.code_down_repeat_btn).performClick();
		assertEquals(a.getString(R.string.device_change_controller_hint), dialogText());

		pickController(host, a);
		a.findViewById(R.id.code_down_extension_imagebtn).performClick();
		GridView eg = grid(host.settle());
		// The extension list loads asynchronously; it must reach exactly two entries, and index 1
		// is picked.
		until(host, () -> eg.getAdapter().getCount() == 2);
		eg.getAdapter().getView(1, null, eg).performClick();
		assertEquals(a, host.settle());
		pickType(a, 1); // TV

		// The brand list comes from the cloud, with the logos from App.IM_RUL.
		a.findViewById(R.id.code_down_device_brand_imagebtn).performClick();
		GridView bg = grid(host.settle());
		// Two brands arrive from the cloud; the first is checked by name and logo and then picked
		// through performItemClick.
		until(host, () -> bg.getAdapter().getCount() == 2);
		View item = bg.getAdapter().getView(0, null, bg);
		assertEquals("Cinevo", ((TextView) item.findViewById(R.id.device_type_tx)).getText().toString());
		ImageView logo = (ImageView) item.findViewById(R.id.brand_item_im);
		until(host, () -> logo.getDrawable() != null);
		bg.performItemClick(item, 0, 0);
		assertEquals(a, host.settle());

		// Test keys of code indexes 0 and 1 reach the controller through the cloud.
		a.findViewById(R.id.code_down_repeat_btn).performClick();
		// Waits for next to become enabled before moving on to the next code index.
		until(host, () -> a.findViewById(R.id.code_down_next_btn).isEnabled());
		a.findViewById(R.id.code_down_next_btn).performClick();
		// Hosts.keys records the keys received in order, so entry 1 is the key for index 1.
		until(host, () -> Hosts.keys.size() == 2 && a.findViewById(R.id.code_down_up_btn).isEnabled());
		Hosts.Key k = Hosts.keys.get(1);
		// The fields are joined into one string, so a mismatch shows via, controller/extension,
		// type and value all at once.
		assertEquals("AS09 DF070512A001/1 type=2 index=1", k.via + " " + k.ctrl + "/" + k.ext + " type=" + k.type + " index=" + k.value);

		// OK saves the device with the tested code; it shows on the grid. The device list is then
		// asked for in full (AS13 since time 0), as the cloud's log shows.
		((TextView) a.findViewById(R.id.code_down_device_name_edit)).setText("Hall TV");
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is captured with autoflush, so the lines logged by the cloud can be searched
		// while the test waits.
		System.setOut(new PrintStream(log, true));
		a.findViewById(R.id.code_down_ok_btn).performClick();
		Device2 d = onGrid(host, "Hall TV");
		// The wait ends once the AS13 request for the controller with extension 255 appears in the
		// log.
		until(host, () -> log.toString().contains("AS13 DF070512A001/255 "));
		System.setOut(out);
		// Replays the captured text to the real output, so the log still shows.
		out.print(log);
		assertEquals("B0201 1 1", d.BrandCode + " " + d.IRCodeIndex + " " + d.ExtId);
		// The greedy leading .* takes the last AS13 line for this controller, and (?s) lets it
		// cross line breaks; the group keeps that line's first brace block, here
		// {LatestIRCodeDT=0}.
		assertEquals("{LatestIRCodeDT=0}", log.toString().replaceAll("(?s).*AS13 DF070512A001/255 (\\{[^}]*\\}).*", "$1"));
	}

	/** Waits for the screen to close and the device of that name to show on the device tab's grid. */
	static Device2 onGrid(AppHost host, String name) throws InterruptedException {
		// The device tab is AMain's current child, and find locates AMain anywhere in the stack.
		GridView g = grid(host.find(AMain.class).getLocalActivityManager().getCurrentActivity());
		// A one-element array, so the lambda can store the match.
		Device2[] d = { null };
		until(host, () -> {
			// Each pass rebuilds every cell through getView and keeps the last one whose
			// trendsview_tv text equals name.
			for (int i = 0; i < g.getAdapter().getCount(); i++)
				if (((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.trendsview_tv)).getText().toString().equals(name))
					d[0] = (Device2) g.getAdapter().getItem(i);
			// Also needs AMain on top, so the code-download screen must have closed.
			return d[0] != null && host.top() instanceof AMain;
		});
		return d[0];
	}
}
