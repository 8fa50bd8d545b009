/*
 * Wraps a Context so that database files go on external storage under an auto/db folder when
 * storage is mounted, and in the app's normal database directory otherwise. getDatabasePath picks
 * the location and prepares the file. Both openOrCreateDatabase overloads open whatever file
 * getDatabasePath returns, so a SQLiteOpenHelper built with this context uses that location.
 */
package com.teldaria.sqlite;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class DatabaseContext extends ContextWrapper {

	public DatabaseContext(Context base) {
		super(base);
	}

	@Override
	public File getDatabasePath(String name) {
		File result = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			String dbDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/auto/db";// 数据库所在目录
			String dbPath = dbDir + "/" + name;// 数据库路径
			// 判断目录是否存在，不存在则创建该目录
			File dirFile = new File(dbDir);
			if (!dirFile.exists())
				dirFile.mkdirs();

			// 数据库文件是否创建成功
			boolean isFileCreateSuccess = false;
			// 判断文件是否存在，不存在则创建该文件
			File dbFile = new File(dbPath);
			// An existing file counts as success. A failed or throwing createNewFile leaves result
			// null, so the fallback below runs.
			if (!dbFile.exists())
				try {
					isFileCreateSuccess = dbFile.createNewFile();// 创建文件
				} catch (IOException e) {
					e.printStackTrace();
				}
			else
				isFileCreateSuccess = true;
			// 返回数据库文件对象
			if (isFileCreateSuccess)
				result = dbFile;
		}
		// 外部存储不可用或文件创建失败时，使用应用自己的数据库目录
		if (result == null) {
			result = super.getDatabasePath(name);
			// The parent folder is created so that the fallback file can be opened even before the
			// app's database directory exists.
			result.getParentFile().mkdirs();
		}
		return result;
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	}

}
