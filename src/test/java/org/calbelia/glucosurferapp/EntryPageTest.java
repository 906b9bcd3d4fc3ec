/*
 * Drives the diary entry page through Robolectric with the Screen helper. Each test logs on with
 * empty credentials (the trial account) or as anna or ben, then acts on views, pickers, menu
 * items, alerts and activity results. It then checks the page text, the default shared preferences
 * and rows in the local SQLite store. The helpers read the page and the latest alert; press also
 * settles background work, so the assertions after it see the finished result.
 */
package org.calbelia.glucosurferapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.*;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EntryPageTest
{
	/**
	 * JUnit builds a new instance for each test method, so these three fields are fresh in every
	 * test. All three are bound to the Robolectric application, so they see what the pages write.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final SQLiteHelper store = new SQLiteHelper(app);

	@After
	public void close()
	{
		// Releases the database that row() opens through store.
		store.close();
	}

	/**
	 * Names each child of the entry table by its resource entry name with "TableRow" removed,
	 * separated by spaces; an id named TableRowGlucose becomes "Glucose". Visibility is not
	 * checked, so a row counts as long as it is still a child of tableentry.
	 */
	static String rows(PageDiaryAdd page)
	{
		StringBuilder s = new StringBuilder();
		// Each child needs a real resource id; a child without one makes getResourceEntryName
		// throw Resources.NotFoundException.
		for (int i = 0; i < page.tableentry.getChildCount(); i++)
			s.append(page.getResources().getResourceEntryName(page.tableentry.getChildAt(i).getId()).replace("TableRow", "")).append(' ');
		// Drops the space left after the last name.
		return s.toString().trim();
	}

	static String text(Activity page, int id)
	{
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the most recent AlertDialog and fails unless it is still showing, so an alert
	 * dismissed earlier is never taken for the current one. If no alert was ever shown, the latest
	 * is null and isShowing throws.
	 */
	static AlertDialog dialog()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return d;
	}

	static String message()
	{
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * Clicks the BUTTON_POSITIVE or BUTTON_NEGATIVE button of the showing alert, then settles so
	 * that work queued by its handler, including background tasks, is done before the caller
	 * asserts.
	 */
	static void press(int which)
	{
		dialog().getButton(which).performClick();
		Screen.settle();
	}

	/**
	 * Joins the columns of the first result row with '|'; a count of 1 and a StatusId of 0 give
	 * "1|0". The result of moveToFirst is not checked, so queries must return a row: a count, or a
	 * row that surely exists. A NULL column after the first is appended as "null".
	 */
	String row(String sql, String... args)
	{
		try (Cursor c = store.getReadableDatabase().rawQuery(sql, args))
		{
			c.moveToFirst();
			StringBuilder s = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++)
				s.append('|').append(c.getString(i));
			return s.toString();
		}
	}

	@Test
	public void startLogsOnAsTrialAccount()
	{
		// Empty credentials give the trial account: the test expects username "demonstration", a
		// non-empty identity, person id 1001, the trial defaults and a restriction notice.
		PageDiaryAdd page = Screen.logOn("", "");
		assertEquals("demonstration", prefs.getString("username", ""));
		assertFalse(prefs.getString("useridentity", "").isEmpty());
		assertEquals(1001, prefs.getInt("personid", 0));
		assertEquals("0.15", prefs.getString("ipc7", ""));
		assertEquals("120", prefs.getString("gt23", ""));
		assertEquals("0.25", prefs.getString("ac2", ""));
		assertEquals(240, prefs.getInt("iobdur", 0));
		assertEquals(app.getString(R.string.TrialAccountRestrictionTitle), shadowOf(dialog()).getTitle().toString());
		assertEquals("Glucose mg/dl", text(page, R.id.LabelGlucose));
		assertEquals("Carbohydrate CU", text(page, R.id.LabelCarbohydrate));
		// The trial account has no Basal2, Tablet or Menstruation row.
		assertEquals("Iob Date Time Glucose Carbohydrate Activity RapidFormula Rapid RapidSum Basal InjectionToMealInterval Commentary Photo PhotoImage", rows(page));
	}

	@Test
	public void labelsAndRowsFollowTheAccount()
	{
		// anna's settings add the Basal2 and Menstruation rows; ben's add the Tablet row. Both use
		// their own glucose and carbohydrate units.
		PageDiaryAdd anna = Screen.logOn("anna", "Anna-2024");
		assertEquals("Glucose mmol/l", text(anna, R.id.LabelGlucose));
		assertEquals("Carbohydrate g", text(anna, R.id.LabelCarbohydrate));
		assertEquals("NPH insulin", text(anna, R.id.LabelBasal2));
		assertEquals("Iob Date Time Glucose Carbohydrate Activity RapidFormula Rapid RapidSum Basal Basal2 InjectionToMealInterval Commentary Menstruation Photo PhotoImage", rows(anna));
		// A second logOn in the same test replaces the credentials and removes the identity, so
		// ben logs on from scratch.
		PageDiaryAdd ben = Screen.logOn("ben", "Ben-2024");
		assertEquals("Carbohydrate BU", text(ben, R.id.LabelCarbohydrate));
		assertEquals("Metformin", text(ben, R.id.LabelTablet));
		assertEquals("Iob Date Time Glucose Carbohydrate Activity RapidFormula Rapid RapidSum Basal Tablet InjectionToMealInterval Commentary Photo PhotoImage", rows(ben));
	}

	@Test
	public void failedLogonShowsAlert()
	{
		Screen.logOn("ben", "wrong");
		assertEquals(app.getString(R.string.LogonTitle), shadowOf(dialog()).getTitle().toString());
		assertEquals(app.getString(R.string.CommunicationFailedMessage), message());
		// logOn removed the identity and the failed logon stores none, so it stays empty.
		assertEquals("", prefs.getString("useridentity", ""));
	}

	/**
	 * Expected glucose target in mg/dl for ben at hour h: 160 from 7 to 9, 150 at 12 and 13, 155
	 * at 18 and 19, else 130. For example, h=8 gives 160 and h=20 gives 130.
	 */
	static int gmBen(int h)
	{
		return h >= 7 && h <= 9 ? 160 : h == 12 || h == 13 ? 150 : h == 18 || h == 19 ? 155 : 130;
	}

	@Test
	public void bolusCalculatorUsesHourlySettingsAndInsulinOnBoard()
	{
		// Person id 1003 is the PersonId later found on ben's saved entries, so the seeded entry
		// counts toward ben's insulin on board.
		prefs.edit().putInt("personid", 1003).commit();
		DiaryEntryTable given = new DiaryEntryTable(app);
		given.DiaryEntryIdLocal = 0;
		given.Measured.add(Calendar.MINUTE, -60);
		given.InsulinRapid = 4;
		given.Save(store.getWritableDatabase());
		PageDiaryAdd page = Screen.logOn("ben", "Ben-2024");
		// The entry starts at the current time, so the expected values depend on the hour the test
		// runs. morning (6 to 9) chooses between the two dose branches.
		int h = page.diaryentry.Measured.get(Calendar.HOUR_OF_DAY);
		boolean morning = h >= 6 && h <= 9;
		// 4 units an hour ago with 300 minutes action: (((60*sqrt(10)/300)^2 - 10)^2) * 4 / 100 = 3.69 on board
		assertTrue(page.editiob.getText().toString().startsWith("3.7 @ "));
		assertEquals("\u21d4 " + gmBen(h), page.editglucoseprofilenow.getText().toString());
		// The projected target is for five hours ahead and wraps past midnight: h=21 looks up hour
		// 2.
		assertEquals("\u21d2 " + gmBen((h + 5) % 24), page.editglucoseprofileprojected.getText().toString());

		page.editglucose.setText("330");
		page.editcarbohydrate.setText("2");
		// Runs the recalculation that the two text changes start.
		Screen.settle();
		// 2 BU * 12 g * ipc rounded to whole units; correction (330 - 120) / 30 = 7, less 3.69 on board
		assertEquals(morning ? "2  * 1.5" : "2  * 1.2", page.editrapidformula.getText().toString());
		assertEquals(morning ? "3" : "2", page.editrapid.getText().toString());
		// 7 minus 3.69 is 3.31, which rounds to "+3". The rapid dose is 2 × 1.5 = 3 in the morning
		// and 2 × 1.2 = 2.4, rounded to 2, otherwise.
		assertEquals("+3", page.editrapidadjustment.getText().toString());
		// The sum is dose plus adjustment: 3 + 3 = 6 in the morning, 2 + 3 = 5 otherwise.
		assertEquals(morning ? "6" : "5", page.editrapidsum.getText().toString());

		page.spinneractivity.setSelection(2);
		Screen.settle();
		// ac2 0.2: 7 - round(1.4) - round(0.2 * dose), then less 3.69 on board
		assertEquals(morning ? "+1" : "+2", page.editrapidadjustment.getText().toString());
		assertEquals("4", page.editrapidsum.getText().toString());
	}

	@Test
	public void saveWritesRowAndAsksOnEditedEntry()
	{
		PageDiaryAdd page = Screen.logOn("ben", "Ben-2024");
		// nanoTime makes the commentary unique, so the queries find only this test's row.
		String tag = "save" + System.nanoTime();
		page.editglucose.setText("140");
		page.editcarbohydrate.setText("3");
		page.editcommentary.setText(tag);
		page.buttonsave.performClick();
		Screen.settle();
		// 3 BU are stored as 36 grams (12 g each), with StatusId 0, no photo and ben's PersonId
		// 1003.
		assertEquals("1|0|0|140|36|1003", row("select count(*), StatusId, PhotoAttached, GlucoseMgdl, CarbohydrateGram1, PersonId from DiaryEntry where Commentary=?", tag));
		String id = row("select DiaryEntryIdLocal from DiaryEntry where Commentary=?", tag);

		prefs.edit().putInt("online", 0).commit();
		shadowOf(page).clickMenuItem(R.id.menubar_log);
		// The log page is never launched. receiveResult hands the entry page the extras it reads
		// when a log entry is chosen, including the local id of the saved row.
		Intent log = shadowOf(page).getNextStartedActivity();
		String edited = "edit" + System.nanoTime();
		shadowOf(page).receiveResult(log, Activity.RESULT_OK, new Intent().putExtra("diaryentryidlocal", id)
			.putExtra("measureddate", "2024-03-05").putExtra("measuredtime", "07:30").putExtra("glucose", "150").putExtra("commentary", edited));
		assertEquals("150", page.editglucose.getText().toString());

		page.buttonsave.performClick();
		assertEquals(app.getString(R.string.DiaryAddSaveRevisionMessage), message());
		// For an entry loaded from the log, save first asks. The negative button updates the same
		// row in place: the count stays 1 with the same id, the new glucose and the new date and
		// time.
		press(DialogInterface.BUTTON_NEGATIVE);
		// substr keeps the first 16 characters of Measured, the "2024-03-05 07:30" part.
		assertEquals("1|" + id + "|150|2024-03-05 07:30", row("select count(*), DiaryEntryIdLocal, GlucoseMgdl, substr(Measured, 1, 16) from DiaryEntry where Commentary=?", edited));
		page.buttonsave.performClick();
		// The positive button writes a second row with the same content, so the count becomes 2.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2", row("select count(*) from DiaryEntry where Commentary=?", edited));
	}

	@Test
	public void trialAccountCannotSave()
	{
		PageDiaryAdd page = Screen.logOn("", "");
		AlertDialog notice = dialog();
		// The logon notice is dismissed first, so dialog() below can only pass on a new alert;
		// assertNotSame confirms it is a different one.
		notice.dismiss();
		page.editglucose.setText("140");
		page.buttonsave.performClick();
		Screen.settle();
		assertNotSame(notice, dialog());
		assertEquals(app.getString(R.string.TrialAccountRestrictionMessage), message());
		// The refused save writes no row at all.
		assertEquals("0", row("select count(*) from DiaryEntry"));
	}

	void pickDate(PageDiaryAdd page, int year, int month, int day)
	{
		// Opens the page's DatePickerDialog. The month is zero-based, as in Calendar: (2020, 0, 1)
		// is 1 January 2020.
		page.editdate.performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Opens the page's TimePickerDialog, sets the hour and minute, then confirms it with the
	 * positive button.
	 */
	void pickTime(PageDiaryAdd page, int hour, int minute)
	{
		page.edittime.performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void refreshClearsEntryToNow()
	{
		PageDiaryAdd page = Screen.logOn("", "");
		page.editglucose.setText("200");
		page.editcarbohydrate.setText("4");
		page.editcommentary.setText("x");
		// An old date is picked first, so refresh must reset the date to today and not merely keep
		// it.
		pickDate(page, 2020, 0, 1);
		page.buttonrefresh.performClick();
		Screen.settle();
		for (TextView field : new TextView[] { page.editglucose, page.editcarbohydrate, page.editrapid, page.editrapidadjustment, page.editrapidsum, page.editrapidformula, page.editcommentary })
			assertEquals("", field.getText().toString());
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new java.util.Date()), page.editdate.getText().toString());
		// Measured must be within one minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - page.diaryentry.Measured.getTimeInMillis()) < 60000);
	}

	@Test
	public void datePickerAndTimePickerChangeEntryAndRecalculate()
	{
		PageDiaryAdd page = Screen.logOn("", "");
		page.editcarbohydrate.setText("4");
		// Month 4 is May, so this picks 17 May 2023.
		pickDate(page, 2023, 4, 17);
		Calendar m = page.diaryentry.Measured;
		assertEquals(2023, m.get(Calendar.YEAR));
		assertEquals(4, m.get(Calendar.MONTH));
		assertEquals(17, m.get(Calendar.DAY_OF_MONTH));
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(m.getTime()), page.editdate.getText().toString());
		// trial account: ipc 0.15 at 6-10 else 0.1 per gram, CU of 10 g; gm 150 at 7-9, 145 at 12-14, else 120
		pickTime(page, 8, 30);
		assertEquals(8, m.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, m.get(Calendar.MINUTE));
		// 4 CU × 10 g × 0.15 at 8:30 gives 6 units. The projected hour is 13:30, in the 12 to 14
		// band, so its target is 145.
		assertEquals("6", page.editrapid.getText().toString());
		assertEquals("\u21d4 150", page.editglucoseprofilenow.getText().toString());
		assertEquals("\u21d2 145", page.editglucoseprofileprojected.getText().toString());
		pickTime(page, 12, 0);
		// At 12:00 the rate is 0.1, so 4 × 10 × 0.1 gives 4.
		assertEquals("4", page.editrapid.getText().toString());
		assertEquals("\u21d4 145", page.editglucoseprofilenow.getText().toString());
		// Changing the time keeps the date picked before.
		assertEquals(2023, page.diaryentry.Measured.get(Calendar.YEAR));
	}

	@Test
	public void alarmIsScheduledFiresNotificationAndCanBeCancelled()
	{
		PageDiaryAdd page = Screen.logOn("", "");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		page.editwaittime.setText("15");
		// before and the current time bound the trigger: it must lie 15 minutes after the click,
		// with one second of slack below.
		long before = System.currentTimeMillis();
		page.buttonalarm.performClick();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= before - 1000 + 15 * 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 15 * 60000);
		assertEquals("Alarm on", page.buttonalarm.getText().toString());

		// Hands the alarm's saved intent straight to the receiver instead of waiting for the
		// trigger time.
		new OnetimeAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(199);
		assertEquals("Time to eat", n.tickerText.toString());
		assertEquals(app.getPackageName(), n.sound.getAuthority());
		// The sound URI ends in a raw resource id, which is resolved back to its entry name.
		assertEquals("sweetalertsound5", app.getResources().getResourceEntryName(Integer.parseInt(n.sound.getLastPathSegment())));
		assertEquals(PageDiaryAdd.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Clicking while an alarm is set asks before removing it; confirming clears every
		// scheduled alarm.
		page.buttonalarm.performClick();
		assertEquals(app.getString(R.string.DiaryAddAlarmRemoveMessage), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertEquals("Alarm off", page.buttonalarm.getText().toString());
	}

	@Test
	public void buyOpensMarketOrAlerts()
	{
		PageDiaryAdd page = Screen.logOn("", "");
		shadowOf(page).clickMenuItem(R.id.menubar_buy);
		assertEquals(app.getString(R.string.DiaryAddBuyMessage), message());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=org.calbelia.glucosurferapp"), market.getData());

		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
		// activity resolves, so this purchase attempt takes the failure path.
		shadowOf(app).checkActivities(true);
		shadowOf(page).clickMenuItem(R.id.menubar_buy);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.DiaryAddBuyFailed), message());
	}

	@Test
	public void aboutShowsVersionAndEdition()
	{
		PageDiaryAdd page = Screen.logOn("", "");
		shadowOf(page).clickMenuItem(R.id.menubar_about);
		Intent about = shadowOf(page).getNextStartedActivity();
		// The about page reads the stored username when it is created, so launching it again after
		// the change shows the other edition.
		assertEquals("Version 1.0 trial version", text(Screen.launch(PageDiaryAbout.class, about), R.id.pagediaryaboutversion));
		prefs.edit().putString("username", "ben").commit();
		assertEquals("Version 1.0 full version", text(Screen.launch(PageDiaryAbout.class, about), R.id.pagediaryaboutversion));
	}

	@Test
	public void widgetShowsServiceImageAndOpensEntryPage()
	{
		Screen.logOn("ben", "Ben-2024");
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// createWidget runs the provider's update; settle finishes its background image loading
		// before the bitmap is read.
		int id = shadowOf(widgets).createWidget(WidgetGlucoseTrend.class, R.layout.widgetglucosetrend);
		Screen.settle();
		ImageView image = shadowOf(widgets).getViewFor(id).findViewById(R.id.WidgetImage);
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
		image.performClick();
		assertEquals(PageDiaryAdd.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unlockStartsEntryPageOnlyWithAutostart()
	{
		for (int autostart = 0; autostart < 2; autostart++)
		{
			prefs.edit().putInt("autostart", autostart).commit();
			// Each round broadcasts a screen unlock. getNextStartedActivity consumes what it
			// returns, so round 1 cannot see anything started in round 0.
			app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(autostart == 1 ? PageDiaryAdd.class.getName() : null, started == null ? null : started.getComponent().getClassName());
		}
	}
}
