/*
 * Defines the SQLite schema for the device and timing-task tables, which DeviceDao and
 * TimingTaskDao read and write by these exact column names.
 */
package com.belterix.dj.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belterix.dj.util.AppConfig;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static String deviceTable = "devicenametable"; //设备表
	public static String timingTaskTable = "tableNameTimingTask";//定时任务表

	public DatabaseHelper(Context context) {
		// Raising AppConfig.databaseVersion makes SQLite call onUpgrade instead of onCreate.
		super(context, AppConfig.databaseName, null, AppConfig.databaseVersion);
	}

	/**
	 * Runs only when the database file is first created; both statements use IF NOT EXISTS, so
	 * running them against existing tables changes nothing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// address has no unique constraint, so several rows may share one address; times are
		// stored as the strings the DAOs pass in.
		String deviceTableSql = "CREATE TABLE IF NOT EXISTS " + deviceTable
				+ "("
				+ "_id          INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "address         NVARCHAR(128),"
				+ "name         NVARCHAR(128),"
				+ "addtime         timestamp,"
				+ "updatetime   timestamp);";

		String timingTaskTableSql = "CREATE TABLE IF NOT EXISTS " + timingTaskTable
				+ "("
				+ "_id          INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "deviceaddress         NVARCHAR(128),"
				+ "starttime         NVARCHAR(128),"
				+ "endtime         NVARCHAR(128),"
				+ "repeatDay         NVARCHAR(128),"
				+ "addtime         timestamp,"
				+ "status         NVARCHAR(128),"
				+ "targetaction   NVARCHAR(128),"
				+ "up_x          INTEGER,"
				+ "up_y          INTEGER,"
				+ "down_k          INTEGER,"
				+ "updatetime   timestamp);";

		db.execSQL(deviceTableSql);
		db.execSQL(timingTaskTableSql);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db,
			int oldVersion, int newVersion) {

	}

}
