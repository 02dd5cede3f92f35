/*
 * Binds Command entries to item_a2_scene_edit_list rows and edits them through one PopupWindow
 * shared by all rows. A row tap stores that row's position, taken from its view id, in curIndex
 * and then shows the popup. The popup's three buttons act on commands.get(curIndex): bt_sort asks
 * for a new 1-based position, bt_edit asks for a delay and bt_right removes the entry. Each change
 * mutates the caller's list directly and refreshes the view. The popup is created on the first tap
 * and reused for every later one.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.entity.AdapterUtil;
import com.tellelia.app.entity.Command;
import com.tellelia.app.util.Img;
import com.tellelia.app.util.ResIds;
import com.galvatro.app.R;

import java.util.List;

/**
 * Edits a scene's command list in place. Tapping a row opens a popup to move it, change its delay
 * or remove it, and each edit sets editState.isChanged.
 */
@SuppressLint("InflateParams")
public class SceneEditListAdapter extends BaseAdapter {
	/**
	 * The caller's list, which sorting, delay edits and removal change directly.
	 */
	private List<Command> commands;
	private Activity context;
	private LayoutInflater inflater;
	private AdapterUtil editState;

	public SceneEditListAdapter(Activity context, List<Command> commands,
			AdapterUtil editState) {
		this.commands = commands;
		this.context = context;
		this.editState = editState;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return commands.size();
	}

	@Override
	public Object getItem(int position) {
		return commands.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_a2_scene_edit_list,
					null);
			convertView.setOnClickListener(click);
			ViewHolder c = new ViewHolder();
			c.device_img = (ImageView) convertView
					.findViewById(R.id.device_img);
			c.device_name = (TextView) convertView
					.findViewById(R.id.device_name);
			c.button_img = (ImageView) convertView
					.findViewById(R.id.button_img);
			c.button_keyname = (TextView) convertView
					.findViewById(R.id.button_keyname);
			c.delay = (TextView) convertView.findViewById(R.id.comm_delay);

			convertView.setTag(c);
		}
		ViewHolder c = (ViewHolder) convertView.getTag();
		// showPop reads this id into curIndex, so it must match the row's current position.
		convertView.setId(position);
		Command s = commands.get(position);
		// Device image and name are filled only when the command has a device, and cleared
		// otherwise, since a recycled row still shows its last ones.
		if (s.dev != null) {
			c.device_img.setImageBitmap(Img.getDeviceBack(s.dev.DeviceTypeId));
			c.device_name.setText(s.dev.DeviceName);
		} else {
			c.device_img.setImageBitmap(null);
			c.device_name.setText("");
		}

		// An empty function marks a button command, whose icon and label come from cdd; otherwise
		// the function text is shown with no button image.
		if (s.function.length() == 0) {
			if (s.cdd != null) {
				c.button_img.setImageResource(ResIds.getXml(s.cdd.icon));
				if (s.cdd.bName.length() > 0) {
					// A label starting with a space is shown as written; any other label is looked
					// up through ResIds.getText.
					if (s.cdd.bName.indexOf(" ") == 0) {
						c.button_keyname.setText(s.cdd.bName);
					} else {
						c.button_keyname.setText(ResIds.getText(s.cdd.bName));
					}
				} else {
					c.button_keyname.setText("");
				}
			}
		} else {
			c.button_img.setImageResource(0);
			c.button_keyname.setText(s.function);
		}
		c.delay.setText(String.valueOf(s.timeDelays));

		return convertView;
	}

	private class ViewHolder {
		ImageView device_img;
		TextView device_name;
		ImageView button_img;
		TextView button_keyname;
		TextView delay;

	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			showPop(v);
		}
	};
	private PopupWindow pw;
	/**
	 * Position of the row the popup was last opened for; -1 until the first tap.
	 */
	private int curIndex = -1;

	@SuppressLint("InflateParams")
	private void showPop(View v) {
		if (pw == null) {
			pw = new PopupWindow(context);
			View mMenuView = inflater.inflate(
					R.layout.pop_a2_scene_edit_adapter, null);
			((Button) mMenuView.findViewById(R.id.bt_sort))
					.setOnClickListener(clickPop);
			((Button) mMenuView.findViewById(R.id.bt_edit))
					.setOnClickListener(clickPop);
			((Button) mMenuView.findViewById(R.id.bt_right))
					.setOnClickListener(clickPop);
			pw.setContentView(mMenuView);
			pw.setWidth(LayoutParams.WRAP_CONTENT);
			pw.setHeight(LayoutParams.WRAP_CONTENT);
			pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		// Tapping a different row dismisses a showing popup before it is shown again at the new
		// row; tapping the same row just shows it again.
		if (curIndex != v.getId()) {
			curIndex = v.getId();
			if (pw.isShowing())
				pw.dismiss();
		}
		// The popup is centred horizontally, with its top at the tapped row's vertical middle
		// within its parent; for a row with top 300 and height 100, y is 350.
		pw.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
				v.getTop() + v.getHeight() / 2);
	}

	/**
	 * Lets the owner close the popup from outside, for example before leaving the screen.
	 */
	public void dismissPop() {
		if (pw != null && pw.isShowing())
			pw.dismiss();
	}

	private View.OnClickListener clickPop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup closes first, so any dialog opened below appears on its own.
			pw.dismiss();
			int id = v.getId();
			if (id == R.id.bt_sort) {
				// Offers positions 1 to n; with 4 commands the choices are "1" to "4".
				final String[] str = new String[commands.size()];
				for (int i = 0; i < str.length; i++)
					str[i] = String.valueOf(i + 1);

				final DialogUtils listDialog = DialogUtils.createDialog(context,
						-861274104);
				listDialog.setTitle(context.getResources().getString(
						R.string.scene_sort_hint));
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						context, android.R.layout.simple_expandable_list_item_1,
						str);
				listDialog.setListViewAdapter(adapter);
				listDialog.setItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View view,
							int position, long id) {
						listDialog.dismiss();
						// Converts back to 0-based, then removes and reinserts. With A,B,C,D,
						// curIndex 0 and choice "3", newIndex is 2: removal leaves B,C,D and
						// insertion gives B,C,A,D.
						int newIndex = Integer.parseInt(str[position]) - 1;
						Command com = commands.get(curIndex);
						commands.remove(curIndex);
						commands.add(newIndex, com);
						editState.isChanged = true;
						notifyDataSetChanged();
					}
				});

				listDialog.show();
			} else if (id == R.id.bt_edit) {
				final DialogUtils dlg = DialogUtils.createDialog(context,
						-861274110);
				dlg.setTitle(R.string.scene_edit_delays_desc);
				dlg.setEditHintText(R.string.scene_edit_delays_hint);
				dlg.setClickListener(new DialogUtils.BtnOnClickListener() {
					@Override
					public void onConfirm() {
						dlg.dismiss();
						// The leading "0" makes an empty entry parse as 0, and "25" becomes "025",
						// which is still 25.
						int d = Integer.valueOf("0" + dlg.getEditTextValue());
						commands.get(curIndex).timeDelays = d;
						notifyDataSetChanged();
						editState.isChanged = true;
					}
				});
				dlg.show();
				// Limits the keyboard to numbers for the delay field.
				dlg.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (id == R.id.bt_right) {
				// Removes the command at curIndex, so the rows after it each move up one position.
				editState.isChanged = true;
				commands.remove(curIndex);
				notifyDataSetChanged();
			}
		}
	};
}
