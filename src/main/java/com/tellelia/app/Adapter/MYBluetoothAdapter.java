/*
 * Backs a ListView with the scanned devices. getView reuses a recycled row when one is passed in
 * and otherwise inflates the platform's two-line item. It then writes the device name on the first
 * line and the address plus signal strength on the second.
 */
package com.tellelia.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellelia.app.bean.MYBluetoothDevice;

import java.util.List;

/**
 * One row per found Bluetooth device: its name, and below it the address and signal strength.
 */
public class MYBluetoothAdapter extends BaseAdapter {
	private List<MYBluetoothDevice> data;
	private LayoutInflater in;

	public MYBluetoothAdapter(Context con, List<MYBluetoothDevice> data) {
		in = LayoutInflater.from(con);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an item's id changes whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View cv, ViewGroup parent) {
		if (cv == null) {
			cv = in.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		MYBluetoothDevice d = data.get(position);
		((TextView) cv.findViewById(android.R.id.text1)).setText(d.name);
		((TextView) cv.findViewById(android.R.id.text2)).setText(d.address + "  RSSI " + d.rssi + " dBm");
		return cv;
	}
}
