/*
 * Caches decoded icons keyed by device type and builds a greyscale copy of each on first request,
 * which is also cached. The two status marks are decoded when the class loads, so A.mcon must be
 * non-null before Img is first used. On a cache miss, drawableOf scans the type lists to find the
 * drawable.
 */
package com.tellelia.app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.tellelia.app.bean.DeviceType;
import com.galvatro.app.A;
import com.galvatro.app.R;

import java.util.List;

/**
 * Images of the app, decoded once and kept: device-type icons (grey when the device is offline)
 * and the two marks of how a controller is reached.
 */
public class Img {
	/**
	 * Colour icons by device type; gray holds the greyscale versions under the same keys.
	 */
	private static final SparseArray<Bitmap> back = new SparseArray<Bitmap>();
	private static final SparseArray<Bitmap> gray = new SparseArray<Bitmap>();
	/** The controller is reached on the LAN. */
	public static Bitmap wifi_img = decode(R.drawable.wifi_img);
	/** The controller is reached through the server. */
	public static Bitmap internet_img = decode(R.drawable.internet_img);

	private static Resources res() {
		return A.mcon.getResources();
	}

	private static Bitmap decode(int id) {
		return BitmapFactory.decodeResource(res(), id);
	}

	/**
	 * Unlike the device icons, these are decoded again on every call.
	 */
	public Bitmap getBitmap(int id) {
		return decode(id);
	}

	public Drawable getDrawable(int id) {
		return res().getDrawable(id);
	}

	/**
	 * The icon of a device type, as DeviceType's lists pair them; a camera, a Wi-Fi light and
	 * types no list has get their own or the "other" icon.
	 */
	public static synchronized Bitmap getDeviceBack(int deviceTypeId) {
		Bitmap b = back.get(deviceTypeId);
		if (b == null) {
			b = decode(drawableOf(deviceTypeId));
			back.put(deviceTypeId, b);
		}
		return b;
	}

	public static synchronized Bitmap getDeviceBackGray(int deviceTypeId) {
		Bitmap g = gray.get(deviceTypeId);
		if (g == null) {
			Bitmap b = getDeviceBack(deviceTypeId);
			g = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
			ColorMatrix cm = new ColorMatrix();
			// Saturation 0 turns each pixel into its grey level while keeping alpha.
			cm.setSaturation(0);
			Paint p = new Paint();
			p.setColorFilter(new ColorMatrixColorFilter(cm));
			new Canvas(g).drawBitmap(b, 0, 0, p);
			gray.put(deviceTypeId, g);
		}
		return g;
	}

	private static int drawableOf(int deviceTypeId) {
		if (deviceTypeId == 10) {
			return R.drawable.cameralist;
		} else if (deviceTypeId == 1000) {
			return R.drawable.lightlist;
		}
		DeviceType t = new DeviceType();
		List<DeviceType> l = t.getDataAll(A.mcon);
		// The three lists are searched in this order and the first matching id wins; addAll needs
		// getDataAll to return a modifiable list.
		l.addAll(t.getTelleLiaData(A.mcon));
		l.addAll(t.getSecurityData(A.mcon));
		for (DeviceType d : l) {
			if (d.id == deviceTypeId) {
				return d.drawable;
			}
		}
		return R.drawable.menu_otherlist;
	}
}
