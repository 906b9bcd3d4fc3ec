/*
 * Robolectric tests of the carbohydrate search page opened from the diary entry page. search logs
 * on, opens the page through the helper button and runs a food search. select presses a select
 * button, checks that the page finishes and hands its result back to the entry page. The tests
 * cover the interpreted search, the serving calculation, reading the first number of a result, and
 * that an unknown food or a rejected norm returns no value.
 */
package org.calbelia.glucosurferapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarbohydrateTest
{
	PageDiaryAdd add;
	Intent intent;

	PageDiaryCarbohydrate search(String food)
	{
		add = Screen.logOn("ben", "Ben-2024");
		add.buttonhelper.performClick();
		// The result is later delivered back against this captured intent in select.
		intent = Screen.started(add, PageDiaryCarbohydrate.class);
		PageDiaryCarbohydrate page = Screen.launch(PageDiaryCarbohydrate.class, intent);
		page.editsearch.setText(food);
		page.buttonsearch.performClick();
		Screen.settle();
		return page;
	}

	void select(PageDiaryCarbohydrate page, boolean serving)
	{
		(serving ? page.buttonservingselect : page.buttonsearchselect).performClick();
		assertTrue(page.isFinishing());
		shadowOf(add).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	@Test
	public void searchServingAndSelect()
	{
		PageDiaryCarbohydrate page = search("2 apple");
		assertEquals("apple | amount 360 g (2 x 180 g) | total carbohydrates", page.editsearchinterpretation.getText().toString());
		assertEquals("50.4 g", page.editsearchresult.getText().toString());
		assertTrue(page.editsearchnutrient.getText().toString().contains("carbohydrates per 100 g 14 g"));

		page.editservingsize.setText("250");
		page.editservingnorm.setText("60");
		page.buttonserving.performClick();
		// 250 × 60 / 100 = 150; with a norm of 120 the total field ends up empty.
		assertEquals("150", page.editservingtotal.getText().toString());
		page.editservingnorm.setText("120");
		page.buttonserving.performClick();
		assertEquals("", page.editservingtotal.getText().toString());

		select(page, false);
		assertEquals(50.4f, shadowOf(page).getResultIntent().getFloatExtra("carbohydrate", 0), 1e-4);
		// 50.4 / 12 = 4.2, so the entry page shows the grams in units of 12 g.
		assertEquals("4.2", add.editcarbohydrate.getText().toString());
	}

	@Test
	public void selectTakesTheFirstNumberOfAResult()
	{
		PageDiaryCarbohydrate page = Screen.launch(PageDiaryCarbohydrate.class, new Intent());
		// A comma decimal reads as a point, and the text after the first number is ignored.
		page.CarbohydrateResult("50,4 g (2 x 180 g)");
		assertEquals(50.4f, shadowOf(page).getResultIntent().getFloatExtra("carbohydrate", 0), 1e-4);
	}

	@Test
	public void unknownFoodOrRejectedNormReturnsNothing()
	{
		PageDiaryCarbohydrate page = search("2 stones");
		assertEquals(page.getString(R.string.CommunicationFailedMessage), LogTest.alert());
		assertEquals("", page.editsearchresult.getText().toString());
		page.editservingsize.setText("250");
		page.editservingnorm.setText("120");
		page.buttonserving.performClick();
		select(page, true);
		assertFalse(shadowOf(page).getResultIntent().hasExtra("carbohydrate"));
		assertEquals("", add.editcarbohydrate.getText().toString());
	}
}
