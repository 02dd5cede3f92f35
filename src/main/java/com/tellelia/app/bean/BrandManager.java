package com.tellelia.app.bean;

import android.content.res.Resources;

import com.tellelia.app.util.D;
import com.galvatro.app.R;

import java.util.ArrayList;
import java.util.List;

public class BrandManager {
	/**
	 * Read at construction, so D.mcon must be set before any BrandManager is created.
	 */
	Resources r = D.mcon.getResources();

	public List<Brand2> getAc() {
		List<Brand2> d = new ArrayList<Brand2>();
		d.add(new Brand2(r.getString(R.string.buand_ac_midea),
				R.drawable.buand_ac_midea, 9, "AC/MIDEA/"));
		return d;
	}
}
