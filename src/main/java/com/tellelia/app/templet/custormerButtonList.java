/*
 * Produces the palette of pictures a user can place on a custom panel. Each row of the table
 * becomes a ButtonDetail of type 3 for the given device and data type. Its width and height are
 * turned from percent of the screen width into pixels.
 */
package com.tellelia.app.templet;

import android.app.Activity;

import com.tellelia.app.entity.ButtonDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures offered for a key of a custom panel, each at the size the default panels give it.
 */
public class custormerButtonList {
	/** Picture name, then width and height in percent of the screen width. */
	private static final Object[][] PICS = { { "num_btn", 30, 20 }, { "ok_btn", 25, 25 }, { "swtich_btn", 25, 25 },
			{ "av_btn", 25, 25 }, { "back_btn", 30, 20 }, { "longfunction_btn", 31, 17 }, { "up_btn", 33, 17 },
			{ "down_btn", 33, 17 }, { "left_btn", 17, 33 }, { "right_btn", 17, 33 }, { "volume_add_btn", 25, 19 },
			{ "volume_minus_btn", 25, 19 }, { "channel_add_btn", 25, 19 }, { "channel_minus_btn", 25, 19 },
			{ "play_btn", 30, 18 }, { "pause_btn", 30, 18 }, { "stop_btn", 30, 18 }, { "fb_btn", 30, 18 },
			{ "ff_btn", 30, 18 }, { "rec_btn", 30, 18 }, { "green_btn", 28, 18 }, { "custormer_25", 22, 22 },
			{ "custormer_27", 22, 22 }, { "custormer_29", 22, 22 }, { "btn_projector_left", 22, 20 },
			{ "btn_projector_right", 22, 20 } };

	/**
	 * One learnable key (type 3) per picture for the panel of deviceId, sized in pixels.
	 */
	public List<ButtonDetail> getList(Activity ctx, String deviceId, int dataTypeID) {
		// One percent of the screen width in pixels, kept as a double so that rounding happens
		// only once per size.
		double unit = ctx.getResources().getDisplayMetrics().widthPixels / 100.0;
		List<ButtonDetail> l = new ArrayList<ButtonDetail>();
		for (Object[] p : PICS) {
			// On a 1080-pixel-wide screen unit is 10.8, so num_btn becomes 324 by 216 pixels and
			// left_btn 183 by 356 after truncation.
			l.add(new ButtonDetail(deviceId, 3, dataTypeID, (String) p[0], (int) (unit * (Integer) p[1]),
					(int) (unit * (Integer) p[2])));
		}
		return l;
	}
}
