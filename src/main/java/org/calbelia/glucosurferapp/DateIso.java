package org.calbelia.glucosurferapp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Reads the ISO text SQLite's DATETIME and the service give. Text that does not parse leaves the
 * calendar unchanged.
 */
public class DateIso {

	/**
	 * "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm" (seconds 0).
	 */
	public static void ToCalendar(String text, Calendar calendar) {
		try {
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text));
		} catch (ParseException e) {
			try {
				calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text));
			} catch (ParseException e2) {
			}
		}
	}

	/**
	 * "yyyy-MM-dd" at 00:00:00.
	 */
	public static void ToCalendarDate(String text, Calendar calendar) {
		try {
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text));
		} catch (ParseException e) {
		}
	}
}
