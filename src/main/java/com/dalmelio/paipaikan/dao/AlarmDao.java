/*
 * Stores and reads alarm reminders in the "alarm" table of the database supplied by
 * DatabaseHelper. Every method opens a database from the helper into the database field, runs one
 * insert, update, delete or query, and closes that database in its finally block, so no connection
 * stays open between calls. Reads filter by target, and optionally by alarmType, and map columns
 * by position into AlarmVO objects. Errors come back as return values (-1, false or null), except
 * in update, which lets exceptions reach the caller.
 */
package com.dalmelio.paipaikan.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmelio.paipaikan.util.DatabaseHelper;
import com.dalmelio.paipaikan.vo.AlarmVO;

import java.util.ArrayList;

/**
 * 数据库操作类。
 */
public class AlarmDao {
	/**
	 * Obtained once in the constructor; every method asks it for a fresh database.
	 */
	private DatabaseHelper databaseHelper;
	/**
	 * Holds only the database of the current call: each method reassigns it at the start and
	 * closes it in its finally block.
	 */
	private SQLiteDatabase database;

	/**
	 * @param context
	 *            Context对象。
	 */
	public AlarmDao(Context context) {
		databaseHelper = DatabaseHelper.getInstant(context);
	}

	/**
	 * 新增提醒。
	 * 
	 * @param vo
	 *            提醒对象。
	 * @return 成功：返回新增的内部Id，否则为-1。
	 */
	public long save(AlarmVO vo) {
		// Any failure while opening or inserting becomes -1, the same value insert itself returns
		// when the row cannot be added.
		try {
			database = databaseHelper.getWritableDatabase();
			// Keys are column names; innerId is not put, and insert returns the new row id.
			ContentValues cv = new ContentValues();
			cv.put("target", vo.target);
			cv.put("date", vo.date);
			cv.put("time", vo.time);
			cv.put("ringPath", vo.ringPath);
			cv.put("isShake", vo.isShake);
			cv.put("repeatRing", vo.repeatRing);
			cv.put("repeatWeek", vo.repeatWeek);
			cv.put("remark", vo.remark);
			cv.put("isAvailable", vo.isAvailable);
			cv.put("serverInnerId", vo.serverInnerId);
			cv.put("alarmType", vo.alarmType);
			cv.put("appNum", vo.appNum);
			cv.put("webSiteNum", vo.webSiteNum);
			cv.put("keyWord", vo.keyWord);
			cv.put("yideCondition", vo.yideCondition);
			cv.put("resultUrl", vo.resultUrl);

			return database.insert("alarm", null, cv);
		} catch (Exception ex) {
			return -1;
		} finally {
			// The return value is computed before this runs, so the new id is still returned after
			// the database is closed.
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	/**
	 * 更新提醒。
	 * 
	 * @param vo
	 *            提醒对象，按其内部Id更新日期、时间、铃声、震动、重复、备注和可用性。
	 */
	public void update(AlarmVO vo) {
		// Only these eight columns change; target, serverInnerId, alarmType and the search fields
		// keep their stored values.
		String sql = "update alarm set date=?,time=?,ringPath=?,isShake=?,repeatRing=?,repeatWeek=?,remark=?,isAvailable=? where innerId=?";
		// There is no catch here, so an SQL error reaches the caller after the finally block
		// closes the database.
		try {
			database = databaseHelper.getWritableDatabase();
			database.execSQL(sql, new Object[] { vo.date, vo.time,
					vo.ringPath, vo.isShake, vo.repeatRing, vo.repeatWeek,
					vo.remark, vo.isAvailable, vo.innerId });
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	/**
	 * 更新提醒的可用性。
	 * 
	 * @param innerId
	 *            本地数据库内部Id。
	 * @param isAvailable
	 *            可用性为是=1，可用性为否=0。
	 * @return 成功返回true,失败反回false。
	 */
	public boolean updateAvailable(int innerId, int isAvailable) {
		try {
			database = databaseHelper.getWritableDatabase();
			String sql = "update alarm set isAvailable=? where innerId=?";
			// Arguments are bound in placeholder order: updateAvailable(12, 1) binds 1 to
			// isAvailable and 12 to innerId, which enables alarm 12.
			database.execSQL(sql,
					new Object[] { Integer.valueOf(isAvailable),
							Integer.valueOf(innerId) });
			// True means the statement ran, not that a row matched; an unknown innerId also
			// returns true.
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	/**
	 * @param innerId
	 *            闹钟内部编号，用于删除对应的数据。
	 * @return 成功返回true，否则返回false。
	 */
	public boolean delete(int innerId) {
		try {
			database = databaseHelper.getWritableDatabase();
			String sql = "delete from alarm where innerId=?";
			database.execSQL(sql, new Object[] { Integer.valueOf(innerId) });
		} catch (Exception ex) {
			return false;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		// Reached only when execSQL did not throw, so deleting an id that does not exist still
		// returns true.
		return true;
	}

	/**
	 * @param target
	 *            查询指定的闹钟。
	 * @return Arraylist<AlarmVO>对象，包含所有排单提醒闹钟列表。
	 */
	public ArrayList<AlarmVO> findAllAlarm(String target) {
		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();
			ArrayList<AlarmVO> paipaiAlarmlist = new ArrayList<AlarmVO>();
			// The column order here fixes the cursor indexes read below, from innerId at 0 to
			// target at 16; adding a column means changing both.
			String sql = "select innerId,date,time,ringPath,isShake,repeatRing,repeatWeek,remark,isAvailable,serverInnerId,alarmType,appNum,webSiteNum,keyWord,yideCondition,resultUrl,target from alarm where target=?";
			// String.valueOf turns a null target into the text "null", so the query then matches
			// rows whose target is that text.
			cursor = database.rawQuery(sql, new String[] { String.valueOf(target) });
			while (cursor.moveToNext()) {
				AlarmVO vo = new AlarmVO();
				vo.innerId = cursor.getInt(0);
				vo.date = cursor.getString(1);
				vo.time = cursor.getString(2);
				vo.ringPath = cursor.getString(3);
				vo.isShake = cursor.getInt(4);
				vo.repeatRing = cursor.getInt(5);
				vo.repeatWeek = cursor.getString(6);
				vo.remark = cursor.getString(7);
				vo.isAvailable = cursor.getInt(8);
				vo.serverInnerId = cursor.getInt(9);
				vo.alarmType = cursor.getInt(10);
				vo.appNum = cursor.getString(11);
				vo.webSiteNum = cursor.getString(12);
				vo.keyWord = cursor.getString(13);
				vo.yideCondition = cursor.getString(14);
				vo.resultUrl = cursor.getString(15);
				vo.target = cursor.getString(16);

				paipaiAlarmlist.add(vo);
			}
			// An empty list means no matching rows, while null from the catch means the query
			// failed; callers have to tell the two apart.
			return paipaiAlarmlist;
		} catch (Exception ex) {
			return null;
		} finally {
			// The cursor is closed before the database that produced it.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
	/**
	 * 根据提醒类型查询提醒
	 * 
	 * @param target
	 *            查询指定的闹钟，不需要管拍拍还是易迪
	 * @param alarmType
	 *            根据闹钟类型查询得到对应提醒属性
	 * @return Arraylist<AlarmVO>对象，包含所有排单提醒闹钟列表
	 */
	public ArrayList<AlarmVO> findAlarmByType(String target,int alarmType) {
		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();
			ArrayList<AlarmVO> paipaiAlarmlist = new ArrayList<AlarmVO>();
			// alarmType is an int, so it is concatenated as a number while target is still bound
			// as a parameter; alarmType 2 with target "x" runs "where alarmType=2 and target=?"
			// bound to "x".
			String sql = "select innerId,date,time,ringPath,isShake,repeatRing,repeatWeek,remark,isAvailable,serverInnerId,alarmType,appNum,webSiteNum,keyWord,yideCondition,resultUrl,target from alarm where alarmType="
					+ alarmType + " and target=?";
			cursor = database.rawQuery(sql, new String[] { String.valueOf(target) });
			while (cursor.moveToNext()) {
				AlarmVO vo = new AlarmVO();
				vo.innerId = cursor.getInt(0);
				vo.date = cursor.getString(1);
				vo.time = cursor.getString(2);
				vo.ringPath = cursor.getString(3);
				vo.isShake = cursor.getInt(4);
				vo.repeatRing = cursor.getInt(5);
				vo.repeatWeek = cursor.getString(6);
				vo.remark = cursor.getString(7);
				vo.isAvailable = cursor.getInt(8);
				vo.serverInnerId = cursor.getInt(9);
				vo.alarmType = cursor.getInt(10);
				vo.appNum = cursor.getString(11);
				vo.webSiteNum = cursor.getString(12);
				vo.keyWord = cursor.getString(13);
				vo.yideCondition = cursor.getString(14);
				vo.resultUrl = cursor.getString(15);
				vo.target = cursor.getString(16);
				paipaiAlarmlist.add(vo);
			}
			return paipaiAlarmlist;
		} catch (Exception ex) {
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
	 * 获取闹钟对应服务器最大id
	 * 
	 * @return int 闹钟对应服务器编号，无数据返回0，出错返回-1
	 */
	public int getServerLastInnerId(){
		// This is opened before the try, so a failure to open propagates instead of returning -1.
		database = databaseHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			// An aggregate without GROUP BY yields exactly one row even on an empty table, so the
			// final return 0 is reached only if moveToNext finds no row.
			String sql = "select max(serverInnerId) from alarm";
			cursor = database.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} catch (Exception ex) {
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		return 0;
	}
	
}
