/*
 * Converts scene pictures between Bitmap and byte arrays, and scales them to fit a view.
 */
package com.tellelia.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Scene pictures: stored as PNG bytes, scaled to the picture view.
 */
public class ImageUtil {

	public static Bitmap bytesToBitmap(byte[] b) {
		// Null or empty bytes give null without attempting a decode.
		if (b == null || b.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	public static byte[] bitmapToBytes(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality argument, so the 100 matters only if the format
		// changes.
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * src scaled to the size of target; a view not yet measured falls back to its layout size,
	 * and without either src comes back as it is.
	 */
	public static Bitmap zoomImage(Bitmap src, View target) {
		if (src == null) {
			return null;
		}
		int w = target.getWidth(), h = target.getHeight();
		// Layout sizes such as MATCH_PARENT are negative, fail the next check, and leave src
		// returned unscaled.
		if ((w <= 0 || h <= 0) && target.getLayoutParams() != null) {
			w = target.getLayoutParams().width;
			h = target.getLayoutParams().height;
		}
		if (w <= 0 || h <= 0) {
			return src;
		}
		return Bitmap.createScaledBitmap(src, w, h, true);
	}
}
