/*
 * Shows a device's buttons at their stored positions and returns the one picked. onCreate reads
 * the Device2 extra and the multi-function flag, loads the device's ButtonDetail entries into sMap
 * and adds a SelectButton for each entry that passes the filters; a missing extra draws nothing. A
 * tap looks its entry up by view id and returns it with result code 1.
 */
package com.galvatro.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.templet.BaseTemplet;
import com.tellelia.app.util.D;
import com.tellelia.app.util.Img;
import com.tellelia.app.util.ResIds;
import com.tellelia.app.view.SelectButton;

/**
 * 选择设备按键并返回
 *
 */
public class A3SelectButton extends CountActivity{
	
	private RelativeLayout button_content;
	private SparseArray<ButtonDetail> sMap = new SparseArray<ButtonDetail>();
	private  Img img=new Img();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_device_buttom_list);
		button_content=(RelativeLayout) findViewById(R.id.re_buttom_content);
		
		Device2 dev=(Device2) getIntent().getSerializableExtra("Device2");
	  boolean isShowMultiFunctionButton=getIntent().getBooleanExtra("isShowMultiFunctionButton", false);
		
		if (dev != null) {
			new ButtonDetailDB().searchButtonDetailArray(sMap, dev.DeviceId, dev.controlId);
			for (int i = 0; i < sMap.size(); i++) {
				ButtonDetail cdd = sMap.valueAt(i);
				if (cdd.outKeyId == -1) {// 过滤掉复合键
					// Without the flag, subKeyId 0 entries are skipped; with it, subKeyId above 0
					// entries are swapped for BaseTemplet's open button for the device's type.
					if ((!isShowMultiFunctionButton&&cdd.subKeyId==0)) {
						continue;
					}
					if(isShowMultiFunctionButton&&cdd.subKeyId>0){//如果显示多功能键 则拿到的数值为按键0的数值
						 Device2 de=D.getDevice(cdd.deviceId, dev.controlId);
						cdd=new BaseTemplet().getOpenButton(cdd, de.DeviceTypeId);
						}					
					// Width and height come from w and h, and the x and y margins place each
					// button where it was stored.
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							cdd.w, cdd.h);
					param.topMargin = cdd.y;
					param.leftMargin = cdd.x;
					SelectButton bt;
					if (cdd.bType > 2 && cdd.bType < 7) {
						if (cdd.irCode.length() > 0) {
							bt = new SelectButton(this,img,false,true);
						} else {
							bt = new SelectButton(this,img,false,false);
						}
					} else {
						bt = new SelectButton(this,img,true,true);
					}
					// The view id is the keyId, which the click handler passes to sMap.get.
					bt.setId(cdd.keyId);
					bt.setBackgroundResource(ResIds.getXml(cdd.icon));
					if (cdd.bName != null && !cdd.bName.equals("")) {
						bt.setTextColor(Color.BLACK);
						bt.setText(cdd.bName);
					}
					button_content.addView(bt, param);
					bt.setOnClickListener(click);
				}
			}
		}
	}

	private View.OnClickListener click=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ButtonDetail cdd = sMap.get(v.getId());
			// A key with bType 3 to 6 and an empty IR code, e.g. bType 4 with irCode "", only
			// shows a toast. Any other key is returned.
			if (cdd.bType > 2 && cdd.bType < 7
					&& cdd.irCode.length()==0) {
				A.toast(R.string.select_ac_study_key_no);
			}else{
				Intent in=new Intent();
				in.putExtra("CustomerDeviceDetail", cdd);
				setResult(1, in);
				finish();
			}
		}
	};
	
	@Override
	public void click(View v) {
		switch (v.getId()) {
		case R.id.headbar_left_btn:
			finish();
			break;
		}
	}
	
}
