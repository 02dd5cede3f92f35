/*
 * Persists scenes in the scene table through SQLiteDatabase handles obtained from a new BaseData
 * in each method, and each method closes its handle before returning. Inserts write the generated
 * key back into the passed Scene. Searches refill a caller-owned list. Deletes also clear the
 * scene's rows in sceneCommand. Updates either rewrite the icon or leave the stored one untouched.
 */
package com.tellelia.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellelia.app.entity.Scene;

import java.util.List;

/**
 * @Title: SceneDB.java
 * @Description: 实现情景相关的数据库查询，添加，删除等数据库操作
 * 
 */
public class SceneDB {

	/**
	 * insertScene(添加一条情景数据)
	 * 
	 * @param sc
	 *            情景对象，插入后写回数据库生成的情景ID
	 */
	public void insertScene(Scene sc) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		try {
			sqL.execSQL("insert into scene(sceneName ,sceneIcon,lastUpdateDate) values(?,?,?)",
					new Object[] { sc.sceneName, sc.sceneIcon, sc.lastUpdateDate });
			// 数据库生成的主键ID
			Cursor cursor = sqL.rawQuery("select last_insert_rowid() from scene", null);
			// last_insert_rowid() reports this connection's most recent insert, so it has to run
			// on the same sqL before close; the first row's value becomes sc.sceneId.
			if (cursor.moveToFirst()) {
				sc.sceneId = cursor.getInt(0);
			}
		} finally {
			sqL.close();// 释放资源
		}
	}

	/**
	 * searchScene(查询所有情景数据)
	 * 
	 * @param list
	 *            存储情景的List
	 */
	public void searchScene(List<Scene> list) {
		// The list is cleared first, so afterwards it holds only the rows now in the table.
		list.clear();
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		Cursor cursor = sqL.query("scene", null, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			// Columns are read by position from a select of all columns, so the table order must
			// be id, name, icon, date.
			Scene sc = new Scene(cursor.getInt(0));
			sc.sceneName = cursor.getString(1);
			sc.sceneIcon = cursor.getBlob(2);
			sc.lastUpdateDate = cursor.getLong(3);
			list.add(sc);
		}
		cursor.close();
		sqL.close();
	}

	/**
	 * deleteScene(删除情景)
	 * 
	 * @param sceneId
	 *            情景ID
	 */
	public void deleteScene(int sceneId) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		sqL.delete("scene", "sceneId=?", new String[] { String.valueOf(sceneId) });
		// The same id also removes every command stored for the scene in sceneCommand.
		sqL.delete("sceneCommand", "sceneId=?", new String[] { String.valueOf(sceneId) });
		sqL.close();

	}

	/**
	 * updateScene(更新情景信息)
	 * 
	 * @param sc
	 *            情景对象
	 */
	public void updateScene(Scene sc) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		sqL.execSQL("update scene set sceneName=?,sceneIcon=?,lastUpdateDate=? where sceneId=?", new Object[] { sc.sceneName, sc.sceneIcon, sc.lastUpdateDate, sc.sceneId });
		sqL.close();
	}

	/**
	 * updateSceneNotImage(更新情景信息，不更新图标)
	 * 
	 * @param sc
	 *            情景对象
	 */
	public void updateSceneNotImage(Scene sc) {
		SQLiteDatabase sqL = new BaseData().getWritableDatabase();
		// sceneIcon is not in the statement, so the stored icon blob survives when only the name
		// and date change.
		sqL.execSQL("update scene set sceneName=?,lastUpdateDate=? where sceneId=?", new Object[] { sc.sceneName, sc.lastUpdateDate, sc.sceneId });
		sqL.close();
	}

}
