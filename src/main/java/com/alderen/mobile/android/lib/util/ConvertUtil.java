package com.alderen.mobile.android.lib.util;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversions between strings, numbers and dates, and day/time distances to now.
 */
public class ConvertUtil {
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String SHORT_DATE_FORMAT = "yyyy/M/dd";
	private static final String SHORT_TIME_FORMAT = "HH:mm";
	/** URL 中保留不编码的字符 */
	private static final String URL_ALLOWED_CHARS = ":/?#[]@$&+,;=%";

	/**
	 * Integer value of the text (blanks trimmed); 0 if it is null or not a number.
	 */
	public static int strToInt(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Double value of the text (blanks trimmed); 0 if it is null or not a number.
	 */
	public static double strToDoubleValue(String str) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss"; null if the text does not match.
	 */
	public static Date stringToDate(String str) {
		try {
			return new SimpleDateFormat(DATE_TIME_FORMAT).parse(str);
		} catch (Exception e) {
			return null;
		}
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Now as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getCurrentTimeFormate() {
		return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date());
	}

	/**
	 * Short date, e.g. "2016/3/08".
	 */
	public static String getSystemShortDateFormat(long timeInMillis) {
		return new SimpleDateFormat(SHORT_DATE_FORMAT).format(new Date(timeInMillis));
	}

	/**
	 * Short time, e.g. "09:05".
	 */
	public static String getSystemShortTimeFormat(long timeInMillis) {
		return new SimpleDateFormat(SHORT_TIME_FORMAT).format(new Date(timeInMillis));
	}

	/**
	 * Calendar days from the first date to the second: 0 same day, 1 when the second is the next
	 * day, -1 when it is the day before.
	 */
	public static int compareDate(long firstTime, long secondTime) {
		long first = startOfDay(firstTime);
		long second = startOfDay(secondTime);
		// round: a day across a daylight-saving change is 23 or 25 hours long
		return (int) Math.round((second - first) / (double) (24 * 60 * 60 * 1000));
	}

	/**
	 * Calendar days from today to the date: 0 today, -1 yesterday, 1 tomorrow.
	 */
	public static int compareWithCurDate(long timeInMillis) {
		return compareDate(System.currentTimeMillis(), timeInMillis);
	}

	/**
	 * Whole minutes from now to the time; negative for a past time.
	 */
	public static long compareWithCurTime(long timeInMillis) {
		return (timeInMillis - System.currentTimeMillis()) / (60 * 1000);
	}

	/**
	 * Whole hours from now to the time; negative for a past time.
	 */
	public static int compareWithCurTimeForHour(long timeInMillis) {
		return (int) ((timeInMillis - System.currentTimeMillis()) / (60 * 60 * 1000));
	}

	/**
	 * Percent-encodes what may not stand in a URL (spaces, non-ASCII text...) and keeps the URL's
	 * own delimiters, so a whole URL with its query can be passed in.
	 */
	public static String urlEncoder(String url) {
		return Uri.encode(url, URL_ALLOWED_CHARS);
	}

	private static long startOfDay(long timeInMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
