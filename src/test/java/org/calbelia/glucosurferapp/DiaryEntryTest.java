/*
 * Robolectric tests of DiaryEntry's insulin calculation and rounding and of copying between
 * DiaryEntry and DiaryEntryTable across glucose and carbohydrate scales. They also cover the
 * table's save, update and delete in SQLite, the helper's upgrade, and the SharedPreferencesHelper
 * conversions and number reading. settings stores the hour-12 factors before each test. calc runs
 * InsulinCalculation for hour 12 and joins the formula, dose, adjustment and returned value with
 * bars.
 */
package org.calbelia.glucosurferapp;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiaryEntryTest
{
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final SQLiteHelper helper = new SQLiteHelper(app);
	DiaryEntry entry;

	@Before
	public void settings()
	{
		// hour 12: 0.1 units per gram, 40 mg/dl per unit, 4 mg/dl per gram, target 120
		prefs.edit().putInt("scaleglucoseid", 1).putInt("scalecarbohydrateid", 2).putInt("insulinrapiddecimalid", 1)
			.putInt("iobwzid", 1).putInt("personid", 1003).putString("ipc12", "0.1").putString("gpi12", "40")
			.putString("gpc12", "4").putString("gt12", "120").putString("ac2", "0.2").commit();
		entry = new DiaryEntry(app);
	}

	@After
	public void close()
	{
		helper.close();
	}

	String calc(String glucose, String carbohydrate)
	{
		entry.Glucose = glucose;
		entry.Carbohydrate = carbohydrate;
		double needing = entry.InsulinCalculation(12);
		return entry.InsulinRapidFormula + "|" + entry.InsulinRapid + "|" + entry.InsulinRapidAdjustment + "|" + needing;
	}

	@Test
	public void correctionAboveTargetAndReductionBelowIt()
	{
		// With carbohydrate scale 2 in 10 g units, 0.1 units per gram is 1 unit per carbohydrate
		// unit, so 5 gives 5. Glucose 200 is 80 above the target of 120, and 80 / 40 gives the +2
		// correction.
		assertEquals("5  * 1|5|+2|0.0", calc("200", "5"));
		// 40 mg/dl below target = 1 CU to target: (5 - 1) CU need 4 units, 1 less than the meal dose
		assertEquals("(5 - 1)  * 1|5|-1|4.0", calc("80", "5"));
		// The reduction can exceed the meal dose: 0.5 - 1 returns -0.5.
		assertEquals("(0.5 - 1)  * 1|0.5|-0.5|-0.5", calc("80", "0.5"));
		prefs.edit().putInt("scaleglucoseid", 2).putInt("scalecarbohydrateid", 3).commit();
		// Glucose scale 2 is mmol/l and carbohydrate scale 3 is grams. "11,1" reads as 11.1, about
		// 200 mg/dl, and 0.1 units per gram shows as dividing by 10.
		assertEquals("50  / 10|5|+2|0.0", calc("11,1", "50"));
		// 4.44 mmol/l is 80 mg/dl, 40 below target, which is 10 g less, so 50 - 10 returns 40.
		assertEquals("(50 - 10)  / 10|5|-1|40.0", calc("4.44", "50"));
	}

	@Test
	public void activityAndInsulinOnBoardLowerTheCorrection()
	{
		entry.ScaleActivityId = 2;
		// 2 - round(0.4) = 1.5, then - round(5 * 0.2) = 0.5
		assertEquals("5  * 1|5|+0.5|0.0", calc("200", "5"));
		entry.ScaleActivityId = 0;
		// Insulin on board of 1.5, dated at Measured, lowers +2 to +0.5; dated 30 minutes later it
		// is not subtracted.
		entry.iob = 1.5;
		entry.dateiob = (Calendar) entry.Measured.clone();
		assertEquals("+0.5", calc("200", "5").split("\\|")[2]);
		entry.dateiob.add(Calendar.MINUTE, 30);
		assertEquals("+2", calc("200", "5").split("\\|")[2]);
		entry.dateiob = (Calendar) entry.Measured.clone();
		entry.iob = 3;
		// When 3 on board exceeds the correction of 2, no adjustment is shown.
		assertEquals("", calc("200", "5").split("\\|")[2]);
	}

	@Test
	public void valuesHiddenWithoutInputOrSettings()
	{
		// Without carbohydrate there is no formula or dose; above target the correction still
		// shows.
		assertEquals("|||0.0", calc("80", ""));
		assertEquals("||+2|0.0", calc("200", ""));
		entry.InsulinRapid = "7";
		entry.Carbohydrate = "5";
		// Hour 3 has no stored factors, so the calculation returns 0, keeps the typed dose and
		// leaves the norm at Double.MAX_VALUE.
		assertEquals(0.0, entry.InsulinCalculation(3), 0);
		assertEquals("7", entry.InsulinRapid);
		assertEquals(Double.MAX_VALUE, entry.InsulinPerCarbohydrateNorm, 0);
	}

	@Test
	public void insulinRoundByDecimalId()
	{
		// Each row gives the value, the decimal id and the expected result; id 1 gives halves and
		// id 3 whole units.
		double[][] cases = { { 3.2, 1, 3 }, { 3.3, 1, 3.5 }, { 3.6, 1, 3.5 }, { 3.8, 1, 4 }, { -1.8, 1, -1 },
			{ 2.5, 2, 2.51 }, { 2.49, 3, 2 }, { 2.5, 3, 3 } };
		for (double[] c : cases)
			assertEquals(c[0] + " id " + c[1], c[2], entry.InsulinRound(c[0], (int) c[1]), 1e-9);
	}

	DiaryEntryTable toTable(int glucoseScale, int carbohydrateScale, String glucose, String carbohydrate)
	{
		prefs.edit().putInt("scaleglucoseid", glucoseScale).putInt("scalecarbohydrateid", carbohydrateScale).commit();
		entry.Glucose = glucose;
		entry.Carbohydrate = carbohydrate;
		DiaryEntryTable table = new DiaryEntryTable(app);
		DiaryEntry.CopyEntryToTable(entry, table);
		return table;
	}

	static void assertNorm(DiaryEntryTable t, double mgdl, double mmoll, double g1, double g10, double g12)
	{
		assertArrayEquals(new double[] { mgdl, mmoll, g1, g10, g12 },
			new double[] { t.GlucoseMgdl, t.GlucoseMmoll, t.CarbohydrateGram1, t.CarbohydrateGram10, t.CarbohydrateGram12 }, 1e-9);
	}

	@Test
	public void copyBetweenScalesAndNorm()
	{
		entry.InsulinRapid = "4,5";
		entry.InsulinRapidAdjustment = "+1";
		entry.InjectionToMealInterval = "15.5";
		DiaryEntryTable t = toTable(1, 1, "100", "3");
		// Glucose scale 1 is mg/dl (100 is 5.55 mmol/l); carbohydrate scale 1 counts 12 g units,
		// so 3 is 36 g, 3.6 tens and 3 twelves.
		assertNorm(t, 100, 5.55, 36, 3.6, 3);
		assertEquals(4.5, t.InsulinRapid, 0);
		assertEquals(1, t.InsulinRapidAdjustment, 0);
		assertEquals(0, t.InjectionToMealInterval);
		// PersonId comes from the personid preference.
		assertEquals(1003, (int) t.PersonId);
		assertNorm(toTable(2, 2, "5,55", "4"), 100, 5.55, 40, 4, 40 / 12.0);
		assertNorm(toTable(1, 3, "", "45"), 0, 0, 45, 4.5, 3.75);
		// Scale id 0 converts nothing, so every norm value is 0.
		assertNorm(toTable(0, 0, "100", "3"), 0, 0, 0, 0, 0);

		t = toTable(1, 1, "120", "3");
		prefs.edit().putInt("scaleglucoseid", 2).putInt("scalecarbohydrateid", 2).commit();
		t.InsulinRapidAdjustment = -1.5;
		DiaryEntry back = new DiaryEntry(app);
		DiaryEntry.CopyTableToEntry(t, back);
		// In mmol/l and 10 g units, 120 mg/dl shows as 6.7 and 36 g as 3.6, each to one decimal.
		assertEquals("6.7", back.Glucose);
		assertEquals("3.6", back.Carbohydrate);
		assertEquals("4.5", back.InsulinRapid);
		assertEquals("-1.5", back.InsulinRapidAdjustment);
		prefs.edit().putInt("scaleglucoseid", 1).putInt("scalecarbohydrateid", 3).commit();
		DiaryEntry.CopyTableToEntry(t, back);
		assertEquals(120, Double.parseDouble(back.Glucose), 0);
		assertEquals(36, Double.parseDouble(back.Carbohydrate), 0);
	}

	DiaryEntryTable read(SQLiteDatabase db, int id)
	{
		DiaryEntryTable t = new DiaryEntryTable(app);
		Cursor c = db.rawQuery("select " + DiaryEntryTable.COLUMN + " from DiaryEntry where DiaryEntryIdLocal=" + id, null);
		// Setting -1 first makes a missing row show up through that id.
		t.DiaryEntryIdLocal = -1;
		if (c.moveToFirst())
			assertTrue(t.CursorToValues(c));
		c.close();
		return t;
	}

	@Test
	public void tableSaveUpdateDelete()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		DiaryEntryTable t = new DiaryEntryTable(app);
		t.DiaryEntryIdLocal = 0;
		t.Measured.set(2024, 2, 5, 7, 30, 15);
		t.GlucoseMgdl = 5.6789;
		t.Commentary = "it's";
		// Id 0 inserts a row, and Save fills in DiaryEntryIdLocal with the new id.
		assertTrue(t.Save(db));
		int id = t.DiaryEntryIdLocal;
		DiaryEntryTable r = read(db, id);
		// Glucose is stored to three decimals, so 5.6789 reads back as 5.679; the apostrophe comes
		// back unchanged.
		assertEquals(5.679, r.GlucoseMgdl, 1e-9);
		assertEquals("it's", r.Commentary);
		assertEquals(1003, (int) r.PersonId);
		assertEquals(DiaryEntryTable.StatusIdNew, r.StatusId);
		assertEquals(2, r.Measured.get(Calendar.MONTH));
		assertEquals(15, r.Measured.get(Calendar.SECOND));

		t.GlucoseMgdl = 90;
		t.PersonId = 7;
		// The same id updates in place, and PersonId stays 1003 from the preferences instead of 7.
		assertTrue(t.Save(db));
		assertEquals(id, (int) t.DiaryEntryIdLocal);
		r = read(db, id);
		assertEquals(90, r.GlucoseMgdl, 0);
		assertEquals(1003, (int) r.PersonId);
		DiaryEntryTable newer = new DiaryEntryTable(app);
		newer.DiaryEntryIdLocal = 0;
		assertTrue(newer.Save(db));
		assertTrue(t.Save(db));
		assertEquals(id, (int) t.DiaryEntryIdLocal);

		assertTrue(t.Update(db, "StatusId=" + DiaryEntryTable.StatusIdSynced, "DiaryEntryIdLocal=" + id));
		assertEquals(DiaryEntryTable.StatusIdSynced, read(db, id).StatusId);
		// An empty where clause makes Update return false.
		assertFalse(t.Update(db, "StatusId=1", ""));

		assertTrue(t.Delete(db));
		assertEquals(-1, (int) read(db, id).DiaryEntryIdLocal);
		// After Delete, saving the same object inserts a row with a new id.
		assertTrue(t.Save(db));
		assertNotEquals(id, (int) t.DiaryEntryIdLocal);
		assertEquals(90, read(db, t.DiaryEntryIdLocal).GlucoseMgdl, 0);
	}

	@Test
	public void upgradeRecreatesTheTables()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		DiaryEntryTable t = new DiaryEntryTable(app);
		t.DiaryEntryIdLocal = 0;
		assertTrue(t.Save(db));
		// After onUpgrade, all three tables are empty.
		helper.onUpgrade(db, SQLiteHelper.DB_VERS, SQLiteHelper.DB_VERS + 1);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "DiaryEntry"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "News") + DatabaseUtils.queryNumEntries(db, "MenstruationEntry"));
	}

	@Test
	public void preferenceConversionsAndFallbacks()
	{
		// scale id, norm, value in that scale
		for (double[] c : new double[][] { { 1, 2.5, 30 }, { 2, 2.5, 25 }, { 3, 2.5, 2.5 } })
		{
			// Carbohydrate scale 1 multiplies the norm by 12 and scale 2 by 10, while scale 3
			// keeps it; each case is checked both ways.
			assertEquals(c[2], SharedPreferencesHelper.CarbohydrateNormToScale(c[1], (int) c[0]), 1e-9);
			assertEquals(c[1], SharedPreferencesHelper.CarbohydrateScaleToNorm(c[2], (int) c[0]), 1e-9);
		}
		for (double[] g : new double[][] { { 1, 100, 100 }, { 2, 100, 5.55 } })
		{
			assertEquals(g[2], SharedPreferencesHelper.GlucoseNormToScale(g[1], (int) g[0]), 1e-9);
			assertEquals(g[1], SharedPreferencesHelper.GlucoseScaleToNorm(g[2], (int) g[0]), 1e-9);
		}
		// Scale id 0 gives 0 for every conversion.
		assertEquals(0, SharedPreferencesHelper.CarbohydrateNormToScale(3, 0) + SharedPreferencesHelper.CarbohydrateScaleToNorm(3, 0)
			+ SharedPreferencesHelper.GlucoseNormToScale(3, 0) + SharedPreferencesHelper.GlucoseScaleToNorm(3, 0), 0);

		prefs.edit().putString("empty", "").putString("text", "abc").putInt("number", 3).putString("ok", "0.5").commit();
		SharedPreferencesHelper s = new SharedPreferencesHelper(app);
		// Missing, empty, non-numeric and int-typed values all give the default.
		for (String key : new String[] { "missing", "empty", "text", "number" })
			assertEquals(key, 7.5, s.getDouble(key, 7.5), 0);
		assertEquals(5.0, s.getDouble("missing", 5), 0);
		assertEquals(0.5, s.getDouble("ok", 7.5), 0);
	}
}
