package com.tellelia.app.view;

import android.content.Context;
import android.widget.Button;

import com.tellelia.app.util.Img;

/**
 * A key offered for a scene or timer command. A key that can be sent (it needs no learning, or
 * its device has a code library) or that has been learned looks normal; any other is dimmed, and
 * the screen refuses it when clicked.
 */
public class SelectButton extends Button {

	public SelectButton(Context context, Img img, boolean usable, boolean learned) {
		super(context);
		setPadding(0, 0, 0, 0);
		if (!usable && !learned) {
			setAlpha(0.4f);
		}
	}
}
