/*
 * Fills the shared on/off panel with the light pictures; these names must exist in ResIds, or
 * getXml gives 0 and the keys show no picture.
 */
package com.tellelia.app.templet;

import android.util.SparseArray;

import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;

/**
 * 灯默认模板: 开 (key 1) and 关 (key 2).
 */
public class lightDefaultTemplet extends OnOffTemplet {

	public SparseArray<ButtonDetail> setLightDefaultTemplet(Device2 de, int learnedOrNot, int keyDataTypeID) {
		return setOnOffTemplet(de, learnedOrNot, keyDataTypeID, "light_open_btn", "light_colse_btn");
	}
}
