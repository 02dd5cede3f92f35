/*
 * Reads and writes timer headers in the usertimer table, keyed by the string tId. isEnabled is
 * stored as 1 or 0. Each method opens a handle through BaseData and closes it.
 * deleteUserTimersNotIn prunes every timer whose id is missing from a given set, together with its
 * rows in timerCommand. This keeps the local tables down to a known id set.
 */
package com.tellelia.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellelia.app.entity.UserTimer;

import java.util.List;
import java.util.Set;

/**
 * 用户定时相关（更新、删除、查询、添加等）的数据库操作
 * 
 */
public class UserTimerDB {

	/**
	 * 查询用户某个定时是否存在
	 * tId
	 * 定时的ID
	 */
	public boolean exists(String tId) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		Cursor cursor = sqL.query("usertimer", new String[] { "tId" }, "tId=?", new String[] { tId }, null, null, null, null);
		// One matching row is enough to report that the timer exists; both the cursor and the
		// handle are closed on either path.
		if (cursor.moveToNext()) {
			cursor.close();
			sqL.close();
			return true;
		}
		cursor.close();
		sqL.close();
		return false;
	}

	/**
	 * 查询用户所有的定时
	 * 
	 */
	public void searchUserTimer(List<UserTimer> list) {
		list.clear();
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		Cursor cursor = sqL.query("usertimer", null, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			// Columns are read by position: tId, tName, tType, weekdays, weekday, tTime,
			// lastUpdateDate, isEnabled, deviceId.
			UserTimer sc = new UserTimer(cursor.getString(0));
			sc.tName = cursor.getString(1);
			sc.tType = cursor.getString(2);
			sc.weekdays = cursor.getInt(3);
			sc.weekday = cursor.getString(4);
			sc.tTime = cursor.getString(5);
			sc.lastUpdateDate = cursor.getLong(6);
			// Only the stored value 1 reads back as enabled; the write side stores 1 or 0.
			sc.isEnabled = cursor.getInt(7) == 1;
			sc.deviceId = cursor.getString(8);
			list.add(sc);
		}
		cursor.close();
		sqL.close();
	}

	/**
	 * 插入用户某个定时
	 * 定时对象
	 */
	public void insertUserTimer(UserTimer u) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		try {
			sqL.execSQL("insert into usertimer(tId ,tName,tType,weekdays,weekday,tTime,lastUpdateDate,isEnabled,deviceId) values(?,?,?,?,?,?,?,?,?)",
					new Object[] { u.tId, u.tName, u.tType, u.weekdays, u.weekday, u.tTime, u.lastUpdateDate, u.isEnabled ? 1 : 0, u.deviceId });
		} finally {
			sqL.close();// 释放资源
		}
	}

	/**
	 * 更新用户某个定时
	 * 定时对象
	 */
	public void updateUserTimer(UserTimer ut) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		sqL.execSQL("update usertimer set tName=?,tType=?,weekdays=?,weekday=?,tTime=?,lastUpdateDate=? ,isEnabled=?,deviceId=?  where tId=?", new Object[] { ut.tName, ut.tType, ut.weekdays,
				ut.weekday, ut.tTime, ut.lastUpdateDate, ut.isEnabled ? 1 : 0, ut.deviceId, ut.tId });
		sqL.close();
	}

	/**
	 * 删除用户某个定时
	 * 定时的ID
	 */
	public void deleteUserTimer(String tId) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		sqL.delete("usertimer", "tId=?", new String[] { tId });
		sqL.close();
	}

	/**
	 * 更新用户某个定时的状态
	 * 定时的ID
	 * isEnabled
	 * 状态值
	 */
	public void updateUserTimerEnabled(String tId, boolean isEnabled) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		sqL.execSQL("update usertimer set isEnabled=?  where tId=?", new Object[] { isEnabled ? 1 : 0, tId });
		sqL.close();
	}

	/**
	 * 删除用户不在服务器中的定时
	 * 需要保留的定时ID
	 */
	public void deleteUserTimersNotIn(Set<String> keptIds) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		// A null or empty set means no timer is kept, so both tables are emptied completely.
		if (keptIds == null || keptIds.size() == 0) {
			sqL.delete("usertimer", null, null);
			sqL.delete("timerCommand", null, null);
		} else {

			// SQLite matches column names case-insensitively, so Tid refers to the tId column.
			StringBuffer sb = new StringBuffer("Tid NOT IN(");
			for (int i = 0; i < keptIds.size(); i++) {
				sb.append("?,");
			}

			// Drops the trailing comma: for two ids, "Tid NOT IN(?,?," becomes "Tid NOT IN(?,?",
			// and the next line closes it with ")".
			sb.setLength(sb.length() - 1);
			sb.append(")");

			String[] ids = keptIds.toArray(new String[keptIds.size()]);

			sqL.delete("usertimer", sb.toString(), ids);
			// The same clause and arguments prune timerCommand, removing the commands of every
			// timer that was dropped above.
			sqL.delete("timerCommand", sb.toString(), ids);
		}
		sqL.close();

	}

}
