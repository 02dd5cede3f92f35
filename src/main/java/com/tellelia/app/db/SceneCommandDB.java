/*
 * Keeps the ordered command list of each scene in the sceneCommand table. insertSceneCommand
 * rewrites a scene's list as a whole, and searchSceneCommands reads it back sorted by commandId.
 * As a result, the positions set on write become the order on read.
 */
package com.tellelia.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellelia.app.entity.Command;
import com.tellelia.app.entity.SceneCommand;

import java.util.List;
import java.util.Vector;

public class SceneCommandDB
{
    
    /**
     * 查询指定场景的全部命令行
     * 
     * @param sceneId
     */
    public List<Command> searchSceneCommands(int sceneId)
    {
        List<Command> commands = new Vector<Command>();
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        // Sorted by commandId, which insertSceneCommand sets to each command's position in the
        // list.
        Cursor cursor = db.query("sceneCommand", null, "sceneId=?", new String[] {String.valueOf(sceneId)}, null, null,
            "commandId", null);
        while (cursor.moveToNext())
        {
            SceneCommand sc = new SceneCommand(cursor.getInt(0));
            sc.commandId = cursor.getInt(1);
            sc.timeDelays = cursor.getInt(2);
            sc.DeviceId = cursor.getString(3);
            sc.keyId = cursor.getInt(4);
            sc.function = cursor.getString(5);
            sc.controlId = cursor.getString(6);
            
            commands.add(sc);
        }
        cursor.close();
        db.close();
        return commands;
    }
    
    /**
     * 删除单个的场景命令行
     */
    public void deleteSceneCommand(SceneCommand sc)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.delete("sceneCommand", "sceneId=? and commandId=?", new String[] {String.valueOf(sc.sceneId),
            String.valueOf(sc.commandId)});
        db.close();
        
    }
    
    /**
     * 首先清空制定场景的全部命令行，然后再存入新的命令行
     * 
     * @param list
     * @param sceneId
     */
    public void insertSceneCommand(List<Command> list, int sceneId)
    {
        SQLiteDatabase db = new BaseData().getWritableDatabase();
        db.beginTransaction();
        try
        {
            // The delete sits inside the transaction, so if any later insert fails, the rollback
            // restores the old commands too.
            db.delete("sceneCommand", "sceneId=?", new String[] {String.valueOf(sceneId)});
            for (int i = 0; i < list.size(); i++)
            {
                // Each element must be a SceneCommand. Any other Command type throws, the
                // exception is caught, and the whole rewrite rolls back.
                SceneCommand s = (SceneCommand)list.get(i);
                // commandId is the index i, not s.commandId, so ids are renumbered 0..n-1. An
                // empty list just clears the scene.
                db.execSQL(
                    "insert into sceneCommand(sceneId ,commandId ,timeDelays  ,DeviceId ,keyId,function,controlId ) values(?,?,?,?,?,?,?)",
                    new Object[] {sceneId, i, s.timeDelays, s.DeviceId, s.keyId, s.function, s.controlId});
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
}
