/*
 * Builds, shows and returns a help dialog whose button dismisses it and whose finger image slides
 * sideways in a loop.
 */
package com.tellelia.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.galvatro.app.R;

public class HelpUtil {
	public Dialog getA2_UserDevice(Activity con){
		final Dialog d = new  Dialog(con, R.style.MyDialog4);
		final View v = LayoutInflater.from(con).inflate(R.layout.help_a2_user_device, null);
		v.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				d.dismiss();
			}
		});
		d.setContentView(v);
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				View viFinger = v.findViewById(R.id.help_finger1);
				// Offsets are relative to the view: with getLeft() 60 the finger moves from -100
				// to 100 px horizontally every 2 s, repeating without end while the dialog is
				// shown.
				TranslateAnimation ta = new TranslateAnimation(-viFinger.getLeft() - 40, 100,0,0);
				ta.setDuration(2000);
				ta.setRepeatCount(Animation.INFINITE);
				viFinger.startAnimation(ta);
			}
		});
		d.show();
		return d;
	}
}
