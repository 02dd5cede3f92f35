/*
 * Main screen of the app. onCreate records the portrait screen size in static fields and calls
 * init on a new D and on JPush. It then either opens ALogin for a result or builds the tabs at
 * once; showMain also runs when ALogin returns result code 1. Choosing a tab starts its child
 * activity through the LocalActivityManager and shows that activity's window in the content frame.
 * onStart, onStop and closeApp pass on to D.
 */
package com.galvatro.app;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.tellelia.app.util.D;

import cn.jpush.android.api.JPushInterface;

/**
 * Launcher and main screen: the loading screen, the first-run guide, then the five tabs, each a
 * child activity whose Back ends in closeApp.
 */
public class AMain extends ActivityGroup implements RadioGroup.OnCheckedChangeListener {
	/**
	 * The last instance created, set in onCreate.
	 */
	public static AMain cur;
	public static int wWidth;
	public static int wHeight;
	private static final int LOAD = 1;
	private static final Class<?>[] TABS = { ADevice.class, AScene.class, ASecurity.class,
			ASensor.class, ASetting.class };
	private static final int[] TAB_IDS = { R.id.tab_device, R.id.tab_scene, R.id.tab_security,
			R.id.tab_sensor, R.id.tab_setting };
	private RadioGroup tabs;
	private FrameLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cur = this;
		// Portrait size, whatever the orientation at start.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		wWidth = Math.min(dm.widthPixels, dm.heightPixels);
		wHeight = Math.max(dm.widthPixels, dm.heightPixels);
		setContentView(R.layout.a_main);
		tabs = (RadioGroup) findViewById(R.id.main_tabs);
		content = (FrameLayout) findViewById(R.id.main_content);
		new D().init(this);
		JPushInterface.init(getApplicationContext());
		if (A.isShowLoad) {
			// Handled in onActivityResult; any result code other than 1 leaves the tabs unbuilt.
			startActivityForResult(new Intent(this, ALogin.class), LOAD);
		} else {
			showMain();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LOAD && resultCode == 1) {
			showMain();
		}
	}

	private void showMain() {
		// Builds the tabs only once; later calls find a tab checked and only run the first-run
		// check.
		if (tabs.getCheckedRadioButtonId() == -1) {
			tabs.setOnCheckedChangeListener(this);
			// check fires onCheckedChanged for the first tab through the listener just set. The
			// loop then runs from last to first, so the first tab's window is the one left on
			// screen.
			tabs.check(TAB_IDS[0]);
			// The other tabs start too, so that each is ready when D reports to it.
			for (int i = TABS.length - 1; i >= 0; i--)
				onCheckedChanged(tabs, TAB_IDS[i]);
		}
		SharedPreferences pre = getSharedPreferences(A.xmlName, MODE_PRIVATE);
		if (pre.getBoolean("firstRun", true)) {
			// commit writes synchronously, so the guide is shown only on the first run even if the
			// app stops right after.
			pre.edit().putBoolean("firstRun", false).commit();
			startActivity(new Intent(this, A2Help.class).putExtra("isShowheader", false));
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == checkedId) {
				// The class name serves as the activity id, so each tab has a single entry in the
				// manager.
				View v = getLocalActivityManager().startActivity(TABS[i].getName(),
						new Intent(this, TABS[i])).getDecorView();
				// Only the chosen tab's window stays in the frame.
				content.removeAllViews();
				content.addView(v);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		D.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		D.onStop();
		D.stop();
	}

	public void closeApp() {
		D.destroy();
		finish();
	}
}
