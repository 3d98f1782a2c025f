/*
 * Groups stateless static helpers that other app code calls independently: copying a JSON array
 * minus one element, screen-unit conversion, decimal formatting, MD5 hex digests, compact UUIDs,
 * great-circle distance, remote geocoding, search URL building, arrow toggling and coloring, and
 * network and SIM checks through Android system services. There are no fields, so no call order is
 * required; getUUID(int) reuses getUUID(), and getUrl and getAppIconResId compare their argument
 * with codes from Constant_appnum. Several methods catch exceptions, print the stack trace and
 * return null, false or a partly built value instead of throwing.
 */
package com.dalmelio.paipaikan.util;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.dalmelio.paipaikan.page.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

//工具类
public class ComUtil {
	/**
	 * Builds a new array holding every element except the one at index, in the same order, without
	 * touching the input. A null input gives null, and an index past the end returns the input
	 * array itself. A negative index copies every element into a new array. Example: length 3 and
	 * index 1 copy elements 0 and 2.
	 */
	public static JSONArray removeJarrIndex(JSONArray jorgain, int index) {
		if(jorgain == null)
			return null;
		else if(jorgain.length()-1 < index)
			return jorgain;
		
		int length = jorgain.length();
		JSONArray jarr = new JSONArray();
		for(int i = 0; i < length; i++) {
			if(i != index) {
				try {
					// getJSONObject needs each element to be a JSONObject; any other element is
					// reported and dropped, so the result can lose more than one entry.
					jarr.put(jorgain.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jarr;
	}
	
	/**
	 * 某操作提示时，获取图片路径
	 * @param context
	 * @param cacheFile
	 * @return
	 */
	public static String getRemindImgPath(Context context, int cacheFile) {
		// The cacheFile string resource is appended directly after the storage root, so any path
		// separator must come from the resource text; the millisecond timestamp gives a new file
		// name on each call, and no directory is created here.
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() 
				+ context.getString(cacheFile) + "/" + System.currentTimeMillis() + ".png"; 
		return filePath;
	}
	
	/**
	 * Only the map-info code has an icon; any other code, including null, yields 0.
	 */
	public static int getAppIconResId(String appNum) {
		if(Constant_appnum.CXHBMAPINFO.equals(appNum))
			return R.drawable.icon;
		
		return 0;
	}
	
	
	/**
	 * 判断当前网络是否可用
	 * @param context
	 * @return
	 */
	public static boolean netWorkStatus(Context context)
	{
		   boolean netSataus = false;
		   
		   ConnectivityManager cwjManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		   
		   // getActiveNetworkInfo returns null when no network is active, and then the default
		   // false is returned.
		   if (cwjManager.getActiveNetworkInfo() != null)
		   {
		        netSataus = cwjManager.getActiveNetworkInfo().isAvailable();
		   }
		   
		   return netSataus;
	}
	
	/**
	 * dip转换px
	 * @param context
	 * @param dip
	 * @return
	 */
	public static int convertDip2Px(Context context, int dip){
		float scale = context.getResources().getDisplayMetrics().density;
		// The int cast truncates toward zero, so adding plus or minus 0.5 rounds half away from
		// zero. With density 1.5, dip 3 gives 4.5 + 0.5 = 5.0, so 5; dip -3 gives -4.5 - 0.5, so
		// -5.
		return (int) (dip * scale + 0.5f * (dip >= 0 ? 1 : -1));
	}
	
	
	/**
	 * px转换dip
	 * @param context
	 * @param px
	 * @return
	 */
	public static int convertPx2Dip(Context context, int px){
		 float scale = context.getResources().getDisplayMetrics().density;
         // Same rounding in the other direction: with density 2.0, px 5 gives 2.5 + 0.5 = 3.0, so
         // 3.
         return (int) (px / scale + 0.5f * (px >= 0 ? 1 : -1));
	}
	
	/**
	 * 保留2位小数点
	 * @param data double数据
	 * @return
	 */
	public static String decimals(double data) {
		// '#0.00' keeps at least one integer digit and exactly two decimals, so 0.5 becomes 0.50.
		// DecimalFormat rounds HALF_EVEN by default and takes the decimal separator from the
		// default locale.
		DecimalFormat decimalFormat = new DecimalFormat("#0.00");
		return decimalFormat.format(data);
	}
	
	/**
	 * 保留digit位小数点
	 * @param data double数据
	 * @param digit 保留小数位
	 * @return String
	 */
	public static String decimals(double data, int digit) {
		DecimalFormat decimalFormat;
		// Appends one '0' per digit, so digit 3 gives '#0.000'. A digit of 0 or less falls back to
		// '#0', which formats 2.6 as 3.
		if(digit >= 1) {
			StringBuffer stringBuffer = new StringBuffer("#0.");
			for( ;digit > 0;digit--)
				stringBuffer.append("0");
			decimalFormat = new DecimalFormat(stringBuffer.toString());
		} else {
			decimalFormat = new DecimalFormat("#0");
		}
		
		return decimalFormat.format(data);
	}
	
	/**
	 * 通过google服务获取经纬度
	 * @param addr
	 * @return
	 */
	public static String[] getCoordinate(String addr)   
	{   
		// Geocodes by a blocking HTTP request and reads only the first line of the CSV reply, so
		// it must not run on the Android main thread. A line such as '200,8,31.2,121.4' yields
		// {"31.2", "121.4"}; anything else leaves the result null.
		String address = null;  
		String[] latLng = null; 
	    try { 
	            // UTF-8 is always supported in Java, so this catch is not expected to run.
	            address = URLEncoder.encode(addr, "UTF-8"); 
	    }
	    catch (UnsupportedEncodingException e1) { 
	            e1.printStackTrace(); 
	    }
	    
	    String output = "csv";  
	    String key = "abc"; 
	    String url = "http://maps.google.com/maps/geo?q=" + address  
	                    + "&output=" + output + "&key=" + key;  
	    URL myURL = null;  
	    URLConnection httpsConn;  
	      
	    try {  
	            myURL = new URL(url);  
	    } catch (MalformedURLException e) {  
	             e.printStackTrace();  
	    }  
	      
	    try {  
	            httpsConn = myURL.openConnection();  
	            if (httpsConn != null) {  
	                    InputStreamReader insr = new InputStreamReader(  
	                            httpsConn.getInputStream(), "UTF-8");  
	                    BufferedReader br = new BufferedReader(insr);  
	                    String data = br.readLine();  
	                    if (data != null) {  
	                            String[] retList = data.split(",");  
	                            // The reply needs at least four comma-separated fields, and the
	                            // first must be exactly "200"; fields 2 and 3 become the two
	                            // returned strings.
	                            if (retList.length > 3 && "200".equals(retList[0])) {  
	                                    latLng = new String[2];
	                                    latLng[0] = retList[2];
	                                    latLng[1] = retList[3];
	                            }  
	                    }  
	                    insr.close();  
	            }  
	    } catch (IOException e) {  
	            e.printStackTrace();  
	    }  
	    return latLng;
	} 
	
	/**
	 * 通过经纬度求距离
	 * @param wd1 
	 * @param jd1 
	 * @param wd2 
	 * @param jd2 
	 * @return 单位公里
	 */
	public static double getDistatce(double wd1, double jd1, double wd2, double jd2)
	{
	    // Haversine formula on a sphere of radius 6371 km, with the wd arguments as latitudes and
	    // the jd arguments as longitudes in degrees, converted by PI/180. Example: (0,0) to (0,1)
	    // gives a ≈ 7.6e-5, c ≈ 0.017453 and a result of about 111.19 km.
	    double R = 6371; // km
	    double dLat = (wd2-wd1)*Math.PI/180;
	    double dLon= (jd2 - jd1)*Math.PI/180;
	    double sinLatSq = Math.sin(dLat/2)*Math.sin(dLat/2);
	    double havSinLatLon = Math.cos(wd1*Math.PI/180)*Math.cos(wd2*Math.PI/180)*Math.sin(dLon/2)*Math.sin(dLon/2);
	    double a = sinLatSq+havSinLatLon;
	    // The atan2 form of 2·asin(√a) stays numerically stable when a is near 0 or 1.
	    double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double d = R * c;
	    return d;
	}
	
	/**
	 * 获取查询的url
	 * @param appNum
	 * @param keywordStr
	 * @param condition
	 * @param webSiteNum
	 * @return
	 */
	public static String getUrl(String appNum, String keywordStr, String condition, String webSiteNum) {
		// Any appNum other than the web-search code returns an empty string. For that code,
		// webSiteNum picks the site, and an unknown or null site code falls back to the first
		// site's URL. keywordStr is concatenated as given, so callers must URL-encode it.
		String url = null;
		try {
			url = "";
			if(Constant_appnum.SYSS_WYSS.equals(appNum)) {
				if(Constant_appnum.SYSS_WYSS.equals(appNum)) {
					if("baidu".equals(webSiteNum)) {//百度
						url = "http://m.baidu.com/s?word=" + keywordStr;
					} else if("google".equals(webSiteNum)) {//谷歌
						url = "http://www.google.com.hk/m?q=" + keywordStr;
					} else if("soso".equals(webSiteNum)) {//搜搜
						url = "http://wap.soso.com/s.q?key=" + keywordStr;
					} else if("bing".equals(webSiteNum)) {//Bing
						url = "http://wap.bing.com/?Q=" + keywordStr + "&a=results";
					} else if("sogou".equals(webSiteNum)) {//搜狗
						url = "http://wap.sogou.com/web/searchList.jsp?keyword=" + keywordStr;
					} else if("easou".equals(webSiteNum)) {//宜搜
						url = "http://i.easou.com/s.m?q=" + keywordStr + "&a=results";
					} else if("yicha".equals(webSiteNum)) {
						url = "http://up.yicha.cn/psearch/waprootjsp/ucfpc2.jsp?&keyword=" + keywordStr + "&alltype=0";
					} else {//默认读取百度
						url = "http://m.baidu.com/s?word=" + keywordStr;
					}
				}
				if(TextUtils.isEmpty(url)) {//默认读取百度
					url = "http://m.baidu.com/s?word=" + keywordStr;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return url;
	}
	
	/**
	 * Removes the four hyphens from the 36-character random UUID by joining the five hex groups,
	 * which gives 32 lowercase hex characters.
	 */
	public static String getUUID() {
		String str = UUID.randomUUID().toString();
		return str.substring(0, 8) + str.substring(9, 13) + str.substring(14, 18) + str.substring(19, 23) + str.substring(24);
	}
	
	/**
	 * 批量生成UUID
	 * @param number
	 * @return
	 */
	public static String[] getUUID(int number) {
		// A count below 1 returns null rather than an empty array; each entry is drawn
		// independently.
		if(number >=1) {
			String[] ss = new String[number];
			for(int i = 0; i < number; i++) {
				ss[i] = getUUID();
			}
			return ss;
		} else
			return null;
	}

	//MD5摘要，空串时直接返回默认值
	public static String getMD5(String _str) {
		// Null or empty input returns a fixed literal rather than a 32-character digest.
		if(TextUtils.isEmpty(_str))
			return "12345678910";
		// getBytes() uses the default charset, so the digest of non-ASCII text depends on that
		// charset.
		byte[] b = _str.getBytes();
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(b);
			byte tmp[] = md.digest(); // MD5 的计算结果是一个 128 位的长整数，
			// 用字节表示就是 16 个字节
			char chars[] = new char[32]; // 每个字节用 16 进制表示的话，使用两个字符， 所以表示成 16
			// 进制需要 32 个字符
			int k = 0; // 表示转换结果中对应的字符位置
			for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节
				// 转换成 16 进制字符的转换
				byte byte0 = tmp[i]; // 取第 i 个字节
				// The byte is sign-extended to int before >>>, and & 0xf keeps only the high
				// nibble. Byte 0xAB (-85) gives 'a' here and 'b' on the next line.
				chars[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换

				chars[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
			}
			return new String(chars); // 换后的结果转换为字符串
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	//判断及改变 “↑”“↓”符号
	public static String changeStr(String str)
	{
		// If any up arrow is present, only the up arrows are flipped, so a string holding both
		// kinds never has its down arrows changed. Null input throws NullPointerException.
		if(str.contains("↑")){
			str=str.replace("↑", "↓");
		}else{
			str=str.replace("↓", "↑");
		}
		return str;
	}
	
	public static SpannableStringBuilder setTextViewColor(String str)
	{
		SpannableStringBuilder style = new SpannableStringBuilder(str);
		if(str.contains("↑")||str.contains("↓")){
			// Colors only the final character red whenever either arrow appears anywhere: 'Price
			// 12↑' colors the arrow, while '↑12' colors the '2'.
			style.setSpan(new ForegroundColorSpan(Color.RED), str.length()-1, str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		}
		return style;
	}
	
	public static boolean isCanUseSim(Context context) 
	{ 
	    boolean isCanUse = false;
	    try {
	    	TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
	    	// Only SIM_STATE_READY counts as usable. Absent, locked or unknown states give false,
	    	// and so does any exception from the service lookup.
	    	isCanUse = TelephonyManager.SIM_STATE_READY == mgr.getSimState(); 
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return isCanUse; 
	} 

}
