package com.tellelia.app.view;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galvatro.app.R;
import com.tellelia.app.Adapter.AScenePagerAdapter;

import java.util.List;

/**
 * Puts the given pages into the activity's pager (R.id.vPager) and shows page startIndex.
 */
public class ViewPages {

	public ViewPages(Activity a, List<View> pages, int startIndex) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.vPager);
		pager.setAdapter(new AScenePagerAdapter(pages));
		pager.setCurrentItem(startIndex);
	}
}
