/*
 * Models a timer: name, notify type, chosen weekdays in two forms, time, enabled flag, bound
 * device and the commands to run. clone gives a shallow copy. equals and hashCode cover the stored
 * header fields but not commList or isComplete. Two timers with the same header therefore compare
 * equal even when their command lists differ.
 */
package com.tellelia.app.entity;

import java.io.Serializable;
import java.util.List;

//定时
public class UserTimer implements Serializable, Cloneable {
	public static String NEWNAME = "{NEW_TIMER}";
	public String tId = NEWNAME; // 生成一个临时的 tId 来新增的时候使用...编辑使用
	public String tName = ""; // Timer Name
	public String tType = "";//定时通知type
	public int weekdays;// 保存选中的周集合ID , 序列化与反序列化用
	public String weekday = ""; //保存选中的周，如选中周1，周3，周5 = "1,3,5";
	public String tTime = "";//定时时间
	public long lastUpdateDate;// 更新时间
	public List<Command> commList;//定时执行的指令
	public boolean isEnabled = true; // 是否生效
	public boolean isComplete = true; //是否完整
	public String deviceId = ""; // 当前编辑的 和 正在绑定中 的设备的Id

	public UserTimer() {
		super();
	}

	public UserTimer(String tid) {
		super();
		this.tId = tid;
	}

	
	/**
	 * super.clone() copies fields shallowly, so the clone shares the same commList object; the
	 * catch cannot trigger because the class implements Cloneable.
	 */
	@Override
	public UserTimer clone() {
		UserTimer o = null;
		try {
			o = (UserTimer) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	// hashCode
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((deviceId == null) ? 0 : deviceId.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses; the next line folds the long's high
		// and low 32 bits as Long.hashCode does.
		result = prime * result + (isEnabled ? 1231 : 1237);
		result = prime * result + (int) (lastUpdateDate ^ (lastUpdateDate >>> 32));
		result = prime * result + ((tId == null) ? 0 : tId.hashCode());
		result = prime * result + ((tName == null) ? 0 : tName.hashCode());
		result = prime * result + ((tTime == null) ? 0 : tTime.hashCode());
		result = prime * result + ((tType == null) ? 0 : tType.hashCode());
		result = prime * result + ((weekday == null) ? 0 : weekday.hashCode());
		result = prime * result + weekdays;
		return result;
	}

	// equals
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserTimer other = (UserTimer) obj;
		// Fields are compared in the same set hashCode uses, so equal timers always hash alike;
		// null strings match only null.
		if (deviceId == null) {
			if (other.deviceId != null)
				return false;
		} else if (!deviceId.equals(other.deviceId))
			return false;
		if (isEnabled != other.isEnabled)
			return false;
		if (lastUpdateDate != other.lastUpdateDate)
			return false;
		if (tId == null) {
			if (other.tId != null)
				return false;
		} else if (!tId.equals(other.tId))
			return false;
		if (tName == null) {
			if (other.tName != null)
				return false;
		} else if (!tName.equals(other.tName))
			return false;
		if (tTime == null) {
			if (other.tTime != null)
				return false;
		} else if (!tTime.equals(other.tTime))
			return false;
		if (tType == null) {
			if (other.tType != null)
				return false;
		} else if (!tType.equals(other.tType))
			return false;
		if (weekday == null) {
			if (other.weekday != null)
				return false;
		} else if (!weekday.equals(other.weekday))
			return false;
		if (weekdays != other.weekdays)
			return false;
		return true;
	}

}
