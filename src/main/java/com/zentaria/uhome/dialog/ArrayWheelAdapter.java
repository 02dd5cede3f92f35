package com.zentaria.uhome.dialog;

/**
 * Wheel items taken from an array, shown as their text.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
	}

	@Override
	public int getMaximumLength() {
		int len = 0;
		for (T t : items) {
			len = Math.max(len, String.valueOf(t).length());
		}
		return len;
	}
}
