/*
 * Checks TimerUtil two ways: parsing "yyyy-MM-dd HH:mm:ss" strings into comparable milliseconds,
 * and the labels it gives a time relative to today, which differ between the conversation list and
 * the chat.
 */
package com.message.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The activity forms compare their times through TimerUtil("yyyy-MM-dd HH:mm" + ":00"); the
 * conversation list and the chat label message times relative to today.
 */
public class TimerUtilTest {

	@Test
	public void formTimesCompareInOrder() {
		long start = new TimerUtil("2024-05-01 09:00:00").getTimeInMillis();
		long end = new TimerUtil("2024-05-01 17:30:00").getTimeInMillis();
		// 09:00 to 17:30 is 8.5 h, that is 30,600,000 ms, compared exactly.
		assertEquals(8.5 * 3600 * 1000, end - start, 0);
		assertTrue(new TimerUtil("2024-04-30 23:59:00").getTimeInMillis() < start);
	}

	@Test
	public void labelsTodayYesterdayAndEarlier() {
		// Today at 00:05; yesterday becomes 23:05 the day before, lastYear the same date a year
		// back.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 5);
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 23);
		Calendar lastYear = (Calendar) today.clone();
		lastYear.add(Calendar.YEAR, -1);

		assertEquals("00:05", new TimerUtil(today.getTime()).getChatListCreateAt());
		// The list label for yesterday is the word alone, while the message label below adds the
		// time.
		assertEquals("昨天", new TimerUtil(yesterday.getTimeInMillis()).getChatListCreateAt());
		assertEquals("昨天 23:05", new TimerUtil(yesterday.getTime()).getMessageListCreateAt());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lastYear.getTime()),
				new TimerUtil(lastYear.getTime()).getChatListCreateAt());
	}
}
