/*
 * Runs the diary log, photo and analysis pages end to end on top of the entry page. Entries are
 * saved from the entry page; opening the log sends them to the service, which the local DiaryEntry
 * columns then show. The log's search, item-choice and delete dialogs are driven directly, and
 * ints and row read the store back. openLog keeps the intent of the latest log launch in
 * logIntent, so a log result can be fed back into the entry page.
 */
package org.calbelia.glucosurferapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogTest
{
	/**
	 * Set by openLog and used with receiveResult, so openLog must run before any result is
	 * delivered.
	 */
	Intent logIntent;

	PageDiaryLog openLog(PageDiaryAdd add)
	{
		shadowOf(add).clickMenuItem(R.id.menubar_log);
		Screen.settle();
		// Fails unless the menu click started PageDiaryLog; that intent then launches the page.
		logIntent = Screen.started(add, PageDiaryLog.class);
		return Screen.launch(PageDiaryLog.class, logIntent);
	}

	/**
	 * Types the tag, starts the search and settles, then collects each adapter item's "summary"
	 * value. Every item must be a Map.
	 */
	static List<String> search(PageDiaryLog log, String tag)
	{
		log.editTag.setText(tag);
		log.buttonSearch.performClick();
		Screen.settle();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < log.listLog.getAdapter().getCount(); i++)
			shown.add(((Map<?, ?>) log.listLog.getAdapter().getItem(i)).get("summary").toString());
		return shown;
	}

	/**
	 * Clicks the first list entry and presses a button on the dialog it opens. In these tests the
	 * positive button returns the entry for editing and the negative one leads to deletion.
	 */
	static void choose(PageDiaryLog log, int button)
	{
		log.listLog.performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Screen.settle();
	}

	/**
	 * Opens its own helper on every call and closes it in finally. Returns the first row's columns
	 * as ints, or null when there is no row. The delete and insert statements sent through here
	 * give no row, so they get null.
	 */
	static int[] ints(String sql, String... args)
	{
		SQLiteHelper helper = new SQLiteHelper(RuntimeEnvironment.getApplication());
		try (Cursor c = helper.getWritableDatabase().rawQuery(sql, args))
		{
			int[] values = c.moveToFirst() ? new int[c.getColumnCount()] : null;
			for (int i = 0; values != null && i < values.length; i++)
				values[i] = c.getInt(i);
			return values;
		}
		finally
		{
			helper.close();
		}
	}

	// DiaryEntryIdLocal, DiaryEntryId, StatusId, PhotoAttached of the entry with that commentary
	static int[] row(String tag)
	{
		return ints("select DiaryEntryIdLocal, DiaryEntryId, StatusId, PhotoAttached from DiaryEntry where Commentary=?", tag);
	}

	static String alert()
	{
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void saveSyncListEditDelete()
	{
		PageDiaryAdd add = Screen.logOn("ben", "Ben-2024");
		String tag = "log" + System.nanoTime();
		add.editglucose.setText("150");
		add.editcarbohydrate.setText("4");
		add.edittablet.setText("2");
		add.editcommentary.setText(tag);
		double norm = add.diaryentry.InsulinPerCarbohydrateNorm;
		assertTrue(norm > 0);
		add.buttonsave.performClick();
		Screen.settle();
		// Just after saving, the entry has no service id (0) and StatusId 0.
		assertEquals(0, row(tag)[1]);
		assertEquals(0, row(tag)[2]);

		PageDiaryLog log = openLog(add);
		// Opening the log gave the entry a service id and StatusId 1.
		int id = row(tag)[1];
		assertTrue(id > 0);
		assertEquals(1, row(tag)[2]);
		assertEquals(1, search(log, tag).size());
		// With the local row deleted, the search still lists the entry, and the row comes back
		// with the same service id: the log gets entries from the service and writes them locally.
		ints("delete from DiaryEntry where Commentary=?", tag);
		assertNull(row(tag));
		List<String> shown = search(log, tag);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).contains("4 BU") && shown.get(0).contains("2 Metformin"));
		assertEquals(id, row(tag)[1]);
		assertEquals(1, row(tag)[2]);

		choose(log, DialogInterface.BUTTON_POSITIVE);
		Intent back = shadowOf(log).getResultIntent();
		// The chosen entry's norm travels back as a string extra. receiveResult then makes the
		// entry page load that local id, the norm and the field values.
		assertEquals(String.valueOf(norm), back.getStringExtra("insulinpercarbohydratenorm"));
		shadowOf(add).receiveResult(logIntent, Activity.RESULT_OK, back);
		assertEquals(row(tag)[0], add.diaryentry.DiaryEntryIdLocal.intValue());
		assertEquals(norm, add.diaryentry.InsulinPerCarbohydrateNorm, 1e-9);
		assertEquals("2", add.edittablet.getText().toString());
		assertEquals("4", add.editcarbohydrate.getText().toString());
		assertEquals(tag, add.editcommentary.getText().toString());

		log = openLog(add);
		search(log, tag);
		// The negative choice opens a delete confirmation. Confirming empties the list and leaves
		// the local row with StatusId 2.
		choose(log, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(log.getString(R.string.DiaryLogDiaryEntryDeleteTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle();
		assertEquals(0, log.listLog.getAdapter().getCount());
		assertEquals(2, row(tag)[2]);

		log = openLog(add);
		// The next opening of the log removes the row marked for deletion from the local table.
		assertNull(row(tag));
		assertEquals(0, search(log, tag).size());
	}

	@Test
	public void trialListsServiceEntriesButRefusesDelete()
	{
		PageDiaryLog log = openLog(Screen.logOn("", ""));
		// The empty search covers the default date range: two recent service entries show, and the
		// older "lunch pasta" entry does not.
		String week = search(log, "").toString();
		assertTrue(week, week.contains("correction late") && week.contains("dinner pizza") && !week.contains("lunch pasta"));
		assertEquals(1, search(log, "pizza").size());
		log.editFrom.performClick();
		Calendar from = Calendar.getInstance();
		// Moving the From date back 60 days brings the older entry into range.
		from.add(Calendar.DATE, -60);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(search(log, "pasta").get(0).contains("lunch pasta"));

		choose(log, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(log.getString(R.string.TrialAccountRestrictionMessage), alert());
		// The refused delete leaves the entry's status at 1.
		assertEquals(1, row("lunch pasta")[2]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoShowsIsSavedAndUploaded() throws Exception
	{
		PageDiaryAdd add = Screen.logOn("ben", "Ben-2024");
		add.buttonphoto.performClick();
		Intent intent = Screen.started(add, PageDiaryCamera.class);
		PageDiaryCamera camera = Screen.launch(PageDiaryCamera.class, intent);
		// Capturing writes Photos/Last.jpg under the app's files directory.
		camera.findViewById(R.id.btnCapture).performClick();
		Screen.settle();
		File photos = new File(add.getFilesDir(), "Photos");
		File last = new File(photos, "Last.jpg");
		assertTrue(last.exists());
		// Robolectric's camera hands over no bytes: a real JPEG stands in for them
		try (FileOutputStream out = new FileOutputStream(last))
		{
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		camera.findViewById(R.id.btnDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The camera's result goes back to the entry page, which shows the photo.
		shadowOf(add).receiveResult(intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		ImageView image = add.findViewById(R.id.ImagePhoto);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		String tag = "photo" + System.nanoTime();
		add.editcommentary.setText(tag);
		add.buttonsave.performClick();
		Screen.settle();
		assertEquals(1, row(tag)[3]);
		File numbered = new File(photos, String.valueOf(row(tag)[0]));
		// Saving sets PhotoAttached to 1 and renames Last.jpg to the entry's local id.
		assertTrue(numbered.exists() && !last.exists());

		// the receiver refuses a photo of an entry the service does not hold: it stays for the next sync
		ints("insert into DiaryEntry (DiaryEntryIdLocal, DiaryEntryId, StatusId) values (999999, 999999, 1)");
		File refused = new File(photos, "999999");
		assertTrue(refused.createNewFile());
		// Opening the log syncs: the entry gets a service id and its numbered photo is sent and
		// deleted, while the refused one stays.
		shadowOf(add).clickMenuItem(R.id.menubar_log);
		Screen.settle();
		assertTrue(row(tag)[1] > 0);
		assertFalse(numbered.exists());
		assertTrue(refused.exists());
	}

	@Test
	public void analyseListsDiagramsOfTheChoice()
	{
		PageDiaryAnalyse page = Screen.launch(PageDiaryAnalyse.class, new Intent());
		// Without a logon, the analysis page shows the communication failed alert.
		assertEquals(page.getString(R.string.CommunicationFailedMessage), alert());

		PageDiaryAdd add = Screen.logOn("", "");
		shadowOf(add).clickMenuItem(R.id.menubar_analyse);
		Screen.settle();
		page = Screen.launch(PageDiaryAnalyse.class, Screen.started(add, PageDiaryAnalyse.class));
		ListView list = page.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());

		page.buttonzoom.performClick();
		// Item 3 of the zoom choice sets the 60 zoom. Item 1 of the diagram choice leaves one
		// diagram, whose first child carries its image URL as tag.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Screen.settle();
		assertEquals(page.getString(R.string.Zoom60), page.buttonzoom.getText().toString());
		page.buttondiagram.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Screen.settle();
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		String url = String.valueOf(((ViewGroup) item).getChildAt(0).getTag());
		assertTrue(url, url.contains("&operation=1&z=60&position=0&"));
	}
}
