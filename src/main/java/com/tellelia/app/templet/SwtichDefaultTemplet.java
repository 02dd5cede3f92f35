/*
 * Fills the shared on/off panel with the switch pictures; these names must exist in ResIds, or
 * getXml gives 0 and the keys show no picture.
 */
package com.tellelia.app.templet;

import android.util.SparseArray;

import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;

/**
 * 开关默认模板: 开 (key 1) and 关 (key 2).
 */
public class SwtichDefaultTemplet extends OnOffTemplet {

	public SparseArray<ButtonDetail> setSwtichDefaultTemplet(Device2 de, int learnedOrNot, int keyDataTypeID) {
		return setOnOffTemplet(de, learnedOrNot, keyDataTypeID, "swtich_open_btn", "swtich_colse_btn");
	}
}
