/* Stands in for com.sina.weibo.sdk.api.WebpageObject of the Weibo SDK: a web page attached to a share. */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WebpageObject {
	public String identify, title, description, actionUrl, defaultText;
	/** The thumbnail as JPEG. */
	public byte[] thumbData;

	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}
}
