/*
 * Stores extension entries in the Extension table, each identified by controlId plus ExtId.
 * Queries build maps keyed either by ExtId for one control box or by a combined string across all
 * boxes. Inserts run without a transaction, so a failing insert throws to the caller after the
 * database is closed.
 */
package com.tellelia.app.db;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.TelleLiaExt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelleLiaExtDB
{
    
    /**
     * 获取某一个控制盒的所有传感器列表
     * 
     * @param controlId
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer, TelleLiaExt> searchExtensionMap(String controlId)
    {
        Map<Integer, TelleLiaExt> map = new HashMap<Integer, TelleLiaExt>();
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Reads columns by position: ExtId, extName, controlId. If the box has a duplicate ExtId,
        // the last row wins.
        Cursor c = db.query("Extension", null, "controlId=?", new String[] {controlId}, null, null, null, null);
        TelleLiaExt s = null;
        
        while (c.moveToNext())
        {
            s = new TelleLiaExt(c.getInt(0));
            s.extName = c.getString(1);
            s.controlId = c.getString(2);
            
            map.put(s.ExtId, s);
        }
        c.close();
        db.close();
        
        return map;
    }
    
    /**
     * 获取所有控制盒的传感器列表
     * 
     * @param map
     */
    @SuppressLint("UseSparseArrays")
    public void getAllMap(Map<String, TelleLiaExt> map)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        Cursor c = db.query("Extension", null, null, null, null, null, null, null);
        TelleLiaExt s = null;
        
        while (c.moveToNext())
        {
            s = new TelleLiaExt(c.getInt(0));
            s.extName = c.getString(1);
            s.controlId = c.getString(2);
            
            // The key is controlId with ExtId appended as text, so controlId "C1" and ExtId 3 give
            // "C13". Entries go into the caller's map, replacing any entry with the same key.
            map.put((s.controlId + s.ExtId), s);
        }
        c.close();
        db.close();
        
    }
    
    /**
     * 添加一个传感器
     * 
     * @param ex
     */
    public void insertExtension(TelleLiaExt ex)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        try
        {
            // With no catch, a failing insert throws to the caller, and finally still closes the
            // database.
            db.execSQL("insert into Extension(ExtId ,extName,controlId) values(?,?,?)", new Object[] {ex.ExtId,
                ex.extName, ex.controlId});
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * 添加多个传感器，跳过ExtId为0的项
     * 
     * @param list
     * @param controlId
     */
    public void insertExtList(List<TelleLiaExt> list, String controlId)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        try
        {
            for (TelleLiaExt ex : list)
            {
                // Inserts run without a transaction, so if one throws, rows inserted earlier in
                // the list stay.
                if (ex.ExtId != 0)
                {
                    db.execSQL("insert into Extension(ExtId ,extName,controlId) values(?,?,?)", new Object[] {ex.ExtId,
                        ex.extName, ex.controlId});
                }
            }
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * 删除一个传感器
     * 
     * @param e
     */
    public void deleteExtension(TelleLiaExt e)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Only the Extension row is removed. Devices on this extension are removed separately, by
        // Device2DB.deleteDevice2FromSensor.
        db.delete("Extension", "controlId=? and ExtId=?", new String[] {e.controlId, String.valueOf(e.ExtId)});
        db.close();
    }
    
    /**
     * 删除多个传感器
     */
    public void deleteExtensionAll(String controlId)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.delete("Extension", "controlId=?", new String[] {controlId});
        db.close();
    }
    
    /**
     * 更新传感器
     * 
     * @param ex
     */
    public void updateExtension(TelleLiaExt ex)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Only extName changes. ExtId and controlId select the row, so nothing changes if that
        // pair is absent.
        db.execSQL("update Extension set extName=?  where ExtId=? and controlId=?", new Object[] {ex.extName,
            ex.ExtId, ex.controlId});
        db.close();
    }
    
    /**
     * 获取某一设备所属于的扩展盒名称
     * 
     * @param d
     * @return
     */
    public String getExtName(Device2 d)
    {
        String name = "";
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        
        String sql = "controlId=? and ExtId=?";
        // Looks up by the device's controlId and ExtId. Returns the empty string when no extension
        // matches.
        Cursor c = db.query("Extension", new String[] {"extName"}, sql, new String[] {d.controlId,
            String.valueOf(d.ExtId)}, null, null, null, null);
        if (c.moveToNext())
        {
            name = c.getString(0);
            c.close();
            db.close();
        }
        else
        {
            c.close();
            db.close();
        }
        return name;
    }
}
