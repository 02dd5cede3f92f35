/*
 * Wraps an ArrayAdapter of strings using the platform's single-line item layout; the resource
 * constructor loads the string array and delegates to the array constructor.
 */
package com.tellelia.app.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * One line of text per choice, for the list dialogs: from a string array or a string-array
 * resource.
 */
public class SelectTextAdapter extends ArrayAdapter<String> {

	public SelectTextAdapter(Context con, String[] items) {
		super(con, android.R.layout.simple_expandable_list_item_1, items);
	}

	public SelectTextAdapter(Context con, int arrayResId) {
		this(con, con.getResources().getStringArray(arrayResId));
	}
}
