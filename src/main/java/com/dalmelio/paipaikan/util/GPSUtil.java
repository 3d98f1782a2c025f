/*
 * Maps longitude (jd) and latitude (wd) onto a grid of 0.01-degree cells anchored at a fixed
 * corner, builds SQL WHERE fragments for area searches on jd/wd columns, and computes great-circle
 * distances. getXY and getJdAndWd convert between coordinates and integer cell indices,
 * getAppNumByGPS turns those indices into a gps_x_y key, and getBloacks counts the cells across
 * the bounded area. All inputs besides the arguments are static constants, so every result depends
 * only on its arguments.
 */
package com.dalmelio.paipaikan.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GPSUtil {
	/**
	 * This is the equatorial radius in km, used only by getDistance; getDistatce uses its own
	 * value of 6371.
	 */
	private static final double EARTH_RADIUS = 6378.137;
	/**
	 * The grid origin is start_jd, start_wd. x grows eastward from start_jd and y grows southward
	 * from start_wd, because start_wd is the larger, northern latitude.
	 */
	private static final double start_jd = 62.990127;
	private static final double end_jd = 121.174075;
	private static final double start_wd = 50.108425;
	private static final double end_wd = 15.569315;
	private static final double ONE_JD = 0.01;// 经度
	private static final double ONE_WD = 0.01;// 纬度

	public static double getOneJd() {
		return ONE_JD;
	}

	public static double getOneWd() {
		return ONE_WD;
	}

	/**
	 * 根据经纬度，生成关键字 app专用
	 * 
	 * @param jd
	 * @param wd
	 * @return
	 */
	public static String getAppNumByGPS(double jd, double wd) {
		Integer[] xys = GPSUtil.getXY(jd, wd);
		// For example, jd 121.0 and wd 31.0 give cells 5801 and 1911, so the key is gps_5801_1911.
		String str = "gps_" + xys[0] + "_" + xys[1];
		return str;
	}

	/**
	 * 得到地球上对应关键字
	 * 
	 * @param jd
	 *            经度
	 * @param wd
	 *            纬度
	 * @return
	 */
	public static Integer[] getXY(Double jd, Double wd) {
		Integer[] xys = new Integer[2];
		double x = (jd - start_jd) / ONE_JD;
		double y = (start_wd - wd) / ONE_WD;
		// The "#" pattern rounds to the nearest integer with half-even ties. For example, x =
		// (121.0 - 62.990127) / 0.01 = 5800.9873 becomes 5801, and y = (50.108425 - 31.0) / 0.01 =
		// 1910.8425 becomes 1911. Points west or north of the origin give negative indices.
		DecimalFormat df = new DecimalFormat("#");
		xys[0] = Integer.parseInt(df.format(x).toString());
		xys[1] = Integer.parseInt(df.format(y).toString());
		return xys;
	}

	/**
	 * 根据关键字得到经纬度
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public static Double[] getJdAndWd(int x, int y) {
		Double[] jdwds = new Double[2];
		// Locale.US forces a dot as the decimal separator so parseDouble succeeds under any device
		// locale. The result is the cell's grid point rather than the original coordinate, so x
		// 5801 gives 121.000127.
		DecimalFormat df = new DecimalFormat("#.000000", DecimalFormatSymbols.getInstance(Locale.US));
		jdwds[0] = Double.parseDouble(df.format(ONE_JD * x + start_jd));
		jdwds[1] = Double.parseDouble(df.format(start_wd - ONE_WD * y));
		return jdwds;
	}

	/**
	 * 得到地它的板块数 总板块数
	 * 
	 * @return
	 */
	public static Integer[] getBloacks() {
		Integer[] blocks = new Integer[2];
		double badJd = Math.abs(start_jd - end_jd);
		double badWd = Math.abs(start_wd - end_wd);
		double jdBloack = badJd / ONE_JD;
		double wdBloack = badWd / ONE_WD;
		// Truncating and then adding one counts grid lines including both ends. The
		// 58.183948-degree longitude span gives 5818 + 1 = 5819 columns, and the 34.53911-degree
		// latitude span gives 3453 + 1 = 3454 rows.
		blocks[0] = (int) jdBloack + 1;
		blocks[1] = (int) wdBloack + 1;
		return blocks;
	}

	/**
	 * 这种搜索方式，搜索范围不均匀
	 * 
	 * @param jd
	 * @param wd
	 * @param dist
	 */
	public static String getDistSql(Double jd, Double wd, Double dist) {
		// get_distance is a database-side function. Latitude is passed before longitude, the point
		// is matched against the wd and jd columns, and rows with a non-positive jd are excluded.
		String sqlwhere = "get_distance(" + wd + " ," + jd + " ,wd ,jd)<" + dist + " and jd>0 ";
		return sqlwhere;
	}

	public static final double dist = 1;

	/**
	 * 公里数取整数
	 * 
	 * @param jd
	 * @param wd
	 * @param dist
	 * @return
	 */
	public static String getDistRectSql(Double jd, Double wd, Double dist) {
		// Because GPSUtil.dist is 1, Nunit equals the requested dist, and each unit widens the box
		// by 0.01 degree. For example, dist 3 gives jd ± 0.03 and wd ± 0.03, with strict bounds on
		// every side.
		Double Nunit = dist / GPSUtil.dist;
		Double jdmin = jd - ONE_JD * Nunit;
		Double jdmax = jd + ONE_JD * Nunit;
		Double wdmin = wd - ONE_WD * Nunit;
		Double wdmax = wd + ONE_WD * Nunit;
		String sqlwhere = "jd >" + jdmin + " and jd<" + jdmax + " and wd >" + wdmin + " and wd<" + wdmax;
		return sqlwhere;
	}

	/**
	 * 一个矩形
	 * 
	 * @param jd
	 * @param wd
	 * @return
	 */
	public static String getRectSql(Double jd, Double wd) {
		// The box is a fixed one-cell margin on each side: a point at jd 121.0 gives roughly
		// 120.99 < jd < 121.01, with the same ± 0.01 on wd.
		Double jdmin = jd - ONE_JD;
		Double jdmax = jd + ONE_JD;
		Double wdmin = wd - ONE_WD;
		Double wdmax = wd + ONE_WD;
		String sqlwhere = "jd >" + jdmin + " and jd<" + jdmax + " and wd >" + wdmin + " and wd<" + wdmax;
		return sqlwhere;
	}

	/**
	 * 获取两个地点的距离
	 * 
	 * @param lat1
	 * @param lat2
	 * @param lon1
	 * @param lon2
	 * @return
	 */
	public static double getDistatce(double lat1, double lat2, double lon1, double lon2) {
		final double R = 6371; // 单位km
		// This is the haversine formula with a mean radius of 6371 km. Note that the argument
		// order is lat1, lat2, lon1, lon2, and that the result is not rounded.
		double dLat = (lat2 - lat1) * Math.PI / 180;
		double dLon = (lon2 - lon1) * Math.PI / 180;
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos((lat1) * Math.PI / 180) * Math.cos((lat2) * Math.PI / 180) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = R * c;
		return distance;
	}

	/**
	 * 把角度转换成弧度
	 * 
	 * @param d
	 * @return
	 */
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * 地点只关心wd为X轴
	 * 
	 * @param wd1
	 * @param jd1
	 * @param wd2
	 * @param jd2
	 * @return
	 */
	public static double getDistance(double wd1, double jd1, double wd2, double jd2) {
		double radLat1 = rad(wd1);
		double radLat2 = rad(wd2);
		double a = radLat1 - radLat2;
		double b = rad(jd1) - rad(jd2);
		// This is the same haversine form written with asin. The central angle times 6378.137
		// gives km, and the rounding then keeps four decimals, so 1.23456789 becomes 1.2346.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}
}
