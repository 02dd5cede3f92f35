/*
 * Describes an extension unit with name, temperature, humidity, online flag and links to a device
 * and a Netseed control. Equality and hashing combine ExtId with controlId, so the same ExtId
 * under two different controls gives two distinct entries.
 */
package com.tellelia.app.entity;

import java.io.Serializable;

//扩展信息
public class TelleLiaExt implements Serializable {
	public int ExtId = -1;
	public String extName = "";
	public int Temp;
	public int Humidity;
	
	public boolean isOnline;

	public Device2 dev;
	public Control con;
	public String controlId = "";

	public TelleLiaExt() {
		super();
	}

	public TelleLiaExt(int ExtId) {
		super();
		this.ExtId = ExtId;
	}

	public TelleLiaExt(int ExtId, String Name) {
		super();
		this.ExtId = ExtId;
		this.extName = Name;
	}

	public TelleLiaExt(int ExtId, String Name, String controlId) {
		super();
		this.ExtId = ExtId;
		this.extName = Name;
		this.controlId = controlId;
	}

	// hashCode
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash folds in ExtId and then controlId; with ExtId 2 and a null controlId it is 31 *
		// 33 = 1023.
		result = prime * result + ExtId;
		result = prime * result
				+ ((controlId == null) ? 0 : controlId.hashCode());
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
		TelleLiaExt other = (TelleLiaExt) obj;
		// ExtId is compared first; a mismatch ends the check before controlId is looked at.
		if (ExtId != other.ExtId)
			return false;
		if (controlId == null) {
			if (other.controlId != null)
				return false;
		} else if (!controlId.equals(other.controlId))
			return false;
		return true;
	}

}
