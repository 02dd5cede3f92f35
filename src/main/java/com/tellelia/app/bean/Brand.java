/*
 * Bean holding one brand's server code on top of BeanBase; the int constructor sets only the
 * inherited id.
 */
package com.tellelia.app.bean;

/**
 * A brand picked in A3BrandChange and handed back as the Intent extra "Brand"; BrandCode is the
 * server's code for the brand and becomes the device's BrandCode.
 */
public class Brand extends BeanBase {

	private static final long serialVersionUID = 1L;
	public String BrandCode = "";

	public Brand() {
	}

	public Brand(int id) {
		this.id = id;
	}

}
