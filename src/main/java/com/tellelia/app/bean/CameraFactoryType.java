/*
 * Id-keyed type entry whose constructors fill only the given id, name and drawable; the
 * no-argument constructor sets none.
 */
package com.tellelia.app.bean;

public class CameraFactoryType extends Brand {

	public CameraFactoryType() {
	}

	public CameraFactoryType(int id) {
		this.id = id;
	}

	public CameraFactoryType(int id, String name, int drawable) {
		this.id = id;
		this.name = name;
		this.drawable = drawable;
	}

}
