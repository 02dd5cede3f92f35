/*
 * Builds the two-key panel shared by the switch, light and socket templates. It first records the
 * device id, control id, learn value and data type in inherited fields. It then puts both keys
 * into the inherited list, calls countSize(true) and returns that same list.
 */
package com.tellelia.app.templet;

import android.util.SparseArray;

import com.tellelia.app.bean.BtId;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;

/**
 * Default panel of a one-circuit device (socket, switch, light): key 1 opens and key 2 closes.
 * Key 1 carries key 2 as its sub key, so the panel shows one key that toggles (the close picture
 * while Device2.lastIndex is 2); the study screen shows both, side by side.
 */
abstract class OnOffTemplet extends BaseTemplet {

	protected SparseArray<ButtonDetail> setOnOffTemplet(Device2 de, int learnedOrNot, int keyDataTypeID,
			String openIcon, String closeIcon) {
		deviceId = de.DeviceId;
		conId = de.controlId;
		this.learnedOrNot = learnedOrNot;
		this.keyDataTypeID = keyDataTypeID;
		// Key 1 stands where BaseTemplet.getOpenButton puts the open key of types 6 to 8.
		list.put(BtId.DEFALT_OPEN_KEYINDEX, button(BtId.DEFALT_OPEN_KEYINDEX, openIcon, 10, BtId.DEFALT_COLSE_KEYINDEX));
		list.put(BtId.DEFALT_COLSE_KEYINDEX, button(BtId.DEFALT_COLSE_KEYINDEX, closeIcon, 55, 0));
		countSize(true);
		return list;
	}

	/**
	 * Both keys share the 35 by 35 size and row 5. Only the x position (10 or 55), the picture and
	 * the sub key differ: the open key gets the close key's id, and the close key gets 0.
	 */
	private ButtonDetail button(int keyId, String icon, int x, int subKeyId) {
		ButtonDetail bt = new ButtonDetail(deviceId);
		bt.keyId = keyId;
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = icon;
		bt.x = x;
		bt.y = 5;
		bt.w = 35;
		bt.h = 35;
		bt.subKeyId = subKeyId;
		return bt;
	}
}
