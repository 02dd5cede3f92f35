/*
 * Opens the app's SQLite database, telleLia at schema version 2, through SQLiteOpenHelper. A fresh
 * install gets every table at the version 2 layout from onCreate, with device rows in device2 and
 * controlId columns already on ButtonDetail, sceneCommand and timerCommand. A version 1 database
 * instead passes through onUpgrade, which rebuilds those tables and backfills controlId from
 * device2. Both constructors open the same file.
 */
package com.tellelia.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellelia.app.util.D;

public class BaseData extends SQLiteOpenHelper {

	private static final String name = "telleLia";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; only the step from
	 * 1 to 2 is handled there.
	 */
	private static final int version = 2;

	public BaseData(Context context) {

		super(context, name, null, version);
	}

	public BaseData() {

		// Opens the same "telleLia" database through the Context held in D.mcon.
		this(D.mcon);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String para = "controlId varchar(50) primary key,controlname varchar(50),macAddress varchar(50),status integer,updateTime long";
		db.execSQL("CREATE TABLE IF NOT EXISTS control(" + para + ")");

		para = "DeviceId  varchar(50),DeviceName varchar(50),DeviceTypeId integer,DeviceTypeName varchar(50),ExtId varchar(50),BrandCode varchar(50),BrandName varchar(50),IRCodeIndex integer,StandardIRCodeUpdateDT long,StandardIRCode varchar(500),controlId varchar(50),status integer,CircuitCount integer,DeviceIndex integer, lastIndex long";
		db.execSQL("CREATE TABLE IF NOT EXISTS device2(" + para + ")");

		para = "DeviceId varchar(50),keyId integer,irCode varchar(500),LastEditDT long,CodeType integer, primary key (DeviceId,keyId)";
		db.execSQL("CREATE TABLE IF NOT EXISTS IRCode(" + para + ")");

		// ButtonDetailDB reads rows by position, 0 for deviceId through 16 for outControlId, so
		// this column order must hold. With no primary key, repeated deviceId, keyId and controlId
		// combinations are not rejected.
		String buttonDetail = "deviceId varchar(40),keyId integer ,bName varchar(200),dataTypeID integer,bType integer,irCode varchar(500), updateTime long,icon varchar(50),x integer,y integer,w integer ,h integer,outDeviceId varchar(50) ,outKeyId integer,subKeyId integer,controlId varchar(50),outControlId varchar(50)";
		db.execSQL("CREATE TABLE IF NOT EXISTS ButtonDetail(" + buttonDetail + ")");

		// When no sceneId is given, SQLite assigns one larger than any ever used in the table.
		String sceneTable = "sceneId integer primary key autoincrement,sceneName varchar(50),sceneIcon blob,lastUpdateDate long";
		db.execSQL("CREATE TABLE IF NOT EXISTS scene(" + sceneTable + ")");

		String sceneCommandTable = "sceneId integer,commandId integer,timeDelays integer,DeviceId varchar(50),keyId integer,function varchar(50),controlId varchar(50),primary key(sceneId,commandId)";
		db.execSQL("CREATE TABLE IF NOT EXISTS sceneCommand(" + sceneCommandTable + ")");

		String timerTable = "tId varchar(40),tName varchar(50),tType varchar(10), weekdays integer, weekday varchar(50), tTime varchar(20), lastUpdateDate long,isEnabled integer,deviceId varchar(40),primary key(tId)";
		db.execSQL("CREATE TABLE IF NOT EXISTS usertimer(" + timerTable + ")");

		String timerCommandTable = "tId varchar(40),commandId integer,timeDelays integer,DeviceId varchar(50),keyId integer,function varchar(50),controlId varchar(50),primary key(tId,commandId)";
		db.execSQL("CREATE TABLE IF NOT EXISTS timerCommand(" + timerCommandTable + ")");

		db.execSQL("CREATE TABLE IF NOT EXISTS Extension(ExtId integert,extName varchar(50),controlId  varchar(50),primary key(ExtId,controlId))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any other version pair leaves the schema as it is.
		if (oldVersion == 1 && newVersion == 2) {
			String para = "DeviceId  varchar(50),DeviceName varchar(50),DeviceTypeId integer,DeviceTypeName varchar(50),ExtId varchar(50),BrandCode varchar(50),BrandName varchar(50),IRCodeIndex integer,StandardIRCodeUpdateDT long,StandardIRCode varchar(500),controlId varchar(50),status integer,CircuitCount integer,DeviceIndex integer, lastIndex long";
			// Copies device2 into device and back again; select * needs equal column counts, which
			// holds since both use the same column list.
			db.execSQL("CREATE TABLE IF NOT EXISTS device(" + para + ")");
			db.execSQL("insert into device select * from device2");
			db.execSQL("DROP TABLE device2");

			para = "DeviceId  varchar(50),DeviceName varchar(50),DeviceTypeId integer,DeviceTypeName varchar(50),ExtId varchar(50),BrandCode varchar(50),BrandName varchar(50),IRCodeIndex integer,StandardIRCodeUpdateDT long,StandardIRCode varchar(500),controlId varchar(50),status integer,CircuitCount integer,DeviceIndex integer, lastIndex long";
			db.execSQL("CREATE TABLE IF NOT EXISTS device2(" + para + ")");
			db.execSQL("insert into device2 select * from device");
			db.execSQL("DROP TABLE device");

			String buttonDetail2 = "deviceId varchar(40),keyId integer ,bName varchar(200),dataTypeID integer,bType integer,irCode varchar(500), updateTime long,icon varchar(50),x integer,y integer,w integer ,h integer,outDeviceId varchar(50) ,outKeyId integer,subKeyId integer,controlId varchar(50),outControlId varchar(50)";
			db.execSQL("CREATE TABLE IF NOT EXISTS ButtonDetail2(" + buttonDetail2 + ")");
			// Copies the 15 old columns by position into the first 15 of ButtonDetail2, leaving
			// controlId and outControlId null. This needs the version 1 ButtonDetail to have
			// exactly those 15 columns in this order.
			db.execSQL(
					"insert into ButtonDetail2(deviceId,keyId,bName,dataTypeID,bType,irCode,updateTime,icon,x,y,w,h,outDeviceId,outKeyId,subKeyId ) select * from ButtonDetail");
			db.execSQL("DROP TABLE ButtonDetail");

			// Recreates ButtonDetail under its own name with the 17-column layout, matching what
			// onCreate builds, then copies the rows back.
			db.execSQL("CREATE TABLE IF NOT EXISTS ButtonDetail(" + buttonDetail2 + ")");
			db.execSQL("insert into ButtonDetail select * from ButtonDetail2");
			db.execSQL("DROP TABLE ButtonDetail2");

			// Backfills controlId from the device2 row with the same DeviceId; a button with no
			// matching device gets null.
			db.execSQL(
					"update ButtonDetail set controlId=(select controlId from device2  where device2.DeviceId=ButtonDetail.DeviceId)");
			// outControlId is set only where outKeyId is above 0 and device2 has the outDeviceId.
			// Other rows, such as those with outKeyId -1, get null.
			db.execSQL(
					"update ButtonDetail set outControlId=(select controlId from device2  where device2.DeviceId = ButtonDetail.outDeviceId and outKeyId > 0)");

			// ADD COLUMN fails if sceneCommand already has controlId, so this step depends on the
			// version 1 layout lacking it.
			db.execSQL("ALTER  TABLE   sceneCommand  ADD COLUMN  controlId varchar(50)");
			db.execSQL(
					"update sceneCommand set controlId=(select controlId from device2  where device2.DeviceId = sceneCommand.DeviceId)");

			db.execSQL("ALTER  TABLE   timerCommand  ADD COLUMN  controlId varchar(50)");
			db.execSQL(
					"update timerCommand set controlId=(select controlId from device2  where device2.DeviceId = timerCommand.DeviceId)");
		}
	}

}
