/*
 * Builds fixed lists of device-type entries, each an id with a localized name from string
 * resources and a drawable resource. The four list methods read no instance state, so any
 * DeviceType, even one from the no-argument constructor, can produce them, and each call returns a
 * new mutable list that callers may change freely.
 */
package com.tellelia.app.bean;

import android.content.Context;

import com.galvatro.app.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceType extends BeanBase {

	private static final long serialVersionUID = 1L;

	public DeviceType() {
	}

	public DeviceType(int id) {
		this.id = id;
	}

	public DeviceType(int id, String name, int drawable) {
		this.id = id;
		this.name = name;
		this.drawable = drawable;
	}

	/**
	 * Looks up a string resource through the given Context; con must be non-null.
	 */
	private String getResString(Context con, int id) {
		return con.getResources().getString(id);

	}

	// 家电控制器
	public List<DeviceType> getData(Context con) {
		// Ids 1 to 5 and then 16, in that order, so callers cannot rely on the ids being sorted.
		List<DeviceType> l = new ArrayList<DeviceType>();
		l.add(new DeviceType(1, getResString(con, R.string.device_type1),
				R.drawable.aclist));
		l.add(new DeviceType(2, getResString(con, R.string.device_type2),
				R.drawable.tvlist));
		l.add(new DeviceType(3, getResString(con, R.string.device_type3),
				R.drawable.tvblist));
		l.add(new DeviceType(4, getResString(con, R.string.device_type4),
				R.drawable.dvdlist));
		l.add(new DeviceType(5, getResString(con, R.string.device_type5),
				R.drawable.menu_otherlist));
		l.add(new DeviceType(16, getResString(con, R.string.device_type16),
				R.drawable.projectorlist));

		return l;
	}

	// 专用控制器
	public List<DeviceType> getDataAll(Context con) {
		// Starts from getData's fresh list and appends ids 6 to 9, giving ten entries: 1-5, 16,
		// 6-9.
		List<DeviceType> l = getData(con);
		l.add(new DeviceType(6, getResString(con, R.string.device_type6),
				R.drawable.socketlist));
		l.add(new DeviceType(7, getResString(con, R.string.device_type7),
				R.drawable.switcherlist));
		l.add(new DeviceType(8, getResString(con, R.string.device_type8),
				R.drawable.lightlist));
		l.add(new DeviceType(9, getResString(con, R.string.device_type9),
				R.drawable.windowlist));


		return l;
	}

	// 网络模块
	public List<DeviceType> getTelleLiaData(Context con) {
		List<DeviceType> l = new ArrayList<DeviceType>();
		// Reuses the labels and drawables of types 6 to 9 for ids 11 to 14, so entries here share
		// names with getDataAll while differing in id; 15 and 17 also use lightlist and 18 uses
		// switcherlist.
		l.add(new DeviceType(11, getResString(con, R.string.device_type6),
				R.drawable.socketlist));
		l.add(new DeviceType(12, getResString(con, R.string.device_type7),
				R.drawable.switcherlist));
		l.add(new DeviceType(13, getResString(con, R.string.device_type8),
				R.drawable.lightlist));
		l.add(new DeviceType(14, getResString(con, R.string.device_type9),
				R.drawable.windowlist));
		l.add(new DeviceType(15, getResString(con, R.string.device_type15),
				R.drawable.lightlist));
		l.add(new DeviceType(17, getResString(con, R.string.device_type17),
				R.drawable.lightlist));
		l.add(new DeviceType(18, getResString(con, R.string.device_type18),
				R.drawable.switcherlist));
		return l;
	}

	// 安全设备
	public List<DeviceType> getSecurityData(Context con) {
		// Ids 128 to 137, ten entries, each with its own same-numbered string and drawable
		// resource.
		List<DeviceType> l = new ArrayList<DeviceType>();
		l.add(new DeviceType(128, getResString(con, R.string.device_type128),
				R.drawable.device_type128));
		l.add(new DeviceType(129, getResString(con, R.string.device_type129),
				R.drawable.device_type129));
		l.add(new DeviceType(130, getResString(con, R.string.device_type130),
				R.drawable.device_type130));
		l.add(new DeviceType(131, getResString(con, R.string.device_type131),
				R.drawable.device_type131));
		l.add(new DeviceType(132, getResString(con, R.string.device_type132),
				R.drawable.device_type132));
		l.add(new DeviceType(133, getResString(con, R.string.device_type133),
				R.drawable.device_type133));
		l.add(new DeviceType(134, getResString(con, R.string.device_type134),
				R.drawable.device_type134));
		l.add(new DeviceType(135, getResString(con, R.string.device_type135),
				R.drawable.device_type135));
		l.add(new DeviceType(136, getResString(con, R.string.device_type136),
				R.drawable.device_type136));
		l.add(new DeviceType(137, getResString(con, R.string.device_type137),
				R.drawable.device_type137));
		return l;
	}

}
