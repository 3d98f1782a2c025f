/*
 * Checks for and adds rows in the collect table through the DatabaseHelper instance shared by the
 * app. Each method opens a database from the helper, runs one query or insert, and closes what it
 * opened in finally. Exceptions are printed and turned into a false result.
 */
package com.dalmelio.paipaikan.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmelio.paipaikan.util.DatabaseHelper;
import com.dalmelio.paipaikan.vo.CollectVO;

/**
 * 收藏数据处理
 */
public class CollectDao {
	private DatabaseHelper databaseHelper;
	/**
	 * Set at the start of each call and closed at its end, so it holds an open handle only while a
	 * method runs.
	 */
	private SQLiteDatabase database;

	public CollectDao(Context context) {
		this.databaseHelper = DatabaseHelper.getInstant(context);
	}

	/**
	 * True when a row with this appNum and detailNum is stored. A failed query gives false.
	 */
	public boolean isExistCollect(String appNum, String detailNum) {
		boolean exist = false;
		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();
			String sql = "select innerId from collect where appNum=? and detailNum=?";
			cursor = database.rawQuery(sql, new String[] { appNum, detailNum });
			// True if at least one row matches; more than one matching row still gives true.
			exist = cursor.moveToNext();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		return exist;
	}

	/**
	 * Inserts one row; innerId is left to the table. Returns false when the insert fails.
	 */
	public boolean saveCollect(CollectVO collect) {
		long res = -1l;
		try {
			database = databaseHelper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("appNum", collect.getAppNum());
			cv.put("detailNum", collect.getDetailNum());
			cv.put("appName", collect.getAppName());
			cv.put("theme", collect.getTheme());
			cv.put("time", collect.getTime());
			cv.put("json", collect.getJson());

			res = database.insert("collect", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		// insert returns -1 when the row is not written, and res keeps its initial -1 when an
		// exception comes before the insert.
		return res != -1l;
	}
}
