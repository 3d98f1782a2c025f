/*
 * Defines string keys that select a navigation target. Each constant's value equals its own field
 * name, so a received key can be matched with equals against these fields. All fields are public
 * static final Strings with no behavior, and the trailing comments name the screen or action each
 * key selects.
 */
package com.dalmelio.paipaikan.util;

public class ConstantSkip {
	//跳转判断词
	public static final String utilCondition = "utilCondition";//助理条件
	public static final String utilSharelist = "utilSharelist";//助理分享列表
	public static final String utilGenlist = "utilGenlist"; //助理一般提醒列表
	public static final String utilPinlist = "utilPinlist";//助理拼词结果列表
	public static final String utilDoulist = "utilDoulist";//助理斗兽棋提醒列表
	
	public static final String gwxdDetail = "gwxdDetail";//购物详情
	public static final String userInfoDetail = "userInfoDetail";//个人详情
	public static final String userMoreFrends = "userMoreFrends";//更多好友推荐
	public static final String userChat = "userChat";//好友聊天
	public static final String userShareDetail = "userShareDetail";//分享详情
	public static final String userAddShare = "userAddShare";//分享添加
	/**
	 * Same text as Constant.roleGameSai, so an equals check cannot tell the two apart.
	 */
	public static final String gameSai = "gameSai";//游戏赛查看
	public static final String gameTuo = "gameTuo";//游戏拖配查看
	public static final String userGetLink = "userGetLink";//用户获取我的链接
	public static final String mobileLink = "mobileLink";//通过链接获取好友信息
	public static final String userGetSina = "userGetSina";//用户获取新浪好友
	
	public static final String mobileTel = "mobileTel";//手机通讯录获取
	public static final String toolRecord = "toolRecord";//语音搜索
	public static final String toolMusic = "toolMusic";//音乐搜索
	public static final String toolMovie = "toolMovie";//影视搜索
	public static final String toolWeb = "toolWeb";//网页搜索
	public static final String toolWap = "toolWap";//WAP搜索
	/**
	 * toolMap selects image recognition and toolCamera selects photo recognition. The key text
	 * must stay as it is, because matching is by exact string.
	 */
	public static final String toolMap = "toolMap";//图像识别
	public static final String toolCamera = "toolCamera";//拍照识别
	
	public static final String mobileReg = "mobileReg";//用户注册
	public static final String mobileApp = "mobileApp";
	public static final String mobileRoles = "mobileRoles";//用户注册（人物形象）
	public static final String mobileAboutUs = "mobileAboutUs";//关于我们
	public static final String mobileHomeSetting = "mobileHomeSetting";//设置（联系人数、搜索引擎）
	public static final String mobileMsg = "mobileMsg";//新浪内信
	public static final String mobileMyAll = "mobileMyAll";//我的全部（个人资料、我的分享、查看互动）
	public static final String mobileMyCount = "mobileMyCount";//查看我的成就
	public static final String mobileMySetting = "mobileMySetting";//我的设置（个人资料、提醒音量、皮肤、备份、还原）
	public static final String mobileClock = "mobileClock";//定时闹钟
	public static final String mobileClocks = "mobileClocks";//闹钟列表
	
	public static final String gamePlay = "gamePlay";//游戏赛玩法说明
	/**
	 * excute and alert both belong to adding a reminder: one picks the jump-to-execute path, the
	 * other the plain alert.
	 */
	public static final String excute = "excute";//新增提醒（执行跳转）
	public static final String alert = "alert";//新增提醒（提醒）
}
