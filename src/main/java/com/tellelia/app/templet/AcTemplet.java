/*
 * Builds the default air-conditioner remote layout of eight keys: power, a second switch key,
 * mode, temperature up and down, fan speed, and automatic and manual airflow direction.
 * setAcDefaultTemplet stores the device and learning values in the inherited fields, then
 * initAcTemplet places each key in percent of the window width. countSize then converts those
 * percents to pixels and saves the map under the device's control id.
 */
package com.tellelia.app.templet;

import android.util.SparseArray;

import com.tellelia.app.bean.BtId;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;

public class AcTemplet extends BaseTemplet {

	/**
	 * 空调默认模板
	 */
	public SparseArray<ButtonDetail> setAcDefaultTemplet(Device2 de, int learnedOrNot, int keyDataTypeID) {
		// These are assigned before initAcTemplet because the builder reads deviceId, learnedOrNot
		// and keyDataTypeID for every key, and countSize saves with conId.
		deviceId = de.DeviceId;
		conId = de.controlId;
		this.learnedOrNot = learnedOrNot;
		this.keyDataTypeID = keyDataTypeID;

		// Returns the instance's own list, so the caller holds the same map that was scaled and
		// saved.
		return initAcTemplet();
	}

	/**
	 * 空调默认模板
	 */
	private SparseArray<ButtonDetail> initAcTemplet() {
		ButtonDetail bt = new ButtonDetail();
		bt.deviceId = deviceId;
		bt.keyId = BtId.AC_OPEN_BTN_KEYINDEX;// 开关
		// A learnedOrNot above 2 gives the power key bType 5. For example, 3 gives 5, while 0, 1
		// or 2 pass through unchanged.
		bt.bType = learnedOrNot > 2 ? 5 : learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "ac_open_btn";
		// Geometry is in percent of the window width until countSize runs. On a 1080-pixel width,
		// x 39 becomes 421 and w 25 becomes 270.
		bt.x = 39;
		bt.y = 2;
		bt.w = 25;
		bt.h = 25;
		bt.subKeyId = 1;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail();
		bt.deviceId = deviceId;
		bt.keyId = BtId.AC_CLOSE_BTN_KEYINDEX;// 开关的辅助键
		// This follows the same rule as the power key, but the large value maps to 3: learnedOrNot
		// 4 gives bType 3.
		bt.bType = learnedOrNot > 2 ? 3 : learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "swtich_btn";
		bt.x = 59;
		bt.y = 2;
		bt.w = 25;
		bt.h = 25;
		bt.subKeyId = 0;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail();
		bt.deviceId = deviceId;
		bt.keyId = BtId.AC_MODE_BTN_KEYINDEX;// 模式
		// Mode and every later key use a fixed bType 1 whatever learnedOrNot is, and each carries
		// a bName, which the two switch keys leave unset.
		bt.bType = 1;
		bt.bName = "device_ac_mode";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "ac_btn";
		bt.x = 2;
		bt.y = 30;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail();
		bt.deviceId = deviceId;
		bt.keyId = BtId.AC_TEM_ADD_BTN_KEYINDEX;// 温度加
		bt.bType = 1;
		bt.bName = "device_ac_tem_add";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "ac_tem_add_btn";
		bt.x = 35;
		bt.y = 28;
		bt.w = 30;
		bt.h = 22;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail();
		bt.deviceId = deviceId;
		bt.keyId = BtId.AC_SPEED_BTN_KEYINDEX;// 风速
		bt.bType = 1;
		bt.bName = "device_ac_wind_speed";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "ac_btn";
		bt.x = 68;
		bt.y = 30;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail();
		bt.deviceId = deviceId;
		bt.keyId = BtId.AC_DIRECTIONS_AUTO_BTN_KENINDEX;// 风向自动
		bt.bType = 1;
		bt.bName = "device_ac_wind_direction_auto";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "ac_btn";
		bt.x = 2;
		bt.y = 50;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail();
		bt.deviceId = deviceId;
		bt.keyId = BtId.AC_TEM_MINUS_BTN_KEYINDEX;// 温度减
		bt.bType = 1;
		bt.bName = "device_ac_tem_mun";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "ac_tem_minus_btn";
		bt.x = 35;
		bt.y = 49;
		bt.w = 30;
		bt.h = 22;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail();
		bt.deviceId = deviceId;
		bt.keyId = BtId.AC_DIRECTIONS_HAND_BTN_KENINDEX;// 风向手
		bt.bType = 1;
		bt.bName = "device_ac_wind_direction_hand";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "ac_btn";
		bt.x = 68;
		bt.y = 50;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		// Scales all eight entries in place and saves them under conId.
		countSize(true);

		return list;
	}

}
