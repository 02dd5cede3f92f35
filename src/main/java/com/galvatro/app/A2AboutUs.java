/*
 * Shows the about-us layout; a click on the header's left button closes the screen.
 */
package com.galvatro.app;

import android.os.Bundle;
import android.view.View;

public class A2AboutUs extends CountActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2_about_us);
	}

	@Override
	public void click(View v) {
		if (v.getId() == R.id.headbar_left_btn) {
			finish();
		}
	}
}
