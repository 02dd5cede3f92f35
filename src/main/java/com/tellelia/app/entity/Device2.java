package com.tellelia.app.entity;

import java.io.Serializable;

/**
 * Device2 类 描述：该类用于存储设备的相关信息，并支持实例的序列化与复制操作。
 * 
 */
public class Device2 implements Serializable {
	/**
	 * serialVersionUID 描述：设备的基本属性Id
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * NEWNAME 描述：为新添加设备提供编号
	 */
	public static final String NEWNAME = "{NEW_DEVICE}";

	/**
	 * DeviceId 设备编号
	 */
	public String DeviceId = NEWNAME;
	/**
	 * DeviceName 设备名称
	 */
	public String DeviceName = "";
	/**
	 * DeviceTypeId 设备类型Id
	 */
	public int DeviceTypeId = -1;
	/**
	 * DeviceTypeName 设备类型名称
	 */
	public String DeviceTypeName = "";
	/**
	 * 扩展信息ID
	 */
	public int ExtId;
	/**
	 * BrandCode 品牌编号
	 */
	public String BrandCode = "";
	/**
	 * BrandName 品牌名称
	 */
	public String BrandName = "";
	/**
	 * IRCodeIndex 红外编码索引
	 */
	public int IRCodeIndex = -1;
	/**
	 * StandardIRCode 标准红外编码
	 */
	public String StandardIRCode = "";
	/**
	 * StandardIRCodeUpdateDT 标准红外编码更新时间
	 */
	public long StandardIRCodeUpdateDT = 0L;
	/**
	 * controlId 设备连接的netSeedId
	 */
	public String controlId = "";
	/**
	 * con 设备的网络连接信息，如netseed扩展遥控
	 */
	public Control con;

	/**
	 * status 设备状态
	 */
	public int status;

	/**
	 * CircuitCount 电路个数
	 */
	public int CircuitCount;
	/**
	 * DeviceIndex 设备顺序id
	 */
	public int DeviceIndex = 0;
	/**
	 * json 易控提供的json
	 */
	public String json = "";
	/**
	 * DeviceNameC 缓存设备名称：用于排序
	 */
	public String DeviceNameC = "";
	/**
	 * lastIndex 设备最后一次进入的顺序id
	 */
	public long lastIndex = 0;
	
	/**
	 * 
	 * lastSendTime 上次发送时间
	 */
	public int lastSendTime; 

	/**
	 * DeviceId starts as NEWNAME until one is assigned.
	 */
	public Device2() {
		super();
	}

	/**
	 * 
	 * @param DeviceId
	 *            设备编号
	 */
	public Device2(String DeviceId) {
		super();
		this.DeviceId = DeviceId;
	}

	/**
	 * 
	 * @param DeviceId
	 *            设备编号
	 * @param StandardIRCodeUpdateDT
	 *            标准红外编码更新时间
	 * @param IRCodeIndex
	 *            红外编码索引
	 */
	public Device2(String DeviceId, long StandardIRCodeUpdateDT, int IRCodeIndex) {
		// Other fields keep their defaults, such as DeviceTypeId -1 and DeviceName "".
		super();
		this.DeviceId = DeviceId;
		this.StandardIRCodeUpdateDT = StandardIRCodeUpdateDT;
		this.IRCodeIndex = IRCodeIndex;
	}

	// 复制设备
	public static void copy(Device2 to, Device2 from) {
		// DeviceId, json, DeviceNameC, con and lastSendTime are not copied, so the target keeps its
		// own id.
		to.DeviceName = from.DeviceName;
		to.DeviceTypeId = from.DeviceTypeId;
		to.DeviceTypeName = from.DeviceTypeName;

		// 扩展信息ID
		to.ExtId = from.ExtId;

		to.BrandCode = from.BrandCode;
		to.BrandName = from.BrandName;
		to.IRCodeIndex = from.IRCodeIndex;
		to.StandardIRCodeUpdateDT = from.StandardIRCodeUpdateDT;
		to.StandardIRCode = from.StandardIRCode;
		// controlId is copied but con is not, so to.con is left as it was.
		to.controlId = from.controlId;
		to.status = from.status;
		to.CircuitCount = from.CircuitCount;
		to.DeviceIndex = from.DeviceIndex;
		to.lastIndex = from.lastIndex;
	}
}
