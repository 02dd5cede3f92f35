/*
 * Lists the names in D.listSensor as plain centred TextViews, one per sensor, in list order.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellelia.app.util.D;

public class ASensorMenuAdapter extends BaseAdapter {
	public boolean isload = true;
	private Context con;

	public ASensorMenuAdapter(Context con) {
		super();
		this.con = con;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, and only its text is replaced. A new one gets 20px
		// of top and bottom padding.
		if (convertView == null) {
			TextView tv = new TextView(con);
			tv.setPadding(0, 20, 0, 20);
			tv.setGravity(Gravity.CENTER);
			convertView = tv;
		}

		((TextView) convertView).setText(D.listSensor.get(position).DeviceName);
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return D.listSensor.size();
	}
}
