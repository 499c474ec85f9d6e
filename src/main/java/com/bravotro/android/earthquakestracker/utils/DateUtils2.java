package com.bravotro.android.earthquakestracker.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date texts: feed times are UTC; shown times follow the "event time in UTC" setting. */
public class DateUtils2 {
	/** The feed's time format. */
	public static final String FEED_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static String format(Date date, String pattern, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(zone);
		return format.format(date);
	}

	/** In UTC when the "event time in UTC" setting (AppSettings.eventTimeUtc) is on, else local. */
	public static String formatDate(Date date, String pattern) {
		return format(date, pattern, AppSettings.eventTimeUtc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
	}

	public static String formatDateUtc(Date date, String pattern) {
		return format(date, pattern, TimeZone.getTimeZone("UTC"));
	}

	/** Reads a UTC time; a null pattern is the feed's. Unreadable text gives null. */
	public static Date parseDateUtc(String text, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern == null ? FEED_PATTERN : pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return text == null ? null : format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
