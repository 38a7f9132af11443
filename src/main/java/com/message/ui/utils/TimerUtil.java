package com.message.ui.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One moment and its labels: chat and conversation-list times relative to today, and the
 * "yyyy-MM-dd HH:mm:ss" text the activity forms use.
 */
public class TimerUtil {
	public static final String FULL_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String YESTERDAY = "昨天";

	private final Calendar calendar = Calendar.getInstance();

	/** Now. */
	public TimerUtil() {
	}

	/**
	 * A "yyyy-MM-dd HH:mm:ss" time; text that does not parse gives time 0.
	 */
	public TimerUtil(String time) {
		try {
			calendar.setTime(new SimpleDateFormat(FULL_FORMAT, Locale.US).parse(time));
		} catch (ParseException e) {
			calendar.setTimeInMillis(0);
		}
	}

	public TimerUtil(Date date) {
		calendar.setTime(date);
	}

	public TimerUtil(long millis) {
		calendar.setTimeInMillis(millis);
	}

	public long getTimeInMillis() {
		return calendar.getTimeInMillis();
	}

	/** "yyyy-MM-dd HH:mm:ss". */
	public String getStrDate() {
		return format(FULL_FORMAT);
	}

	/**
	 * The time of a conversation's last message: "HH:mm" today, "昨天" yesterday, "MM-dd" earlier
	 * this year, else "yyyy-MM-dd".
	 */
	public String getChatListCreateAt() {
		int days = daysBeforeToday();
		if (days == 0) {
			return format("HH:mm");
		} else if (days == 1) {
			return YESTERDAY;
		} else if (isThisYear()) {
			return format("MM-dd");
		}
		return format("yyyy-MM-dd");
	}

	/**
	 * The time shown above a message in a chat: "HH:mm" today, "昨天 HH:mm" yesterday,
	 * "MM-dd HH:mm" earlier this year, else "yyyy-MM-dd HH:mm".
	 */
	public String getMessageListCreateAt() {
		int days = daysBeforeToday();
		if (days == 0) {
			return format("HH:mm");
		} else if (days == 1) {
			return YESTERDAY + " " + format("HH:mm");
		} else if (isThisYear()) {
			return format("MM-dd HH:mm");
		}
		return format("yyyy-MM-dd HH:mm");
	}

	private String format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
	}

	private boolean isThisYear() {
		return calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * Calendar days from this moment's day to today (0 today, 1 yesterday, negative in future).
	 */
	private int daysBeforeToday() {
		Calendar day = startOfDay(calendar);
		Calendar today = startOfDay(Calendar.getInstance());
		int days = 0;
		if (day.after(today)) {
			return -1;
		}
		while (day.before(today) && days < 2) {
			day.add(Calendar.DAY_OF_MONTH, 1);
			days++;
		}
		return days;
	}

	private static Calendar startOfDay(Calendar c) {
		Calendar day = (Calendar) c.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}
}
