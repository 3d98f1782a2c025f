/*
 * Stores and reads chat messages in the msgs table of the database obtained from DatabaseHelper,
 * converting between JSONObject values and rows. Each method takes a database from the helper,
 * keeps it in the shared database field and closes it in finally, except the two delMsg overloads,
 * which leave it open. saveMsg first asks getMsgByItemId whether a row with the same target and
 * msgTime already exists, and saveMsgs feeds each array element through saveMsg. The read methods
 * return every value as a string except innerId, and getTopMsgs pages one conversation in both
 * directions and returns each page oldest-first.
 */
package com.dalmelio.paipaikan.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalmelio.paipaikan.util.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgsDao {
	private DatabaseHelper databaseHelper;
	/**
	 * Reassigned by each method that queries or writes, and closed by most of them when they
	 * finish, so a method must fetch its own database instead of relying on the one left here.
	 */
	private SQLiteDatabase database;

	public MsgsDao(Context context) {
		this.databaseHelper = DatabaseHelper.getInstant(context);
	}

	/**
	 * Returns the new row id from insert. It returns 0 for null input or a duplicate, and -1 if
	 * any JSON read or the insert throws; a missing peerTarget makes getString throw, so such a
	 * message yields -1.
	 */
	public long saveMsg(JSONObject msgJobj) {
		long res = 0L;

		if (msgJobj == null) {
			return res;
		}
		try {
			// 如果消息带有时间戳且已经存在，则不再保存
			String target = "";
			if (msgJobj.has("target")) {
				target = msgJobj.getString("target");
			}
			String msgTime = "";
			if (msgJobj.has("msgTime")) {
				msgTime = msgJobj.getString("msgTime");
			}
			// The duplicate check runs only when msgTime is non-empty. It must come before
			// getWritableDatabase because getMsgByItemId reassigns and closes the shared database
			// field. Example: two calls with target "a" and msgTime "100" store one row, and the
			// second call returns 0.
			if (!TextUtils.isEmpty(msgTime)
					&& getMsgByItemId(target, msgTime)) {
				return 0;
			}
			database = databaseHelper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("target", msgJobj.has("target") ? msgJobj.getString("target")
					: "");
			cv.put("nickName",
					msgJobj.has("nickName") ? msgJobj.getString("nickName")
							: "");
			cv.put("msgTime", msgTime);
			// type and state default to 1 when absent, while other missing fields are stored as
			// empty strings.
			cv.put("type", msgJobj.has("type") ? msgJobj.getInt("type") : 1);
			cv.put("msgContent",
					msgJobj.has("msgContent") ? msgJobj.getString("msgContent")
							: "");
			cv.put("filePath",
					msgJobj.has("filePath") ? msgJobj.getString("filePath")
							: "");
			cv.put("peerTarget", msgJobj.getString("peerTarget"));
			cv.put("peerNickName",
					msgJobj.has("peerNickName") ? msgJobj
							.getString("peerNickName") : "");
			cv.put("skipStr",
					msgJobj.has("skipStr") ? msgJobj.getString("skipStr") : "");
			cv.put("state", msgJobj.has("state") ? msgJobj.getInt("state") : 1);
			cv.put("audioTime",
					msgJobj.has("audioTime") ? msgJobj.getString("audioTime")
							: "");

			res = database.insert("msgs", null, cv);
		} catch (Exception e) {
			res = -1L;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}

		return res;
	}

	/**
	 * Returns the row with the largest innerId as a JSONObject, or null when the table is empty or
	 * the query fails; type and state are read back as strings.
	 */
	public JSONObject getLastMsgs() {
		JSONObject jobj = null;

		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();

			String sql = "select innerId,target,nickName,msgTime,type,msgContent,filePath,peerTarget,peerNickName,state,skipStr,audioTime\n";
			sql += "      from msgs";
			sql += " order by innerId desc";// 最后一条消息的标志是，innerId最大
			cursor = database.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				jobj = new JSONObject();
				jobj.put("innerId", cursor.getInt(0));
				jobj.put("target", cursor.getString(1));
				jobj.put("nickName", cursor.getString(2));
				jobj.put("msgTime", cursor.getString(3));
				jobj.put("type", cursor.getString(4));
				jobj.put("msgContent", cursor.getString(5));
				jobj.put("filePath", cursor.getString(6));
				jobj.put("peerTarget", cursor.getString(7));
				jobj.put("peerNickName", cursor.getString(8));
				jobj.put("state", cursor.getString(9));
				jobj.put("skipStr", cursor.getString(10));
				jobj.put("audioTime", cursor.getString(11));

				break;
				// 作用是：只取第一条。
			}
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

		return jobj;
	}

	/**
	 * True when at least one row matches both target and msgTime. A query failure is logged and
	 * reported as false, which lets saveMsg go ahead with the insert.
	 */
	public boolean getMsgByItemId(String target, String msgTime) {
		JSONObject jobj = null;

		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();

			String sql = "select  msgTime,type   ";
			sql += "   from msgs ";
			sql += " where target=? ";
			sql += " and msgTime=?";
			cursor = database.rawQuery(sql, new String[] {
					String.valueOf(target), String.valueOf(msgTime) });

			while (cursor != null && cursor.moveToNext()) {
				jobj = new JSONObject();

				break;
				// 作用是：只取第一条。
			}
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

		return jobj != null;
	}

	public JSONArray getTopMsgs(String target, String peerTarget, int pageIndex,
			int pageCount) {
		JSONArray jarr = null;

		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();

			String sql = "select innerId,target,nickName,msgTime,type,msgContent,filePath,peerTarget,peerNickName,state,skipStr,audioTime\n";
			// Matches the conversation in both directions by binding target and peerTarget twice,
			// the second time in swapped order.
			sql += "      from msgs where (target=? and peerTarget=?)"
					+ " or (target=? and peerTarget=?) order by msgTime desc";
			// The offset is (pageIndex - 1) * pageCount. With pageCount 20, pageIndex 1 gives
			// limit 0,20 and pageIndex 2 gives limit 20,20, which is the 21st to 40th newest
			// messages.
			sql += " limit " + (pageIndex - 1) * pageCount + "," + pageCount;
			cursor = database.rawQuery(sql, new String[] {
					String.valueOf(target), String.valueOf(peerTarget),
					String.valueOf(peerTarget), String.valueOf(target) });

			JSONObject jobj = null;
			while (cursor.moveToNext()) {
				if (jarr == null) {
					jarr = new JSONArray();
				}

				jobj = new JSONObject();
				jobj.put("innerId", cursor.getInt(0));
				jobj.put("target", cursor.getString(1));
				// The nickName columns are exposed here as userName and peerUserName, while
				// getLastMsgs keeps nickName and peerNickName.
				jobj.put("userName", cursor.getString(2));
				jobj.put("msgTime", cursor.getString(3));
				jobj.put("type", cursor.getString(4));
				jobj.put("msgContent", cursor.getString(5));
				jobj.put("filePath", cursor.getString(6));
				jobj.put("peerTarget", cursor.getString(7));
				jobj.put("peerUserName", cursor.getString(8));
				jobj.put("state", cursor.getString(9));
				jobj.put("skipStr", cursor.getString(10));
				jobj.put("audioTime", cursor.getString(11));

				jarr.put(jobj);
			}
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

		// 对消息进行倒排，因为从数据库CURSOR中取消息时，要做分页处理，所以先要逆排，再对整体进行正排
		if (jarr != null && jarr.length() > 0) {
			try {
				JSONArray jarr2 = new JSONArray();
				for (int i = jarr.length() - 1; i >= 0; i--) {
					jarr2.put(jarr.getJSONObject(i));
				}
				jarr = jarr2;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Null when no rows match or the query fails, and never an empty array.
		return jarr;
	}

	// 删除一条消息，在页面上，应该是对单条消息做这样的处理
	public boolean delMsg(int innerId) {
		boolean res = false;
		database = databaseHelper.getWritableDatabase();
		String sql = "delete from msgs where innerId=" + innerId;

		try {
			database.execSQL(sql);

			res = true;
		} catch (SQLException mye) {

		}

		return res;
	}

	/**
	 * Removes the whole conversation between the two targets in both directions, with the same
	 * result rule as the single-row delete.
	 */
	public boolean delMsg(String target, String peerTarget) {
		boolean res = false;
		database = databaseHelper.getWritableDatabase();
		String sql = "delete from msgs where (target=? and peerTarget=?)"
				+ " or (target=? and peerTarget=?)";

		try {
			database.execSQL(sql, new Object[] { String.valueOf(target),
					String.valueOf(peerTarget), String.valueOf(peerTarget),
					String.valueOf(target) });

			res = true;
		} catch (SQLException mye) {

		}

		return res;
	}

	/**
	 * Each element goes through saveMsg, so duplicates are skipped and each insert opens and
	 * closes its own database. An element that is not an object ends the loop, and the elements
	 * before it stay saved.
	 */
	public void saveMsgs(JSONArray msgJarr) {
		if (msgJarr == null || msgJarr.length() == 0) {
			return;
		}

		try {
			JSONObject msg = null;
			for (int i = 0; i < msgJarr.length(); i++) {
				msg = msgJarr.getJSONObject(i);

				saveMsg(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
