/*
 * Reads and writes device rows through a SQLiteDatabase that the caller opens and owns; every
 * method is static and keeps no state. Inserts and updates refuse an empty name, and reads copy
 * each row's columns onto a Device.
 */
package com.belterix.dj.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belterix.dj.model.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao {
	public static final String table = DatabaseHelper.deviceTable;

	/**
	 * 保存设备进数据库
	 */
	public static int insertDevice(SQLiteDatabase db, String address,
			String name, String addTime, String updateTime) {
		// A null or empty name returns -1 without touching the database, the same value
		// SQLiteDatabase.insert returns on failure.
		if (TextUtils.isEmpty(name)) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("name", name);
		values.put("addtime", addTime);
		values.put("updatetime", updateTime);
		// Returns the _id SQLite assigns, or -1 if the row is rejected.
		return (int) db.insert(table, null, values);
	}

	public static int updateDevice(SQLiteDatabase db, String address,
			String name, String addTime, String updateTime, String id) {
		if (TextUtils.isEmpty(name)) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("name", name);
		values.put("addtime", addTime);
		values.put("updatetime", updateTime);
		// Returns the number of rows changed: 1 when a row has this _id and 0 when none does,
		// since _id is the primary key.
		return db.update(table, values, "_id=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Returns the first row whose address matches, or null when none does; other rows with the
	 * same address are ignored.
	 */
	public static Device queryDeviceByAddress(SQLiteDatabase db,
										  String address) {
		Cursor cursor = db.query(table, null, "address=?",
				new String[] { String.valueOf(address) }, null, null, null);
		if (null == cursor) {
			return null;
		}
		Device device;
		if (cursor.moveToFirst()) {
			device = new Device();
			device.setId(cursor.getInt(cursor
					.getColumnIndex("_id")));
			device.setAddress(cursor.getString(cursor
					.getColumnIndex("address")));
			device.setAddTime(cursor.getString(cursor
					.getColumnIndex("addtime")));
			device.setUpdateTime(cursor.getString(cursor
					.getColumnIndex("updatetime")));
			device.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			cursor.close();
		}else{
			cursor.close();
			return null;
		}
		return device;
	}

	/**
	 * Returns every row in the table as a new list, which is empty when the table has no rows.
	 */
	public static List<Device> queryAllDevices(SQLiteDatabase db) {
		List<Device> devices = new ArrayList<>();
		Cursor c = db.query(table, null, null, null, null, null, null);
		if (null == c) {
			return devices;
		}
		Device device;
		if (c.moveToFirst()) {
			do {
				device = new Device();
				device.setId(c.getInt(c
						.getColumnIndex("_id")));
				device.setAddress(c.getString(c
						.getColumnIndex("address")));
				device.setAddTime(c.getString(c
				.getColumnIndex("addtime")));
				device.setUpdateTime(c.getString(c
						.getColumnIndex("updatetime")));
				device.setName(c.getString(c
						.getColumnIndex("name")));
				devices.add(device);
			} while (c.moveToNext());
		}
		c.close();
		return devices;
	}

}
