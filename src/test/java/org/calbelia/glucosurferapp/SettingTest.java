/*
 * Robolectric tests of the settings page. Each test logs on with Screen.logOn, opens settings from
 * the diary-add page's menu and launches PageDiarySetting itself. It then checks the default
 * shared preferences and, after handing the result back, the labels on the diary-add page.
 * settings() fills the add and request fields that back() and labels() read, so every test calls
 * it first.
 */
package org.calbelia.glucosurferapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest
{
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Set by settings(); back() delivers the settings result to this page and labels() reads its
	 * views.
	 */
	PageDiaryAdd add;
	Intent request;

	/**
	 * Robolectric only records a started activity, so this asserts that the menu asked for a
	 * result with INTENT_LOGON and then launches the page from the recorded intent.
	 */
	PageDiarySetting settings(String user, String password)
	{
		add = Screen.logOn(user, password);
		shadowOf(add).clickMenuItem(R.id.menubar_setting);
		request = Screen.started(add, PageDiarySetting.class);
		assertEquals(PageDiaryAdd.INTENT_LOGON, shadowOf(add).getNextStartedActivityForResult().requestCode);
		return Screen.launch(PageDiarySetting.class, request);
	}

	void back(PageDiarySetting page)
	{
		assertTrue(page.isFinishing());
		// Passes the settings page's result code and data to the diary-add page as its activity
		// result; this is meaningful only once the page is finishing, as asserted above.
		shadowOf(add).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Screen.settle();
	}

	String labels()
	{
		// Gives for example "Glucose mmol/l, Carbohydrate g, cycle"; the cycle part appears only
		// when the layout holds the menstruation row.
		return ((TextView) add.findViewById(R.id.LabelGlucose)).getText() + ", " + ((TextView) add.findViewById(R.id.LabelCarbohydrate)).getText()
			+ (add.findViewById(R.id.TableRowMenstruation) != null ? ", cycle" : "");
	}

	static void select(Activity page, int spinner, int position)
	{
		((Spinner) page.findViewById(spinner)).setSelection(position);
		// Settled after each selection so that preference writes made by the spinner's listener
		// are done before the caller checks them.
		Screen.settle();
	}

	@Test
	public void savedCredentialsLogOnAsNewUser()
	{
		PageDiarySetting page = settings("", "");
		assertEquals("Glucose mg/dl, Carbohydrate CU", labels());
		assertEquals("demonstration", ((EditText) page.findViewById(R.id.EditUserName)).getText().toString());
		((EditText) page.findViewById(R.id.EditUserName)).setText("anna");
		((EditText) page.findViewById(R.id.EditUserPassword)).setText("Anna-2024");
		page.findViewById(R.id.ButtonSettingSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		// Saving clears the stored identity. The new logon with the changed credentials happens
		// only once the result reaches the diary page, which then stores person 1002 and a fresh
		// identity.
		assertEquals("", prefs.getString("useridentity", null));
		back(page);
		assertEquals("Glucose mmol/l, Carbohydrate g, cycle", labels());
		assertEquals(1002, prefs.getInt("personid", 0));
		assertNotEquals("", prefs.getString("useridentity", ""));
	}

	@Test
	public void spinnersStoreOverridesOnlineAndAutostart()
	{
		PageDiarySetting page = settings("anna", "Anna-2024");
		select(page, R.id.SpinnerGlucose, 1);
		select(page, R.id.SpinnerCarbohydrate, 1);
		select(page, R.id.SpinnerGender, 1);
		select(page, R.id.SpinnerStart, 1);
		assertEquals(1, prefs.getInt("scaleglucoseid", 0));
		assertEquals(1, prefs.getInt("scalecarbohydrateid", 0));
		assertEquals(1, prefs.getInt("genderid", 0));
		assertEquals(1, prefs.getInt("autostart", 0));
		select(page, R.id.SpinnerGlucose, 0);
		// Stored ids are not spinner positions: glucose position 0 stores 2, while position 1
		// stored 1.
		assertEquals(2, prefs.getInt("scaleglucoseid", 0));
		// Online position 1 stores 0 and keeps the identity; position 0 stores 1 and clears it.
		select(page, R.id.SpinnerOnline, 1);
		assertEquals(0, prefs.getInt("online", 1));
		assertNotEquals("", prefs.getString("useridentity", ""));
		select(page, R.id.SpinnerOnline, 0);
		assertEquals(1, prefs.getInt("online", 0));
		assertEquals("", prefs.getString("useridentity", null));
		// Finished by hand because back() asserts isFinishing; scale ids 2 and 1 then show as
		// mmol/l and BU.
		page.finish();
		back(page);
		assertEquals("Glucose mmol/l, Carbohydrate BU", labels());
	}

	@Test
	public void changeAndMembershipOpenTheBrowser()
	{
		PageDiarySetting page = settings("ben", "Ben-2024");
		// Read before the click, because Change clears the stored identity after building the
		// browser address from it.
		String identity = prefs.getString("useridentity", "");
		page.findViewById(R.id.ButtonSettingChange).performClick();
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.diary-service.example/setting?identity=" + identity + "&since=2012-01-01", browser.getDataString());
		assertEquals("", prefs.getString("useridentity", null));
		page.findViewById(R.id.ButtonSettingMembership).performClick();
		browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.sugardiary.example/membership", browser.getDataString());
	}

	@Test
	public void trialAccountMayNotChange()
	{
		PageDiarySetting page = settings("", "");
		page.findViewById(R.id.ButtonSettingChange).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(page.getString(R.string.TrialAccountRestrictionTitle), shadowOf(alert).getTitle().toString());
		// A trial account gets only the restriction dialog: no browser is started and the identity
		// stays.
		assertNull(shadowOf(page).getNextStartedActivity());
		assertNotEquals("", prefs.getString("useridentity", ""));
	}
}
