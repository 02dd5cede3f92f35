/*
 * Lists found WifiLight entries in item_search_wifi_light rows, each showing the light's uuid with
 * open and close buttons. The two caller-supplied listeners are attached to those buttons, while
 * each row's view id carries its position. getItem and getItemId return null and 0 for every
 * position, so entries can be reached only through the list given to the constructor.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellelia.app.bean.WifiLight;
import com.galvatro.app.R;

import java.util.List;

public class SearchWifiLightAdapter extends BaseAdapter {
	private List<WifiLight> data;
	private LayoutInflater in;
	private View.OnClickListener openClick, closeClick;

	public SearchWifiLightAdapter(Activity con, List<WifiLight> data,
			View.OnClickListener openClick, View.OnClickListener closeClick) {
		in = LayoutInflater.from(con);
		this.data = data;
		this.openClick = openClick;
		this.closeClick = closeClick;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View cv, ViewGroup parent) {
		ViewHolder c;
		if (cv == null) {
			cv = in.inflate(R.layout.item_search_wifi_light, null);
			c = new ViewHolder();
			c.uuid = (TextView) cv.findViewById(R.id.tv_id);
			c.open = (TextView) cv.findViewById(R.id.bt_open);
			c.close = (TextView) cv.findViewById(R.id.bt_close);
			// The listeners are attached once at inflation, and recycled rows keep them, so the
			// same two listeners serve every row.
			c.open.setOnClickListener(openClick);
			c.close.setOnClickListener(closeClick);
			cv.setTag(c);
		} else {
			c = (ViewHolder) cv.getTag();
		}
		// Set on every bind, because a recycled row may now stand for a different position.
		cv.setId(position);
		// Appending "" turns uuid into a String, so the CharSequence form of setText is used
		// whatever uuid's declared type is.
		c.uuid.setText(data.get(position).uuid + "");
		return cv;
	}

	private class ViewHolder {
		TextView uuid;
		TextView open;
		TextView close;
	}
}
