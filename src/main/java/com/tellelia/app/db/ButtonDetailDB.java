/*
 * Reads and writes the ButtonDetail table, where each button row is addressed by deviceId, keyId
 * and controlId, and removes matching sceneCommand and timerCommand rows on delete. Every method
 * opens its own writable database through new BaseData() and closes it at the end, so no
 * connection or cursor is shared between calls. Lookups fill ButtonDetail objects by column
 * position, so they depend on the column order BaseData creates. Single-row lookups take the first
 * matching row, because the table does not enforce uniqueness.
 */
package com.tellelia.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.IRCode;

import java.util.ArrayList;

public class ButtonDetailDB {

	
	public void getMaxKeyUpdateTime(){
		
	}
	
	
	
	/**
	 * Returns the icon of the first row matching the three keys, or an empty string when none
	 * matches. A stored null icon comes back as null.
	 */
	public String searchIcon( String devId, int keyIndex,String controlId) {
		
		String icon = "";
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		String sqlWhere = "deviceId=? and keyId=? and controlId=? ";
		Cursor cursor = db.query("ButtonDetail",new String [] { "icon" }, sqlWhere, new String[] { devId,String.valueOf(keyIndex),controlId }, null,
				null, null,null);
		if (cursor.moveToNext()) {
			icon=cursor.getString(0);
		}
		cursor.close();
		db.close();
	
		return icon;
	}
	
	
	/**
	 * Unlike searchIcon, this returns null both when no row matches and when the stored code is
	 * null.
	 */
	public String searchIRCode( String devId, int keyIndex,String controlId) {
		
		String ircode = null;
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		String sqlWhere = "deviceId=? and keyId=?  and controlId=?";
		Cursor cursor = db.query("ButtonDetail",new String [] { "irCode" }, sqlWhere, new String[] { devId,String.valueOf(keyIndex),controlId }, null,
				null, null,null);
		if (cursor.moveToNext()) {
			ircode=cursor.getString(0);
		}
		cursor.close();
		db.close();
		
		return ircode;
	}
	
	public int getMaxKeyId(String deviceId,String controlId){
		int keyid = 0;
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		// Grouping by deviceId means that when no rows match there is no result row at all, so
		// keyid stays 0. With keys 3 and 7 stored, the result is 7.
		String sqlGetCL = "select MAX (keyId) from ButtonDetail where controlId=? and deviceId=? group by deviceId ";
		Cursor cursor = db.rawQuery(sqlGetCL, new String[]{controlId,deviceId});
		if(cursor != null && cursor.moveToFirst()){
			keyid = cursor.getInt(0);
		}
			cursor.close();
			db.close();
		return keyid;
	}
	
	
	
	public void deleteButtonDetailAndOuter(String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		// Removes the controller's buttons, including buttons elsewhere that point at it through
		// outControlId, and all its scene and timer commands.
		db.delete("ButtonDetail","controlId=? or outControlId=? ", new String[] { controlId,controlId });
		db.delete("sceneCommand","controlId=?", new String[] { controlId });
		db.delete("timerCommand","controlId=?", new String[] { controlId });
		db.close();
	}
	
	public void deleteButtonDetailAndOuter(String deviceId,String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		// AND binds tighter than OR, so this deletes rows owned by the device or rows whose outer
		// reference names it. Scene and timer commands are matched on the owning device only.
		db.delete("ButtonDetail","deviceId=? and controlId=? or  outDeviceId=? and outControlId=? ", new String[] { deviceId,controlId,deviceId,controlId });
		db.delete("sceneCommand","DeviceId=? and controlId=?", new String[] { deviceId,controlId });
		db.delete("timerCommand","DeviceId=? and controlId=?", new String[] { deviceId,controlId });
		db.close();
	}
	
	
	
	public void deleteButtonDetailAndOuter(String deviceId,int keyId,String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		// Same grouping as the two-argument overload, narrowed to one key: a row goes if it is
		// that key, or if its outDeviceId, outKeyId and outControlId point at it.
		db.delete("ButtonDetail","deviceId=? and keyId=? and controlId=?  or outDeviceId=? and outKeyId=? and outControlId=? ",
				new String[] { deviceId ,String.valueOf(keyId) ,controlId,deviceId ,String.valueOf(keyId),controlId});
		db.delete("sceneCommand", "DeviceId=? and keyId=? and controlId=?", new String[] { deviceId ,String.valueOf(keyId),controlId});
		db.delete("timerCommand", "DeviceId=? and keyId=? and controlId=?", new String[] { deviceId ,String.valueOf(keyId),controlId});
		
		db.close();
	}
	
	
	public void updateKeyIconByKeyIndex(ButtonDetail bd,String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("icon", bd.icon);
		db.update("ButtonDetail", values, "deviceId=? and keyId=? and controlId =? ", new String[] { bd.deviceId,String.valueOf(bd.keyId),controlId});
		db.close();
	}

	
	
	
	public void updateNameByDeviceIdAndKeyIndex(String deviceId, String keyIndex,
			String name, String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("bName", name);
		// KeyId matches the keyId column because SQLite column names are case-insensitive.
		// keyIndex is bound as text and converted by the integer column's affinity before
		// comparison.
		db.update("ButtonDetail", values, "deviceId=? and KeyId=? and controlId =?",
				new String[] { deviceId, keyIndex,controlId });
		db.close();
	}

	public void updateUIByDeviceIdAndKeyIndex(String deviceId, String keyIndex,
			String x, String y, String width, String height,String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		ContentValues values = new ContentValues();
		// Values arrive as strings; integer column affinity stores numeric text such as "120" as
		// the integer 120.
		values.put("x", x);
		values.put("y", y);
		values.put("w", width);
		values.put("h", height);
		db.update("ButtonDetail", values, "deviceId=? and KeyId=? and controlId =?",
				new String[] { deviceId, keyIndex,controlId });
		db.close();

	}

	public ArrayList<Integer> searchAllKeyIndex(String deviceId,String controlId) {
		ArrayList<Integer> keyIndexs = new ArrayList<Integer>();
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		// Only keys above 9999 are collected, so a device with keys 5, 10000 and 10001 yields
		// 10000 and 10001, in whatever order SQLite returns them, since no ordering is given.
		String sqlWhere = "deviceId=? and KeyId > 9999 and controlId =?";
		Cursor cursor = db.query("ButtonDetail",new String [] { "KeyId" }, sqlWhere, new String[] { deviceId,controlId }, null,
				null, null,null);
		while (cursor.moveToNext()) {
			keyIndexs.add(cursor.getInt(0));

		}
		cursor.close();
		db.close();
		return keyIndexs;
	}

	public boolean buttonDetailExists(String deviceID, int keyId,String controlId) {
		boolean flag = false;
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		String sqlWhere = "deviceId=? and keyId=? and controlId=?";
		Cursor cursor = db.query("ButtonDetail", null, sqlWhere,
				new String[] { deviceID, String.valueOf(keyId),controlId }, null, null, null,null);
		if (cursor.moveToNext()) {
			flag = true;
			
			
			cursor.close();
			db.close();
		} else {
			flag = false;
			
			cursor.close();
			db.close();
		}
		
		return flag;
	}

	public void updateButtonDetailEx(SparseArray<ButtonDetail> list,String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		// Writes back only layout, icon and name for each entry. Rows are matched on each
		// element's own deviceId and keyId, not on the array's keys, and an element with no
		// matching row changes nothing.
		for (int i = 0; i < list.size(); i++) {
			ButtonDetail cus = list.valueAt(i);
			ContentValues values = new ContentValues();
			values.put("x", cus.x);
			values.put("y", cus.y);
			values.put("w", cus.w);
			values.put("h", cus.h);
			values.put("icon",  cus.icon);
			values.put("bName", cus.bName);
			db.update("ButtonDetail", values,"deviceId=? and KeyId=? and controlId=?",
					new String[] {cus.deviceId, String.valueOf(cus.keyId),controlId});
		}
		db.close();
	}

	public void updateIRData(IRCode code,String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		ContentValues values = new ContentValues();
		// Maps the IRCode fields onto ButtonDetail columns: CodeType into dataTypeID and
		// LastEditDT into updateTime.
		values.put("dataTypeID", code.CodeType);
		values.put("irCode", code.irCode);
		values.put("updateTime", code.LastEditDT);
		db.update("ButtonDetail", values,"deviceId=? and KeyId=? and controlId=?", new String[] { code.DeviceId,
				String.valueOf(code.keyId) ,controlId});
		db.close();
	}
	
	public void updateIRDataCodeType(String deviceId,int CodeType,String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("dataTypeID", CodeType);
		// Changes dataTypeID only on the device's rows whose outKeyId is -1, leaving rows that
		// reference another key untouched.
		db.update("ButtonDetail", values,"deviceId=? and outKeyId=?  and controlId=?", new String[] { deviceId,
				String.valueOf(-1) ,controlId});
		db.close();
	}
	
	
	

	public void insertButtonDetail(ButtonDetail d,String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		// The finally block closes the database even if the insert throws; the exception still
		// reaches the caller.
		try {
			db.execSQL(
					"insert into ButtonDetail(deviceId,keyId,bName,dataTypeID,bType,irCode,updateTime,icon,x,y,w,h,outDeviceId,outKeyId,subKeyId,controlId,outControlId ) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { d.deviceId, d.keyId, d.bName,
							d.dataTypeID, d.bType, d.irCode, d.updateTime,
							d.icon, d.x, d.y, d.w, d.h ,d.outDeviceId,d.outKeyId,d.subKeyId,controlId,d.outControlId});
		} finally {
			db.close();
		}

	}
	
	
	public void insertButtonDetail(SparseArray<ButtonDetail> list,String controlId) {
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		try {
			// Each row is a separate statement with no enclosing transaction, so if one insert
			// throws, rows inserted before it stay in the table.
			for (int i = 0; i < list.size(); i++) {
				ButtonDetail d = list.valueAt(i);
				db.execSQL(
						"insert into ButtonDetail(deviceId,keyId,bName,dataTypeID,bType,irCode,updateTime,icon,x,y,w,h,outDeviceId,outKeyId,subKeyId,controlId,outControlId ) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { d.deviceId, d.keyId, d.bName,
								d.dataTypeID, d.bType, d.irCode, d.updateTime,
								d.icon, d.x, d.y, d.w, d.h ,d.outDeviceId,d.outKeyId,d.subKeyId ,controlId,d.outControlId});
			}
		} finally {
			db.close();
		}
		
	}

	public void searchButtonDetailArray( SparseArray<ButtonDetail> lstDetail,
			String customerDeviceID,String controlId)  {

		SQLiteDatabase db = new BaseData().getWritableDatabase();
		String sqlWhere = "deviceId=?  and controlId=?";
		Cursor cursor = db.query("ButtonDetail", null, sqlWhere,
				new String[] { customerDeviceID,controlId }, null, null, "keyId",null);
		while (cursor.moveToNext()) {
			// deviceId comes from the argument rather than column 0; columns 1 to 16 are read by
			// position in the order BaseData defines.
			ButtonDetail cu = new ButtonDetail(customerDeviceID);
			cu.keyId = cursor.getInt(1);
			cu.bName = cursor.getString(2);
			cu.dataTypeID = cursor.getInt(3);
			cu.bType = cursor.getInt(4);
			cu.irCode = cursor.getString(5);
			cu.updateTime = cursor.getLong(6);
			cu.icon = cursor.getString(7);
			cu.x = cursor.getInt(8);
			cu.y = cursor.getInt(9);
			cu.w = cursor.getInt(10);
			cu.h = cursor.getInt(11);
			cu.outDeviceId = cursor.getString(12);
			cu.outKeyId = cursor.getInt(13);
			cu.subKeyId = cursor.getInt(14);
			cu.controlId = cursor.getString(15);
			cu.outControlId = cursor.getString(16);

			lstDetail.put( cu.keyId, cu);
		}
		cursor.close();
		db.close();
	}

	public ButtonDetail searchButtonDetail(String deviceId, int keyId,String controlId) {
		ButtonDetail cu = null;
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		String sqlWhere = "deviceId=? and keyId=? and controlId=?";
		Cursor cursor = db.query("ButtonDetail", null, sqlWhere, new String[] { deviceId,String.valueOf(keyId) ,controlId}, null,
				null, null,null);
		// Returns null when no row matches; otherwise it returns the first row found, with every
		// column read by position.
		if (cursor.moveToNext()) {
			cu = new ButtonDetail(cursor.getString(0));
			cu.keyId = cursor.getInt(1);
			cu.bName = cursor.getString(2);
			cu.dataTypeID = cursor.getInt(3);
			cu.bType = cursor.getInt(4);
			cu.irCode = cursor.getString(5);
			cu.updateTime = cursor.getLong(6);
			cu.icon = cursor.getString(7);
			cu.x = cursor.getInt(8);
			cu.y = cursor.getInt(9);
			cu.w = cursor.getInt(10);
			cu.h = cursor.getInt(11);
			cu.outDeviceId = cursor.getString(12);
			cu.outKeyId = cursor.getInt(13);
			cu.subKeyId = cursor.getInt(14);
			cu.controlId = cursor.getString(15);
			cu.outControlId = cursor.getString(16);

		} 
		cursor.close();
		db.close();
		
		return cu;
	}

	public void updateDevice2Id(String newId, String oldId,String controlId) {

		SQLiteDatabase db = new BaseData().getWritableDatabase();
		// Moves every button of oldId under the controller to newId; outDeviceId references to
		// oldId are not rewritten.
		db.execSQL(
				"update ButtonDetail set deviceId=? where deviceId=? and controlId=?",
				new Object[] { newId, oldId, controlId });
		db.close();
	}
	
	
	public boolean customerDeviceExists(String controlId,String deviceId){
		
		boolean flag = false;
		SQLiteDatabase db = new BaseData().getWritableDatabase();
		// Reports whether the device has at least one button row under this controller.
		String sqlWhere = "controlId=? and deviceId=?";
		Cursor cursor = db.query("ButtonDetail", new String[]{"deviceId"}, sqlWhere,
				new String[] { controlId, deviceId }, null, null, null,null);
		if (cursor.moveToNext()) {
			flag = true;
			
			
			cursor.close();
			db.close();
		} else {
			flag = false;
			
			cursor.close();
			db.close();
		}
		
		return flag;
	}
	
}
