/*
 * Stores and loads TimingTask objects in the timing-task table through a SQLiteDatabase owned by
 * the caller. Insert and update copy the same eleven fields into ContentValues. The query rebuilds
 * all tasks for one device address, and update and delete find their row by _id. The model keeps
 * its id as a String, so the integer _id becomes text on read and is passed back as a selection
 * argument on update.
 */
package com.belterix.dj.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belterix.dj.model.TimingTask;

import java.util.ArrayList;
import java.util.List;

public class TimingTaskDao {
    public static final String table = DatabaseHelper.timingTaskTable;

    /**
     * 保存定时任务进数据库
     */
    public static int insertTimingTask(SQLiteDatabase db, TimingTask timingTask) {
        // A null task returns -1, the same value insert gives when SQLite rejects the row.
        if (timingTask == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("deviceaddress", timingTask.getDeviceAddress());
        values.put("starttime", timingTask.getStartTime());
        values.put("endtime", timingTask.getEndTime());
        values.put("repeatDay", timingTask.getRepeatDay());
        values.put("addtime", timingTask.getAddTime());
        values.put("updatetime", timingTask.getUpdateTime());
        values.put("status", timingTask.getStatus());
        values.put("up_x", timingTask.getUpX());
        values.put("up_y", timingTask.getUpY());
        values.put("down_k", timingTask.getDownK());
        values.put("targetaction", timingTask.getTargetAction());
        // The task's own id is not written. SQLite assigns _id and this method returns it, but the
        // task object passed in is not given that new id.
        return (int) db.insert(table, null, values);
    }

    /**
     * 通过设备的address获取定时任务的list
     */
    public static List<TimingTask> queryTimingTasksByDevice(SQLiteDatabase db,
                                                  String deviceAddress) {
        Cursor c = db.query(table, null, "deviceaddress=?",
                new String[]{String.valueOf(deviceAddress)}, null, null, null);
        List<TimingTask> timingTasks = new ArrayList<>();
        if (null == c) {
            return timingTasks;
        }
        TimingTask timingTask;
        if (c.moveToFirst()) {
            do {
                timingTask = new TimingTask();
                // An _id of 7 is read as the int 7 and stored on the task as "7".
                timingTask.setId((c.getInt(c
                        .getColumnIndex("_id") )+ ""));
                timingTask.setDeviceAddress(c.getString(c
                        .getColumnIndex("deviceaddress")));
                timingTask.setAddTime(c.getString(c
                        .getColumnIndex("addtime")));
                timingTask.setUpdateTime(c.getString(c
                        .getColumnIndex("updatetime")));
                timingTask.setEndTime(c.getString(c
                        .getColumnIndex("endtime")));
                timingTask.setRepeatDay(c.getString(c
                        .getColumnIndex("repeatDay")));
                timingTask.setStatus(c.getString(c
                        .getColumnIndex("status")));
                timingTask.setStartTime(c.getString(c
                        .getColumnIndex("starttime")));
                timingTask.setTargetAction(c.getString(c
                        .getColumnIndex("targetaction")));
                timingTask.setUpX(c.getInt(c
                        .getColumnIndex("up_x")));
                timingTask.setUpY(c.getInt(c
                        .getColumnIndex("up_y")));
                timingTask.setDownK(c.getInt(c
                        .getColumnIndex("down_k")));

                timingTasks.add(timingTask);
            } while (c.moveToNext());
        }
        c.close();
        return timingTasks;
    }

    public static int updateTimingTask(SQLiteDatabase db, TimingTask timingTask) {
        if (timingTask == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("deviceaddress", timingTask.getDeviceAddress());
        values.put("starttime", timingTask.getStartTime());
        values.put("endtime", timingTask.getEndTime());
        values.put("repeatDay", timingTask.getRepeatDay());
        values.put("addtime", timingTask.getAddTime());
        values.put("updatetime", timingTask.getUpdateTime());
        values.put("status", timingTask.getStatus());
        values.put("targetaction", timingTask.getTargetAction());
        values.put("up_x", timingTask.getUpX());
        values.put("up_y", timingTask.getUpY());
        values.put("down_k", timingTask.getDownK());
        // Matches the row whose _id equals the task's id, for example "7"; returns the number of
        // rows changed, 0 when no row has that id.
        return db.update(table, values, "_id=?",
                new String[]{String.valueOf(timingTask.getId())});
    }

    /**
     * Deletes the row with this _id and returns how many rows were removed, 1 or 0.
     */
    public static int deleteTimingTask(SQLiteDatabase db, int id) {
        return db.delete(table,  "_id=?",
                new String[]{String.valueOf(id)});
    }



}
