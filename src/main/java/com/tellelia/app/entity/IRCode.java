/*
 * Holds one standard IR code for one key of a device, since each keyId maps to exactly one code
 * string.
 */
package com.tellelia.app.entity;

//标准码实体
public class IRCode {
	// 新标准遥控数据结构，按键与编码为一一对应，不同的编码对应不同的按键
	public String DeviceId = "";

	public int CodeType;

	public long LastEditDT;

	public String irCode;

	public int keyId;

	public String json;

	public IRCode() {
		super();
	}

	public IRCode(String DeviceId) {
		super();
		this.DeviceId = DeviceId;
	}

	public IRCode(String DeviceId, int keyId) {
		super();
		this.DeviceId = DeviceId;
		this.keyId = keyId;
	}

}
