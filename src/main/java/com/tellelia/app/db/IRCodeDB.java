/*
 * Stores infrared codes in the IRCode table, one row per device and keyId. Lookups return a single
 * code, the lowest keyId above 2, or every code of a device keyed by keyId. Each call opens and
 * closes its own database.
 */
package com.tellelia.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.tellelia.app.entity.IRCode;

public class IRCodeDB
{

    public void insertIRCode(IRCode sc)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // There is no transaction or catch here, so a failing insert throws to the caller; finally
        // still closes the database.
        try
        {
            db.execSQL("insert into IRCode(DeviceId ,keyId,irCode,LastEditDT,CodeType) " + "values(?,?,?,?,?)",
                new Object[] {sc.DeviceId, sc.keyId, sc.irCode, sc.LastEditDT, sc.CodeType});
        }
        finally
        {
            db.close();
        }
        
    }
    
    /**
     * 查询keyId大于2的最小keyId
     * 
     * @param devId
     * @return
     */
    public int searchOpenKeyId(String devId)
    {
        int keyId = 0;
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // min is an aggregate, so one row comes back. keyIds 1 and 2 are excluded, so keys 1, 2, 5
        // and 7 give 5.
        String sql = "select min(keyId) from IRCode where deviceId=? and keyId >2";
        
        Cursor cursor = db.rawQuery(sql, new String[] {devId});
        if (cursor.moveToNext())
        {
            keyId = cursor.getInt(0);
        }
        
        cursor.close();
        db.close();
        return keyId;
    }
    
    /**
     * 获取红外码
     * 
     * @param devId
     * @param keyIndex
     * @return
     */
    public String searchIRCode(String devId, int keyIndex)
    {
        // Returns null, not an empty string, when the device has no code for that key.
        String ircode = null;
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        String sql = "deviceId=? and keyId=? ";
        Cursor cursor = db
            .query("IRCode", new String[] {"irCode"}, sql, new String[] {devId, String.valueOf(keyIndex)}, null, null, null, null);
        
        if (cursor.moveToNext())
        {
            ircode = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return ircode;
    }
    
    /**
     * 查询设备的所有红外码，按keyId放入list
     * 
     * @param list
     * @param devId
     * @return
     */
    public SparseArray<IRCode> searchIRCodes(SparseArray<IRCode> list, String devId)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        Cursor c = db.query("IRCode", null, "DeviceId=?", new String[] {devId}, null, null, null, null);
        IRCode s = null;
        while (c.moveToNext())
        {
            // Columns are read by position in the order DeviceId, keyId, irCode, LastEditDT,
            // CodeType. If a keyId is seen twice, the later row wins.
            s = new IRCode(c.getString(0));
            s.keyId = c.getInt(1);
            s.irCode = c.getString(2);
            s.LastEditDT = c.getLong(3);
            s.CodeType = c.getInt(4);
            list.put(s.keyId, s);
        }
        c.close();
        db.close();
        return list;
    }
    
    /**
     * 根据devId删除对于的红外码
     * 
     * @param devId
     */
    public void deleteIRCode(String devId)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.delete("IRCode", "DeviceId=?", new String[] {devId});
        db.close();
    }
    
    public void updateIRCode(IRCode sc)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        
        // insert or replace removes any existing row that breaks a uniqueness constraint of IRCode
        // before inserting. With a key on DeviceId and keyId this overwrites an existing code;
        // with no such constraint it simply adds a row.
        db.execSQL("insert or replace into  IRCode(DeviceId ,keyId,irCode,LastEditDT,CodeType) values(?,?,?,?,?)",
            new Object[] {sc.DeviceId, sc.keyId, sc.irCode, sc.LastEditDT, sc.CodeType});
        db.close();
    }
}
