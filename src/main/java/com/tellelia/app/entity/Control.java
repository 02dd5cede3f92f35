/*
 * Models a bound Netseed device: its id, name, MAC, LAN id, status and online flag. The nested
 * Status enum holds the two-digit status codes. Equality and hashing depend only on controlId, so
 * two instances with the same id count as one in sets and as map keys, whatever their other fields
 * hold.
 */
package com.tellelia.app.entity;

import java.io.Serializable;

/**
 * Control类 描述：该类用于封装绑定的Netseed实体信息，并可实现该类的序列化和判断。
 * 
 */
public class Control implements Serializable {
	/**
	 * serialVersionUID 描述：Netseed设备实现序列化的基本参数Id
	 */
	private static final long serialVersionUID = -2638686217850698280L;

	// Netseed设备状态枚举
	/*
	 * 00-在线;01-离线;02-未注册
	 */
	public static enum Status {
		/**
		 * Each constant carries its code string in name: online is "00", offline "01",
		 * unregistered "02".
		 */
		在线("00"), 离线("01"), 未注册("02");
		public final String name;

		private Status(String status) {
			this.name = status;
		}
	};

	public String controlId = "";// controlId Netseed设备编号
	public String controlname = "";// controlname Netseed设备名称
	public String macAddress = "";// macAddress Netseed设备MAC地址
	/**
	 * -1 marks a status that has not been set yet.
	 */
	public int status = -1;// status Netseed设备状态
	public String udpId = "";// udpId Netseed设备局域网编号
	public boolean isLocalOnline = false;// 状态是否在线
	public long updateTime; //更新时间

	public Control() {
		super();
	}

	/**
	 * Control(初始化Netseed设备实例化对象)
	 * 
	 * @param controlId
	 *            Netseed设备编号
	 */
	public Control(String controlId) {
		super();
		this.controlId = controlId;
	}

	// hashCode(获取Netseed设备编号的hashCode)
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only controlId feeds the hash, matching equals; a null id gives 31.
		result = prime * result + ((controlId == null) ? 0 : controlId.hashCode());
		return result;
	}
	
	/**
	 * equals(判断当前对象与传入的对象是否相等（即判断设备的编号是否相同）)
	 * 
	 * @param obj
	 *            实际比较的Netseed对象
	 * @return boolean(返回bollean值，真表示相同，假表示不相同)
	 */
	@Override
	public boolean equals(Object obj) {
		//如果是引用，则真
		if (this == obj)
			return true;
		//如果对象为空，则假
		if (obj == null)
			return false;
		//实际比较的对象类型与装换比较对象的类型不相等，则假
		if (getClass() != obj.getClass())
			return false;
		//正常考虑是否相同
		Control other = (Control) obj;
		// Two null ids count as equal; otherwise String.equals decides.
		if (controlId == null) {
			if (other.controlId != null)
				return false;
		} else if (!controlId.equals(other.controlId))
			return false;
		return true;
	}

}
