/*
 * Lets the user pick a button of a device, teach it a code, and test-send it as infrared or by
 * frequency. The device comes either from D.listDevice2 by an "index" extra or from serialized
 * extras. Its buttons are loaded or built from a template on a worker thread, and handler message
 * 1 then adds them on the UI thread. curKeyId tracks the highlighted button. isStudy and isSend
 * block overlapping requests until a handler message or a SendBack callback clears them.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;

import com.tellelia.app.bean.StudyType;
import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.templet.AcTemplet;
import com.tellelia.app.templet.BaseTemplet;
import com.tellelia.app.templet.CurtainDefaultTemplet;
import com.tellelia.app.templet.DefaultTemplet;
import com.tellelia.app.templet.ProjectorTemplet;
import com.tellelia.app.templet.SwtichDefaultTemplet;
import com.tellelia.app.templet.lightDefaultTemplet;
import com.tellelia.app.templet.socketDefaultTemplet;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.Img;
import com.tellelia.app.util.ResIds;
import com.tellelia.app.util.SendControl;
import com.tellelia.app.util.SendControl.SendBack;
import com.tellelia.app.util.StudyUtil;
import com.tellelia.app.view.StudyButton;

import java.util.List;

public class A3Study extends CountActivity implements OnTouchListener {

	protected Dialog studyTypeListDialog;
	protected StudyType studyType;
	protected RelativeLayout button_layout;
	protected Device2 dev;
	/**
	 * Key id of the highlighted button, 0 until addButton picks the first one shown; button view
	 * ids are compared against it as key ids.
	 */
	protected int curKeyId = 0;
	/**
	 * Set while a study request runs; handler messages 3, 4, 5, 8, 9 and 17 clear it.
	 */
	protected boolean isStudy = false;
	/**
	 * Once set, the right header button returns result 1 and onDestroy reloads the device data.
	 */
	protected boolean isStudySuccess = false;
	protected ButtonDetailDB db = new ButtonDetailDB();
	/**
	 * Filled by initData on the worker thread and read on the UI thread only after message 1
	 * arrives.
	 */
	protected SparseArray<ButtonDetail> mapDetail = new SparseArray<ButtonDetail>();
	private Img img = new Img();
	protected boolean isSend = false;
	protected StudyUtil studyUtil;
	protected List<StudyType> studyTypeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a3_study);
		// With an index the studyType stays null here and is derived later in addButton.
		int index = getIntent().getIntExtra("index", -1);
		if (index > -1) {
			dev = D.listDevice2.get(index);
		} else {
			dev = (Device2) getIntent().getSerializableExtra("Device2");
			studyType = (StudyType) getIntent().getSerializableExtra("studyType");
		}
		sDialog();
		initView();
		// load button data off the UI thread; handler message 1 adds the buttons
		new Thread() {
			public void run() {
				super.run();
				initData();
			};
		}.start();
		studyUtil = new StudyUtil(handler);
	}

	@SuppressLint("InflateParams")
	protected void initView() {
		button_layout = (RelativeLayout) findViewById(R.id.button_layout);
	}

	protected void initData() {
		// A saved device loads its stored buttons; a device still named Device2.NEWNAME gets a
		// fresh template.
		if (!dev.DeviceId.equals(Device2.NEWNAME)) {
			
			db.searchButtonDetailArray(mapDetail, dev.DeviceId, dev.controlId);
			handler.sendEmptyMessage(1);
		} else {
			// Above 255 the method returns before message 1, so no buttons are ever added.
			if (studyType.id > 0) {
				dev.DeviceIndex = D.devDb.getDeviceIndex(dev);
				if (dev.DeviceIndex > 255) {
					A.toast(R.string.count_out);
					return;
				}
			}
			db.deleteButtonDetailAndOuter(Device2.NEWNAME,
					dev.controlId);
			// Types 2 to 5 share the TV template; an unlisted type leaves mapDetail unchanged.
			switch (dev.DeviceTypeId) {
			case 1:
				mapDetail = new AcTemplet().setAcDefaultTemplet(dev, 3,
						studyType.id);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				mapDetail = new DefaultTemplet().setTvTemplet(dev, 3,
						studyType.id);
				break;
			case 6:
				mapDetail = new socketDefaultTemplet().setSocketDefaultTemplet(
						dev, 3, studyType.id);
				break;
			case 7:
				mapDetail = new SwtichDefaultTemplet().setSwtichDefaultTemplet(
						dev, 3, studyType.id);
				break;
			case 8:
				mapDetail = new lightDefaultTemplet().setLightDefaultTemplet(
						dev, 3, studyType.id);
				break;
			case 9:
				mapDetail = new CurtainDefaultTemplet()
						.setCurtainDefaultTemplet(dev, 3, studyType.id);
				break;
			case 16:
				mapDetail = new ProjectorTemplet().getProjectorTemplet(dev, 3,
						studyType.id);
				break;

			}
			handler.sendEmptyMessage(1);
		}

	}

	protected void addButton() {
		for (int i = 0; i < mapDetail.size(); i++) {
			ButtonDetail cdd = mapDetail.valueAt(i);
			// Skips outer keys and keys above 1000, and for type 1 also keys 3 to 999, so such a
			// device shows only keys up to 2 and key 1000.
			if (cdd.outKeyId != -1 || cdd.keyId > 1000
					|| (dev.DeviceTypeId == 1 && cdd.keyId > 2 && cdd.keyId < 1000)) {
				continue;
			}
			// A detail with a sub key is replaced by the open button BaseTemplet builds for this
			// device type.
			if (cdd.subKeyId > 0) {
				cdd = new BaseTemplet().getOpenButton(cdd, dev.DeviceTypeId);
			}
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					cdd.w, cdd.h);
			param.topMargin = cdd.y;
			param.leftMargin = cdd.x;

			StudyButton bt = new StudyButton(this, img, cdd.keyId);
			// The first button added becomes the highlighted one; without a studyType from the
			// intent, it is taken from this button's dataTypeID.
			if (curKeyId == 0) {
				bt.setMain(true);
				curKeyId = cdd.keyId;
				if (studyType == null) {
					studyType = StudyType.getStudyType(cur).get(cdd.dataTypeID);
				}
			}

			bt.setBackgroundResource(ResIds.getXml(cdd.icon));
			if (cdd.bName.length() > 0) {
				bt.setTextColor(Color.BLACK);
				// A name starting with a space is shown as is; any other is looked up through
				// ResIds.getText.
				if (cdd.bName.indexOf(" ") == 0) {
					bt.setText(cdd.bName);
				} else {
					bt.setText(ResIds.getText(cdd.bName));
				}
			}
			// Marked studied when bType is 3 to 6 and an IR code is present.
			if (cdd.bType > 2 && cdd.bType < 7 && cdd.irCode.length() > 0)
				bt.setStudy(true);
			bt.setOnTouchListener(this);
			button_layout.addView(bt, param);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& v.getId() != curKeyId) {
			StudyButton su = (StudyButton) v;
			su.setMain(true);
			for (int i = 0; i < button_layout.getChildCount(); i++) {
				// curKeyId moves only if the old highlighted button is found among the children.
				if (button_layout.getChildAt(i).getId() == curKeyId) {
					su = (StudyButton) button_layout.getChildAt(i);
					su.setMain(false);
					curKeyId = v.getId();
					break;
				}
			}
		}
		return false;
	}

	public void toStudy(View v) {
		if (isStudy) {
			sDialog();
			A.toast(R.string.to_study_hint);
		} else {

			isStudy = true;
			sDialog();
			// Study uses the detail stored for the highlighted key; the outcome returns as handler
			// messages.
			studyUtil.doStudy(dev, curKeyId, studyType, true, mapDetail.get(curKeyId));
		}
	}

	@Override
	public void click(View v) {
		int id = v.getId();
		if (id == R.id.headbar_left_btn) {
			finish();
		} else if (id == R.id.headbar_right_btn) {
			if (isStudySuccess) {
				setResult(1);
			}
			finish();
		} else if (id == R.id.study_test_btn) {
			if (!isSend) {
				StudyButton sb = null;
				for (int i = 0; i < button_layout.getChildCount(); i++) {
					if (button_layout.getChildAt(i).getId() == curKeyId) {
						sb = (StudyButton) button_layout.getChildAt(i);
						break;
					}
				}
				// Only a button already marked studied can be test-sent.
				if (sb != null && sb.isStudy) {
					sDialog();
					isSend = true;
					if (studyType.id == 0) {
						SendControl.sendInfrared(dev, studyType.id, curKeyId,
								handler, sendBack);
					} else {
						SendControl.sendFrequency(dev, studyType.id, curKeyId,
								handler, sendBack);
					}
				} else {
					A.toast(R.string.dialog_study_key_no_);
				}
			} else {
				A.toast(R.string.is_send);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				addButton();
				dDialog();
				break;
			case 3:
				isStudy = false;
				showApiError(A3Study.this, (Integer) msg.obj);
				break;
			case 4:
				isStudy = false;
				showNetError(A3Study.this);
				break;
			case 5:
				isStudy = false;
				showDataError(A3Study.this);
				break;
			case 10:
				A.toast(R.string.customer_study_toast);
				break;
			case 8:
				isStudy = false;
				A.toast(R.string.study_failed);
				dDialog();
				break;
			case 9:
				saveDeviceId((String) msg.obj);
				A.toast(R.string.dialog_study_key_ok_);
				setResult(1);
				isStudySuccess = true;
				isStudy = false;
				dDialog();
				break;
			case 17:// 学习超时
				isStudy = false;
				showTimeout(A3Study.this);
				break;
			}
		}

	};

	protected void saveDeviceId(String devId) {
		// Only a device still named Device2.NEWNAME is renamed to the returned id and saved, with
		// lastIndex 1 for type 1 and 2 otherwise.
		if (!dev.DeviceId.equals(devId)
				&& dev.DeviceId.equals(Device2.NEWNAME)) {
			db.updateDevice2Id(devId, dev.DeviceId, dev.controlId);
			dev.DeviceId = devId;
			if (dev.DeviceTypeId == 1) {
				dev.lastIndex = 1;
			} else {
				dev.lastIndex = 2;
			}
			new D2().saveDevice(dev, false);
		}

		// In every case the highlighted button is then marked studied.
		for (int i = 0; i < button_layout.getChildCount(); i++) {
			if (button_layout.getChildAt(i).getId() == curKeyId) {
				StudyButton su = (StudyButton) button_layout.getChildAt(i);
				su.setStudy(true);
				break;
			}
		}

	}

	private SendBack sendBack = new SendBack() {

		@Override
		public void success() {
			dDialog();
			isSend = false;
			isStudySuccess = true;
			setResult(1);
		}

		@Override
		public void offLine() {
			dDialog();
			isSend = false;
			A.toast(R.string.device_off_line);
		}

		@Override
		public void noCode() {
			dDialog();
			isSend = false;
			A.toast(R.string.no_ircode);
		}

		@Override
		public void code(int code) {
			isSend = false;
			if (code == 4) {
				showNetError(cur);
			} else if (code == 5) {
				dDialog();
				A.toast(R.string.controller_link_failed);
			} else if (code == 17) {
				showTimeout(A3Study.this);
			}

		}

	};

	@Override
	protected void onDestroy() {
		// Runs on every exit, dropping leftover NEWNAME rows for this controller.
		db.deleteButtonDetailAndOuter(Device2.NEWNAME, dev.controlId);
		if (isStudySuccess) {
			new D2().loadDataDevice(dev.con);
		}
		super.onDestroy();
	}

}
