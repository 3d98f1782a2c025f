/*
 * Creates and versions the app's single SQLite file through SQLiteOpenHelper. onCreate defines
 * eight tables: alarms, collections, chat messages, positions, profile, conversations, music and
 * cart. onUpgrade drops all eight and recreates them, so raising VERSION erases every stored row.
 * getInstant hands out one shared helper per process, built from the first Context passed in. The
 * framework runs onCreate or onUpgrade only when a readable or writable database is first opened.
 */
package com.dalmelio.paipaikan.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	//数据库名称
	public static final String DBNAME = "yunzhuli.db";
	
	/**
	 * Raising this value makes the framework call onUpgrade on existing installs, which wipes all
	 * data. A value lower than the installed one makes opening fail, because the default
	 * onDowngrade throws.
	 */
	private static final int VERSION = 17; //数据库版本
	/**
	 * Set on the first getInstant call and never cleared, so it lives for the whole process.
	 */
	private static DatabaseHelper databaseHelper = null;
	
	/**
	 * Private, so instances can only come from getInstant.
	 */
	private DatabaseHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//我的应用收藏表
		String collectSql = "create table if not exists collect(innerId Integer primary key autoincrement,"
				+ "appNum TEXT,detailNum Integer,appName TEXT,theme TEXT,time TEXT,json TEXT);";
		
		//对话消息表
		String messageSql = "create table if not exists message(innerId Integer primary key autoincrement," + 
				"searchWay TEXT,ask TEXT,answer TEXT,localPath TEXT,msgNum Integer,localMsgNum TEXT,resjson TEXT," +
				"updateFlag TEXT,status int,askTime TEXT,answerTime TEXT,responseStatus TEXT," +
				"reqJson TEXT,requestTimes int,target TEXT" +
				")";
		
		//闹钟表
		String alarmSql = "create table if not exists alarm(innerId Integer primary key autoincrement, "
				+ "target TEXT, date TEXT, time TEXT, ringPath TEXT, "
				+ "isShake Integer, repeatRing Integer, repeatWeek TEXT, "
				+ "remark TEXT, isAvailable Integer, serverInnerId Integer, " 
				+ "alarmType Integer, resultUrl TEXT, appNum TEXT, "
				+ "webSiteNum TEXT, keyWord TEXT, yideCondition TEXT"
				+ ")";
		
		//地理位置
		String positionsSql = "create table if not exists positions(innerId Integer primary key autoincrement, serverId Integer"
				+ ",appNum TEXT,mood TEXT,date TEXT,time TEXT,place TEXT,placeType TEXT,jd double,"
				+ "wd double,content TEXT, stayTime TEXT, filesJobj TEXT, friendsJobj TEXT, lastEditTime TEXT);";
		
		//我的形象信息
		String personInfoSql = "create table if not exists personInfo(innerId Integer primary key autoincrement,"
				+ "personImgPath TEXT,name TEXT,sex TEXT,autograph TEXT,integral TEXT,likeability TEXT);";
		
		//记录会话信息
		String msgsSql = "create table if not exists msgs(innerId Integer primary key autoincrement," 
				+ "target TEXT,nickName TEXT,msgTime TEXT," 
				+ "type Integer,msgContent TEXT,filePath TEXT," 
				+ "peerTarget TEXT,peerNickName TEXT,state Integer,skipStr TEXT, audioTime TEXT" 
				+ ");";
		
		//音乐信息
		String musicSql = "create table if not exists musics(innerId Integer primary key autoincrement,musicName TEXT,"
				+ "musicSinger TEXT,musicAlbum TEXT, musicImg TEXT, musicUrl TEXT" + 
				");";
		
		//购物车（CartDao）
		String cartSql = "create table if not exists cart(innerId Integer primary key autoincrement,"
				+ "productNum TEXT,isPurchase TEXT,goodsName TEXT,goodsPrice double,goodsCount Integer,imageUrl TEXT,"
				+ "description TEXT,descValue TEXT,webSiteNum TEXT,webSiteName TEXT,webSiteUrl TEXT);";
		
		// Order does not matter, because no table references another, and 'if not exists' makes
		// each statement harmless when its table is already there.
		db.execSQL(alarmSql);
		db.execSQL(collectSql);
		db.execSQL(messageSql);
		db.execSQL(positionsSql);
		db.execSQL(personInfoSql);
		db.execSQL(msgsSql);
		db.execSQL(musicSql);
		db.execSQL(cartSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// Every table is dropped whatever oldVer and newVer are, and then onCreate rebuilds them
		// empty. A new table must be added both here and in onCreate, or an existing copy keeps
		// its old schema across upgrades.
		db.execSQL("DROP TABLE IF EXISTS collect");
		db.execSQL("DROP TABLE IF EXISTS message");
		db.execSQL("DROP TABLE IF exists alarm");
		db.execSQL("DROP TABLE IF exists positions");
		db.execSQL("DROP TABLE IF exists personInfo");
		db.execSQL("DROP TABLE IF exists msgs");
		db.execSQL("DROP TABLE IF exists musics");
		db.execSQL("DROP TABLE IF exists cart");
		onCreate(db);
	}
	
	//使用单例模式
	public static DatabaseHelper getInstant(Context context) {
		// Only the first call's Context is used; later Contexts are ignored, and the helper keeps
		// that first one for the life of the process.
		if(databaseHelper == null) {
			databaseHelper = new DatabaseHelper(context);
		}
		
		return databaseHelper;
	}
	
}
