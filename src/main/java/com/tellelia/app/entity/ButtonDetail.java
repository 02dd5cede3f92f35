package com.tellelia.app.entity;

import java.io.Serializable;

/**
 * ButtonDetail类 描述：该类存储设备按钮的相关信息，并支持实例的序列化与克隆操作。
 * 
 */
public class ButtonDetail implements Serializable, Cloneable {
	/**
	 * deviceId 设备编号
	 */
	public String deviceId = "";
	/**
	 * keyId 按钮ID
	 */
	public int keyId;
	/**
	 * bName 按钮名称
	 */
	public String bName = "";
	/**
	 * dataTypeID 屏幕类型
	 */
	public int dataTypeID = 0;
	/**
	 * bType 按钮类型
	 */
	public int bType = 0;
	/**
	 * icon 按钮图标
	 */
	public String icon;
	/**
	 * irCode 按钮数据
	 */
	public String irCode = "";
	/**
	 * updateTime 按钮数据更新时间
	 */
	public long updateTime = 0L;
	/**
	 * controlId 设备连接的netSeedId
	 */
	public String controlId;

	/**
	 * icon2 按钮状态2图标
	 */
	public String icon2;

	/**
	 * 按钮x w 外部按钮所在的位置
	 */
	public int x = 0, y = 0, w = 0, h = 0;

	/**
	 * 关联的其他设备，需要关联的按钮所在的设备
	 */
	public String outDeviceId = "";
	/**
	 * 需要关联的按钮ID
	 */
	public int outKeyId = -1;
	/**
	 * 需要关联的按钮子键值
	 */
	public int subKeyId = -1;
	// 关联的netseed
	/**
	 * 需要关联的netseed设备,如扩展信息中的编号
	 */
	public String outControlId;

	public ButtonDetail() {
		super();
	}

	/**
	 * 
	 * @param deviceId
	 *            设备编号
	 */
	public ButtonDetail(String deviceId) {
		super();
		this.deviceId = deviceId;
	}

	/**
	 * x and y stay 0; only type, screen type, icon and size are set.
	 */
	public ButtonDetail(String deviceId, int bType, int dataTypeID,
			String icon, int w, int h) {
		super();
		this.deviceId = deviceId;
		this.bType = bType;
		this.dataTypeID = dataTypeID;
		this.icon = icon;
		this.w = w;
		this.h = h;
	}

	/**
	 * 复制对象
	 * 
	 * @return 此对象的一个新副本
	 */
	@Override
	public ButtonDetail clone() {
		ButtonDetail o = null;
		try {
			// Copies every field; all are primitives or Strings, so the copy shares no mutable
			// state. Cloneable is implemented, so the catch does not run and null is not returned.
			o = (ButtonDetail) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

}
