/*
 * Runs the app once and reports what it shows: AppHost launches it and runs the looper, the top
 * activity's class and every shown non-empty text are printed, and on the first-run guide the test
 * pages to its end, taps start and reports the next screen. The top window's decor view is then
 * drawn into a bitmap and saved as a PNG; native graphics mode makes that drawing produce real
 * pixels.
 */
package com.galvatro.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): the app in Robolectric, its host. Launches the launcher
 * activity, lets the looper run for app.run.millis, then prints the screen's activity and visible
 * texts (on the first run the guide, then, as the user leaves it, the main screen) and writes a PNG
 * of its window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		// Looper time defaults to 3000 ms, and the system property app.run.millis overrides it.
		Activity top = host.run(Long.getLong("app.run.millis", 3000));
		System.out.println("Screen: " + top.getClass().getName());
		print(top.getWindow().getDecorView());
		// The guide counts as the first-run one only when headbar_lt is gone.
		if (top instanceof A2Help && top.findViewById(R.id.headbar_lt).getVisibility() == View.GONE) {
			// The first-run guide: the user pages to its end and taps its start button.
			ViewPager pager = (ViewPager) top.findViewById(R.id.help_desc_vp);
			// Jumps straight to the last page, where the start button is then clicked.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			top.findViewById(R.id.startBtn).performClick();
			top = host.run(1000);
			System.out.println("Screen: " + top.getClass().getName());
			print(top.getWindow().getDecorView());
		}
		View root = top.getWindow().getDecorView();
		// setup and run have already laid out the decor view, so it has the window's size; a width
		// or height of zero would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target/
		// does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}

	private static void print(View v) {
		// Hidden views are skipped together with all their children; isShown is false when the
		// view or any ancestor is not visible.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
