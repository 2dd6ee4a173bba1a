/*
 * Opens the SQLite database named by DB_NAME at version 9 and creates five tables from
 * DbContract's CREATE TABLE IF NOT EXISTS statements. SQLiteOpenHelper calls onCreate when the
 * file is new, onUpgrade when the stored version is lower than 9 and onDowngrade when it is
 * higher.
 */
package com.jaltato.huodicar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltato.huodicar.log.LogUtils;

/**
 * @item DatabaseHelper 创建数据表
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DBHelper";
	// 数据库名称
	private static final String DB_NAME = "uniste_car_808.db";

	

	// 数据库版本
	private static final int DB_VERSION = 9;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * 创建表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtils.i(TAG, "----onCreate-----");

		//用户登录信息表
		db.execSQL(DbContract.UserMessageColumns.CREATE_TABLE_SQL);
		//子用户设备信息表
		db.execSQL(DbContract.UserSubMessageColumns.CREATE_TABLE_SQL);
		//设备信息表
		db.execSQL(DbContract.DeviceMessageColumns.CREATE_TABLE_SQL);
		//导航信息表
		db.execSQL(DbContract.NaviMessageColumns.CREATE_TABLE_SQL);
		//车辆信息表
		db.execSQL(DbContract.CarMessageColumns.CREATE_TABLE_SQL);

	}

	

	

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.i(TAG, "----onDowngrade-----");
                
        // Drops four of the five tables. device_message is not dropped, and because onCreate uses
        // IF NOT EXISTS it keeps its rows and schema while the other four are rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.NaviMessageColumns.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.UserMessageColumns.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.CarMessageColumns.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.UserSubMessageColumns.TABLE_NAME);
        
        
        onCreate(db);		  
    }
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only logs, so an upgrade leaves the existing tables and their schema unchanged.
		LogUtils.i(TAG, "----onUpgrade-----");

	}
}
