/*
 * Takes one scheduled timer through its life on the scene tab: created with a TV key, renamed at
 * the cloud and pulled, edited, disabled and deleted. Each step is checked both in scene.timerList
 * and in Hosts.timers. It ends with two timers made at the cloud and checks that a swiped-open row
 * closes when another row is touched. After each change, row(lv) is called again rather than
 * reusing an old view.
 */
package com.galvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

import standin.Hosts;
import standin.Json;

/** J18: create a Mon/Wed timer with a TV key (AS24), list it from the cloud (AS33), edit it, disable it (AS30), delete it (AS25); swipe rows. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	static final String TV = "DF0705000001";
	final AppHost host = new AppHost();

	@After
	public void stop() {
		Hosts.stop();
	}

	/** The list's first timer row, or null. */
	static View row(ListView lv) {
		// Children without the weekday field are passed over, and null comes back when no timer
		// row is shown.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getChildAt(i).findViewById(R.id.user_timer_week) != null)
				return lv.getChildAt(i);
		return null;
	}

	/** The cloud's one timer. */
	static Map<String, Object> cloud() {
		// Assumes Hosts.timers holds exactly one entry; with none, next() throws
		// NoSuchElementException.
		return Hosts.timers.values().iterator().next();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void createListEditDisableDeleteTimer() throws Exception {
		AScene scene = SceneTest.sceneTab(host);
		scene.findViewById(R.id.r2).performClick();
		scene.findViewById(R.id.headbar_right_btn).performClick();
		Activity edit = host.settle();
		assertTrue(edit instanceof A2UserTimerEdit);

		// 07:05 on Monday and Wednesday, the TV's first key.
		((EditText) edit.findViewById(R.id.et_timer_name)).setText("Wake");
		((NumberPicker) edit.findViewById(R.id.hour)).setValue(7);
		((NumberPicker) edit.findViewById(R.id.minute)).setValue(5);
		// The five clicks toggle boxes, and the next assertion fixes the result as Mon,Wed.
		for (int id : new int[] { R.id.cb_week1, R.id.cb_week3, R.id.cb_week4, R.id.cb_week5, R.id.cb_week6 })
			edit.findViewById(id).performClick();
		assertEquals("Mon,Wed", ((TextView) edit.findViewById(R.id.tv_repeat_day)).getText().toString());
		SceneTest.addFrom(edit, TV);
		ViewGroup keys = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.re_buttom_content);
		keys.getChildAt(0).performClick();
		edit.findViewById(R.id.headbar_right_btn).performClick();
		host.await(() -> scene.timerList.size() == 1);
		assertEquals(1, Hosts.timers.size());
		// With 5 for Mon,Wed here, 127 for the daily timer and 0 for the one-time timer below,
		// weekDays reads as one bit per day: 1 for Monday plus 4 for Wednesday gives 5.
		assertEquals("07:05 5", cloud().get("time") + " " + cloud().get("weekDays"));

		// Renamed at the cloud (from another phone), pulled down: listed from the cloud, enabled, with its repeat text.
		cloud().put("name", "Wake up");
		PullToRefreshListView pull = (PullToRefreshListView) scene.findViewById(R.id.scene_refresh_list_lv);
		ListView lv = pull.getRefreshableView();
		AppHost.pull(pull);
		// Waits for both the new name and the end of the refresh, so the rows read below come from
		// the finished pull.
		host.await(() -> "Wake up".equals(scene.timerList.get(0).tName) && !pull.isRefreshing());
		// A short run lets the list lay out its rows before they are read.
		host.run(100);
		View row = row(lv);
		assertEquals("Wake up 07:05 Mon,Wed", text(row, R.id.user_timer_name) + " " + text(row, R.id.user_timer_time) + " "
				+ text(row, R.id.user_timer_week));
		CheckBox enabled = (CheckBox) row.findViewById(R.id.user_timer_enabled);
		assertTrue(enabled.isChecked());

		// Edited: a new minute updates the same timer.
		row.findViewById(R.id.move_ll).performClick();
		edit = host.settle();
		assertEquals("Wake up", ((EditText) edit.findViewById(R.id.et_timer_name)).getText().toString());
		((NumberPicker) edit.findViewById(R.id.minute)).setValue(30);
		edit.findViewById(R.id.headbar_right_btn).performClick();
		// edit is reassigned above, so the lambda needs this copy, which is effectively final.
		Activity timerEdit = edit;
		host.await(() -> timerEdit.isDestroyed());
		assertEquals("07:30", cloud().get("time"));
		// There is still one timer, so saving the edit updated it instead of adding a second one.
		assertEquals(1, Hosts.timers.size());

		// Disabled, then deleted.
		host.run(100);
		enabled = (CheckBox) row(lv).findViewById(R.id.user_timer_enabled);
		enabled.performClick();
		host.await(() -> !scene.timerList.get(0).isEnabled);
		// The tap on the checkbox reaches the cloud as enabled false.
		assertEquals(false, cloud().get("enabled"));
		host.run(100);
		assertFalse(((CheckBox) row(lv).findViewById(R.id.user_timer_enabled)).isChecked());
		row(lv).findViewById(R.id.tv_delete).performClick();
		host.await(() -> scene.timerList.isEmpty());
		assertTrue(Hosts.timers.isEmpty());
		host.run(100);
		assertNull(row(lv));

		// Two timers made at the cloud, one for one time only (no weekdays), pulled down: both listed.
		for (String[] t : new String[][] { { "T1", "Once", "0" }, { "T2", "Daily", "127" } })
			Hosts.timers.put(t[0], Json.obj("timerId", t[0], "name", t[1], "enabled", true, "deleted", false, "time", "08:00",
					"weekDays", Integer.valueOf(t[2]), "steps", new ArrayList<Object>()));
		AppHost.pull(pull);
		assertTrue(host.await(() -> scene.timerList.size() == 2 && !pull.isRefreshing()));
		host.run(100);
		// The first row is the one-time timer, whose repeat text is empty.
		assertEquals("", text(row(lv), R.id.user_timer_week));
		// The first row swiped open closes when the second is touched.
		View m1 = row(lv).findViewById(R.id.move_ll), m2 = lv.getChildAt(lv.indexOfChild(row(lv)) + 1).findViewById(R.id.move_ll);
		// m1 is the first timer row's sliding part and m2 belongs to the child after it; the swipe
		// starts mid-row and moves left by half the delete button's width.
		float x = m1.getWidth() / 2f, dx = row(lv).findViewById(R.id.tv_delete).getWidth() / 2f;
		// Down at x, then move and up at x minus dx, with every event at time 0.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			m1.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? x : x - dx, m1.getHeight() / 2f, 0));
		// A negative left edge means the row slid open.
		assertTrue(m1.getLeft() < 0);
		// A down and a cancel on the second row, with no move between them, are enough to close
		// the first row.
		m2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, m2.getHeight() / 2f, 0));
		m2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, m2.getHeight() / 2f, 0));
		assertEquals(0, m1.getLeft());
	}
}
