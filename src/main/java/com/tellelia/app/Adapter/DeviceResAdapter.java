/*
 * Lists the DeviceType entries given to the constructor, each row showing the type's image and
 * name.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelia.app.bean.DeviceType;
import com.galvatro.app.R;

import java.util.List;

//界面配置设备选择
public class DeviceResAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * getCount reads the list's size directly, so the list passed to the constructor must not be
	 * null.
	 */
	private List<DeviceType> deviceRes = null;

	public DeviceResAdapter(Context context, List<DeviceType> deviceRes) {
		this.deviceRes = deviceRes;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return deviceRes.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceRes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View lay;
		// Rows are inflated only when none can be recycled. Both the image and the name are reset
		// on every call, so a reused row shows its new type.
		if (convertView == null) {
			lay = inflater.inflate(R.layout.item_dialog_devicetypeadapter, null);
		} else {
			lay = convertView;
		}

		ImageView image = (ImageView) lay.findViewById(R.id.device_type_image);
		TextView name = (TextView) lay.findViewById(R.id.device_type_name_tv);
		// drawable is passed directly as a resource id, so each DeviceType must carry a valid
		// drawable id.
		image.setImageResource(deviceRes.get(position).drawable);
		name.setText(deviceRes.get(position).name);
		return lay;
	}
}
