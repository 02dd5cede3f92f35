/*
 * Reads and writes rows of the control table, keyed by controlId. Each method opens its own
 * writable database through a new BaseData helper and closes it before returning, so calls share
 * no open handle and can come in any order. Only the two insert methods wrap their work in a
 * transaction; the updates and deletes run as single statements.
 */
package com.tellelia.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellelia.app.entity.Control;

import java.util.List;
import java.util.Map;

public class ControlDB
{
    
    /**
     * 添加控制盒
     * @param co
     */
    public void insertControl(Control co)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.beginTransaction();
        try
        {
            // A failing insert is caught and logged rather than thrown. setTransactionSuccessful
            // is then skipped, so endTransaction rolls the insert back and the caller gets no sign
            // that it failed.
            db.execSQL("insert into control(controlId,controlname,macAddress ,updateTime) values(?,?,?,?)",
                new Object[] {co.controlId, co.controlname, co.macAddress, co.updateTime});
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
        
        db.close();
    }
    
    /**
     * 添加所有控制盒
     * 
     * @param controlList
     */
    public void insertControl(List<Control> controlList)
    {
        
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.beginTransaction();
        try
        {
            // All rows share one transaction, so if any insert throws, none of the list is kept,
            // including rows that went in before it. An empty list commits nothing.
            for (Control control : controlList)
            {
                db.execSQL("insert into control(controlId,controlname,macAddress,updateTime) values(?,?,?,?)",
                    new Object[] {control.controlId, control.controlname, control.macAddress, control.updateTime});
            }
            
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
        
        db.close();
    }
    
    /**
     * 删除所有
     */
    public void deleteControl()
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // The null where clause removes every control row.
        db.delete("control", null, null);
        db.close();
    }
    
    /**
     * 更新时间
     */
    public void updateTime(Control co)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.execSQL("update control set updateTime=? where controlId=?", new Object[] {co.updateTime, co.controlId});
        db.close();
    }
    
    /**
     * 删除一个控制盒
     */
    public void deleteControl(String controlId)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.delete("control", "controlId=?", new String[] {controlId});
        db.close();
    }
    
    /**
     * 查询所有控制盒，按controlId放入list
     * 
     * @param list
     */
    public void searchControl(Map<String, Control> list)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Columns are read by position, so the control table must hold controlId, controlname and
        // macAddress at positions 0 to 2 and updateTime at position 4.
        Cursor cursor = db.query("control", null, null, null, null, null, null, null);
        
        while (cursor.moveToNext())
        {
            Control co = new Control();
            co.controlId = cursor.getString(0);
            co.controlname = cursor.getString(1);
            co.macAddress = cursor.getString(2);
            co.updateTime = cursor.getLong(4);
            // Rows are merged into the caller's map. A controlId already present is overwritten,
            // and entries for other ids stay.
            list.put(co.controlId, co);
        }
        cursor.close();
        db.close();
    }
    
    /**
     * 更新控制盒
     * 
     * @param co
     */
    public void updateControl(Control co)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.execSQL("update control set controlname=?,macAddress=?,updateTime=?  where controlId=?", new Object[] {
            co.controlname, co.macAddress, co.updateTime, co.controlId});
        
        db.close();
    }
    
    /**
     * 更新控制盒mac地址
     * 
     * @param co
     */
    public void updateControlMac(Control co)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.execSQL("update control set macAddress=?  where controlId=?", new Object[] {co.macAddress, co.controlId});
        db.close();
    }
}
