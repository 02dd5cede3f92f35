package com.tellelia.app.util;

import android.view.View;

import com.galvatro.app.A2_UserDevice;

/**
 * 
 *   设备通用处理.
 */
public abstract class DeviceUtil {
	/**
	 * 初始化画面
	 * @param a
	 */
	public abstract void init(A2_UserDevice a);
	
	/**
	 *  控制器的点击，在添加放上添加方法
	 * @param v
	 */
	public abstract void onClick(View v);
	
	/**
	 *  改变空调的成员变量
	 */
	public void changeAcStatus(){};
	
	/**
	 * 得到传感器的信息
	 */
	public void getSensorInfo(){};
}
