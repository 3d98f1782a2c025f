/*
 * Persists chat messages in the "message" table, grouped by target and addressed locally by
 * localMsgNum. Inserts return the new row id, reads map "select *" columns by position into
 * MessageVO, and updates, status changes and deletes find rows by localMsgNum. Every method that
 * opens the database into the shared field ends by calling closeDBCursor, which closes the cursor,
 * if any, and then that database. Failures are printed and turned into 0, null or a silent return.
 */
package com.dalmelio.paipaikan.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalmelio.paipaikan.util.DatabaseHelper;
import com.dalmelio.paipaikan.vo.MessageVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 信息操作。
 */
public class MessageDao {
	private DatabaseHelper databaseHelper;
	private SQLiteDatabase database;
	private Context mContext;
	
	public MessageDao(Context context) {
		mContext = context;
		databaseHelper = DatabaseHelper.getInstant(context);
	}
	
	/**
	 * 遍历聊天信息，目前不写入数据库。
	 * 
	 * @param jarr
	 *            聊天信息
	 * @return 始终为0
	 */
	public int addMessage(JSONArray jarr) {
		// Each element is read and discarded; an element that is not an object only prints a stack
		// trace, and the loop goes on.
		for (int i = 0; i < jarr.length(); i++) {
			try {
				jarr.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * 将聊天信息插入本地数据库。
	 * 
	 * @param vo
	 *            聊天信息
	 * @return 本地数据库内部ID
	 * 
	 */
	public int addMessageToDB(MessageVO vo) {
		// A null message is rejected before any database is opened and returns 0, like a failed
		// insert.
		if (vo == null) {
			return 0;
		}
		Cursor curse = null;

		try {
			String sql = "insert into message(searchWay,ask,answer,localPath,msgNum,localMsgNum,resjson,updateFlag,status,askTime,answerTime,responseStatus,reqJson,requestTimes,target) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			database = databaseHelper.getWritableDatabase();
			Object[] params = new Object[] { vo.getSearchWay(), vo.getAsk(),
					vo.getAnswer(), vo.getLocalPath(), vo.getMsgNum(),
					vo.getLocalMsgNum(), vo.getResJson(), vo.getUpdatedFlag(),
					vo.getStatus(), vo.getAskTime(), vo.getAnswerTime(),
					vo.getResponseStatus(), vo.getReqJson(),
					vo.getRequestTimes(), vo.getTarget() };
			database.execSQL(sql, params);

			// last_insert_rowid() gives the rowid of the last insert on this same connection, so
			// it must run before the database is closed; the "from message" clause repeats that
			// value once per row, and only the first row is read.
			sql = "select last_insert_rowid() from message";
			curse = database.rawQuery(sql, null);
			if (curse.moveToNext()) {
				return curse.getInt(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeDBCursor(curse);
		}
		return 0;
	}
	
	/**
	 * 获取本地数据库的聊天信息
	 * 
	 * @return 聊天信息>>ArrayList 
	 */
	public ArrayList<MessageVO> getMessageList(String target) {
		String sql = null;
		Cursor curse = null;
		try {
			ArrayList<MessageVO> data = new ArrayList<MessageVO>();
			// Positions from select * are used below, so the constructor depends on the table's
			// column order; index 14 is skipped and index 15 becomes the last argument.
			sql = "select * from message where target=?";
			database = databaseHelper.getWritableDatabase();
			curse = database.rawQuery(sql, new String[] { String.valueOf(target) });
			while (curse.moveToNext()) {
				MessageVO vo = new MessageVO(curse.getInt(0),
						curse.getString(1), curse.getString(2),
						curse.getString(3), curse.getString(4),
						curse.getString(5), curse.getString(6),
						curse.getString(7), curse.getString(8),
						curse.getInt(9), curse.getString(10),
						curse.getString(11), curse.getString(12),
						curse.getString(13), curse.getString(15));
				data.add(vo);
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBCursor(curse);
		}
		// Null means the read failed, while no matching rows gives an empty list.
		return null;
	}
	
	/**
	 * Loads chat history newest first in batches. With lastInnerid 0 it starts from the newest
	 * message; otherwise it returns only messages with innerid below lastInnerid. Passing the
	 * smallest innerid of the previous batch, for example 250, yields the next older messages,
	 * starting at 249 or below.
	 */
	public ArrayList<MessageVO> getMessageList(String target,int pageIndex,int pageCount,int lastInnerid) {
		String sql = null;
		Cursor curse = null;
		try {
			ArrayList<MessageVO> data = new ArrayList<MessageVO>();

			if (lastInnerid == 0) {
				sql = "select * from message where target=?" + " order by innerid desc ";
			} else {
				sql = "select * from message where target=? and " + "innerid<"	+ lastInnerid + " order by innerid desc  ";
			}
			
			// The batch is fixed here at 100 rows from offset 0.
			sql+=" limit 0, 100";

			database = databaseHelper.getWritableDatabase();
			curse = database.rawQuery(sql, new String[] { String.valueOf(target) });
			while (curse.moveToNext()) {
				MessageVO vo = new MessageVO(curse.getInt(0),
						curse.getString(1), curse.getString(2),
						curse.getString(3), curse.getString(4),
						curse.getString(5), curse.getString(6),
						curse.getString(7), curse.getString(8),
						curse.getInt(9), curse.getString(10),
						curse.getString(11), curse.getString(12),
						curse.getString(13), curse.getString(15));
				data.add(vo);
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBCursor(curse);
		}
		return null;
	}
	
	/**
	 * 根据本地信息编号更新聊天信息
	 * 
	 * @param vo
	 *            更新的聊天信息
	 * 
	 */
	public void updateMessage(MessageVO vo) {
		if (vo == null) {
			// With nothing to write, this only closes the database held in the field if it is
			// still open.
			closeDBCursor(null);
			return;
		}
		try {
			database = databaseHelper.getWritableDatabase();
			// Rows are matched by localMsgNum, so every row sharing that number is updated;
			// searchWay, localPath, reqJson, askTime, updateFlag and target keep their stored
			// values.
			String sql = "update message set ask=?,answer=?,resjson=?,answerTime=?,responseStatus=?, msgNum=?,status=?,requestTimes=?  where localMsgNum=?";
			Object[] params = new Object[] { vo.getAsk(), vo.getAnswer(),
					vo.getResJson(), vo.getAnswerTime(),
					vo.getResponseStatus(), vo.getMsgNum(), vo.getStatus(),
					vo.getRequestTimes(), vo.getLocalMsgNum() };
			database.execSQL(sql, params);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeDBCursor(null);
		}
	}
	
	/**
	 * 根据本地信息编号更新聊天信息的状态
	 * 
	 * @param vo
	 *            更新的聊天信息
	 * 
	 */
	public void updateStatusessage(MessageVO vo) {
		if (vo == null) {
			closeDBCursor(null);
			return;
		}
		try {
			database = databaseHelper.getWritableDatabase();
			// Changes only status, for each row with this localMsgNum.
			String sql = "update  message set status=?  where localMsgNum=?";
			Object[] params = new Object[] { vo.getStatus(),
					vo.getLocalMsgNum() };
			database.execSQL(sql, params);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeDBCursor(null);
		}
	}
	
	/**
	 * 根据编号删除聊天信息
	 * 
	 * @param localMsgNum
	 *            本地信息编号
	 * 
	 */
	public void deleteMessage(String localMsgNum) {
		// A null or empty number returns before the database is opened, so nothing is deleted.
		if (TextUtils.isEmpty(localMsgNum)) {
			return;
		}
		try {
			String sql = "delete from message where localMsgNum=?";

			database = databaseHelper.getWritableDatabase();
			Object[] params = new Object[] { localMsgNum };
			database.execSQL(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeDBCursor(null);
		}
	}
	
	/**
	 * 删除所有的聊天记录，除了localMsgNum为-1的记录
	 */
	public void deleteAll() {
		// Rows whose localMsgNum is NULL are also kept, since a != comparison with NULL is never
		// true in SQL.
		String localMsgNum = "-1";
		try {
			String sql = "delete from message where localMsgNum!=?";

			database = databaseHelper.getWritableDatabase();
			Object[] params = new Object[] { localMsgNum };
			database.execSQL(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeDBCursor(null);
		}
	}
	
	/**
	 * Shared cleanup closes the given cursor first, if it is open, and then the database in the
	 * field, because the cursor reads from that database.
	 */
	private void closeDBCursor(Cursor curse){
		if (curse != null && !curse.isClosed()) {
			curse.close();
		}
		if (database != null && database.isOpen()) {
			database.close();
		}
	}
}
