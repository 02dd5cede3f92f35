/*
 * Binds Control entries into grid cells of item_a2controller_list, each showing the control's name
 * and a green or gray icon that reflects its online state. The caller supplies the click and
 * long-click listeners, and each cell's view id carries its position for them. When an AdapterUtil
 * is passed, cells show a delete marker and wobble while its isEdit flag is set. With null, all
 * edit decoration is skipped. Both icon bitmaps are loaded once in the constructor and shared by
 * every cell.
 */
package com.tellelia.app.Adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelia.app.entity.AdapterUtil;
import com.tellelia.app.entity.Control;
import com.tellelia.app.util.Img;
import com.galvatro.app.R;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {
	private List<Control> list;
	private RotateAnimation ra;
	private AdapterUtil aut;
	private LayoutInflater inflater;
	private View.OnClickListener click;
	private View.OnLongClickListener longClick;
	private Bitmap green, gray;

	public GridViewAdapter(Activity con, List<Control> list,
			View.OnClickListener click, View.OnLongClickListener longClick,
			AdapterUtil aut) {
		this.list = list;
		this.click = click;
		this.longClick = longClick;
		this.aut = aut;
		inflater = LayoutInflater.from(con);
		// The animation is built only when edit state exists, because getView starts it only under
		// that same condition; it turns from -2 to 2 degrees around the centre, at 100 ms per
		// sweep, reversing forever.
		if (aut != null) {
			this.aut = aut;
			ra = new RotateAnimation(-2, 2, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(100);
			ra.setRepeatCount(AnimationSet.INFINITE);// 设置循环
			ra.setRepeatMode(Animation.REVERSE);// 循环方式
		}
		Img img = new Img();
		green = img.getBitmap(R.drawable.control_green);
		gray = img.getBitmap(R.drawable.control_gray);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_a2controller_list,
					null);
			ViewHolder c = new ViewHolder();
			c.name = (TextView) convertView.findViewById(R.id.name);
			c.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			// del is looked up only with edit state, and getView reads it only under the same
			// check, so it is never used while null.
			if (aut != null) {// 删除、编辑
				c.del = (ImageView) convertView.findViewById(R.id.delete);
			}
			convertView.setOnClickListener(click);
			// The long-click listener is optional; with null, cells respond to taps only.
			if (longClick != null) {
				convertView.setOnLongClickListener(longClick);
			}
			convertView.setTag(c);
		}
		ViewHolder c = (ViewHolder) convertView.getTag();
		// Rewritten on every bind so the caller's listeners see the cell's current position even
		// after recycling.
		convertView.setId(position);// view设置id
		Control co = list.get(position);
		c.name.setText(co.controlname);
		if (aut != null) {
			if (aut.isEdit) {
				c.del.setVisibility(View.VISIBLE);
				convertView.startAnimation(ra);
			} else {
				convertView.clearAnimation();
				c.del.setVisibility(View.INVISIBLE);
			}
		}

		// Gray only when the control is neither locally online nor in the 在线 status; either signal
		// alone makes the icon green.
		if (!co.isLocalOnline && co.status != Control.Status.在线.ordinal()) {
			c.icon.setImageBitmap(gray);
		} else {
			c.icon.setImageBitmap(green);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView name;
		ImageView icon;
		ImageView del;
	}
}
