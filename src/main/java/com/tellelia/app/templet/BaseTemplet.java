/*
 * Holds the shared state of the remote layout templates. Subclasses fill list with ButtonDetail
 * entries sized in percent of the window width. countSize then turns those into pixels and can
 * store them. getOpenButton builds a copy of a power key placed for another template type.
 */
package com.tellelia.app.templet;

import android.content.Context;
import android.util.SparseArray;
import android.view.WindowManager;

import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.util.D;

public class BaseTemplet {

	/**
	 * This is read once, when the instance is constructed, and every percent-to-pixel conversion
	 * uses it.
	 */
	protected int windowWidth = ((WindowManager) D.mcon.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

	protected int keyDataTypeID;
	protected String deviceId;
	protected String conId;
	protected int learnedOrNot;
	protected SparseArray<ButtonDetail> list = new SparseArray<ButtonDetail>();

	/**
	 * 计算尺寸
	 */
	protected void countSize(boolean isSave) {
		for (int i = 0; i < list.size(); i++) {
			ButtonDetail bu = list.valueAt(i);
			// The cast truncates: on a 1080 width, x 39 gives 421.2 and becomes 421. y and h are
			// also scaled by the width, so shapes keep their aspect ratio and a y over 100 lies
			// more than one width down.
			bu.x =(int)( windowWidth / 100.0 * bu.x);
			bu.y =(int)( windowWidth / 100.0 * bu.y);
			bu.w = (int)(windowWidth / 100.0 * bu.w);
			bu.h = (int)(windowWidth / 100.0 * bu.h);
		}
		if(isSave){
			// Saves the whole map with conId, so conId must be set before this call.
			new ButtonDetailDB().insertButtonDetail(list,conId);
		}
	}

	/**
	 * 移动模板时，取开关
	 * @param b 原开关
	 * @param devType 新模板类型
	 */
	public ButtonDetail getOpenButton(ButtonDetail b,int devType) {
		ButtonDetail bt = new ButtonDetail(b.deviceId);
		bt.keyId =b.keyId;
		bt.bType =b.bType;
		bt.dataTypeID =b.dataTypeID;
		bt.icon =b.icon;
		bt.irCode =b.irCode;
		// Types 1 and 6 to 8 place the copy in pixels at once. For example, on a 720 width, type 6
		// gives x 72, y 36 and a 252-pixel square. Any other type copies no geometry from b.
		switch (devType) {
		case 1:
			bt.x = (int) (windowWidth / 100.0 * 16);
			bt.y = (int) (windowWidth / 100.0 * 2);
			bt.w = (int) (windowWidth / 100.0 * 25);
			bt.h = (int) (windowWidth / 100.0 * 25);
			break;
		case 6:
		case 7:
		case 8:
			bt.x = (int) (windowWidth / 100.0 * 10);
			bt.y = (int) (windowWidth / 100.0 * 5);
			bt.w = (int) (windowWidth / 100.0 * 35);
			bt.h = (int) (windowWidth / 100.0 * 35);
			break;
		default:
			break;
		}
		bt.subKeyId =b.subKeyId;
		return bt;
	}

}
