/*
 * Creates, the first time the database file is opened, a local SQLite database with one user
 * table: an autoincrement ID plus text columns for credentials, login date, token and two extra
 * fields, at schema version 1.
 */
package com.teldaria.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CusSqliteProvider extends SQLiteOpenHelper {
	Context appContext = null;

	public CusSqliteProvider(Context context) {
		super(context, "LocalData.db", null, 1);
		appContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets the statement run without error when the table is already present.
		String sqlUpdate = "CREATE TABLE IF NOT EXISTS "
				+ "user (" + "ID integer primary key autoincrement , "
				+ "username varchar(255) , " + "password varchar(255) , "
				+ "loginDate varchar(255), " + "token varchar(255), "
				+ "extras1 varchar(255), " + "extras2 varchar(255) " + ")";
		db.execSQL(sqlUpdate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
