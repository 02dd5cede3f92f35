/*
 * Shows the "message" extra as an alarm notice in the notify-dialog layout, with the cancel button
 * hidden and the confirm button closing the activity.
 */
package com.galvatro.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class A2_ShowSecurityInfo extends CountActivity  {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_notify);
		findViewById(R.id.dialog_btn_cancel_rl).setVisibility(View.GONE);
		((TextView)findViewById(R.id.dialog_tv_title)).setText(R.string.setting_push_alarm);
		((TextView)findViewById(R.id.dialog_tv_message)).setText(getIntent().getStringExtra("message"));
		findViewById(R.id.dialog_btn_confirm).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Left empty; the confirm button uses its own listener.
	 */
	@Override
	public void click(View v) {
	}
}
