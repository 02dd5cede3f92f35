package com.zentaria.uhome.dialog;

/**
 * Wheel scrolled listener interface.
 * 
 */
public interface OnWheelScrollListener {

	/**
	 * Called once a scroll begins; onScrollingFinished marks its end.
	 */
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
