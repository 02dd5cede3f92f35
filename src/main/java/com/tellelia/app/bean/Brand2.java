/*
 * Serializable record of name, image id, irSize and filePath; the only constructor sets all four,
 * so irSize's -1 default never survives construction.
 */
package com.tellelia.app.bean;

import java.io.Serializable;

public class Brand2 implements Serializable {
	public String name;
	public int imgId;
	public int irSize = -1;
	public String filePath;

	public Brand2(String name, int imgId, int irSize, String filePath) {
		this.name = name;
		this.imgId = imgId;
		this.irSize = irSize;
		this.filePath = filePath;
	}
}
