/*
 * Pairs a Button widget with a ButtonDetail so the two can be passed as one value.
 */
package com.tellelia.app.bean;

import android.widget.Button;

import com.tellelia.app.entity.ButtonDetail;

public class UpdateButton {
	
	public Button bt;
	public ButtonDetail  cdd;
	
	
	
	
	public UpdateButton(Button bt, ButtonDetail cdd) {
		super();
		this.bt = bt;
		this.cdd = cdd;
	}
	
	
	

}
