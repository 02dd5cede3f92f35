/*
 * Shows a grid of button icons from a ButtonDetail list. A click either adds a clone of the chosen
 * button to the A3CustomerDeviceEdit screen or restyles that screen's selected button. Each click
 * reads and writes the screen's fields directly: clicktype picks the mode, curKeyIndex names the
 * selected button, and lstDetail holds its stored details.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.util.ResIds;
import com.galvatro.app.A3CustomerDeviceEdit;
import com.galvatro.app.R;

import java.util.List;

public class CustomerPicAdapter extends BaseAdapter {

	private A3CustomerDeviceEdit context;
	private LayoutInflater inflater;
	private List<ButtonDetail> buttonList;

	public CustomerPicAdapter(A3CustomerDeviceEdit context, List<ButtonDetail> buttonList) {
		this.buttonList = buttonList;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return buttonList.size();
	}

	@Override
	public Object getItem(int position) {
		return buttonList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_a3_customer_pic_adapter, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.custormer_item_im);
		image.setImageResource(ResIds.getXml(buttonList.get(position).icon));
		// The id carries the position, so the shared click listener can find its ButtonDetail.
		convertView.setId(position);
		convertView.setOnClickListener(onclick);
		return convertView;

	}

	View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ButtonDetail buttonDetail = buttonList.get(v.getId());
			// Every click marks the screen as modified, in either mode.
			context.isModify = true;

			if (context.clicktype.ordinal() != A3CustomerDeviceEdit.Clicktype.addbutton.ordinal()) {
				View view = null;
				// Finds the child whose id equals curKeyIndex, gives it the chosen icon and size,
				// and updates the matching lstDetail entry. Only the first match is changed.
				for (int i = 0; i < context.button_content.getChildCount(); i++) {
					view = context.button_content.getChildAt(i);
					if (view.getId() == context.curKeyIndex) {
						view.setBackgroundResource(ResIds.getXml(buttonDetail.icon));

						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
						lp.width = buttonDetail.w;
						lp.height = buttonDetail.h;
						ButtonDetail detail = context.lstDetail.get(context.curKeyIndex);

						// Pulls back a button that would overflow the right edge. In a 600px-wide
						// container, a view at left 550 resized to 100 wide gets leftMargin 500.
						// The bottom edge is handled the same way.
						if ((view.getLeft() + lp.width) > context.button_content.getWidth()) {
							lp.leftMargin = context.button_content.getWidth() - lp.width;
							detail.x = lp.leftMargin;
						}
						if ((view.getTop() + lp.height) > context.button_content.getHeight()) {
							lp.topMargin = context.button_content.getHeight() - lp.height;
							detail.y = lp.topMargin;

						}
						// The stored detail always takes the new icon and size. Its x and y change
						// only when a clamp happened.
						detail.icon = buttonDetail.icon;
						detail.w = lp.width;
						detail.h = lp.height;
						break;
					}
				}
			} else {
				// Passes a clone rather than the grid's own entry.
				context.addButton(buttonDetail.clone());

			}
		}
	};
}
