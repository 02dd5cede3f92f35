/*
 * Lists the Brand2 entries given to the constructor, each row showing the brand name and a bundled
 * image resource.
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

import com.tellelia.app.bean.Brand2;
import com.galvatro.app.R;

import java.util.List;

public class BrandAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Held by reference, and getCount and getView read it on each call, so later changes to the
	 * list show up the next time the list redraws.
	 */
	private List<Brand2> brandRes;

	public BrandAdapter(Context context, List<Brand2> brandRes) {
		super();
		this.brandRes = brandRes;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return brandRes.size();
	}

	@Override
	public Object getItem(int position) {
		return brandRes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View lay;
		// Rows are inflated only when there is none to recycle. The name and image are rewritten
		// on every call, so a reused row never keeps its old brand.
		if (convertView == null) {
			lay = inflater.inflate(R.layout.item_a3_brand_change, null);
		} else {
			lay = convertView;
		}
		TextView name = (TextView) lay.findViewById(R.id.device_type_tx);
		ImageView image = (ImageView) lay.findViewById(R.id.brand_item_im);
		name.setText(brandRes.get(position).name);
		image.setImageResource(brandRes.get(position).imgId);
		return lay;
	}
}
