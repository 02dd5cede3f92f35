/*
 * Lets the user pick one command for an air-conditioner device and returns it to the caller as a
 * ButtonDetail with result code 1. onCreate loads the device's learned IR codes and its saved
 * button layout, builds two pages, and places the saved buttons. The three spinners then drive
 * showAcButtons, which redraws a 5 by 3 grid of temperature buttons whose ids encode mode,
 * direction, speed and temperature. onClick treats ids 3 to 1000 as grid buttons and looks any
 * other id up in cddMap.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.db.IRCodeDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.IRCode;
import com.tellelia.app.templet.BaseTemplet;
import com.tellelia.app.util.D;
import com.tellelia.app.util.Img;
import com.tellelia.app.util.ResIds;
import com.tellelia.app.view.SelectButton;
import com.tellelia.app.view.ViewPages;

import java.util.ArrayList;
import java.util.List;

/**
 * 空调选择指令
 */
public class A3selectAcStatus extends CountActivity implements View.OnClickListener {

	/**
	 * Saved buttons for this device and control; onClick looks each pressed non-grid button up
	 * here by its view id, which initButton sets to the entry's keyId.
	 */
	private SparseArray<ButtonDetail> cddMap = new SparseArray<ButtonDetail>();
	/**
	 * Learned IR codes of the device, looked up by grid button id; a missing entry marks that
	 * mode, direction, speed and temperature combination as not learned.
	 */
	private SparseArray<IRCode> irlist = new SparseArray<IRCode>();
	private Device2 dev;
	/**
	 * Id of the first (16℃) grid button: base 3 plus the mode, direction and speed offsets,
	 * rebuilt on every spinner selection.
	 */
	private int curAcCode = 3;
	private Img img = new Img();
	private RelativeLayout button_layout;
	private RelativeLayout button_layout2;
	protected LinearLayout acView;
	private Drawable drawable;
	private Spinner ac_mode_sp;
	private Spinner ac_speed_sp;
	private Spinner ac_directions_sp;
	/**
	 * One percent of the screen width in pixels; every size and margin of the generated grid is a
	 * multiple of it.
	 */
	private double windowWidth;
	/**
	 * Last offset chosen on each spinner, kept as fields so a change on one spinner keeps the
	 * other two.
	 */
	int modeCode;
	int directionCode;
	int speedCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a3_select_ac_status);

		// The Device2 extra is required; its ids key both database lookups below.
		dev = (Device2) getIntent().getSerializableExtra("Device2");
		new IRCodeDB().searchIRCodes(irlist, dev.DeviceId);
		drawable = img.getDrawable(R.drawable.num_btn_normal);

		// windowWidth must be set before initView, which already uses it for the spinner panel's
		// margin.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowWidth = dm.widthPixels / 100.0;
		initView();
		initButton();
		initAcButton();
	}

	@SuppressLint("InflateParams")
	private void initView() {

		// Both pages inflate the same layout: page one gets the spinner panel and the grid, page
		// two the saved buttons with keyId above 1000.
		List<View> vs = new ArrayList<View>();
		vs.add(LayoutInflater.from(this).inflate(
				R.layout.p_a3_select_ac_status, null));
		vs.add(LayoutInflater.from(this).inflate(
				R.layout.p_a3_select_ac_status, null));
		button_layout = (RelativeLayout) vs.get(0).findViewById(
				R.id.button_layout);
		button_layout2 = (RelativeLayout) vs.get(1).findViewById(
				R.id.button_layout);
		new ViewPages(this, vs, 0);
		
		acView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.a3_study_ac, null);
		
		RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 28 percent of the screen width, e.g. about 302 px on a 1080 px wide screen.
		param.topMargin = (int) (28 * windowWidth);
		
		// acView goes on page one only; showAcButtons places the grid below its bottom edge.
		button_layout.addView(acView,param);	
		
		ac_mode_sp = (Spinner)acView.findViewById(R.id.ac_mode_sp);
		ac_directions_sp = (Spinner)acView.findViewById(R.id.ac_directions_sp);
		ac_speed_sp = (Spinner)acView.findViewById(R.id.ac_speed_sp);
	}

	private void initButton() {
		new ButtonDetailDB().searchButtonDetailArray(cddMap, dev.DeviceId,
				dev.controlId);
		// Only entries with outKeyId of -1 or less are drawn, and among those keyIds 3 to 999 are
		// skipped because that range belongs to the generated grid; e.g. keyId 2 or 1500 is drawn,
		// keyId 40 is not.
		for (int i = 0; i < cddMap.size(); i++) {
			ButtonDetail cdd = cddMap.valueAt(i);
			if (cdd.outKeyId <= -1) {
				if (cdd.keyId > 2 && cdd.keyId < 1000) {
					continue;
				}
			} else {
				continue;
			}
			// An entry with a subKeyId is replaced by what BaseTemplet.getOpenButton builds for
			// the type of that entry's device.
			if (cdd.subKeyId > 0) {
				cdd = new BaseTemplet().getOpenButton(cdd,
						D.getDevice(cdd.deviceId, dev.controlId).DeviceTypeId);
			}
			// The saved x, y, w and h are used as raw pixels, not scaled by windowWidth.
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					cdd.w, cdd.h);
			param.topMargin = cdd.y;
			param.leftMargin = cdd.x;
			SelectButton bt;
			// For bType 3 to 6 the button is told whether an IR code was learned; onClick refuses
			// such a button when irCode is empty.
			if (cdd.bType > 2 && cdd.bType < 7) {
				if (cdd.irCode.length() > 0) {
					bt = new SelectButton(this, img, false, true);
				} else {
					bt = new SelectButton(this, img, false, false);
				}
			} else {
				bt = new SelectButton(this, img, true, false);
			}
			bt.setId(cdd.keyId);
			bt.setBackgroundResource(ResIds.getXml(cdd.icon));
			if (!cdd.bName.equals("")) {
				bt.setTextColor(Color.BLACK);
				bt.setText(cdd.bName);
			}
			// A keyId of exactly 1000 stays on page one.
			if (cdd.keyId > 1000) {
				button_layout2.addView(bt, param);
			} else {
				button_layout.addView(bt, param);
			}
			bt.setOnClickListener(this);
		}
	}

	private void initAcButton() {

		ac_mode_sp.setOnItemSelectedListener(acSpinnerListener);
		ac_directions_sp.setOnItemSelectedListener(acSpinnerListener);
		ac_speed_sp.setOnItemSelectedListener(acSpinnerListener);
	}

	private AdapterView.OnItemSelectedListener acSpinnerListener = new AdapterView.OnItemSelectedListener() {
		
		int spinnerId;
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Reset to the base of 3 each time so the offsets are never added twice.
			curAcCode = 3;
			// Which spinner fired is read from the id of the selected item view's parent.
			spinnerId=((View)view.getParent()).getId();
			if (spinnerId == R.id.ac_mode_sp) {
				modeCode = position * 120;
			} else if (spinnerId == R.id.ac_directions_sp) {
				directionCode = position * 60;
			} else {
				speedCode = position * 15;
			}
			// Example: mode position 1, direction 0, speed 2 gives 3 + 120 + 0 + 30 = 153, so the
			// grid ids run 153 to 167 for 16℃ to 30℃; each speed step moves by one block of 15
			// buttons.
			curAcCode = curAcCode + (modeCode + directionCode + speedCode);
			showAcButtons();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private void showAcButtons() {
		// Children past the first three are treated as the previous grid and removed, so repeated
		// selections do not stack grids.
		if(button_layout.getChildCount()>3){
			button_layout.removeViews(3, button_layout.getChildCount()-3);	
		}
		int k=0;
		int sp=10;
		// Fifteen buttons, 3 per row over 5 rows; k runs 0 to 14, giving ids curAcCode to
		// curAcCode + 14 and labels 16℃ to 30℃.
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 3; j++) {
				SelectButton bt = new SelectButton(this, img,
						dev.IRCodeIndex > -1, irlist.get(curAcCode + k) != null);
				bt.setId(curAcCode + k);
				bt.setBackgroundDrawable(drawable);
				bt.setTextColor(Color.BLACK);
				bt.setText((k+16)+"℃");
				// 30 by 20 width units, e.g. 324 by 216 px on a 1080 px wide screen.
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						(int) (30 * windowWidth), (int) (20 * windowWidth));
				// Columns start at 4, 35 and 66 units, leaving a 1 unit gap between the 30-unit
				// buttons.
				if (j == 0) {
					param.leftMargin = (int) (4 * windowWidth);
				} else if (j == 1) {
					param.leftMargin = (int) (35 * windowWidth);
				} else {
					param.leftMargin = (int) (66 * windowWidth);
				}
				// Rows stack below acView with 20 px of padding; getBottom() is 0 until acView has
				// been laid out.
				param.topMargin = param.height * i + sp + acView.getBottom()+10;
				k++;
				bt.setOnClickListener(this);
				button_layout.addView(bt, param);
			}
		}
	}

	@Override
	public void click(View v) {
		if (v.getId() == R.id.headbar_left_btn) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		Intent in = new Intent();
		ButtonDetail cdd;
		int keyId = v.getId();
		// A grid button is refused only when the device has IRCodeIndex -1 and this combination
		// has no learned code.
		if (keyId>=3 && keyId<=1000) {
			if (dev.IRCodeIndex == -1 && irlist.get(v.getId()) == null) {
				A.toast(R.string.select_ac_study_key_no);
				return;
			}
			// The summary joins the current spinner labels and the button's temperature label, one
			// per line, under the select_ac_function heading, and is sent as the function extra.
			String mode=ac_mode_sp.getSelectedItem().toString();
			String speed=ac_speed_sp.getSelectedItem().toString();
			String directions=ac_directions_sp.getSelectedItem().toString();
			String tem=((Button)v).getText().toString();
			StringBuffer sb=new StringBuffer();
			sb.append(getResources().getString(R.string.select_ac_function));
			sb.append("\n");
			sb.append(getResources().getString(R.string.select_ac_mode_hint));
			sb.append(mode);
			sb.append("\n");
			sb.append(getResources().getString(R.string.select_ac_speed_hint));
			sb.append(speed);		
			sb.append("\n");
			sb.append(getResources().getString(R.string.select_ac_direction_hint));
			sb.append(directions);
			sb.append("\n");
			sb.append(getResources().getString(R.string.select_ac_tem_hint));
			sb.append(tem);
			// A new ButtonDetail carries only device, control and key id; the key id alone encodes
			// mode, direction, speed and temperature.
			cdd=new ButtonDetail();
			cdd.deviceId = dev.DeviceId;
			cdd.controlId = dev.controlId;
			cdd.keyId = v.getId();
			in.putExtra("function", sb.toString());
		}else {
			cdd = cddMap.get(v.getId());
			if (cdd.bType > 2 && cdd.bType < 7 && cdd.irCode.length() == 0) {
				A.toast(R.string.select_ac_study_key_no);
				return;
			}
		}				
		in.putExtra("CustomerDeviceDetail", cdd);
		// Every accepted press replies with result code 1 and the CustomerDeviceDetail extra;
		// refused presses return early and keep the screen open.
		setResult(1, in);
		finish();
	}

}
