/*
 * Builds a new ImageView each time the pager asks for a page, fills the whole page with the
 * drawable at that index, and removes the view when the pager drops the page; the page count is
 * the length of the id array.
 */
package com.tellelia.app.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pager with one full-page image per drawable id.
 */
public class ImageSwitchViewPagerAdapter extends PagerAdapter {
	private Context con;
	private int[] imageResIds;

	public ImageSwitchViewPagerAdapter(Context con, int[] imageResIds) {
		this.con = con;
		this.imageResIds = imageResIds;
	}

	@Override
	public int getCount() {
		return imageResIds.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = new ImageView(con);
		// FIT_XY stretches the picture to the page size and ignores its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageResource(imageResIds[position]);
		container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
