/*
 * Fills the shared on/off panel with the socket pictures; these names must exist in ResIds, or
 * getXml gives 0 and the keys show no picture.
 */
package com.tellelia.app.templet;

import android.util.SparseArray;

import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;

/**
 * 插座默认模板: 开 (key 1) and 关 (key 2).
 */
public class socketDefaultTemplet extends OnOffTemplet {

	public SparseArray<ButtonDetail> setSocketDefaultTemplet(Device2 de, int learnedOrNot, int keyDataTypeID) {
		return setOnOffTemplet(de, learnedOrNot, keyDataTypeID, "socket_open_btn", "socket_colse_btn");
	}
}
