package com.zentaria.uhome.dialog;

/**
 * Wheel adapter.
 */
public interface WheelAdapter {

	/**
	 * Gets items count
	 * 
	 * @return the count of wheel items
	 */
	public int getItemsCount();


	/**
	 * Returns the text of the item at index, counted from 0.
	 */
	public String getItem(int index);


	public int getMaximumLength();
}
