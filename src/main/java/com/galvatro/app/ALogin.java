/*
 * Shows the loading layout for one second through D.h, then finishes with result code 1, while
 * dispatchKeyEvent swallows the back key so the wait cannot be skipped.
 */
package com.galvatro.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tellelia.app.util.D;

public final class ALogin extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_loading);
		D.h.postDelayed(new Runnable(){@Override public void run(){
			setResult(1);
			finish();
		}} , 1000);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return event.getKeyCode()==KeyEvent.KEYCODE_BACK?true:super.dispatchKeyEvent(event);
	}
	
}
