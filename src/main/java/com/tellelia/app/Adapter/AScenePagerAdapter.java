/*
 * Feeds a ViewPager from a list of ready-made views. When the pager asks for a page, the view at
 * that position is attached to the container and also serves as the page key. When the page goes
 * out of range, the same view is detached.
 */
package com.tellelia.app.Adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a fixed list of page views: each page is added to the pager when shown and removed
 * when dropped.
 */
public class AScenePagerAdapter extends PagerAdapter {
	private List<? extends View> views;

	public AScenePagerAdapter(List<? extends View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The list's own view is attached rather than a copy, so it must not still belong to
		// another parent when the pager asks for it.
		View v = views.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
