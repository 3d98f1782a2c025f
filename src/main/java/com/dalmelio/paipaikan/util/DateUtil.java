/*
 * Formats and parses dates with a new SimpleDateFormat per call, so no formatter is shared between
 * calls or threads. Patterns use the default time zone, except in the duration case of
 * dateToOnlyTimeString.
 */
package com.dalmelio.paipaikan.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String TIME_PATTERN = "HH:mm:ss";

	public static String dateToString(Date date) {
		return dateToString(date, DEFAULT_PATTERN);
	}

	public static String dateToString(Date date, String pattern) {
		// A null date throws here; only dateToOnlyTimeString checks for null.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String dateToString2(Date date) {
		return dateToString(date, "yyyy-MM-dd");
	}

	public static String dateToHHmm(Date date) {
		return dateToString(date, "HH:mm");
	}

	public static String dateToMDHss(Date date) {
		return dateToString(date, "MM-dd HH:mm:ss");
	}

	/**
	 * A null date gives "" and an empty pattern means HH:mm:ss. A pattern without hours or days,
	 * such as "mm:ss", formats a duration counted from the epoch, so it is formatted in GMT.
	 */
	public static String dateToOnlyTimeString(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		if (TextUtils.isEmpty(pattern)) {
			pattern = TIME_PATTERN;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		if (!pattern.contains("H") && !pattern.contains("d")) {
			// Example: 95000 ms formatted as "mm:ss" gives "01:35" in GMT, but "31:35" in a zone
			// at GMT+5:30, because the minutes of the offset would be added.
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return format.format(date);
	}

	/**
	 * Parses the dateToString(Date) format. A string that does not parse gives the current time.
	 */
	public static Date stringToDate(String str) {
		return stringToDate(str, DEFAULT_PATTERN);
	}

	public static Date stringToDate(String str, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			// Callers therefore cannot tell a bad string from one that means the current time.
			return new Date();
		}
	}

	public static String getNowStr() {
		// Digits only and 14 long, so such strings sort in time order.
		return dateToString(new Date(), "yyyyMMddHHmmss");
	}

	/**
	 * Rounds to two decimals, e.g. 37.50000001 gives 37.5.
	 */
	public static double getValueOfDouble(double value) {
		// valueOf goes through the double's shortest decimal text, so 2.675 becomes 2.68 rather
		// than the 2.67 its binary value would give.
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
