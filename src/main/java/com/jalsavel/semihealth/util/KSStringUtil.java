/*
 * Lenient conversions between loose values, strings, numbers and dates. The getters accept any
 * object, turn null into an empty string first, and fall back to 0, false or null instead of
 * throwing. The date helpers build a new SimpleDateFormat for each call in the default time zone,
 * and parsing tries the full date-time form before the date-only form. The class also formats
 * counts, joins and splits lists, and builds relative time labels.
 */
package com.jalsavel.semihealth.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;

/**
 * 字符串、数字和日期的转换工具
 */
@SuppressLint("SimpleDateFormat")
public class KSStringUtil {

	/** 开发模式：打开日志和错误代码显示 */
	public static final boolean ISDEVMODE = false;

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE = "yyyy-MM-dd";

	// ---------------- 取值 ----------------

	/** null 为 ""，其余取 toString() */
	public static String getString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/** 日期格式为 yyyy-MM-dd HH:mm:ss */
	public static String getString(Date date) {
		return date == null ? "" : new SimpleDateFormat(DATE_TIME).format(date);
	}

	/** 不是数字时为 0；"12.5" 取 12 */
	public static int getInt(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		String s = getString(obj).trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				// Integer parsing fails on decimals, so a second attempt parses the value as a
				// double and truncates toward zero: "-3.7" gives -3.
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e1) {
				return 0;
			}
		}
	}

	/** 为空或不是数字时为 null */
	public static Integer getInteger(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		try {
			// Unlike getInt, decimals such as "12.5" are not accepted and give null; null input
			// becomes "" and also gives null.
			return Integer.valueOf(getString(obj).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** 不是数字时为 0 */
	public static float getFloat(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).floatValue();
		}
		try {
			return Float.parseFloat(getString(obj).trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	/** Boolean 取其值，字符串 "true" 为 true，其余为 false */
	public static boolean getBoolean(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		}
		// Case and surrounding spaces are ignored, so " TRUE " is true; a Number such as 1 is
		// false.
		return "true".equalsIgnoreCase(getString(obj).trim());
	}

	public static boolean isEmpty(Object obj) {
		return obj == null || obj.toString().trim().length() == 0;
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/** 两位数字，如 5 为 "05" */
	public static String getStringInt(int value) {
		// Negative values are left unpadded: -5 gives "-5".
		return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
	}

	/** 过万显示为 "1.2万" */
	public static String getStringWan(int number) {
		if (number < 10000) {
			return String.valueOf(number);
		}
		// One decimal place: 12,340 gives 1.2 followed by 万.
		return String.format("%.1f万", number / 10000f);
	}

	/** 以逗号分隔，空项略去 */
	public static List<String> string2List(String str) {
		return string2List(str, ",");
	}

	/** regex 为 String.split 的分隔表达式，空项略去 */
	public static List<String> string2List(String str, String regex) {
		List<String> list = new ArrayList<String>();
		if (isEmpty(str)) {
			return list;
		}
		// split drops trailing empty strings but not inner ones, so the length check removes
		// those: "a,,b," gives [a, b].
		for (String s : str.split(regex)) {
			if (s.length() > 0) {
				list.add(s);
			}
		}
		return list;
	}

	/** 以逗号连接 */
	public static String list2String(List<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String s : list) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/** 服务器相对路径加上主机地址，已是完整地址的不变 */
	public static String getImageUrl(Object path) {
		String url = getString(path);
		if (isEmpty(url)) {
			return "";
		}
		return KSHttp.getAbsoluteUrl(url);
	}

	/** 网页内容地址，规则同 getImageUrl */
	public static String getHtmlUrl(String path) {
		return getImageUrl(path);
	}

	/** 把 number 填进提示文字的 %s */
	public static String getPromptingString(String template, String number) {
		return String.format(template, number);
	}

	/** length 位随机数字 */
	public static String getRandomNumber(int length) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Each digit is drawn independently from 0-9, so the result may start with 0.
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/** 每次新建一个后台定时器 */
	public static Timer getTimer() {
		// Daemon timer, so it does not keep the process alive.
		return new Timer(true);
	}

	// ---------------- 日期 ----------------

	/** yyyy-MM-dd HH:mm:ss，不能解析时按 yyyy-MM-dd，仍不能时为 null */
	public static Date stringToDate(String str) {
		try {
			return new SimpleDateFormat(DATE_TIME).parse(str);
		} catch (Exception e) {
			// Any failure, including null input, falls back to the date-only form.
			return stringToDateShort(str);
		}
	}

	/** yyyy-MM-dd，不能解析时为 null */
	public static Date stringToDateShort(String str) {
		try {
			return new SimpleDateFormat(DATE).parse(str);
		} catch (ParseException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/** 从 start 到 end 的整天数（不足一天不计） */
	public static int daysBetween(Date start, Date end) {
		// Integer division truncates toward zero: 36 hours is 1 day, and an end before the start
		// gives a negative count.
		return (int) ((end.getTime() - start.getTime()) / (1000L * 3600 * 24));
	}

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public static String getCurrentDate() {
		return getString(new Date());
	}

	/** 当前年份，如 "2015" */
	public static String getCurrentYear() {
		return new SimpleDateFormat("yyyy").format(new Date());
	}

	/** 今天加 days 天的日期 yyyy-MM-dd */
	public static String getDateAndTime(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return getDatyStr(c.getTime());
	}

	/** yyyy-MM-dd */
	public static String getDatyStr(Date date) {
		return new SimpleDateFormat(DATE).format(date);
	}

	/** yyyy-MM-dd HH:mm */
	public static String getDateStr(Date date) {
		return getDateStr(date, "yyyy-MM-dd HH:mm");
	}

	public static String getDateStr(Date date, String format) {
		return date == null ? "" : new SimpleDateFormat(format).format(date);
	}

	/** HH:mm */
	public static String getTimesStr(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}

	/** 相对现在的时间：刚刚、n分钟前、n小时前、昨天，更早为 yyyy-MM-dd */
	public static String getStringDay(Object time) {
		Date date = stringToDate(getString(time));
		if (date == null) {
			return getString(time);
		}
		// Whole minutes elapsed; future times give a negative value and so count as just now.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		}
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		// Midnight today, found by formatting today as yyyy-MM-dd and parsing it back.
		Date today = stringToDateShort(getDatyStr(new Date()));
		// Times at or after midnight today that are at least an hour old are shown in whole hours:
		// 150 minutes gives 2.
		if (!date.before(today)) {
			return minutes / 60 + "小时前";
		}
		// Times back to midnight yesterday count as yesterday; anything older shows the date.
		if (date.getTime() >= today.getTime() - 24L * 3600 * 1000) {
			return "昨天";
		}
		return getDatyStr(date);
	}

	/** yyyy-MM 这个月的天数 */
	public static int getTotalDays(String yearMonth) {
		Calendar c = Calendar.getInstance();
		c.setTime(stringToDateShort(yearMonth + "-01"));
		// getActualMaximum takes leap years into account: "2016-02" gives 29.
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** 星期日 ... 星期六 */
	public static String getWeekOfDate(Date date) {
		String[] weeks = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, hence the minus one.
		return weeks[c.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** 今天是否农历九月初九（重阳节） */
	public static boolean isChongyang() {
		try {
			android.icu.util.ChineseCalendar c = new android.icu.util.ChineseCalendar(new Date());
			// Chinese calendar months are zero-based, so 8 is the ninth month; a leap ninth month
			// is excluded.
			return c.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 0
					&& c.get(android.icu.util.ChineseCalendar.MONTH) == 8
					&& c.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH) == 9;
		} catch (Throwable t) {
			// Any error, such as the ICU calendar being unavailable on the device, gives false.
			return false;
		}
	}
}
