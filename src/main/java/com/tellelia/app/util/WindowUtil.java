package com.tellelia.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.tellelia.app.Adapter.DeviceResAdapter;
import com.tellelia.app.Adapter.UserDeviceAdapter;
import com.tellelia.app.bean.DeviceType;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.templet.BaseTemplet;
import com.tellelia.app.view.SelectButton;
import com.zentaria.uhome.dialog.DialogUtils;
import com.galvatro.app.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The pick dialogs of the add and edit screens. The list and button dialogs show themselves; each
 * button's view id is its keyId, so click listeners look the key up by v.getId().
 */
public class WindowUtil {

	public interface SelectBack {
		void select(int progress);
	}

	public WeakReference<Dialog> getDialogDeviceTypeList(Activity a, List<DeviceType> data,
			AdapterView.OnItemClickListener l) {
		return new WeakReference<Dialog>(listDialog(a, new DeviceResAdapter(a, data), l));
	}

	public Dialog getDialogDeviceList(Activity a, List<Device2> list, AdapterView.OnItemClickListener l) {
		return listDialog(a, new UserDeviceAdapter(a, list), l);
	}

	/**
	 * The keys of dev, as A3SelectButton lays them out: keys bound to another device are left
	 * out, the hidden half of a two-state key only with showMultiFunction, and a two-state key then
	 * stands at its device type's open-button place.
	 */
	public Dialog getDialogOtherDeviceButton(Activity a, Device2 dev, SparseArray<ButtonDetail> buttons,
			View.OnClickListener l, boolean showMultiFunction) {
		Img img = new Img();
		Dialog d = buttonDialog(a);
		RelativeLayout content = (RelativeLayout) d.findViewById(R.id.re_buttom_content);
		for (int i = 0; i < buttons.size(); i++) {
			ButtonDetail cdd = buttons.valueAt(i);
			if (cdd.outKeyId != -1 || (!showMultiFunction && cdd.subKeyId == 0)) {
				continue;
			}
			if (showMultiFunction && cdd.subKeyId > 0) {
				cdd = new BaseTemplet().getOpenButton(cdd, D.getDevice(cdd.deviceId, dev.controlId).DeviceTypeId);
			}
			boolean learnable = cdd.bType > 2 && cdd.bType < 7;
			addButton(content, new SelectButton(a, img, !learnable, !learnable || cdd.irCode.length() > 0), cdd, l);
		}
		d.show();
		return d;
	}

	/**
	 * The keys of a network-module device just found, to try before it is saved.
	 */
	public Dialog getDialogTestTelleLia(Activity a, SparseArray<ButtonDetail> cdds, View.OnClickListener l) {
		Dialog d = buttonDialog(a);
		RelativeLayout content = (RelativeLayout) d.findViewById(R.id.re_buttom_content);
		for (int i = 0; i < cdds.size(); i++) {
			addButton(content, new Button(a), cdds.valueAt(i), l);
		}
		d.show();
		return d;
	}

	/**
	 * A wait hint that only the caller closes; it is not shown here.
	 */
	public Dialog getDialogHint(Activity a, int msgResId) {
		DialogUtils d = DialogUtils.createDialog(a, DialogUtils.REFRESH);
		d.setMessage(msgResId);
		d.setCancelable(false);
		return d;
	}

	/**
	 * A 0..100 level; cb gets it on confirm.
	 */
	public Dialog getBrightnessHint(Activity a, final SelectBack cb) {
		final SeekBar sb = new SeekBar(a);
		sb.setMax(100);
		sb.setProgress(100);
		return new AlertDialog.Builder(a).setTitle(R.string.brightness).setView(sb)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cb.select(sb.getProgress());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private Dialog listDialog(Activity a, BaseAdapter adapter, AdapterView.OnItemClickListener l) {
		DialogUtils d = DialogUtils.createDialog(a, DialogUtils.CHOOSE_NOTBUTTON);
		d.setListViewAdapter(adapter);
		d.setItemClickListener(l);
		d.show();
		return d;
	}

	private Dialog buttonDialog(Activity a) {
		final Dialog d = new Dialog(a, android.R.style.Theme_Light_NoTitleBar);
		d.setContentView(LayoutInflater.from(a).inflate(R.layout.dialog_device_buttom_list, null));
		// The layout's back key would reach the activity's click(); here it closes the dialog.
		View back = d.findViewById(R.id.headbar_left_btn);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
				}
			});
		}
		return d;
	}

	private void addButton(RelativeLayout content, Button bt, ButtonDetail cdd, View.OnClickListener l) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(cdd.w, cdd.h);
		param.topMargin = cdd.y;
		param.leftMargin = cdd.x;
		bt.setId(cdd.keyId);
		bt.setBackgroundResource(ResIds.getXml(cdd.icon));
		if (cdd.bName != null && cdd.bName.length() > 0) {
			bt.setTextColor(Color.BLACK);
			// A leading space marks the user's own text; other names are looked up.
			bt.setText(cdd.bName.indexOf(" ") == 0 ? cdd.bName : ResIds.getText(cdd.bName));
		}
		bt.setOnClickListener(l);
		content.addView(bt, param);
	}
}
