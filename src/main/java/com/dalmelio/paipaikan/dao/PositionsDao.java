/*
 * Reads and writes rows of the SQLite table "positions", turning each row into a PositionVO or a
 * JSONObject and back. Every method except update2 gets a database from the shared DatabaseHelper,
 * runs one statement, and closes the cursor and database in its finally block, so no connection
 * stays open between calls. Failures are caught and turned into return values: queries give null,
 * inserts give -1, updates give -1, deletes give false. update2 replaces a row by calling
 * deleteById and then save2 in that order.
 */
package com.dalmelio.paipaikan.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmelio.paipaikan.util.DatabaseHelper;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.vo.PositionVO;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositionsDao {
	/**
	 * Reassigned at the start of every method and closed in that method's finally block, so it
	 * holds no open connection between calls; concurrent calls on one instance overwrite it.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper databaseHelper;// 数据库操作类

	/**
	 * Only fetches the helper through getInstant; no database is opened until a query or write
	 * method runs.
	 */
	public PositionsDao(Context context) {
		this.databaseHelper = DatabaseHelper.getInstant(context);
	}

	/**
	 * Returns every row, newest first, sorted by the date and then the time columns descending. An
	 * empty table gives an empty list, while any exception gives null, so callers must tell the
	 * two apart.
	 */
	public ArrayList<PositionVO> findAllPositions() {
		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();
			ArrayList<PositionVO> resultList = new ArrayList<PositionVO>();
			// The getters below read columns by position, so index 0 is innerId and index 13 is
			// serverId in this select order; adding or reordering a column here means shifting
			// every index in the loop.
			String querySql = "select innerId,date,time,place, placeType,jd,wd,content,stayTime,filesJobj,lastEditTime,appNum,friendsJobj,serverId from positions order by date desc,time desc";
			cursor = database.rawQuery(querySql, null);
			while (cursor.moveToNext()) {
				PositionVO result = new PositionVO();
				result.innerId = cursor.getInt(0);// 内部id
				result.date = cursor.getString(1);
				result.time = cursor.getString(2);
				result.place = cursor.getString(3);// 地点
				result.placeType = cursor.getString(4);// 地点类别
				result.jd = cursor.getDouble(5);// 经度
				result.wd = cursor.getDouble(6);// 纬度
				result.content = cursor.getString(7);// 事件内容
				result.stayTime = cursor.getInt(8);// 停留时间
				result.filesJobj = cursor.getString(9);
				result.lastEditTime = cursor.getString(10);
				result.appNum = cursor.getString(11);
				result.friendsJobj = cursor.getString(12);
				result.serverId = cursor.getInt(13);// 服务器ID
				resultList.add(result);
			}
			return resultList;
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
	/**
	 * Runs the same query and ordering as findAllPositions but builds a JSONArray of JSONObjects.
	 * A JSONException from put is caught like any other exception and makes the whole result null.
	 */
	public JSONArray findAllPositionsJarr() {
		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();
			JSONArray resultList = new JSONArray();
			String querySql = "select innerId,date,time,place, placeType,jd,wd,content,stayTime,filesJobj,lastEditTime,appNum,friendsJobj,serverId from positions order by date desc,time desc";
			cursor = database.rawQuery(querySql, null);
			while (cursor.moveToNext()) {
				JSONObject result = new JSONObject();
				result.put("innerId",cursor.getInt(0));// 内部id
				result.put("date",cursor.getString(1));
				result.put("time",cursor.getString(2));
				result.put("place",cursor.getString(3));// 地点
				result.put("placeType",cursor.getString(4));// 地点类别
				result.put("jd",cursor.getDouble(5));// 经度
				result.put("wd",cursor.getDouble(6));// 纬度
				result.put("content",cursor.getString(7));// 事件内容
				result.put("stayTime",cursor.getInt(8));// 停留时间
				// The files column goes under the key "filesStr", unlike the PositionVO field
				// filesJobj, so readers of this JSON must use that key.
				result.put("filesStr",cursor.getString(9));
				result.put("lastEditTime",cursor.getString(10));
				result.put("appNum",cursor.getString(11));
				result.put("friendsJobj",cursor.getString(12));
				result.put("serverId",cursor.getInt(13));// 服务器ID
				resultList.put(result);
			}
			return resultList;
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
	/**
	 * Returns the rows whose date text equals the argument, latest time first, or an empty list
	 * when none match. String.valueOf on a null date yields the text "null", so a null argument
	 * only matches rows stored with that literal date.
	 */
	public ArrayList<PositionVO> findPositionsByDate(String date) {
		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();
			ArrayList<PositionVO> resultList = new ArrayList<PositionVO>();
			String querySql = "select innerId,date,time,place, placeType,jd,wd,content,stayTime,filesJobj,lastEditTime,appNum,friendsJobj,serverId from positions where date=? order by time desc";
			cursor = database.rawQuery(querySql, new String[] { String.valueOf(date) });
			while (cursor.moveToNext()) {
				PositionVO result = new PositionVO();
				result.innerId = cursor.getInt(0);// 内部id
				result.date = cursor.getString(1);
				result.time = cursor.getString(2);
				result.place = cursor.getString(3);// 地点
				result.placeType = cursor.getString(4);// 地点类别
				result.jd = cursor.getDouble(5);// 经度
				result.wd = cursor.getDouble(6);// 纬度
				result.content = cursor.getString(7);// 事件内容
				result.stayTime = cursor.getInt(8);// 停留时间
				result.filesJobj = cursor.getString(9);
				result.lastEditTime = cursor.getString(10);
				result.appNum = cursor.getString(11);
				result.friendsJobj = cursor.getString(12);
				result.serverId = cursor.getInt(13);// 服务器ID
				resultList.add(result);
			}
			return resultList;
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	/**
	 * Collects one date string per distinct date through GROUP BY; only column 1 is read, so the
	 * other selected columns have no effect on the result. No ORDER BY is given, so callers that
	 * need sorted dates must sort them.
	 */
	public ArrayList<String> findSaveDates() {
		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();
			ArrayList<String> resultList = new ArrayList<String>();
			String querySql = "select innerId,date,time,place, placeType,jd,wd,content,stayTime,filesJobj,lastEditTime from positions group by date";
			cursor = database.rawQuery(querySql, null);
			while (cursor.moveToNext()) {
				resultList.add(cursor.getString(1));
			}
			return resultList;
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
	/**
	 * Returns the row with the given innerId, or null both when no row matches and when an
	 * exception occurs. Only the first matching row is read.
	 */
	public PositionVO findPositionById(int innerId) {
		Cursor cursor = null;
		PositionVO result = null;
		try {
			database = databaseHelper.getReadableDatabase();
			// innerId is an int, so concatenating it puts only a number into the SQL text.
			String querySql = "select innerId,date,time,place, placeType,jd,wd,content,stayTime,filesJobj,lastEditTime,appNum,friendsJobj,serverId from positions where innerId="+innerId;
			cursor = database.rawQuery(querySql, null);
			if (cursor.moveToNext()) {
				result = new PositionVO();
				result.innerId = cursor.getInt(0);// 内部id
				result.date = cursor.getString(1);
				result.time = cursor.getString(2);
				result.place = cursor.getString(3);// 地点
				result.placeType = cursor.getString(4);// 地点类别
				result.jd = cursor.getDouble(5);// 经度
				result.wd = cursor.getDouble(6);// 纬度
				result.content = cursor.getString(7);// 事件内容
				result.stayTime = cursor.getInt(8);// 停留时间
				result.filesJobj = cursor.getString(9);
				result.lastEditTime = cursor.getString(10);
				result.appNum = cursor.getString(11);
				result.friendsJobj = cursor.getString(12);
				result.serverId = cursor.getInt(13);// 服务器ID
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		return result;
	}
	
	/**
	 * Uses the same query as findPositionsByDate but keeps only the first row. That row has the
	 * greatest time string for the date, or the result is null when the date has no rows.
	 */
	public PositionVO findLastPositionInDate(String querydate) {
		Cursor cursor = null;
		PositionVO result = null;
		try {
			database = databaseHelper.getReadableDatabase();
			String querySql = "select innerId,date,time,place, placeType,jd,wd,content,stayTime,filesJobj,lastEditTime,appNum,friendsJobj,serverId from positions where date=? order by time desc";
			cursor = database.rawQuery(querySql, new String[] { String.valueOf(querydate) });
			if (cursor.moveToNext()) {
				result = new PositionVO();
				result.innerId = cursor.getInt(0);// 内部id
				result.date = cursor.getString(1);
				result.time = cursor.getString(2);
				result.place = cursor.getString(3);// 地点
				result.placeType = cursor.getString(4);// 地点类别
				result.jd = cursor.getDouble(5);// 经度
				result.wd = cursor.getDouble(6);// 纬度
				result.content = cursor.getString(7);// 事件内容
				result.stayTime = cursor.getInt(8);// 停留时间
				result.filesJobj = cursor.getString(9);
				result.lastEditTime = cursor.getString(10);
				result.appNum = cursor.getString(11);
				result.friendsJobj = cursor.getString(12);
				result.serverId = cursor.getInt(13);// 服务器ID
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		return result;
	}

	/**
	 * Inserts a new row and returns the row id from insert, or -1 when insert reports failure or
	 * an exception is thrown. innerId and serverId are not written, so their values come from the
	 * table definition.
	 */
	public long save(PositionVO p) {
		try {
			database = databaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// 没有 innerId
			values.put("appNum", p.appNum);
			values.put("date", p.date);
			values.put("time", p.time);
			values.put("place", p.place);
			values.put("placeType", p.placeType);
			values.put("jd", p.jd);
			values.put("wd", p.wd);
			values.put("content", p.content);
			values.put("stayTime", p.stayTime);
			values.put("filesJobj", p.filesJobj);
			values.put("lastEditTime", p.lastEditTime);
			values.put("friendsJobj", p.friendsJobj);
			return database.insert("positions", null, values);
		} catch (Exception e) {
			return -1;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
	/**
	 * Differs from save only in writing p.innerId, so a row removed by update2 comes back under
	 * the same id. serverId is still not written, so the reinserted row does not keep the serverId
	 * stored before the delete.
	 */
	private long save2(PositionVO p) {
		try {
			database = databaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("innerId", p.innerId);
			values.put("appNum", p.appNum);
			values.put("date", p.date);
			values.put("time", p.time);
			values.put("place", p.place);
			values.put("placeType", p.placeType);
			values.put("jd", p.jd);
			values.put("wd", p.wd);
			values.put("content", p.content);
			values.put("stayTime", p.stayTime);
			values.put("filesJobj", p.filesJobj);
			values.put("lastEditTime", p.lastEditTime);
			values.put("friendsJobj", p.friendsJobj);
			return database.insert("positions", null, values);
		} catch (Exception e) {
			return -1;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
	
	/**
	 * Changes only placeType, content, stayTime and lastEditTime of the row with p.innerId.
	 * lastEditTime is set to the current time through DateUtil, not to p.lastEditTime.
	 */
	public int update(PositionVO p) {
		String sql = "update positions set placeType=?,content=?,stayTime=?,lastEditTime=? where innerId=?";
		try {
			database = databaseHelper.getWritableDatabase();
			database.execSQL(sql, new Object[] { p.placeType,p.content, p.stayTime,
					DateUtil.dateToString(new Date()) ,p.innerId });
			// execSQL returns no row count, so 1 means the statement ran, even when no row has
			// that innerId.
			return 1;
		} catch (Exception e) {
			return -1;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
	/**
	 * Stores the given serverId on one row. It returns 1 whenever the statement runs, including
	 * when no row has that innerId, and -1 on an exception.
	 */
	public int updateServerid(int innerId,int serverId) {
		String sql = "update positions set serverId=? where innerId=?";
		try {
			database = databaseHelper.getWritableDatabase();
			database.execSQL(sql, new Object[] {serverId,innerId });
			return 1;
		} catch (Exception e) {
			return -1;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
	public int update2(PositionVO p) {
		// The row is replaced by a delete followed by an insert with the same innerId. Each step
		// opens and closes its own database with no shared transaction. The return value is -1
		// if either the delete or the insert fails.
		if (deleteById(p.innerId) == false) {
			return -1;
		} else {
			// Runs only after the delete succeeded, so if this insert fails the original row is
			// already gone and is not restored.
			if (save2(p) == -1) {
				return -1;
			}
			return 1;
		}
	}

	/**
	 * Removes every row whose date text equals the argument. It returns true even when nothing
	 * matched and false only on an exception.
	 */
	public boolean delete(String date) {
		try {
			database = databaseHelper.getWritableDatabase();
			String sql = "delete from positions where date=?";
			database.execSQL(sql, new Object[] { date });
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		
	}
	
	/**
	 * Removes the row with this innerId. It returns true even when no such row exists, so update2
	 * goes on to insert in that case.
	 */
	public boolean deleteById(int innerId) {
		try {
			database = databaseHelper.getWritableDatabase();
			String sql = "delete from positions where innerId=?";
			database.execSQL(sql, new Object[] {innerId });
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		
	}
}
