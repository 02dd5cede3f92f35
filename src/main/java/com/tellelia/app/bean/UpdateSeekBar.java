/*
 * Pairs a SeekBar widget with a ButtonDetail so both can be handed on as one object.
 */
package com.tellelia.app.bean;

import android.widget.SeekBar;

import com.tellelia.app.entity.ButtonDetail;

public class UpdateSeekBar {

	public SeekBar sb;
	public ButtonDetail cdd;

	public UpdateSeekBar(SeekBar sb, ButtonDetail cdd) {
		super();
		this.sb = sb;
		this.cdd = cdd;
	}

}
