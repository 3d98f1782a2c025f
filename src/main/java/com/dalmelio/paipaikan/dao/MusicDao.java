/*
 * Reads and inserts rows of the musics table through the database obtained from DatabaseHelper,
 * mapping each row to a JSONObject whose keys match the column names. Both methods store the
 * database in the shared field and close it in finally.
 */
package com.dalmelio.paipaikan.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmelio.paipaikan.util.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicDao {
	private DatabaseHelper databaseHelper;
	private SQLiteDatabase database;

	public MusicDao(Context context) {
		this.databaseHelper = DatabaseHelper.getInstant(context);
	}
	
	/**
	 * Returns all songs with the newest innerId first. An empty table gives an empty array, while
	 * any failure gives null, so callers can tell the two cases apart.
	 */
	public JSONArray getAllMusics() {
		JSONArray resJarr = null;
		
	     Cursor cursor = null;
	     try {
	       database = databaseHelper.getReadableDatabase();
	       
	       // Created before the query so that a table with no rows still yields an array rather
	       // than null.
	       resJarr = new JSONArray();
	       
	       String sql = "select innerId,musicName,musicSinger,musicAlbum,musicImg,musicUrl";
	              sql += "      from musics order by innerId desc";
	       cursor = database.rawQuery(sql, null);
	       
	       JSONObject music = null;
	       while(cursor.moveToNext()) {
	    	  music = new JSONObject();
	    	  
	    	  music.put("innerId", cursor.getInt(0));
	    	  music.put("musicName", cursor.getString(1));
	    	  music.put("musicSinger", cursor.getString(2));
	    	  music.put("musicAlbum", cursor.getString(3));
	    	  music.put("musicImg", cursor.getString(4));
	    	  music.put("musicUrl", cursor.getString(5));
	    	  
	    	  resJarr.put(music);
	       }
	     } catch (Exception e) {
	       resJarr = null;
	     } finally {
	       if(cursor != null && !cursor.isClosed())
	         cursor.close();
	       if(database != null && database.isOpen())
	         database.close();
	     }

	     return resJarr;
	}
	
	/**
	 * Missing fields are stored as empty strings. Returns the new row id, 0 for null input and -1
	 * when a JSON read or the insert throws.
	 */
	public long saveMusic(JSONObject musicJobj) {
		long res = 0l;
		
		if(musicJobj == null) {
			return res;
		}
		
		try {
			database = databaseHelper.getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put("musicName", musicJobj.has("musicName") ? musicJobj.getString("musicName") : "");
			cv.put("musicSinger", musicJobj.has("musicSinger") ? musicJobj.getString("musicSinger") : "");
			cv.put("musicAlbum", musicJobj.has("musicAlbum") ? musicJobj.getString("musicAlbum") : "");
			cv.put("musicImg", musicJobj.has("musicImg") ? musicJobj.getString("musicImg") : "");
			cv.put("musicUrl", musicJobj.has("musicUrl") ? musicJobj.getString("musicUrl") : "");
			
			res = database.insert("musics", null, cv);
		} catch(Exception e) {
			res =-1l;
		} finally {
			if(database != null && database.isOpen()) {
				database.close();
			}
		}
		
		return res;
	}
}
