/*
 * Command belonging to a timer, keyed by tId, as TimerCommandDB stores it.
 */
package com.tellelia.app.entity;

// 定时要执行的每一条指令
public class TimerCommand extends Command {
	public String tId = "";

	public TimerCommand() {
		super();
	}

	/**
	 * 从已有指令复制指令内容（不含定时ID）
	 * 
	 * @param co
	 *            源指令
	 */
	public TimerCommand(Command co) {
		// dev, cdd and value are not copied and stay at their defaults.
		super();
		this.commandId = co.commandId;
		this.timeDelays = co.timeDelays;
		this.DeviceId = co.DeviceId;
		this.keyId = co.keyId;
		this.function = co.function;
		this.controlId = co.controlId;
	}

	public TimerCommand(String tId) {
		super();
		this.tId = tId;
	}

}
