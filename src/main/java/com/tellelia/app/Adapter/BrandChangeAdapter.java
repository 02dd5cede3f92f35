/*
 * Lists Brand entries, each row showing its name and a logo. The logo is either a bundled drawable
 * or an image loaded from App.IM_RUL through Universal Image Loader.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelia.app.bean.Brand;
import com.tellelia.app.util.App;
import com.galvatro.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 品牌切换适配器
 * 
 **/
public class BrandChangeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Brand> brandRes;
	private DisplayImageOptions options;

	public BrandChangeAdapter(Context context, List<Brand> brandRes) {
		super();
		this.brandRes = brandRes;
		inflater = LayoutInflater.from(context);
		// With null placeholder images, nothing is shown while an image loads, for an empty URI,
		// or on failure. Images are cached in memory and on disk, and decoded as RGB_565 to use
		// two bytes per pixel.
		options = new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null).showImageOnFail(null)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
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

		// Rows are recycled, and one of the branches below always sets the image, so a reused row
		// gets the new brand's logo.
		if (convertView == null) {
			lay = inflater.inflate(R.layout.item_a3_brand_change, null);
		} else {
			lay = convertView;
		}

		// 加载在线图片
		TextView name = (TextView) lay.findViewById(R.id.device_type_tx);
		ImageView image = (ImageView) lay.findViewById(R.id.brand_item_im);
		name.setText(brandRes.get(position).name);

		// Only an empty logo falls back to the bundled drawable. Any other value, including null,
		// is appended to App.IM_RUL and loaded through ImageLoader with the options above.
		if ("".equals(brandRes.get(position).logo)) {
			image.setImageResource(brandRes.get(position).drawable);
		} else {

			String url = App.IM_RUL + brandRes.get(position).logo;

			ImageLoader.getInstance().displayImage(url, image, options);
		}
		return lay;
	}

}
