/*
 * Lists SearchCamera results in item_a3_ip_camera_seting rows, each showing the camera's UID and
 * an is_ext marker that is visible only when isExt is set. getItem returns null for every
 * position, so an entry can be reached only by indexing the list given to the constructor.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellelia.app.bean.SearchCamera;
import com.galvatro.app.BaseActivity;
import com.galvatro.app.R;

import java.util.List;

public class IPCameraAdapter extends BaseAdapter {
	private List<SearchCamera> list;
	private LayoutInflater in;

	public IPCameraAdapter(BaseActivity con, List<SearchCamera> list) {
		in = LayoutInflater.from(con);
		// The caller's list is kept by reference, so later changes to it show up after
		// notifyDataSetChanged.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View cv, ViewGroup parent) {
		Cache c;
		// A Cache is built once per inflated row and then reused through the view tag, avoiding
		// findViewById on each bind.
		if (cv == null) {
			cv = in.inflate(R.layout.item_a3_ip_camera_seting, null);
			c = new Cache();
			c.id = (TextView) cv.findViewById(R.id.id);
			c.isExt = (TextView) cv.findViewById(R.id.is_ext);
			cv.setTag(c);
		} else {
			c = (Cache) cv.getTag();
		}
		SearchCamera sc = list.get(position);
		// INVISIBLE rather than GONE keeps the marker's space, so the UID stays in place whether
		// or not the marker shows.
		c.isExt.setVisibility(sc.isExt ? View.VISIBLE : View.INVISIBLE);
		c.id.setText(sc.UID);
		return cv;
	}

	private class Cache {
		TextView isExt, id;
	}
}
