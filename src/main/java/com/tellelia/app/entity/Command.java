package com.tellelia.app.entity;

import java.io.Serializable;

//场景里的每一条指令
public class Command implements Serializable {
	/**
	 * When stored as a timer command, this holds the command's position in its list.
	 */
	public int commandId; //指令编号
	public int timeDelays = 0; //延时
	public String DeviceId = "";//指令执行的设备编号
	public int keyId;//指令执行的按键号
	public String function = ""; //指令类型 0x78==执行红外编码，0x80==执行出厂码
	public String controlId = "";//指令执行设备下的 netSeed的ID
	public Device2 dev;
	public ButtonDetail cdd;

	//如果按键面板（第二面板）数组为13时，面板相应按键值add 6
	// 使用的时候减去6
	public int value; //扩展信息中的值

	public Command() {
		super();
	}

	public Command(int commandId) {
		super();
		this.commandId = commandId;
	}
}
