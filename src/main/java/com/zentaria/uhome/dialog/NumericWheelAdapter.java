package com.zentaria.uhome.dialog;

/**
 * Wheel items min..max, as plain numbers or through a format such as "%02d".
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int min, max;
	private String format;

	public NumericWheelAdapter(int min, int max) {
		this(min, max, null);
	}

	public NumericWheelAdapter(int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return max - min + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int v = min + index;
		return format != null ? String.format(format, v) : Integer.toString(v);
	}

	@Override
	public int getMaximumLength() {
		return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}
}
