/*
 * Stores the ordered list of commands that belongs to each timer, keyed by tId in the timerCommand
 * table. Saving replaces the timer's whole list inside one transaction. Reading returns the
 * commands sorted by commandId, which is the position each command had when it was saved. Every
 * call opens its own handle through BaseData and closes it.
 */
package com.tellelia.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellelia.app.entity.Command;
import com.tellelia.app.entity.TimerCommand;

import java.util.List;
import java.util.Vector;

/**
 * 定时指令相关（删除、查询、添加等）的数据库操作
 * 
 */
public class TimerCommandDB {
	/**
	 * 查询某个定时的所有指令
	 * tId
	 * 定时ID
	 * 定时指令列表
	 */
	public List<Command> searchTimerCommands(String tId) {
		List<Command> commands = new Vector<Command>();
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		// Sorting by commandId gives back the list order used at insert time.
		Cursor cursor = sqL.query("timerCommand", null, "tId=?", new String[] { tId }, null, null, "commandId", null);
		while (cursor.moveToNext()) {
			// Columns are read by position: tId, commandId, timeDelays, DeviceId, keyId, function,
			// controlId.
			TimerCommand sc = new TimerCommand(cursor.getString(0));
			sc.commandId = cursor.getInt(1);
			sc.timeDelays = cursor.getInt(2);
			sc.DeviceId = cursor.getString(3);
			sc.keyId = cursor.getInt(4);
			sc.function = cursor.getString(5);
			sc.controlId = cursor.getString(6);
			commands.add(sc);
		}
		cursor.close();
		sqL.close();
		return commands;
	}

	/**
	 * 删除某个定时的某个指令
	 * 
	 */
	public void deleteTimerCommand(TimerCommand tc) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		sqL.delete("timerCommand", "tId=? and commandId=?", new String[] { tc.tId, String.valueOf(tc.commandId) });
		sqL.close();
	}

	/**
	 * 插入用户某个定时的指令
	 *            定时的指令列表
	 */
	public void insertTimerCommand(List<Command> list, String tId) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		// 开启事务
		sqL.beginTransaction();
		try {
			// 删除原有指令
			sqL.delete("timerCommand", "tId=?", new String[] { tId });
			// 添加新的指令集
			for (int i = 0; i < list.size(); i++) {
				Command s = list.get(i);
				// commandId is written as the list index i, not the Command's own commandId, so
				// three commands are stored as 0, 1, 2.
				sqL.execSQL("insert into timerCommand(tId ,commandId ,timeDelays  ,DeviceId ,keyId,function,controlId "
						+ ") values(?,?,?,?,?,?,?)", new Object[] { tId, i, s.timeDelays, s.DeviceId, s.keyId, s.function, s.controlId });
			}
			// 设置事务处理成功，不设置会自动回滚不提交
			sqL.setTransactionSuccessful();
		} catch (Exception e) {
			// The exception is printed and swallowed; endTransaction then runs without the success
			// mark, so the delete is rolled back and the old commands remain.
			e.printStackTrace();
		} finally {
			// 处理完成
			sqL.endTransaction();
		}
		sqL.close();
	}
}
