/*
 * Air-conditioner study screen. Below the parent's buttons it adds a spinner panel and a 5 by 3
 * grid of temperature buttons whose key ids come from the spinner selections. irlist is loaded in
 * onCreate right after super.onCreate. Message 1 cannot be handled on the UI thread until onCreate
 * returns, so the grid can already mark studied keys. A successful study records the key in irlist
 * and the database.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.tellelia.app.db.IRCodeDB;
import com.tellelia.app.entity.IRCode;
import com.tellelia.app.util.D;
import com.tellelia.app.util.Img;
import com.tellelia.app.view.StudyButton;

public class A3StudyAc extends A3Study {
	protected LinearLayout acView;
	private Spinner ac_mode_sp;
	private Spinner ac_directions_sp;
	private Spinner ac_speed_sp;
	private int curAcCode = 3;
	int modeCode;
	int directionCode;
	int speedCode;
	private SparseArray<IRCode> irlist = new SparseArray<IRCode>();
	private IRCodeDB irdb = new IRCodeDB();
	private Img img = new Img();
	private Drawable drawable;
	/**
	 * One percent of the screen width in pixels, the unit for every size here; 1080 px gives 10.8.
	 */
	private double windowWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		irlist = irdb.searchIRCodes(irlist, dev.DeviceId);
		drawable = img.getDrawable(R.drawable.num_btn_normal);

	}

	@SuppressLint("InflateParams")
	@Override
	protected void initView() {
		super.initView();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowWidth = dm.widthPixels / 100d;
		acView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.a3_study_ac, null);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = (int) (28 * windowWidth);
		// acView becomes child 0; the code later treats children 1 and 2 as the buttons for keys 1
		// and 2.
		button_layout.addView(acView, param);
		ac_mode_sp = (Spinner) acView.findViewById(R.id.ac_mode_sp);
		ac_directions_sp = (Spinner) acView.findViewById(R.id.ac_directions_sp);
		ac_speed_sp = (Spinner) acView.findViewById(R.id.ac_speed_sp);
	}

	@Override
	protected void addButton() {
		super.addButton();
		showAcButtons();
		ac_mode_sp.setOnItemSelectedListener(spinnerListener);
		ac_directions_sp.setOnItemSelectedListener(spinnerListener);
		ac_speed_sp.setOnItemSelectedListener(spinnerListener);
	}

	private OnItemSelectedListener spinnerListener = new OnItemSelectedListener() {
		int spinnerId;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			curAcCode = 3;
			// The spinner is found as the parent of the selected item view; any parent other than
			// mode or direction counts as speed.
			spinnerId = ((View) view.getParent()).getId();
			if (spinnerId == R.id.ac_mode_sp) {
				modeCode = position * 120;
			} else if (spinnerId == R.id.ac_directions_sp) {
				directionCode = position * 60;
			} else {
				speedCode = position * 15;
			}
			// Each spinner keeps its last value: mode 1, direction 0 and speed 2 give 3 + 120 + 0
			// + 30 = 153, so the grid uses keys 153 to 167.
			curAcCode += (modeCode + directionCode + speedCode);
			// Any selection moves the highlight to child 2 as key 2 and rebuilds the grid.
			if (curKeyId == 1) {
				StudyButton sb = (StudyButton) button_layout.getChildAt(1);
				sb.setMain(false);
			}
			StudyButton sb = (StudyButton) button_layout.getChildAt(2);
			sb.setMain(true);
			curKeyId = 2;
			showAcButtons();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	public void toStudy(View v) {
		// Temperature keys above 2 can be studied only once at least two codes are saved.
		if (irlist.size() < 2 && curKeyId > 2) {
			A.toast(R.string.dialog_study_swich);
		} else {
			super.toStudy(v);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void showAcButtons() {
		// Removes the previous grid, keeping acView and the two buttons after it.
		if (button_layout.getChildCount() > 3) {
			button_layout.removeViews(3, button_layout.getChildCount() - 3);
		}
		int k = 0;
		int sp = 10;
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 3; j++) {
				StudyButton bt = new StudyButton(A3StudyAc.this, img,
						(curAcCode + k));
				if (irlist.get(curAcCode + k) != null) {
					bt.setStudy(true);
				}
				bt.setBackgroundDrawable(drawable);
				bt.setTextColor(Color.BLACK);
				// Labels run from 16 to 30 ℃, one per key counted from curAcCode.
				bt.setText((k + 16) + "℃");

				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						(int) (windowWidth * 30), (int) (windowWidth * 20));
				if (j == 0) {
					param.leftMargin = (int) (windowWidth * 4);

				} else if (j == 1) {
					param.leftMargin = (int) (windowWidth * 35);
				} else {
					param.leftMargin = (int) (windowWidth * 66);
				}
				// Rows of 20% of the width stack below acView's bottom edge.
				param.topMargin = param.height * i + sp + acView.getBottom()
						+ 10;
				k++;
				bt.setOnTouchListener(A3StudyAc.this);
				button_layout.addView(bt, param);
			}
		}
	}

	@Override
	protected void saveDeviceId(String devId) {

		super.saveDeviceId(devId);
		// The learned key is stored once; a temperature key also becomes the device status.
		if (irlist.get(curKeyId) == null) {
			IRCode irCode = new IRCode(dev.DeviceId, curKeyId);
			irlist.put(curKeyId, irCode);
			irdb.insertIRCode(irCode);
		}
		if (curKeyId > 2) {
			dev.status = curKeyId;
			D.devDb.updateStatus(dev);
		}
	}
}
