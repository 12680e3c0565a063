/*
 * Formats and parses dates for display. It turns second-based timestamps, Date objects and date
 * strings into text with Chinese labels such as 今天, 昨天, 星期 and 年月日. Most timestamp methods
 * multiply seconds by 1000, load the result into a fresh Calendar in the device's default zone,
 * read its fields and compare them with a Calendar holding the current time. The SimpleDateFormat
 * fields are static, built once and returned by the getters, so all callers share the same
 * instances, and a zone set on one, as tsToString does, stays for later calls.
 * getIntervalDays(Date, Date), convertTimeForDutyroom and tsToString work in GMT+8 rather than the
 * default zone, and the getNow methods shift the device clock by an offset kept in Preference.
 */
package com.alvitra.utility;

import com.alvitra.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtil {
	/**
	 * These formats are created once when the class loads; the getters at the end of the class
	 * return these same objects, not copies.
	 */
	private static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat fullDateFormatT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static final SimpleDateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static final SimpleDateFormat dateOnlyDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat timeOnlyDateFormat = new SimpleDateFormat("HH:mm");

	// 必须带-的yyyy-MM-dd格式日期
	private static final SimpleDateFormat dateOnlyHyphen = new SimpleDateFormat("yyyy-MM-dd");

	// 不带-的yyyyMMdd格式的日期
	private static final SimpleDateFormat dateOnlyNoHyphen = new SimpleDateFormat("yyyyMMdd");

	// 不适用连接符，例如20140630230647758
	public static final SimpleDateFormat fullDateFormatNoConn = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	// 例如：10月27日
	private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日");

	// 例如：2014年10月26日
	private static final SimpleDateFormat dateDateFormat = new SimpleDateFormat("yyyy年MM月dd日");


	/**
	 * 转化日期
	 * 
	 * @param statdardDateFormat
	 * @param date
	 * @return
	 */
	public static String dateToString(DateFormat statdardDateFormat, Date date) {
		// The caller's format is used as is, including its zone, so passing one of the shared
		// fields formats in whatever zone was last set on it.
		return statdardDateFormat.format(date);
	}

	/**
	 * 字符串转日期
	 * 
	 * @param dateFormat
	 * @param dateString
	 * @return
	 */
	public static Date stringToDate(DateFormat dateFormat, String dateString) {
		Date date = null;
		try {
			// DateFormat.parse reads from the start of the text and may ignore trailing
			// characters. On ParseException the error goes to MLog and null is returned, so
			// callers must check for null.
			date = dateFormat.parse(dateString);
		} catch (ParseException e) {
			MLog.e(e);
		}
		return date;
	}

	/**
	 * 获取当前日期 (yyyy-MM-dd)
	 * 
	 * @return
	 */
	public static String getCurrentDateString() {
		// Uses the device clock directly, not the offset-adjusted time from getNowDate.
		return DateTimeUtil.dateToString(dateOnlyDateFormat, Calendar.getInstance().getTime());
	}

	/**
	 * 获取当前时间的毫秒数字符串
	 * 
	 * @return
	 */
	public static String getCurrentTimeInMillisString() {
		// Milliseconds since the epoch as decimal text, with no Preference offset applied.
		return String.valueOf(Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * 获取当前时间
	 * 
	 * @return
	 */
	public static String getCurrentDateTimeString(DateFormat dateFormat) {
		return DateTimeUtil.dateToString(dateFormat, Calendar.getInstance().getTime());
	}

	/**
	 * 将yyyy-MM-dd格式的日期转化为yyyyMMdd格式的日期
	 * 
	 * @param dataString
	 * @param oldDateFormat
	 * @param newDateFormat
	 * @return
	 */
	public static String convertDateFormat(String dataString, String oldDateFormat, String newDateFormat) {
		// The patterns here are fixed to yyyy-MM-dd in and yyyyMMdd out, then the DateFormat
		// overload does the work. For example, "2014-06-30" becomes "20140630".
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
		return convertDateFormat(dataString, sdf1, sdf2);
	}

	/**
	 * 将日期字符串从旧格式转化为新格式，解析失败时返回原字符串
	 * 
	 * @param dataString
	 * @param oldDateFormat
	 * @param newDateFormat
	 * @return
	 */
	public static String convertDateFormat(String dataString, DateFormat oldDateFormat, DateFormat newDateFormat) {
		String dateString = "";
		try {
			// The text is parsed with the old format and the Date re-rendered with the new one. If
			// parsing fails, the input string is returned unchanged, so the result is not
			// guaranteed to be in the new format; "30/06/2014" read as yyyy-MM-dd comes back as
			// is.
			Date date = oldDateFormat.parse(dataString);
			dateString = newDateFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			dateString = dataString;
		}
		return dateString;
	}

	/**
	 * 从时间戳中获取 xxxx(年)xx(月)
	 * 
	 * @param ts
	 * @return
	 */
	public static String getYearAndMonthFromTs(long ts) {
		Calendar ca = Calendar.getInstance();
		// ts is in seconds, hence the multiplication by 1000. MONTH is 0-based, hence +1. The two
		// numbers are joined without padding, so March 2014 gives "20143" and November gives
		// "201411", and the length varies.
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		return String.format("%d%d", year, month);
	}

	/**
	 * 从时间戳中获取xxxx(年)
	 * 
	 * @param ts
	 * @return
	 */
	public static int getYearFromTs(long ts) {
		Calendar ca = Calendar.getInstance();
		// The year is read in the device's default zone, so a timestamp near midnight on New Year
		// can give different years on differently zoned devices.
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		return ca.get(Calendar.YEAR);
	}

	/**
	 * 从时间戳中获取xx(月)
	 * 
	 * @param ts
	 * @return
	 */
	public static int getMonthFromTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		// Returns 1 to 12, not Calendar's 0-based month.
		return ca.get(Calendar.MONTH) + 1;
	}

	/**
	 * 获取月份字符串(例如：01,02,03...)
	 * 
	 * @param ts
	 * @return
	 */
	public static String getMonthStrFromTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int month = ca.get(Calendar.MONTH) + 1;
		// Pads single-digit months to two characters, so March gives "03".
		String monthStr = month < 10 ? "0" + month : String.valueOf(month);
		return monthStr;
	}

	/**
	 * 从时间戳中获取xx(日)
	 * 
	 * @param ts
	 * @return
	 */
	public static int getDayFromTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		// Day of month in the default zone, 1 to 31.
		return ca.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 获取天(str)
	 * 
	 * @param ts
	 * @return
	 */
	public static String getDayStrFromTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int day = ca.get(Calendar.DAY_OF_MONTH);
		// Pads to two characters, so the 5th gives "05".
		String dayStr = day < 10 ? "0" + day : String.valueOf(day);
		return dayStr;
	}

	/**
	 * 从1-12获取对应月份
	 * 
	 * @return
	 */
	public static String getMonthStringFromInt(int i) {
		// Index i - 1 maps 1 to "1月"; any i outside 1..12 throws ArrayIndexOutOfBoundsException.
		String r[] = new String[] { "1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月" };
		return r[i - 1];
	}

	/**
	 * 指定格式下的日期string转成时间戳
	 * 
	 * @param dateString
	 * @return
	 */
	public static long getTsFromDateString(String dateString) {
		long ts = 0;
		try {
			// The string must match yyyy-MM-dd HH:mm:ss in the default zone. The result is divided
			// by 1000 to give seconds. Any exception, including a null argument, is printed and 0
			// is returned, which cannot be told apart from the epoch itself.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = df.parse(dateString);
			ts = date.getTime() / 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ts;
	}

	/**
	 * 获取带有实时性的时间戳
	 * 
	 * @param ts
	 * @return
	 */
	public static String getDateTimeFromTs(long ts) {
		// The current date and the target date are split into fields in the default zone. The
		// label is then chosen from the most specific match down to a full date.
		Calendar nowDate = Calendar.getInstance();
		int nowYear = nowDate.get(Calendar.YEAR);
		int nowMonth = nowDate.get(Calendar.MONTH) + 1;
		int nowDay = nowDate.get(Calendar.DAY_OF_MONTH);
		int nowDayOfYear = nowDate.get(Calendar.DAY_OF_YEAR);
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		int minute = ca.get(Calendar.MINUTE);
		int dayOfYear = ca.get(Calendar.DAY_OF_YEAR);
		String dateString;
		// Same calendar day gives "今天 HH:mm", for example "今天 09:05".
		if (nowYear == year && nowMonth == month && nowDay == day) {
			dateString = String.format("今天 %s:%s", checkTen(hour), checkTen(minute));
		} else if (nowYear == year && (nowDayOfYear - dayOfYear == 1)) {
			dateString = String.format("昨天 %s:%s", checkTen(hour), checkTen(minute));
		} else if (nowYear - year == 1 && nowMonth == 1 && month == 12 && (nowDay + 31 - day == 1)) {
			dateString = String.format("昨天 %s:%s", checkTen(hour), checkTen(minute));
		} else {
			// Everything else is shown as a zero-padded date and time, such as "2014-06-05 09:07".
			dateString = String.format("%d-%s-%s %s:%s", year, checkTen(month), checkTen(day), checkTen(hour), checkTen(minute));
		}
		return dateString;
	}

	/**
	 * Pads values 0 to 9 with a leading zero: 7 becomes "07" and 12 stays "12".
	 */
	private static String checkTen(int i) {
		return i < 10 ? "0" + i : i + "";
	}

	/**
	 * 计算两个日期之间相差的天数
	 * 
	 * @param bDate 开始日期
	 * @param eDate 结束日期
	 * @return
	 */
	public static int getIntervalDays(Date bDate, Date eDate) {
		int b, e;
		Calendar aCalendar = Calendar.getInstance();
		// Both dates are split into days in GMT+8, whatever the device zone. Whole calendar days
		// are compared, and the result is the absolute difference.
		aCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// Both calls share one Calendar. dayIndex resets it with setTime each time, so nothing
		// carries over from the first date to the second.
		b = (int) dayIndex(aCalendar, bDate);
		e = (int) dayIndex(aCalendar, eDate);
		if (e > b) {
			return e - b;
		} else {
			return b - e;
		}
	}

	/**
	 * Truncates d to midnight in c's zone and returns whole days since the epoch. It mutates c, so
	 * the caller's Calendar is left holding that midnight.
	 */
	private static long dayIndex(Calendar c, Date d) {
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Local midnight in milliseconds plus the zone offset lands on an exact multiple of a day.
		// For example, 2014-06-30 00:00 GMT+8 is 2014-06-29 16:00 UTC, and adding 8 hours gives
		// 2014-06-30 00:00 UTC, which divides evenly. ZONE_OFFSET excludes daylight saving, which
		// GMT+8 does not use.
		return (c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET)) / (24L * 60 * 60 * 1000);
	}

	/**
	 * 计算两个时间戳之间的天数
	 * 
	 * @param beforeTs
	 * @param afterTs
	 * @return
	 */
	public static int getIntervalDays(long beforeTs, long afterTs) {
		// Counts elapsed seconds, not calendar days, and truncates. A gap of 86399 seconds gives 0
		// and 172800 gives 2, whatever the clock times are. The Date overload counts calendar days
		// instead.
		return (int) (Math.abs(afterTs - beforeTs) / (60 * 60 * 24));
	}

	/**
	 * 获取两个时间之间间隔的时间间隔（分钟）
	 * 
	 * @param beforeTs
	 * @param afterTs
	 * @return
	 */
	public static int getIntervalMinutes(long beforeTs, long afterTs) {
		// Elapsed seconds divided by 60 and truncated, so 119 seconds gives 1. The order of the
		// arguments does not matter because of abs.
		return (int) (Math.abs(afterTs - beforeTs) / (60));
	}

	/**
	 * 会话列表页面的时间显示规则 1.当天：“13:30” 2.相差一天：“昨天” 3.同一周：“星期六” 4.其他：“4/3”，不同年：“2013/4/3”
	 * 
	 * @param ts
	 * @return
	 */
	public static String convertTimeForConversationList(long ts) {
		// WEEK_OF_MONTH depends on the first day of the week in Calendar's default locale. The
		// week tests below therefore follow that locale's week boundaries.
		Calendar nowDate = Calendar.getInstance();
		int nowYear = nowDate.get(Calendar.YEAR);
		int nowMonth = nowDate.get(Calendar.MONTH) + 1;
		int nowDay = nowDate.get(Calendar.DAY_OF_MONTH);
		int nowWeek = nowDate.get(Calendar.WEEK_OF_MONTH);
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		int week = ca.get(Calendar.WEEK_OF_MONTH);
		int weekDay = ca.get(Calendar.DAY_OF_WEEK);
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		int minute = ca.get(Calendar.MINUTE);
		String dateString;
		if (nowYear == year) {
			if (nowMonth == month) {
				// A week number one below now, or three above it, is shown as plain "M/d". The
				// check comes before the same-week test, so such dates never reach "昨天".
				if (nowWeek - week == 1 || week - nowWeek == 3) {
					dateString = month + "/" + day;
				} else if (nowWeek - week == 0) {
					// Inside the same week, a day one before or one after today both produce "昨天".
					if (nowDay - day == 1 || day - nowDay == 1) {
						dateString = "昨天";
					} else if (nowDay - day == 0) {
						// The same day shows only the zero-padded time, such as "13:30".
						dateString = dayOfTime(hour, minute);
					} else {
						// Other days of the current week show the weekday, such as "星期六", via
						// dayOfWeek.
						dateString = "星期" + dayOfWeek(weekDay);
					}
				} else {
					dateString = month + "/" + day;
				}
			} else {
				dateString = month + "/" + day;
			}
		} else {
			// Other years show the unpadded year, month and day, such as "2013/4/3".
			dateString = year + "/" + month + "/" + day;
		}
		return dateString;
	}

	/**
	 * 文章时间显示 例如: 12-12 12:45，不同年：2014-12-12 12:45
	 * 
	 * @param ts
	 * @return
	 */
	public static String convertTimeForArticle(long ts) {
		Calendar nowDate = Calendar.getInstance();
		int nowYear = nowDate.get(Calendar.YEAR);
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		int minute = ca.get(Calendar.MINUTE);
		String dateString;
		if (nowYear == year) {
			// Month, day, hour and minute are all zero-padded. The same year gives "06-30 09:05"
			// and another year gives "2013-06-30 09:05".
			dateString = String.format("%s-%s %s", getMonth(month), getDay(day), dayOfTime(hour, minute));
		} else {
			dateString = String.format("%d-%s-%s %s", year, getMonth(month), getDay(day), dayOfTime(hour, minute));
		}
		return dateString;
	}

	/**
	 * 最近聊天时间 显示规则： 1.当天：“13:30” 2.相差一天：“昨天 13:30” 3.同一周：“星期六 13:30” 4.其他：“2013年4月3日
	 * 15:18”(日期中间用"年、月、日"隔开)
	 * 
	 * @param ts
	 * @return
	 */
	public static String convertTimeForConversationDetail(long ts) {
		Calendar nowDate = Calendar.getInstance();
		int nowYear = nowDate.get(Calendar.YEAR);
		int nowMonth = nowDate.get(Calendar.MONTH) + 1;
		int nowDay = nowDate.get(Calendar.DAY_OF_MONTH);
		int nowWeek = nowDate.get(Calendar.WEEK_OF_MONTH);
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		int week = ca.get(Calendar.WEEK_OF_MONTH);
		int weekDay = ca.get(Calendar.DAY_OF_WEEK);
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		int minute = ca.get(Calendar.MINUTE);
		String dateString;
		if (nowYear == year) {
			// The branches mirror convertTimeForConversationList, but every label carries the
			// HH:mm time. All fallbacks use the unpadded 年月日 form, such as "2013年4月3日 15:18".
			if (nowMonth == month) {
				if (nowWeek - week == 1 || week - nowWeek == 3) {
					dateString = String.format("%d年%d月%d日 %s", year, month, day, dayOfTime(hour, minute));
				} else if (nowWeek - week == 0) {
					if (nowDay - day == 1 || day - nowDay == 1) {
						// A day before or after today within the same week is labelled "昨天" plus
						// the time.
						dateString = "昨天 " + dayOfTime(hour, minute);
					} else if (nowDay - day == 0) {
						dateString = dayOfTime(hour, minute);
					} else {
						dateString = "星期" + dayOfWeek(weekDay) + " " + dayOfTime(hour, minute);
					}
				} else {
					dateString = String.format("%d年%d月%d日 %s", year, month, day, dayOfTime(hour, minute));
				}
			} else {
				dateString = String.format("%d年%d月%d日 %s", year, month, day, dayOfTime(hour, minute));
			}
		} else {
			dateString = String.format("%d年%d月%d日 %s", year, month, day, dayOfTime(hour, minute));
		}
		return dateString;
	}

	/**
	 * 相册上的时间显示规则 1.同年同月：本周、本月 2.其他：“2013年4月”
	 * 
	 * @param ts
	 * @return
	 */
	public static String convertTimeForAlbum(long ts) {
		Calendar nowDate = Calendar.getInstance();
		int nowYear = nowDate.get(Calendar.YEAR);
		int nowMonth = nowDate.get(Calendar.MONTH) + 1;
		int nowWeek = nowDate.get(Calendar.WEEK_OF_MONTH);
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int week = ca.get(Calendar.WEEK_OF_MONTH);
		String dateString;
		// The label is "本周" only when year, month and WEEK_OF_MONTH all match now. The rest of the
		// current month is "本月", and anything else is "2013年4月" with an unpadded month.
		if (nowYear == year) {
			if (nowMonth == month) {
				if (nowWeek - week == 0) {
					dateString = "本周";
				} else {
					dateString = "本月";
				}
			} else {
				dateString = String.format("%d年%d月", year, month);
			}
		} else {
			dateString = String.format("%d年%d月", year, month);
		}
		return dateString;
	}

	/**
	 * 相册上的时间显示规则 2013年4月13日 13:30
	 * 
	 * @return
	 */
	public static String convertTimeForAlbumZoom(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		int minute = ca.get(Calendar.MINUTE);
		// The date parts are unpadded but the time is zero-padded, so the output is like
		// "2013年4月13日 09:05".
		return String.format("%d年%d月%d日 %s", year, month, day, dayOfTime(hour, minute));
	}

	/**
	 * 获取日期字符串 例如：2013-04-03
	 * 
	 * @param ts
	 * @return
	 */
	public static String getDateStringFromTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		// Zero-padded year-month-day, for example "2013-04-03".
		String dateString = String.format("%d-%s-%s", year, getMonth(month), getDay(day));
		return dateString;
	}

	/**
	 * 获取日期字符串 例如：2013/04/03
	 * 
	 * @param ts
	 * @return
	 */
	public static String getDateStringFromTs2(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		// Same as getDateStringFromTs but with slashes, for example "2013/04/03".
		String dateString = String.format("%d/%s/%s", year, getMonth(month), getDay(day));
		return dateString;
	}

	/**
	 * 获取日期字符串 例如：04-03，不是当年时：2013-04-03
	 * 
	 * @param ts
	 * @return
	 */
	public static String getDateStringOnlyMonthAndDayIfCurrentYear(long ts) {
		Calendar ca = Calendar.getInstance();
		// The current year is read before setTime replaces the Calendar's contents with the
		// target, so this order must be kept.
		int currentYear = ca.get(Calendar.YEAR);
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		String dateString;
		if (currentYear != year) {
			dateString = String.format("%d-%s-%s", year, getMonth(month), getDay(day));
		} else {
			dateString = String.format("%s-%s", getMonth(month), getDay(day));
		}
		return dateString;
	}

	/**
	 * 值班室时间显示逻辑 例如：明天、后天、xx月xx日
	 * 
	 * @param ts
	 * @return
	 */
	public static String convertTimeForDutyroom(long ts) {
		Calendar ca = Calendar.getInstance();
		// The zone is set before today's day-of-year is read, so both the current day and the
		// target day are computed in GMT+8.
		ca.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		int nowDayOfYear = ca.get(Calendar.DAY_OF_YEAR);
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		int dayOfYear = ca.get(Calendar.DAY_OF_YEAR);
		String dateString;
		// Only the day-of-year difference is compared. A difference of 1 gives "明天" and 2 gives
		// "后天". Across a new year, such as today Dec 31 (365) and a target of Jan 1 (1), the
		// difference is -364, so the target shows as "1月1日". A difference of 0, a negative one or
		// one of 3 or more also falls to "M月d日".
		if (dayOfYear - nowDayOfYear == 1) {
			dateString = "明天";
		} else if (dayOfYear - nowDayOfYear == 2) {
			dateString = "后天";
		} else {
			dateString = month + "月" + day + "日";
		}
		return dateString;
	}

	/**
	 * 公告时间
	 * 
	 * @param ts
	 * @return
	 */
	public static String getAnnouncementTime(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		int minute = ca.get(Calendar.MINUTE);
		String timeString = month + "月" + day + "日";
		// Hours above 12 are shifted, so 14:05 gives "下午2:05". Hours 0 through 12 keep their value
		// under 上午, giving for example "上午0:30" and "上午12:30". Only the minute is zero-padded.
		if (hour > 12) {
			timeString += "下午" + (hour - 12) + ":";
		} else {
			timeString += "上午" + hour + ":";
		}
		if (minute < 10) {
			timeString += "0" + minute;
		} else {
			timeString += minute;
		}
		return timeString;
	}

	/**
	 * 获取天数时间 例如：4.3
	 * 
	 * @param ts
	 * @return
	 */
	public static String getMonthAndDay(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		// Unpadded month and day joined by a dot, so April 3 gives "4.3".
		return month + "." + day;
	}

	/**
	 * 设置一天各个时间段对应的名称 例如：晚上、下午、中午、上午、凌晨
	 * 
	 * @param hour
	 * @return
	 */
	private static String todayTimeLot(int hour) {
		String timeLot;
		// Hours 18 to 23 are 晚上, 13 to 17 下午, exactly 12 中午, 6 to 11 上午, and 0 to 5 凌晨. The order
		// of the tests makes each range a simple lower bound.
		if (hour >= 18) {
			timeLot = "晚上";
		} else if (hour >= 13) {
			timeLot = "下午";
		} else if (hour == 12) {
			timeLot = "中午";
		} else if (hour >= 6) {
			timeLot = "上午";
		} else {
			timeLot = "凌晨";
		}
		return timeLot;
	}

	/**
	 * 获取month字符串
	 * 
	 * @param month
	 * @return
	 */
	private static String getMonth(int month) {
		// Pads months 1 to 9 to two digits, so 4 becomes "04".
		String monthStr = String.valueOf(month);
		if (month < 10) {
			monthStr = String.format("0%d", month);
		}
		return monthStr;
	}

	/**
	 * 获取day字符串
	 * 
	 * @param day
	 * @return
	 */
	private static String getDay(int day) {
		// Pads days 1 to 9 to two digits, so 3 becomes "03".
		String dayStr = String.valueOf(day);
		if (day < 10) {
			dayStr = String.format("0%d", day);
		}
		return dayStr;
	}

	/**
	 * 时间显示为HH:mm，如果小时或分钟数为个位，则在前面补0
	 * 
	 * @param hour
	 * @param minute
	 * @return
	 */
	private static String dayOfTime(int hour, int minute) {
		// Zero-pads both hour and minute, so 9 and 5 give "09:05".
		StringBuffer dayOfTime = new StringBuffer();
		if (hour < 10) {
			dayOfTime.append("0" + hour + ":");
		} else {
			dayOfTime.append(hour + ":");
		}

		if (minute < 10) {
			dayOfTime.append("0" + minute);
		} else {
			dayOfTime.append(minute);
		}
		return dayOfTime.toString();
	}

	/**
	 * 获取一天中具体时间（例如：11:00）
	 * 
	 * @param ts
	 * @return
	 */
	public static String convertTs2Hour(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		// Only the hour is kept, unpadded, so 09:45 gives "9:00".
		return hour + ":00";
	}

	/**
	 * 把时间戳转换为具体的某天(如周一)
	 * 
	 * @param ts
	 * @return
	 */
	public static String getWeekStrByTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int weekDay = ca.get(Calendar.DAY_OF_WEEK);
		String weekString = "";
		// DAY_OF_WEEK values from Calendar map to the short 周 names, with Sunday as "周日".
		switch (weekDay) {
		case Calendar.SUNDAY:
			weekString = "周日";
			break;
		case Calendar.MONDAY:
			weekString = "周一";
			break;
		case Calendar.TUESDAY:
			weekString = "周二";
			break;
		case Calendar.WEDNESDAY:
			weekString = "周三";
			break;
		case Calendar.THURSDAY:
			weekString = "周四";
			break;
		case Calendar.FRIDAY:
			weekString = "周五";
			break;
		case Calendar.SATURDAY:
			weekString = "周六";
			break;
		default:
			break;
		}
		return weekString;
	}

	/**
	 * 把时间戳转换为具体的几号(只显示哪天)
	 * 
	 * @param ts
	 * @return
	 */
	public static String getDateStrByTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int day = ca.get(Calendar.DAY_OF_MONTH);
		// Day of month without padding followed by 日, such as "5日".
		return day + "日";
	}

	/**
	 * 把时间戳转换为日期(例如：12月12日)
	 * 
	 * @param ts
	 * @return
	 */
	public static String getMonthAndDayStrByTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int day = ca.get(Calendar.DAY_OF_MONTH);
		int month = ca.get(Calendar.MONTH) + 1;
		// Unpadded month and day, such as "12月12日" or "4月3日".
		return month + "月" + day + "日";
	}

	/**
	 * 把时间戳转换为年月（例如：2013年4月）
	 * 
	 * @param ts
	 * @return
	 */
	public static String getYearAndMonthByTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int month = ca.get(Calendar.MONTH) + 1;
		int year = ca.get(Calendar.YEAR);
		// Unpadded, such as "2013年4月".
		return year + "年" + month + "月";
	}

	/**
	 * 把时间戳转换为小时:分钟
	 * 
	 * @param ts
	 * @return
	 */
	public static String getHourAndMuniteByTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		int minute = ca.get(Calendar.MINUTE);
		// Both parts are zero-padded through getTimeNumber, giving "09:05".
		return getTimeNumber(hour) + ":" + getTimeNumber(minute);
	}

	/**
	 * 将小时和分钟分别转化为00的格式
	 * 
	 * @param num
	 * @return
	 */
	public static String getTimeNumber(int num) {
		// Numbers 0 to 9 get a leading zero, and larger values pass through as text.
		return (num < 10) ? ("0" + num) : ("" + num);
	}

	/**
	 * 获得时间戳的年月日和周
	 * 
	 * @return 年/月/日 周一*/
	public static String getDateWeekByTs(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		ca.get(Calendar.WEEK_OF_MONTH);
		int weekDay = ca.get(Calendar.DAY_OF_WEEK);
		ca.get(Calendar.HOUR_OF_DAY);
		ca.get(Calendar.MINUTE);

		String weekString = "";
		// The weekday name is appended after an unpadded date, giving for example "2014/6/30 周一".
		switch (weekDay) {
		case Calendar.SUNDAY:
			weekString = "周日";
			break;
		case Calendar.MONDAY:
			weekString = "周一";
			break;
		case Calendar.TUESDAY:
			weekString = "周二";
			break;
		case Calendar.WEDNESDAY:
			weekString = "周三";
			break;
		case Calendar.THURSDAY:
			weekString = "周四";
			break;
		case Calendar.FRIDAY:
			weekString = "周五";
			break;
		case Calendar.SATURDAY:
			weekString = "周六";
			break;
		default:
			break;
		}
		return year + "/" + month + "/" + day + " " + weekString;
	}

	/**
	 * 获取时间戳月日和周和几点
	 * 
	 * @return 月日 周一 0*/
	public static String convertTs2DateWeekAndHour(long ts) {
		Calendar ca = Calendar.getInstance();
		Date date = new Date(ts * 1000);
		ca.setTime(date);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DAY_OF_MONTH);
		ca.get(Calendar.WEEK_OF_MONTH);
		int weekDay = ca.get(Calendar.DAY_OF_WEEK);
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		ca.get(Calendar.MINUTE);
		String weekString = "";
		switch (weekDay) {
		case Calendar.SUNDAY:
			weekString = "周日";
			break;
		case Calendar.MONDAY:
			weekString = "周一";
			break;
		case Calendar.TUESDAY:
			weekString = "周二";
			break;
		case Calendar.WEDNESDAY:
			weekString = "周三";
			break;
		case Calendar.THURSDAY:
			weekString = "周四";
			break;
		case Calendar.FRIDAY:
			weekString = "周五";
			break;
		case Calendar.SATURDAY:
			weekString = "周六";
			break;
		default:
			break;
		}
		// Produces text such as "6月30日 周一 9:00", with an unpadded hour and minutes fixed at 00.
		return month + "月" + day + "日" + " " + weekString + " " + hour + ":00";
	}

	/**
	 * Returns only the weekday character, which callers prefix with "星期". Any value outside
	 * Calendar.SUNDAY to SATURDAY gives an empty string.
	 */
	public static String dayOfWeek(int weekDay) {
		String dayOfWeek = "";
		switch (weekDay) {
		case Calendar.SUNDAY:
			dayOfWeek = "日";
			break;
		case Calendar.MONDAY:
			dayOfWeek = "一";
			break;
		case Calendar.TUESDAY:
			dayOfWeek = "二";
			break;
		case Calendar.WEDNESDAY:
			dayOfWeek = "三";
			break;
		case Calendar.THURSDAY:
			dayOfWeek = "四";
			break;
		case Calendar.FRIDAY:
			dayOfWeek = "五";
			break;
		case Calendar.SATURDAY:
			dayOfWeek = "六";
			break;
		default:
			break;
		}
		return dayOfWeek;
	}

	/**
	 * 获取本地记录的网络时间
	 * 
	 * @return
	 */
	public static Date getNowDate() {
		// The offset in milliseconds read from Preference is subtracted from the device clock. For
		// example, a device time of 1000000 with an offset of 5000 gives 995000.
		long offsetTime = Preference.getLong("TAG_OFFSET_TIME");
		long nowTime = new Date().getTime();
		return new Date(nowTime - offsetTime);
	}

	/*
	 * 当前的时间戳，单位为秒
	 */
	public static long getNowTS() {
		long offsetTime = Preference.getLong("TAG_OFFSET_TIME");
		long nowTime = new Date().getTime();
		// Same offset-adjusted time, divided by 1000 and truncated to whole seconds.
		return (nowTime - offsetTime) / 1000;
	}

	/*
	 * 完整的时间戳，单位为毫秒
	 */
	public static long getNowTSFull() {
		long offsetTime = Preference.getLong("TAG_OFFSET_TIME");
		long nowTime = new Date().getTime();
		// Same offset-adjusted time, kept in milliseconds.
		return (nowTime - offsetTime);
	}

	/**
	 * 时间戳转String
	 * 
	 * @param dateFormat
	 * @param ts
	 * @return
	 */
	public static String tsToString(DateFormat dateFormat, long ts) {
		// The zone is set on the caller's format object and stays set afterwards, so a shared
		// format keeps GMT+8 for every later use.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return dateFormat.format(new Date(ts * 1000));
	}

	/**
	 * The ts (seconds) as "yyyy-MM-dd HH:mm".
	 */
	public static String convertTsToString(long ts) {
		// Passes the shared standardDateFormat, which is left in GMT+8 after this call.
		return tsToString(standardDateFormat, ts);
	}

	/**
	 * 判断当前时间是否在某个时间范围之内
	 * 
	 * @param startTs
	 * @param endTs
	 * @return
	 */
	public static boolean isBetweenStartAndEndTime(long startTs, long endTs) {
		// The range is half-open in seconds, using the offset-adjusted clock. With start 100 and
		// end 200, a current time of 100 is inside and 200 is not.
		long nowTs = getNowTS();
		return startTs <= nowTs && endTs > nowTs;
	}

	/**
	 * 输入年月日返回在页面上显示的日期字符串
	 */
	public static String getDateStrByYearMonthDay(int year, int month, int day) {
		Calendar culCalendar = Calendar.getInstance();
		int curYear = culCalendar.get(Calendar.YEAR);
		int curDayOfYear = culCalendar.get(Calendar.DAY_OF_YEAR);

		Calendar calendar = Calendar.getInstance();
		// The month argument is 1-based and converted to Calendar's 0-based month. The hour and
		// minute keep the current time, which does not affect DAY_OF_YEAR.
		calendar.set(year, month - 1, day);
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

		// "Today" and "yesterday" come from string resources and are only chosen within the
		// current year. Jan 1 looking at Dec 31 falls through to the unpadded form, such as
		// "2013-12-31" or "2014-1-5".
		return curYear == year && curDayOfYear == dayOfYear ? ResUtil.getStringRes(R.string.today) : (curYear == year && curDayOfYear - 1 == dayOfYear) ? ResUtil.getStringRes(R.string.yesterday) : year + "-" + month + "-" + day;
	}

	/**
	 * Each getter returns the shared static instance, so changes such as setTimeZone affect every
	 * other user of that format.
	 */
	public static SimpleDateFormat getFullDateFormatT() {
		return fullDateFormatT;
	}

	public static SimpleDateFormat getDateOnlyDateFormat() {
		return dateOnlyDateFormat;
	}

	public static SimpleDateFormat getSimpleDateFormat() {
		return simpleDateFormat;
	}

	public static SimpleDateFormat getFullDateFormat() {
		return fullDateFormat;
	}

	public static SimpleDateFormat getStandardDateFormat() {
		return standardDateFormat;
	}

	public static SimpleDateFormat getTimeOnlyDateFormat() {
		return timeOnlyDateFormat;
	}

	public static SimpleDateFormat getDateOnlyHyphen() {
		return dateOnlyHyphen;
	}

	public static SimpleDateFormat getDateOnlyNoHyphen() {
		return dateOnlyNoHyphen;
	}

	public static SimpleDateFormat getFullDateFormatNoConn() {
		return fullDateFormatNoConn;
	}

	public static SimpleDateFormat getDateDateFormat() {
		return dateDateFormat;
	}
}
