/*
 * Checks that WebHelper turns failed or non-XML answers into empty or null results, and how
 * DateIso parses dates.
 */
package org.calbelia.glucosurferapp;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class WebHelperTest
{
	@Test
	public void badAnswersAndDates()
	{
		WebHelper wh = new WebHelper();
		assertEquals("", wh.getWebResponse("https://127.0.0.1:1/SMOservice.dll?Logon"));
		assertNull(wh.getXmlDocument(""));
		assertNull(wh.getXmlDocument("<html><body>busy"));
		assertEquals("", wh.getXmlElementString(wh.getXmlDocument("<response><status>failed</status></response>"), "identity"));

		Calendar c = Calendar.getInstance();
		DateIso.ToCalendar("2024-03-05 07:08:09", c);
		// Calendar months count from zero, so March gives 2 and the packed value is 20240205.
		assertEquals(2024 * 10000 + 2 * 100 + 5, c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH));
		assertEquals(9, c.get(Calendar.SECOND));
		// Without seconds the time is still set and the seconds become 0.
		DateIso.ToCalendar("2024-03-05 07:08", c);
		assertEquals(7 * 60 + 8, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
		assertEquals(0, c.get(Calendar.SECOND));
		long before = c.getTimeInMillis();
		// Strings in neither form leave the calendar unchanged.
		DateIso.ToCalendar("5.3.2024", c);
		DateIso.ToCalendarDate("yesterday", c);
		assertEquals(before, c.getTimeInMillis());
		DateIso.ToCalendarDate("2024-03-06", c);
		assertEquals(6, c.get(Calendar.DAY_OF_MONTH));
		// A date alone resets the hour to midnight.
		assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
	}
}
