/*
 * Builds and saves the default curtain layout: open, pause and close keys as equal 28-percent
 * squares in one row, scaled to pixels and stored under the control id.
 */
package com.tellelia.app.templet;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.tellelia.app.bean.BtId;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;

/**
 * 窗帘默认模板
 */
@SuppressLint("UseSparseArrays")
public class CurtainDefaultTemplet extends BaseTemplet {

	/**
	 * 窗帘默认模板 布局描述 开 暂停 关
	 */
	public SparseArray<ButtonDetail> setCurtainDefaultTemplet(Device2 de, int learnedOrNot, int keyDataTypeID) {
		// These must be set before the builder runs, because each key copies them and countSize
		// saves with conId.
		deviceId = de.DeviceId;
		conId = de.controlId;
		this.learnedOrNot = learnedOrNot;
		this.keyDataTypeID = keyDataTypeID;

		return initCurtainTemplet();
	}

	/**
	 * 初始化窗帘 开 暂停 关
	 */
	private SparseArray<ButtonDetail> initCurtainTemplet() {
		ButtonDetail bt = new ButtonDetail(deviceId);
		bt.keyId = BtId.DEFALT_OPEN_KEYINDEX;// 开
		// Unlike the air-conditioner template, learnedOrNot is used unchanged as bType for all
		// three keys.
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "curtain_open_btn";
		bt.x = 5;
		bt.y = 5;
		bt.w = 28;
		bt.h = 28;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = BtId.DEFALT_PAUSE_KEYINDEX;// 暂停
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "curtain_pause_btn";
		// The x steps 5, 36 and 67 leave a 3-percent gap between the 28-wide keys, and the row
		// ends at 95.
		bt.x = 36;
		bt.y = 5;
		bt.w = 28;
		bt.h = 28;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = BtId.DEFALT_COLSE_KEYINDEX;// 关
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "curtain_colse_btn";
		bt.x = 67;
		bt.y = 5;
		bt.w = 28;
		bt.h = 28;
		list.put(bt.keyId, bt);
		countSize(true);

		return list;
	}
}
