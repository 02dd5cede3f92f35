package com.zentaria.uhome.dialog;

import android.view.View;

public abstract class WheelMain {
	/**
	 * initWheelView returns this view. Subclasses receive it through their constructor or setView.
	 */
	public View mView;
	
	// Text size of the wheel items
	public int mTextSize = 18;
	
	// Count of visible items
	public int visibilityItems = 5;

	/**
	 * @param mView the mView to set
	 */
	public void setView(View mView) {
		this.mView = mView;
	}

	/**
	 * @param mTextSize the mTextSize to set
	 */
	public void setTextSize(int mTextSize) {
		// Read only in initWheelView, so set text size and visible count before that call.
		this.mTextSize = mTextSize;
	}
	
	/**
	 * @param visibilityItems the visibilityItems to set
	 */
	public void setVisibilityItems(int visibilityItems) {
		this.visibilityItems = visibilityItems;
	}

	public abstract View initWheelView();
	
	public abstract String getWheelValue();
}
