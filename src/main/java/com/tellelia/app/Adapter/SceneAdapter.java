/*
 * Shows scenes from the static D.sceneList, each row holding an icon decoded from the scene's
 * bytes and the scene's name. The adapter keeps no list of its own: count, items and rows always
 * read D.sceneList as it is at the time. After that list changes, notifyDataSetChanged is needed
 * before the view reflects it.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelia.app.util.D;
import com.tellelia.app.util.ImageUtil;
import com.galvatro.app.R;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class SceneAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	public SceneAdapter(Activity con) {
		inflater = LayoutInflater.from(con);
	}

	@Override
	public int getCount() {
		return D.sceneList.size();
	}

	@Override
	public Object getItem(int position) {
		return D.sceneList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_a_scene_scent_list,
					null);
			ViewHolder c = new ViewHolder();
			c.image = (ImageView) convertView.findViewById(R.id.trendsview_iv);
			c.name = (TextView) convertView.findViewById(R.id.trendsview_tv);
			convertView.setTag(c);
		}
		// The position is stored as the view id for whatever click handling the list's owner
		// attaches.
		convertView.setId(position);
		ViewHolder c = (ViewHolder) convertView.getTag();

		// The icon bytes are decoded to a bitmap on every bind, with no caching, so scrolling back
		// to a row decodes it again.
		c.image.setImageBitmap(ImageUtil
				.bytesToBitmap(D.sceneList.get(position).sceneIcon));
		c.name.setText(D.sceneList.get(position).sceneName);

		return convertView;
	}

	private class ViewHolder {
		ImageView image;
		TextView name;
	}
}
