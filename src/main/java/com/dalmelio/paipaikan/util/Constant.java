/*
 * Holds app-wide constants as static fields: a server API key, share message text, search mode
 * names, app list categories, friend grouping keys, alarm types, home display modes, role
 * animation and expression resource names, search engine labels and letter type codes. Most fields
 * are final, but apikey and weiboContent are not, so any code can reassign them at run time and
 * every later reader sees the new value.
 */
package com.dalmelio.paipaikan.util;

public class Constant {
	//与服务器连接
	public static String apikey ="YOUR_API_KEY";
	
	//字典表中字段名
	public static final String MOBILE_TYPE_ANDROID = "android";
	public static String weiboContent = "我刚安装了免费的真人手机助理#云助理#,美女小云不但是我的语音助理;也能帮我扫描二维码,图像识别搜索比价等;还可以帮我找到共同兴趣的人和很多的精彩分享;官网下载:http://www.app-download.example,";
	
	//搜索方式
	public static final String SEARCH_WAY_KEYWORD = "keyword";
	/**
	 * Search modes are plain strings, so code must compare them with equals rather than ==.
	 */
	public static final String SEARCH_WAY_SPEECH = "speech";
	public static final String SEARCH_WAY_IMAGE = "image";
	public static final String SEARCH_WAY_CONDITION = "condition";
	
	//我的应用类别
	public static final int MYAPP_TYPE_RECOMMEND = 0;
	public static final int MYAPP_TYPE_USAGE = 1;
	public static final int MYAPP_TYPE_COLLECTION = 2;

	//我的好友分组类别，对应type字段类别
	public static final String TARGET_TYPE_SIM = "sim"; //按照通讯录手机分组
	public static final String TARGET_TYPE_USERNAME = "username"; //按照用户名首字母分组

	//普通闹钟提醒
	public static final int alarmType_general = 1;
	//条件类闹钟提醒,如地点提醒(定义为2)
	public static final int alarmType_remind = 2;

	//仿人类型（0:正常显示界面1:带对话框显示界面）
	public static final int HOME_NORMAL = 0;
	public static final int HOME_DIALOG = 1;
	
	//仿人动作资源
	public static final String rolebackRight = "backRight";
	public static final String rolereadylisten = "readylisten";
	public static final String rolelistened = "listened";
	public static final String rolelistenOk = "listenOk";
	public static final String rolelistenFail = "listenFail";
	public static final String rolespeek = "speek";
	public static final String rolewelcome = "welcome";
	public static final String rolenormal = "normal";
	public static final String roleThinking = "thinking";
	
	//表情动作资源
	public static final String roleEmThinking = "emThinking";
	public static final String roleKidSaiCry = "emcry";
	public static final String roleKidSaiQuestion = "emAngry";
	public static final String roleKidSaiHappiness = "emHappiness";
	
	//默认人物形象
	public static final String roleKidTom = "kidTom";
	/**
	 * Holds the same text as ConstantSkip.gameSai, so the two constants compare equal.
	 */
	public static final String roleGameSai = "gameSai";
	
	
	//搜索引擎
	public static final String[] searchEngine = {"百度", "谷歌", "搜狗"};
	
	/**
	 * Letter types 1 to 3 share integer values with the alarm types and app categories, so a
	 * stored number only has meaning together with the field it came from.
	 */
	public static final int letterTypePrivateLetter = 1;//私信
	
	public static final int letterTypeShare = 2;//分享邀请
	
	public static final int letterTypeGameSai = 3;//游戏赛消息
	


}
