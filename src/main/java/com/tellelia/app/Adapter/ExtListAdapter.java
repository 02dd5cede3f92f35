/*
 * Turns a list of TelleLiaExt entries into rows of item_a3_extlist, each showing a name, an icon
 * chosen by ExtId and, while the shared AdapterUtil's isEdit flag is set, a delete marker and a
 * wobble animation. Each row's view id holds its list position, and the shared click and
 * long-click listeners read it back to pick the entry. A long press builds the wobble and, when
 * not already editing, vibrates and calls con.changeEdit. A tap in edit mode asks to confirm
 * deletion and then calls con.sendDel. Outside edit mode, a tap either hands the position to
 * con.close, when opened for selection, or opens a rename dialog that calls con.reName.
 */
package com.tellelia.app.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.entity.AdapterUtil;
import com.tellelia.app.entity.TelleLiaExt;
import com.tellelia.app.util.C;
import com.galvatro.app.A;
import com.galvatro.app.A3ExtList;
import com.galvatro.app.R;

import java.util.List;

public class ExtListAdapter extends BaseAdapter {
	private List<TelleLiaExt> extlist;
	private AdapterUtil aut;
	private A3ExtList con;
	/**
	 * Rotation shared by every row in edit mode; it stays null until the first long press creates
	 * it, which is why the non-edit branch checks it before clearing.
	 */
	private RotateAnimation ra;
	private LayoutInflater inflater;
	/**
	 * Compared with C.OpenType.Select.ordinal() to choose between returning the tapped row and
	 * renaming it.
	 */
	int openType;

	public ExtListAdapter(A3ExtList context, List<TelleLiaExt> extlist,
			AdapterUtil au, int openType) {
		this.extlist = extlist;
		this.aut = au;
		this.openType = openType;
		con = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return extlist.size();
	}

	@Override
	public Object getItem(int position) {
		return extlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_a3_extlist, null);

			ViewHolder c = new ViewHolder();
			c.img = (ImageView) convertView.findViewById(R.id.iv_img);
			c.name = (TextView) convertView.findViewById(R.id.tv_name);
			c.del = (ImageView) convertView.findViewById(R.id.delete);

			convertView.setOnClickListener(click);
			convertView.setOnLongClickListener(longClick);
			convertView.setTag(c);
		}
		// Set on every bind because a recycled view can come back at a different position; both
		// listeners index extlist with this id.
		convertView.setId(position);// view设置id 把当前list的position存起来
		ViewHolder c = (ViewHolder) convertView.getTag();
		c.name.setText(extlist.get(position).extName);

		// An ExtId of 0 gets the title drawable; every other id gets the ext image.
		if (extlist.get(position).ExtId == 0) {
			c.img.setImageResource(R.drawable.title);
		} else {
			c.img.setImageResource(R.drawable.ext_imaga);
		}

		if (aut.isEdit) {
			// Row 0 never gets a delete icon here (a recycled view's is hidden), and a tap on it in
			// edit mode only shows a toast.
			c.del.setVisibility(position != 0 ? View.VISIBLE : View.INVISIBLE);
			convertView.startAnimation(ra);
		} else {
			// ra is null only if no long press has happened yet, so there is no animation to
			// clear.
			if (ra != null)
				convertView.clearAnimation();
			c.del.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private View.OnLongClickListener longClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (aut != null) {
				// A fresh rotation on each long press swings from -3 to 3 degrees around the
				// view's centre, at 100 ms per sweep, reversing forever.
				ra = new RotateAnimation(-3, 3, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				ra.setDuration(100);

				ra.setRepeatCount(AnimationSet.INFINITE);// 设置循环
				ra.setRepeatMode(Animation.REVERSE);// 循环方式
			}
			// A long press only enters edit mode, never leaves it; returning true consumes the
			// event, so no click follows.
			if (!aut.isEdit) {
				A.vibrate(50);
				con.changeEdit();
			}
			return true;
		}
	};

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (aut.isEdit) {
				// Position 0 is never deletable, matching the hidden delete icon in getView.
				if (v.getId() == 0)
					A.toast(R.string.main_del_fait);
				else {
					final DialogUtils dialog = DialogUtils.createDialog(con,
							-861274106);
					dialog.setMessage(con.getResources().getString(
							R.string.to_delete_ext)
							+ extlist.get(v.getId()).extName + "?");
					dialog.setClickListener(new DialogUtils.BtnOnClickListener() {
						@Override
						public void onConfirm() {
							dialog.dismiss();
							con.sendDel(v.getId());
						}
					});
					dialog.show();
				}
			} else {
				// Outside edit mode the open type decides the action: Select returns the row to
				// the activity, any other type renames it.
				if (openType == C.OpenType.Select.ordinal())
					con.close(v.getId());
				else
					showDialogRename(v.getId());
			}
		}
	};

	private class ViewHolder {
		ImageView img;
		TextView name;
		ImageView del;
	}

	/**
	 * Opens a text dialog and passes the trimmed name with the given index to con.reName.
	 */
	public void showDialogRename(final int index) {
		final DialogUtils editDialog = DialogUtils.createDialog(con,
				-861274110);
		editDialog.setEditHintText(con.getResources().getString(
				R.string.edit_dialog_hint));
		editDialog.setClickListener(new DialogUtils.BtnOnClickListener() {
			@Override
			public void onConfirm() {
				String name = editDialog.getEditTextValue().trim();
				// Input that is blank after trimming shows a toast and leaves the dialog open, so
				// the user can type again.
				if (name.length() == 0)
					A.toast(R.string.name_none);
				else {
					editDialog.dismiss();
					con.reName(index, name);
				}
			}
		});
		editDialog.show();
	}
}
