/*
 * Serializable base record of id, name, logo and drawable; defaults are id -1, empty strings and
 * drawable 0.
 */
package com.tellelia.app.bean;

import java.io.Serializable;

public class BeanBase implements Serializable {

	private static final long serialVersionUID = 1L;
	public int id = -1;
	public String name = "";
	public String logo = "";
	public int drawable;

}
