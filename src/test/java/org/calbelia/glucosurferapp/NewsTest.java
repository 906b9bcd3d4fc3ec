/*
 * Checks the news page's two lists, news and questions with their answers, against the service and
 * the local News table. It also covers the offline path that shows only stored news, sending
 * feedback and the market link. rows turns a list adapter's map items into "newsdate|newstext"
 * strings. date formats a day the way the page shows it, so the expected rows match in any default
 * locale.
 */
package org.calbelia.glucosurferapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsTest
{
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	PageDiaryNews newsAsAnna()
	{
		PageDiaryAdd add = Screen.logOn("anna", "Anna-2024");
		shadowOf(add).clickMenuItem(R.id.menubar_news);
		return Screen.launch(PageDiaryNews.class, Screen.started(add, PageDiaryNews.class));
	}

	/**
	 * An adapter that is still null gives an empty list instead of failing.
	 */
	static List<String> rows(Activity page, int list)
	{
		List<String> rows = new ArrayList<>();
		ListView view = page.findViewById(list);
		for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++)
		{
			Map<?, ?> row = (Map<?, ?>) view.getAdapter().getItem(i);
			rows.add(row.get("newsdate") + "|" + row.get("newstext"));
		}
		return rows;
	}

	static String date(int year, int month, int day)
	{
		// month is 1-based and becomes Calendar's 0-based month: date(2025, 3, 2) is 2 March 2025
		// in the default short format.
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(year, month - 1, day).getTime());
	}

	@Test
	public void newsAndAnswersFromServiceInTwoTabs()
	{
		PageDiaryNews news = newsAsAnna();
		List<String> rows = rows(news, R.id.listnews);
		assertEquals(date(2025, 3, 2) + "|The food search knows more foods: try \"200 g rice\" or \"2 apples\".", rows.get(0));
		assertEquals(date(2025, 1, 15) + "|Diagrams now show the carbohydrate of each meal under the glucose curve.", rows.get(1));
		List<String> questions = rows(news, R.id.listquestions);
		// Question rows carry "Question " before their date, and the answer must be the very next
		// row.
		int q = questions.indexOf("Question " + date(2025, 2, 10) + "|How do I change my insulin names?");
		assertTrue(questions.toString(), q >= 0);
		assertTrue(questions.get(q + 1).startsWith("Answer " + date(2025, 2, 11) + "|Open Settings"));
		SQLiteDatabase store = new SQLiteHelper(news).getReadableDatabase();
		// The page also stores two rows with NewsTypeId 0 in the local table.
		assertEquals(2, DatabaseUtils.queryNumEntries(store, "News", "NewsTypeId=0"));
		store.close();

		// left while loading and come back: the loading dialog is gone
		ActivityController<PageDiaryNews> again = Robolectric.buildActivity(PageDiaryNews.class).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		again.pause().stop();
		Screen.settle();
		again.restart().resume();
		assertFalse(loading.isShowing());
		assertEquals(rows, rows(again.get(), R.id.listnews));
	}

	@Test
	public void offlineShowsOnlyStoredNews()
	{
		Screen.launch(PageDiaryAdd.class, null);
		// With online at 0, the page reads only the local table; the row written below is the one
		// it lists.
		prefs.edit().putInt("online", 0).commit();
		SQLiteDatabase store = new SQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		NewsTable stored = new NewsTable(RuntimeEnvironment.getApplication());
		stored.NewsId = 999999;
		stored.NewsText = "stored before";
		stored.NewsDate.set(2024, Calendar.JUNE, 1);
		assertTrue(stored.SaveWithReplace(store));
		store.close();
		PageDiaryNews news = Screen.launch(PageDiaryNews.class, null);
		assertEquals(List.of(date(2024, 6, 1) + "|stored before"), rows(news, R.id.listnews));
	}

	@Test
	public void feedbackComesBackAsQuestion()
	{
		PageDiaryNews news = newsAsAnna();
		news.findViewById(R.id.ButtonFeedback).performClick();
		PageDiaryFeedback feedback = Screen.launch(PageDiaryFeedback.class, Screen.started(news, PageDiaryFeedback.class));
		String text = "Which needle length? " + System.nanoTime();
		((EditText) feedback.findViewById(R.id.EditFeedback)).setText(text);
		feedback.findViewById(R.id.ButtonSend).performClick();
		Screen.settle();
		// After a successful send, no alert is showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Calendar today = Calendar.getInstance();
		// The question comes back dated today.
		String row = "Question " + date(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)) + "|" + text;
		assertTrue(rows(Screen.launch(PageDiaryNews.class, null), R.id.listquestions).contains(row));
	}

	@Test
	public void feedbackWithoutIdentityFailsAndRefreshClears()
	{
		// Launched without a logon, so the send fails and an alert titled with
		// DiaryFeedbackSaveTitle shows.
		PageDiaryFeedback feedback = Screen.launch(PageDiaryFeedback.class, null);
		EditText edit = feedback.findViewById(R.id.EditFeedback);
		edit.setText("lost");
		feedback.findViewById(R.id.ButtonSend).performClick();
		Screen.settle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(feedback.getString(R.string.DiaryFeedbackSaveTitle), shadowOf(alert).getTitle().toString());
		feedback.findViewById(R.id.ButtonRefresh).performClick();
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void reviewOpensMarketOrAlerts()
	{
		PageDiaryNews news = Screen.launch(PageDiaryNews.class, null);
		news.findViewById(R.id.ButtonReview).performClick();
		Intent market = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=org.calbelia.glucosurferapp", market.getDataString());
		// From here, an intent no activity resolves throws, so the second click shows the
		// DiaryAddBuyFailed alert.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		news.findViewById(R.id.ButtonReview).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(news.getString(R.string.DiaryAddBuyFailed), shadowOf(alert).getMessage().toString());
	}
}
