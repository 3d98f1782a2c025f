/*
 * Maps app feature names to the code strings used as appNum values throughout the app. ComUtil
 * checks CXHBMAPINFO to pick an icon and SYSS_WYSS to build search URLs. The tables marked not to
 * be modified hold values that other code matches by exact, case-sensitive string equality, so
 * changing one breaks every such match.
 */
package com.dalmelio.paipaikan.util;

//应用对应的编号Class
public class Constant_appnum {
	//用户资料
	public static final String pubUserInfo = "pubUserInfo";
	//我的形象
	public static final String pubImage = "pubImage";
	//设置选项
	public static final String pubSetting = "pubsetting";
	//【推荐应用映射表，不要修改】
	public static final String CYMS_CGCX = "cymscgrestaurant"; //餐馆查询
	/**
	 * Some codes differ only by a suffix, such as the restaurant and restaurant-menu codes, so
	 * whole-string comparison is needed; a prefix or contains check would confuse them.
	 */
	public static final String CYMS_CDBJ = "cymscgrestaurantmenu"; //菜单比价
	public static final String CYMS_CPCX = "cymscpcook"; //菜品查询
	public static final String GWXD_SPSS = "gwxdspstoregoods"; //商品比价
	public static final String GWXD_TGSS = "gwxdtgteemgoods"; //团购查询
	public static final String CXHB_JDYD = "cxhbwineshopinfo"; //酒店预订
	public static final String CXHB_LYJD = "cxhbattractions"; //旅游景点
	public static final String CXHB_LCSK = "cxhbtrain"; //列车时刻
	public static final String CXHB_ZDXX = "cxhbstation"; //站点信息
	public static final String CXHB_LXCX = "cxhbbussubway"; //路线查询
	public static final String CXHB_FJHB = "cxhbplaneflight"; //飞机航班
	public static final String YSYL_MUSIC= "ysylrwmusic"; //音乐网站
	public static final String YSYL_DYDS =  "ysyldymovie"; //电影电视
	public static final String YSYL_XWZX = "ysylxwnews"; //新闻资讯
	public static final String YSYL_YXCX = "ysylyxinfo"; //游戏查询
	public static final String YSYL_YLMX = "ysylrwpeople"; //影视明星
	public static final String SHZS_YHWD = "shzsyhbankgate"; //银行网点
	public static final String SHZS_ATM = "shzsyhatm"; //ATM网点
	public static final String SHZS_WEATHER = "shzsweather"; //天气预报
	public static final String SHZS_FCCX_ZPFCX = "shzsfcrenthouse"; //住房出租
	public static final String SHZS_FCCX_ESFCX= "shzsfcsecondhouse"; //住房出售
	public static final String SHZS_XNHQ = "shzsxnfarmproduce"; //既农户主
	public static final String SHZS_CPDJ = "shzscplottery"; //彩票单机
	public static final String SWBL_MPSB = "swblmpInfo"; //名品识别
	/**
	 * ComUtil.getUrl builds a URL only for this code; every other code yields an empty string.
	 */
	public static final String SYSS_WYSS = "ppkpubweb"; //网页搜索
	/**
	 * ComUtil.getAppIconResId returns the app icon only for this code.
	 */
	public static final String CXHBMAPINFO="pubMapInfo";//地图描点

	//Gps位置 
	public static final  String pubTmxx="pubTmxx";
	//闹钟提醒 
	public static final  String pubClockAlarm="pubClockAlarm";
	
	
	//随身卡券【fjyhq】地点-优惠券应用编号
	public static final String FJYHQ = "pkkpubgpsdiscount";
	
	//【用户应用映射表，不要修改】
	public static final String USER_HYZJ = "userfooter"; //附近好友
	public static final String USER_HYQQ = "userrequest"; //好友信息请求
	public static final String USER_YDGC = "userydgc"; //通过帕帕凯登录过程
	public static final String USER_YDHD = "userydhd"; //通过帕帕凯登录好友
	/**
	 * This code and FJYHQ are separate values even though both relate to location, so one cannot
	 * stand for the other.
	 */
	public static final String FJKK = "pubgpsinfo"; //记录最后一次地理位置

	
}
