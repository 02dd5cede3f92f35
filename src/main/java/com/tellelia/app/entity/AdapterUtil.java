package com.tellelia.app.entity;

//适配器状态
public class AdapterUtil {

	/**
	 * Both flags start false for a new adapter state.
	 */
	public boolean isEdit = false; //是否是在编辑状态
	public boolean isChanged = false; //是否状态发生改变
}
