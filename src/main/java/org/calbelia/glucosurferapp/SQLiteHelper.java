package org.calbelia.glucosurferapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper 
{
	//---- basic configuration -----------------------------------------------------
	public static final String DB_NAME = "DataStore.db"; // This is the name of the database.
	/**
	 * Raising this number makes the platform call onUpgrade with the old and new version on the
	 * next open.
	 */
	public static final int DB_VERS = 1; // This is the version number for database upgrades.

	private static final String TAG = SQLiteHelper.class.getSimpleName();
 
	//---- constructor -------------------------------------------------------------
	// This class overrides android.database.SQLiteOpenHelper and uses it to control 
	// creating and upgrading databases.
	public SQLiteHelper(Context context) 
	{
		// The null factory selects the default cursor factory; the file is created lazily on the
		// first getReadableDatabase or getWritableDatabase call.
		super(context, DB_NAME, null, DB_VERS);
	}
  
	//---- query -------------------------------------------------------------------
	// This function creates (executes) a database query.
	// db: The database to use.
	// sqlSelect: The sql statement.
	// Return: A cursor.
	public Cursor query(SQLiteDatabase db, String sqlSelect) 
	{
		Cursor cursor = db.rawQuery(sqlSelect, null);
		// Logged only after rawQuery returns, so a statement that throws is never logged.
		Debug.LogInfo(TAG, "Executing Query: " + sqlSelect);
		return cursor;
	}

	//---- onCreate ------------------------------------------------------------------
	// This method is only called when your app is first installed on the device, that 
	// is, when there is no database on the device.
	
	protected static final String DbTableDiaryEntry = "DiaryEntry"; 
	protected static final String DbTableNews = "News"; 
	protected static final String DbTableMenstruationEntry = "MenstruationEntry"; 
	
	/**
	 * Runs only when no database file exists, inside the helper's transaction, so a failing
	 * statement leaves no partial schema behind.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Create the database table.
		String sql;
			
		// AUTOINCREMENT means local ids are never reused, even after rows are deleted.
		// DiaryEntryId is a separate column with no uniqueness constraint.
		sql = String.format("CREATE TABLE %s (" + 
					"DiaryEntryIdLocal INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"DiaryEntryId INTEGER, " +
					"PersonId INTEGER, " +
					"Measured DATETIME, " +
					"GlucoseMgdl TEXT, " +
					"GlucoseMmoll TEXT, " +
					"CarbohydrateGram1 TEXT, " +
					"CarbohydrateGram10 TEXT, " +
					"CarbohydrateGram12 TEXT, " +
					"InsulinPerCarbohydrateNorm TEXT, " +
					"ScaleActivityId INTEGER, " +
					"InsulinRapid TEXT, " +
					"InsulinRapidAdjustment TEXT, " +
					"InsulinBasal TEXT, " +
					"InsulinBasal2 TEXT, " +
					"Tablet TEXT, " +
					"InsulinRapidName TEXT, " +
					"InsulinBasalName TEXT, " +
					"InsulinBasalName2 TEXT, " +
					"TabletName TEXT, " +
					"InjectionToMealInterval INTEGER, " +
					"Commentary TEXT, " +
					"StatusId INTEGER, " +
					"PhotoAttached INTEGER" +
					");", DbTableDiaryEntry);

	db.execSQL(sql);
		
	// Index names are prefixed with the table name because SQLite keeps one index namespace per
	// database. DiaryEntry and MenstruationEntry both index Measured and PersonId, so unprefixed
	// names would collide.
	sql = String.format("CREATE INDEX %1$s_Measured_IX ON %1$s (Measured);", DbTableDiaryEntry);
	db.execSQL(sql);
	
	sql = String.format("CREATE INDEX %1$s_InsulinRapid_IX ON %1$s (InsulinRapid);", DbTableDiaryEntry);
	db.execSQL(sql);
	
	sql = String.format("CREATE INDEX %1$s_InsulinRapidAdjustment_IX ON %1$s (InsulinRapidAdjustment);", DbTableDiaryEntry);
	db.execSQL(sql);
	
	sql = String.format("CREATE INDEX %1$s_StatusId_IX ON %1$s (StatusId);", DbTableDiaryEntry);
	db.execSQL(sql);
	
	sql = String.format("CREATE INDEX %1$s_PersonId_IX ON %1$s (PersonId);", DbTableDiaryEntry);
	db.execSQL(sql);
	
	sql = String.format("CREATE INDEX %1$s_DiaryEntryId_IX ON %1$s (DiaryEntryId);", DbTableDiaryEntry);
	db.execSQL(sql);
	
	// Same pattern as DiaryEntry: a local autoincrement key plus indexed NewsId and NewsUuid
	// columns, neither of them unique.
	sql = String.format("CREATE TABLE %s (" + 
			"NewsIdLocal INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"NewsId INTEGER, " +
			"NewsUuid TEXT, " +
			"NewsDate DATETIME, " +
			"NewsText TEXT, " + 
			"NewsTypeId INTEGER" +
			");", DbTableNews);    
	db.execSQL(sql); 
	
	sql = String.format("CREATE INDEX %1$s_NewsDate_IX ON %1$s (NewsDate);", DbTableNews);
	db.execSQL(sql);
	
	sql = String.format("CREATE INDEX %1$s_NewsUuid_IX ON %1$s (NewsUuid);", DbTableNews);
	db.execSQL(sql);
	sql = String.format("CREATE INDEX %1$s_NewsTypeId_IX ON %1$s (NewsTypeId);", DbTableNews);
	db.execSQL(sql);
	sql = String.format("CREATE INDEX %1$s_NewsId_IX ON %1$s (NewsId);", DbTableNews);
	db.execSQL(sql);
	
	sql = String.format("CREATE TABLE %s (" + 
			"MenstruationEntryIdLocal INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"MenstruationEntryId INTEGER, " +
			"PersonId INTEGER, " +
			"Measured DATETIME, " +
			"StatusId INTEGER" +
			");", DbTableMenstruationEntry);
	db.execSQL(sql);
	
	sql = String.format("CREATE INDEX %1$s_Measured_IX ON %1$s (Measured);", DbTableMenstruationEntry);
	db.execSQL(sql);
	
	sql = String.format("CREATE INDEX %1$s_PersonId_IX ON %1$s (PersonId);", DbTableMenstruationEntry);
	db.execSQL(sql);
	
	sql = String.format("CREATE INDEX %1$s_StatusId_IX ON %1$s (StatusId);", DbTableMenstruationEntry);
	db.execSQL(sql);
	
	sql = String.format("CREATE INDEX %1$s_MenstruationEntryId_IX ON %1$s (MenstruationEntryId);", DbTableMenstruationEntry);
	db.execSQL(sql);
	
	Debug.LogInfo(TAG, "onCreate Called");  
	}
  
	/**
	 * The new version number is not checked; every upgrade takes the same path.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Debug.LogInfo(TAG, "Upgrade: Transforming the database");
		
		// Here is where you should write code to upgrade the database to a new version.
		// 1) Check which version you have (oldVersion).
		// 2) Check which version you want (newVersion).
		// 3) Make all alterations for EACH version step.
		
		// For simplicity this app simply recreates the database when there is an upgrade: the
		// tables go first, their indexes with them, so that onCreate can make them anew.
		db.execSQL("DROP TABLE IF EXISTS " + DbTableDiaryEntry);
		db.execSQL("DROP TABLE IF EXISTS " + DbTableNews);
		db.execSQL("DROP TABLE IF EXISTS " + DbTableMenstruationEntry);
		onCreate(db);
	}
	
}
