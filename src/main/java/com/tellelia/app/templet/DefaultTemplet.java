/*
 * Builds the default set-top-box remote layout of 35 ButtonDetail entries with key ids 1 through
 * 35, each used once. The keys are placed in percent of the window width, then scaled to pixels
 * and saved by countSize. setTvTemplet stores the device and learning values in the inherited
 * fields, and initTvTemplet reads them for every key. The layout runs down from power and AV
 * through mute and menu, volume, the direction pad and channel keys, to digits, playback keys and
 * an A to D row.
 */
package com.tellelia.app.templet;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;

/**
 * 机顶盒默认模板
 */
@SuppressLint("UseSparseArrays")
public class DefaultTemplet extends BaseTemplet {

	/**
	 * 默认模板 布局描述 123 456 789 返回 0 退出
	 * 
	 * @param de
	 *            设备
	 */
	public SparseArray<ButtonDetail> setTvTemplet(Device2 de, int learnedOrNot, int keyDataTypeID) {
		// These are assigned first because every key copies deviceId, learnedOrNot and
		// keyDataTypeID, and the final save uses conId.
		deviceId = de.DeviceId;
		conId = de.controlId;
		this.learnedOrNot = learnedOrNot;
		this.keyDataTypeID = keyDataTypeID;
		return initTvTemplet();
	}

	/**
	 * 初始化机顶盒默认模板
	 */
	private SparseArray<ButtonDetail> initTvTemplet() {
		ButtonDetail bt = new ButtonDetail(deviceId);
		// Key ids are fixed numbers that must stay unique. SparseArray.put replaces an earlier
		// entry with the same id, so a repeated id would silently drop a key.
		bt.keyId = 1;// 开关
		// Every key here takes learnedOrNot unchanged as bType, unlike the power keys of the
		// air-conditioner template.
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "swtich_btn";
		bt.x = 7;
		bt.y = 5;
		bt.w = 25;
		bt.h = 25;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 2;// AV
		bt.bType = learnedOrNot;
		bt.bName = "txt_av";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "av_btn";
		// Power and AV share the top row at x 7 and 68, both as 25-percent squares.
		bt.x = 68;
		bt.y = 5;
		bt.w = 25;
		bt.h = 25;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 3;// 1
		bt.bType = learnedOrNot;
		bt.bName = "txt_1";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "num_btn";
		bt.x = 4;
		// In the digit grid, columns sit at x 4, 35 and 66 with width 30. Rows sit at y 132, 155,
		// 178 and 201, a 23-percent step for keys 20 high.
		bt.y = 132;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 4;// 2
		bt.bType = learnedOrNot;
		bt.bName = "txt_2";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "num_btn";
		bt.x = 35;
		bt.y = 132;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 5;// 3
		bt.bType = learnedOrNot;
		bt.bName = "txt_3";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "num_btn";
		bt.x = 66;
		bt.y = 132;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 6;// 4
		bt.bType = learnedOrNot;
		bt.bName = "txt_4";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "num_btn";
		bt.x = 4;
		bt.y = 155;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 7;// 5
		bt.bType = learnedOrNot;
		bt.bName = "txt_5";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "num_btn";
		bt.x = 35;
		bt.y = 155;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 8;// 6
		bt.bType = learnedOrNot;
		bt.bName = "txt_6";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "num_btn";
		bt.x = 66;
		bt.y = 155;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 9;// 7
		bt.bType = learnedOrNot;
		bt.bName = "txt_7";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "num_btn";
		bt.x = 4;
		bt.y = 178;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 10;// 8
		bt.bType = learnedOrNot;
		bt.bName = "txt_8";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "num_btn";
		bt.x = 35;
		bt.y = 178;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 11;// 9
		bt.bType = learnedOrNot;
		bt.bName = "txt_9";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "num_btn";
		bt.x = 66;
		bt.y = 178;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		// Return (13) is put before 0 (12). The order of put calls does not matter, because
		// SparseArray keeps entries sorted by key, so countSize and the save see ascending ids.
		bt.keyId = 13;// 返回
		bt.bType = learnedOrNot;
		bt.bName = "txt_return";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "back_btn";
		bt.x = 4;
		bt.y = 201;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 12;// 0
		bt.bType = learnedOrNot;
		bt.bName = "txt_0";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "num_btn";
		bt.x = 35;
		bt.y = 201;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 14;// 退出
		bt.bType = learnedOrNot;
		bt.bName = "txt_exit";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "back_btn";
		bt.x = 66;
		bt.y = 201;
		bt.w = 30;
		bt.h = 20;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 15;// 静音
		bt.bType = learnedOrNot;
		bt.bName = "txt_mute";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "longfunction_btn";
		bt.x = 4;
		// Mute and menu sit at y 32 at opposite sides, each 31 wide and 17 high.
		bt.y = 32;
		bt.w = 31;
		bt.h = 17;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 16;// 菜单
		bt.bType = learnedOrNot;
		bt.bName = "txt_menu";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "longfunction_btn";
		bt.x = 65;
		bt.y = 32;
		bt.w = 31;
		bt.h = 17;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 17;// 音量加
		bt.bType = learnedOrNot;
		bt.bName = "txt_vole_add";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "volume_add_btn";
		// Volume and channel keys sit at x 5 and 70: the plus keys at y 51 and the minus keys at y
		// 109, each 25 by 19.
		bt.x = 5;
		bt.y = 51;
		bt.w = 25;
		bt.h = 19;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		// Direction keys set no bName, only an icon. Up and down are 33 wide by 17, and left and
		// right are 17 by 33, around the 25-percent OK key at x 37, y 77.
		bt.keyId = 19;// 上
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "up_btn";
		bt.x = 33;
		bt.y = 58;
		bt.w = 33;
		bt.h = 17;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 24;// 频道加
		bt.bType = learnedOrNot;
		bt.bName = "txt_Channel_add";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "channel_add_btn";
		bt.x = 70;
		bt.y = 51;
		bt.w = 25;
		bt.h = 19;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 21;// 左
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "left_btn";
		bt.x = 16;
		bt.y = 73;
		bt.w = 17;
		bt.h = 33;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 23;// 确定
		bt.bType = learnedOrNot;
		bt.bName = "txt_ok";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "ok_btn";
		bt.x = 37;
		bt.y = 77;
		bt.w = 25;
		bt.h = 25;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 22;// 右
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "right_btn";
		bt.x = 67;
		bt.y = 73;
		bt.w = 17;
		bt.h = 33;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 18;// 音量减
		bt.bType = learnedOrNot;
		bt.bName = "txt_vole_minus";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "volume_minus_btn";
		bt.x = 5;
		bt.y = 109;
		bt.w = 25;
		bt.h = 19;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 20;// 下
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "down_btn";
		bt.x = 33;
		bt.y = 105;
		bt.w = 33;
		bt.h = 17;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 25;// 频道减
		bt.bType = learnedOrNot;
		bt.bName = "txt_Channel_minus";
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "channel_minus_btn";
		bt.x = 70;
		bt.y = 109;
		bt.w = 25;
		bt.h = 19;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 27;// 播放
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "play_btn";
		bt.x = 4;
		// The playback rows at y 225 and 246 reuse the digit columns, with height 18 instead of
		// 20.
		bt.y = 225;
		bt.w = 30;
		bt.h = 18;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 26;// 快退
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "fb_btn";
		bt.x = 35;
		bt.y = 225;
		bt.w = 30;
		bt.h = 18;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 28;// 快进
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "ff_btn";
		bt.x = 66;
		bt.y = 225;
		bt.w = 30;
		bt.h = 18;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 30;// 暂停
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "pause_btn";
		bt.x = 4;
		bt.y = 246;
		bt.w = 30;
		bt.h = 18;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 31;// 停止
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "stop_btn";
		bt.x = 35;
		bt.y = 246;
		bt.w = 30;
		bt.h = 18;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 29;// 录像
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "rec_btn";
		bt.x = 66;
		bt.y = 246;
		bt.w = 30;
		bt.h = 18;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 32;// A
		bt.bName = "txt_a";
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "selector_device_a_btn";
		bt.x = 3;
		// The A to D row at y 267 is the lowest, with keys 22 wide at a 24-percent step. On a 1080
		// width its y becomes 2883 pixels, so the layout is far taller than it is wide.
		bt.y = 267;
		bt.w = 22;
		bt.h = 12;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 33;// B
		bt.bName = "txt_b";
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "selector_device_b_btn";
		bt.x = 27;
		bt.y = 267;
		bt.w = 22;
		bt.h = 12;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 34;// C
		bt.bName = "txt_c";
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "selector_device_c_btn";
		bt.x = 51;
		bt.y = 267;
		bt.w = 22;
		bt.h = 12;
		list.put(bt.keyId, bt);

		bt = new ButtonDetail(deviceId);
		bt.keyId = 35;// D
		bt.bName = "txt_d";
		bt.bType = learnedOrNot;
		bt.dataTypeID = keyDataTypeID;
		bt.icon = "selector_device_d_btn";
		bt.x = 75;
		bt.y = 267;
		bt.w = 22;
		bt.h = 12;
		list.put(bt.keyId, bt);
		// Scales all 35 entries in place and saves them under conId before the map is returned.
		countSize(true);

		// This is the inherited instance map, the same object countSize just scaled and saved.
		return list;
	}

}
