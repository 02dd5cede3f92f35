/*
 * Stores devices in the device2 table, each tied to a control box by controlId and to an extension
 * by ExtId, and answers the lookups used when adding and syncing devices. getDeviceIndex picks a
 * free per-type slot before a device is inserted. getMaxUpdateTime and the id queries let local
 * rows be compared with a control box's own list. The delete methods hand the same ids on to
 * ButtonDetailDB. Each call opens and closes its own database, and only the inserts run in a
 * transaction.
 */
package com.tellelia.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.TelleLiaExt;

import java.util.ArrayList;
import java.util.List;

public class Device2DB
{
    
    /**
     * 搜索设备的索引 0-255
     * 
     * @param dev
     * @return
     */
    public int getDeviceIndex(Device2 dev)
    {
        int id = 0;
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Ordering by DeviceIndex ascending is what lets the loop below find the lowest gap in one
        // pass.
        String sql =
            "select DeviceIndex from device2 where controlId=? and  DeviceTypeId=?  order by  DeviceIndex";
        
        Cursor cursor = db.rawQuery(sql, new String[] {dev.controlId, String.valueOf(dev.DeviceTypeId)});
        if (cursor != null && cursor.getCount() > 0)
        {
            // 找出第一个未被占用的索引
            for (; id < 256 && cursor.moveToNext() && id == cursor.getInt(0); id++)
            {
            }
        }
        cursor.close();
        db.close();
        return id;
    }
    
    /**
     * 匹配的IR code
     * 
     * @param deviceId
     */
    public String searchMatchIRCodeData(String deviceId)
    {
        String irCode = "";
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        String sql = "deviceId=?";
        // Only the first matching row is used. With no row the method returns the empty string,
        // not null.
        Cursor cursor = db.query("device2", new String[] {"StandardIRCode"}, sql, new String[] {deviceId}, null, null, null, null);
        
        if (cursor.moveToNext())
        {
            irCode = cursor.getString(0);
        }
        cursor.close();
        db.close();
        
        return irCode;
    }
    
    /**
     * 获取设备表或按键表中，最大的修改时间
     * 
     * @param controlId
     * @return
     */
    public long getMaxUpdateTime(String controlId)
    {
        long lastDt = 0;
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // The inner union yields the newest StandardIRCodeUpdateDT among the box's devices and the
        // newest ButtonDetail updateTime among those devices' buttons. The outer max picks the
        // larger, and as an aggregate it returns a single row.
        String sql =
            "select max(maxtime) from(select MAX (StandardIRCodeUpdateDT) as maxtime  from device2 where controlId=? "
                + "union select MAX(updateTime) as maxtime  from ButtonDetail where deviceId in(select deviceid from device2 where controlId =?))";
        Cursor cursor = db.rawQuery(sql, new String[] {controlId, controlId});
        if (cursor != null && cursor.moveToFirst())
        {
            lastDt = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return lastDt;
    }
    
    /**
     * 更新status和lastIndex
     * 
     * @param device2
     */
    public void updateStatus(Device2 device2)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // status and lastIndex are written only here and by the inserts; updateDevice leaves them
        // alone.
        db.execSQL("update device2 set status=?,lastIndex=? where DeviceId=?", new Object[] {device2.status,
            device2.lastIndex, device2.DeviceId});
        db.close();
    }
    
    /**
     * 判断设备在数据库中是否存在
     * 
     * @param DeviceID
     * @return
     */
    public boolean deviceExists(String DeviceID)
    {
        boolean exists = false;
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        
        String sql = "deviceId=?";
        // Only whether a first row exists matters, so the sort order has no effect on the result.
        Cursor cursor = db.query("device2", new String[] {"deviceId"}, sql, new String[] {DeviceID}, null, null, "deviceId", null);
        
        if (cursor.moveToNext())
        {
            exists = true;
            cursor.close();
            db.close();
        }
        else
        {
            cursor.close();
            db.close();
        }
        
        return exists;
    }
    
    /**
     * 判断设备在数据库中是否存在
     * 
     * @param controlId
     * @param DeviceID
     * @return
     */
    public boolean deviceExists(String controlId, String DeviceID)
    {
        boolean exists = false;
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        
        String sql = "controlId=? and deviceId=?";
        // Same check as above, but a device registered under another control box counts as absent.
        Cursor cursor = db.query("device2", new String[] {"deviceId"}, sql, new String[] {controlId, DeviceID}, null, null,
            "deviceId", null);
        
        if (cursor.moveToNext())
        {
            exists = true;
            cursor.close();
            db.close();
        }
        else
        {
            cursor.close();
            db.close();
        }
        
        return exists;
    }
    
    /**
     * 添加一条设备
     * 
     * @param d
     */
    public void insertDevice2(Device2 d)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.beginTransaction();
        try
        {
            // Insert failures are caught and logged. The transaction is then rolled back and the
            // caller is not told.
            db.execSQL(
                "insert into device2(DeviceId,DeviceName,DeviceTypeId,DeviceTypeName,ExtId,BrandCode ,BrandName ,IRCodeIndex,"
                    + "StandardIRCodeUpdateDT,StandardIRCode,controlId,status,CircuitCount,DeviceIndex,lastIndex)"
                    + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[] {d.DeviceId, d.DeviceName, d.DeviceTypeId, d.DeviceTypeName, d.ExtId, d.BrandCode, d.BrandName,
                    d.IRCodeIndex, d.StandardIRCodeUpdateDT, d.StandardIRCode, d.controlId, d.status, d.CircuitCount,
                    d.DeviceIndex, d.lastIndex});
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
     * 添加多条设备
     * 
     * @param list
     */
    public void insertDevice2(List<Device2> list)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.beginTransaction();
        try
        {
            // One transaction covers the whole list, so one failing insert drops every row of it.
            for (Device2 d : list)
            {
                db.execSQL(
                    "insert into device2(DeviceId,DeviceName,DeviceTypeId,DeviceTypeName,ExtId,BrandCode ,BrandName ,IRCodeIndex,"
                        + "StandardIRCodeUpdateDT,StandardIRCode,controlId,status,CircuitCount,DeviceIndex,lastIndex)"
                        + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[] {d.DeviceId, d.DeviceName, d.DeviceTypeId, d.DeviceTypeName, d.ExtId, d.BrandCode, d.BrandName,
                        d.IRCodeIndex, d.StandardIRCodeUpdateDT, d.StandardIRCode, d.controlId, d.status, d.CircuitCount,
                        d.DeviceIndex, d.lastIndex});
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
     * 删除设备信息, 关联删除按键信息
     * 
     * @param conId
     * @return
     */
    public int deleteDevice2AndOuter(String conId)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Device rows are removed first, then the same controlId is passed to ButtonDetailDB. The
        // two deletes are not in one transaction, and the returned count covers only device2 rows.
        int rows = db.delete("device2", "controlId=? ", new String[] {conId});
        new ButtonDetailDB().deleteButtonDetailAndOuter(conId);
        db.close();
        return rows;
    }
    
    /**
     * 删除一行设备信息, 关联删除按键信息
     * 
     * @param DeviceId
     * @param conId
     * @return
     */
    public int deleteDevice2AndOuter(String DeviceId, String conId)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Both DeviceId and controlId must match, so a device with the same id under another box
        // is kept.
        int rows = db.delete("device2", "DeviceId=? and controlId=? ", new String[] {DeviceId, conId});
        new ButtonDetailDB().deleteButtonDetailAndOuter(DeviceId, conId);
        db.close();
        return rows;
        
    }
    
    /**
     * 删除控制盒下传感器所包含的设备
     * 
     * @param et
     */
    public void deleteDevice2FromSensor(TelleLiaExt et)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Removes every device of this extension on this box. The Extension row itself is removed
        // separately, by TelleLiaExtDB.deleteExtension.
        db.delete("device2", "controlId=? and ExtId=?", new String[] {et.controlId, String.valueOf(et.ExtId)});
        db.close();
    }
    
    /**
     * 查询所有设备，按DeviceTypeId分为传感器、设备和安防设备
     * 
     * @param devs
     * @param sens
     * @param secs
     */
    public void searchDevice(List<Device2> devs, List<Device2> sens, List<Device2> secs)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Rows come back sorted by DeviceTypeId, so each output list is also in type order. Fields
        // are read by column position, which must match the device2 column order used by the
        // inserts.
        Cursor c = db.query("device2", null, null, null, null, null, "DeviceTypeId", null);
        Device2 d = null;
        while (c.moveToNext())
        {
            d = new Device2(c.getString(0));
            
            d.DeviceName = c.getString(1);
            d.DeviceTypeId = c.getInt(2);
            d.DeviceTypeName = c.getString(3);
            d.ExtId = c.getInt(4);
            d.BrandCode = c.getString(5);
            d.BrandName = c.getString(6);
            d.IRCodeIndex = c.getInt(7);
            d.StandardIRCodeUpdateDT = c.getLong(8);
            d.StandardIRCode = c.getString(9);
            d.controlId = c.getString(10);
            d.status = c.getInt(11);
            d.CircuitCount = c.getInt(12);
            d.DeviceIndex = c.getInt(13);
            d.lastIndex = c.getLong(14);
            
            // Type 0 goes to sens, values below 0x80 (negatives included) go to devs, and
            // 0x80..0xFF go to secs. Ids from 0x100 to 999 go into no list; 1000 and up (the
            // Wi-Fi light) go to devs.
            if (d.DeviceTypeId == 0)
            {
                // 传感器
                sens.add(d);
            }
            else if (d.DeviceTypeId < 0x0080 || d.DeviceTypeId >= 1000)
            {
                devs.add(d);
            }
            else if (d.DeviceTypeId < 0x0100)
            {
                secs.add(d);
            }
            
        }
        c.close();
        db.close();
    }
    
    /**
     * 寻找控制盒下所有设备的信息，DeviceId和DeviceTypeId。
     * 用于判断更新控制盒时，查找出不同的设备，删除掉。
     * 
     * @param controlId 控制盒ID
     * @param list 设备列表
     * @return
     */
    public List<Device2> searchDevice2DataIds(String controlId, List<Device2> list)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // The projection is one string, "DeviceId,DeviceTypeId", which still yields two columns.
        // Results are appended to the caller's list, and that same list is returned.
        Cursor c = db.query("device2", new String[] {"DeviceId,DeviceTypeId"}, "controlId=?", new String[] {controlId}, null, null, null, null);
        Device2 d = null;
        while (c.moveToNext())
        {
            d = new Device2(c.getString(0));
            d.DeviceTypeId = c.getInt(1);
            d.controlId = controlId;
            list.add(d);
        }
        c.close();
        db.close();
        return list;
    }
    
    /**
     * 更新设备信息
     * 
     * @param dev
     */
    public void updateDevice(Device2 dev)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Every column except DeviceId, status and lastIndex is overwritten. DeviceId selects the
        // row, so nothing changes if that id is absent.
        db.execSQL(
            "update device2 set DeviceName=?,DeviceTypeId=?,DeviceTypeName=?,ExtId=?,BrandCode=?,BrandName=?,IRCodeIndex=?,"
                + "StandardIRCodeUpdateDT=?,StandardIRCode=?,controlId=?,CircuitCount=?,DeviceIndex=? where DeviceId=?",
            new Object[] {dev.DeviceName, dev.DeviceTypeId, dev.DeviceTypeName, dev.ExtId, dev.BrandCode, dev.BrandName,
                dev.IRCodeIndex, dev.StandardIRCodeUpdateDT, dev.StandardIRCode, dev.controlId, dev.CircuitCount,
                dev.DeviceIndex, dev.DeviceId});
        db.close();
    }
    
    /**
     * 修改设备名称
     * 
     * @param dev
     */
    public void updateDevice2Name(Device2 dev)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.execSQL("update device2 set DeviceName=? where DeviceId=?", new Object[] {dev.DeviceName, dev.DeviceId});
        db.close();
    }
    
    /**
     * 修改DeviceId的表
     * 
     * @param newId
     * @param oldId
     */
    public void updateDevice2Id(String newId, String oldId)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Only device2 rows change, and none do if oldId is not present.
        db.execSQL("update device2 set DeviceId=? where DeviceId=?", new Object[] {newId, oldId});
        db.close();
    }
    
    /**
     * 寻找控制盒下所有设备的信息，DeviceId和DeviceTypeId。
     * 主要用于同步时，返回DeviceId不存在与device2表中的数据。 若为空，则表明没有多余的设备，若有多余设备，则将多余设备返回
     * 
     * @param ids 设备ID列表
     * @param controlId 控制盒ID
     * @return
     */
    public List<Device2> searchDevice2NotExist(List<String> ids, String controlId)
    {
        List<Device2> not = new ArrayList<Device2>();
        
        // The where clause grows one placeholder per id. For example, ids ["a","b"] give
        // "controlId=? and DeviceId NOT IN(?,?)". With no ids only controlId filters, so every
        // device of the box is returned.
        StringBuffer sb = new StringBuffer("controlId=?");
        
        // 选出不在DeviceId
        if (ids.size() > 0)
        {
            sb.append(" and DeviceId NOT IN(");
            for (int i = 0; i < ids.size(); i++)
            {
                sb.append("?,");
            }
            // Drops the trailing comma left by the loop.
            sb.setLength(sb.length() - 1);
            sb.append(")");
        }
        
        // controlId goes in front so the argument order matches the placeholders. This changes the
        // caller's list, which keeps the extra first element after the call.
        ids.add(0, controlId);
        
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        Cursor c =
            db.query("device2", new String[] {"DeviceId,DeviceTypeId"}, sb.toString(), ids.toArray(new String[ids.size()]), null, null,
                null, null);
        Device2 d = null;
        while (c.moveToNext())
        {
            d = new Device2(c.getString(0));
            d.DeviceTypeId = c.getInt(1);
            d.controlId = controlId;
            not.add(d);
        }
        c.close();
        db.close();
        return not;
    }
}
