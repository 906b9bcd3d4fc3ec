/*
 * Robolectric tests of menstruation cycle tracking: the cycle canvas on the entry page, the list
 * page, syncing through the log menu, and the day and average that MenstruationEntryTable writes
 * to the preferences. Helpers draw the canvas to read its texts, press buttons on the latest
 * alert, read MenstruationEntry rows newest first, and delete a list row through two
 * confirmations. In the assertions, StatusId 0 is a new local row and 1 a synced row. A row with
 * StatusId 2 is marked deleted and is gone after the next sync.
 */
package org.calbelia.glucosurferapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CycleTest
{
	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	static String canvas(PageDiaryAdd add)
	{
		MenstruationView view = add.findViewById(R.id.CanvasMenstruation);
		// The view is drawn onto a throwaway bitmap of its own size before its texts are read.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return view.MenstruationDayText + ", " + view.MenstruationAverageText;
	}

	static void answer(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Screen.settle();
	}

	static void sync(PageDiaryAdd add)
	{
		shadowOf(add).clickMenuItem(R.id.menubar_log);
		Screen.settle();
		assertEquals(PageDiaryLog.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
	}

	String rows(String columns)
	{
		SQLiteDatabase store = new SQLiteHelper(app).getReadableDatabase();
		Cursor cursor = store.rawQuery("select " + columns + " from MenstruationEntry order by Measured desc", null);
		StringBuilder out = new StringBuilder();
		// One column gives "a;" per row and two columns give "a b;".
		while (cursor.moveToNext())
			out.append(cursor.getString(0)).append(cursor.getColumnCount() > 1 ? " " + cursor.getString(1) : "").append(';');
		cursor.close();
		store.close();
		return out.toString();
	}

	static void deleteRow(PageDiaryMenstruation page, int position)
	{
		ListView list = page.findViewById(R.id.listmenstruation);
		// Calls the click listener directly, with the position as both position and id; the two
		// positive answers confirm the delete.
		list.getOnItemClickListener().onItemClick(list, null, position, position);
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void periodDaysShowListSyncAndDelete()
	{
		prefs.edit().putInt("genderidoverride", 2).commit();
		PageDiaryAdd add = Screen.logOn("ben", "Ben-2024");
		// With no entries, the day is unknown and the average is the default of 28 days.
		assertEquals("day ?, average 28 days", canvas(add));
		PageDiaryMenstruation old = Screen.launch(PageDiaryMenstruation.class, null);
		// Existing rows are deleted and then synced away, so the test starts with none.
		while (!old.fill.isEmpty())
			deleteRow(old, 0);
		sync(add);
		add.findViewById(R.id.CanvasMenstruation).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(canvas(add).startsWith("day 1, "));
		Calendar before = Calendar.getInstance();
		before.add(Calendar.DATE, -30);
		add.findViewById(R.id.EditDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The second period day is entered 30 days before today, so the two entries give an
		// average of 30 days.
		picker.updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		add.findViewById(R.id.CanvasMenstruation).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("day 1, average 30 days", canvas(add));
		// Both rows are new (status 0) and belong to person 1003.
		assertEquals("0 1003;0 1003;", rows("StatusId, PersonId"));

		sync(add);
		assertTrue(rows("StatusId, MenstruationEntryId").matches("1 \\d+;1 \\d+;"));
		String synced = rows("MenstruationEntryId");
		SQLiteDatabase store = new SQLiteHelper(app).getWritableDatabase();
		// Only today's row is left locally; after the canvas question is answered no and the list
		// page opens, the ids must again equal those read before this delete.
		store.execSQL("delete from MenstruationEntry where Measured < date('now', '-1 day')");
		store.close();
		add.findViewById(R.id.CanvasMenstruation).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		PageDiaryMenstruation page = Screen.launch(PageDiaryMenstruation.class, Screen.started(add, PageDiaryMenstruation.class));
		assertEquals(synced, rows("MenstruationEntryId"));
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		assertEquals(format.format(Calendar.getInstance().getTime()), page.fill.get(0).get("menstruationdate"));
		assertEquals("31 days", page.fill.get(0).get("menstruationdays"));
		assertEquals(format.format(before.getTime()), page.fill.get(1).get("menstruationdate"));
		assertEquals("28 days", page.fill.get(1).get("menstruationdays"));

		deleteRow(page, 0);
		assertEquals(1, page.fill.size());
		// With only the row from 30 days ago left, the stored day is 31.
		assertEquals(31, prefs.getInt("menstruationday", 0));
		deleteRow(page, 0);
		// Deleted rows stay with status 2 until the next sync removes them.
		assertEquals("2;2;", rows("StatusId"));
		sync(add);
		assertEquals("", rows("StatusId"));
		assertTrue(Screen.launch(PageDiaryMenstruation.class, null).fill.isEmpty());
	}

	@Test
	public void averageAndDayFromStoredEntries()
	{
		// With no rows, the day is reset to 0 while the stale average of 33 is kept.
		prefs.edit().putInt("personid", 7).putInt("menstruationday", 5).putInt("menstruationaverage", 33).commit();
		SQLiteHelper helper = new SQLiteHelper(app);
		SQLiteDatabase store = helper.getWritableDatabase();
		MenstruationEntryTable.MenstruationDayUpdate(store, helper, app);
		MenstruationEntryTable.MenstruationAverageUpdate(store, helper, app);
		assertEquals(0, prefs.getInt("menstruationday", -1));
		assertEquals(33, prefs.getInt("menstruationaverage", 0));
		// One row 3 days back gives day 4; a single entry leaves the average unchanged.
		store(store, -3, 0, 7);
		MenstruationEntryTable.MenstruationDayUpdate(store, helper, app);
		MenstruationEntryTable.MenstruationAverageUpdate(store, helper, app);
		assertEquals(4, prefs.getInt("menstruationday", 0));
		assertEquals(33, prefs.getInt("menstruationaverage", 0));
		// The day stays 4 even though the status-2 row from 10 days back would give day 11 and
		// person 8's row from yesterday would give day 2, so neither is counted.
		store(store, -31, 1, 7);
		store(store, -31, 0, 7);
		store(store, -60, 1, 7);
		store(store, -10, 2, 7);
		store(store, -1, 0, 8);
		MenstruationEntryTable.MenstruationDayUpdate(store, helper, app);
		MenstruationEntryTable.MenstruationAverageUpdate(store, helper, app);
		assertEquals(4, prefs.getInt("menstruationday", 0));
		assertEquals(28, prefs.getInt("menstruationaverage", 0));
		store.close();
	}

	@Test
	public void averageCountsWholeDaysAcrossDaylightSaving()
	{
		TimeZone zone = TimeZone.getDefault();
		// In this zone the daylight-saving switch between the dates makes the 28 days one hour
		// short; day 43 of March rolls over into April through the lenient Calendar.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try
		{
			prefs.edit().putInt("personid", 7).commit();
			SQLiteHelper helper = new SQLiteHelper(app);
			SQLiteDatabase store = helper.getWritableDatabase();
			// 15 March and 12 April 2025: the clocks go forward on 30 March in between
			for (int day : new int[] { 15, 43 })
			{
				MenstruationEntryTable entry = new MenstruationEntryTable(app);
				entry.Measured.set(2025, Calendar.MARCH, day);
				entry.PersonId = 7;
				assertTrue(entry.Save(store));
			}
			MenstruationEntryTable.MenstruationAverageUpdate(store, helper, app);
			assertEquals(28, prefs.getInt("menstruationaverage", 0));
			store.close();
		}
		finally
		{
			// Restores the default zone so that other tests keep their own.
			TimeZone.setDefault(zone);
		}
	}

	void store(SQLiteDatabase store, int days, int status, int person)
	{
		// days is an offset from the new entry's Measured time, which is the current time.
		MenstruationEntryTable entry = new MenstruationEntryTable(app);
		entry.Measured.add(Calendar.DATE, days);
		entry.StatusId = status;
		entry.PersonId = person;
		assertTrue(entry.Save(store));
	}

	@Test
	public void trialAccountMayNotDeleteCycleDays()
	{
		// An offline demonstration account: the delete is refused with the trial restriction
		// alert, and the row keeps status 0.
		prefs.edit().putString("username", "demonstration").putInt("personid", 1001).putInt("online", 0).commit();
		SQLiteDatabase store = new SQLiteHelper(app).getWritableDatabase();
		store(store, 0, 0, 1001);
		store.close();
		PageDiaryMenstruation page = Screen.launch(PageDiaryMenstruation.class, null);
		assertEquals("28 days", page.fill.get(0).get("menstruationdays"));
		deleteRow(page, 0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.TrialAccountRestrictionTitle), shadowOf(alert).getTitle().toString());
		assertEquals("0;", rows("StatusId"));
	}
}
