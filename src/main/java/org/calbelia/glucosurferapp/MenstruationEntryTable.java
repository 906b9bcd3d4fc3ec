/*
 * Holds one menstruation entry in public fields and writes it to, or removes it from, a SQLite
 * table by formatting SQL text, with each write in its own transaction. That transaction is marked
 * successful only when execSQL did not throw. Rows are read back through CursorToValues, which
 * expects the columns in COLUMN order. Two static methods scan the current person's new or synced
 * entries, newest first, and store derived values in the default shared preferences under
 * "menstruationaverage" and "menstruationday". The person comes from the "personid" preference,
 * both in Init and in these scans.
 */
package org.calbelia.glucosurferapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class MenstruationEntryTable  
{
	public Context context;
    SharedPreferences setting;

    public final static String TABLE = "MenstruationEntry";

    /**
     * Column order matches the positions CursorToValues reads, so a select using this list can be
     * handed straight to that method.
     */
    public final static String COLUMN =
	    "MenstruationEntryIdLocal, " +
	    "MenstruationEntryId, " +
	    "PersonId, " +
	    "Measured, " +
	    "StatusId";

	/**
	 * Both static scans count only rows with the new or synced status, so entries marked delete
	 * drop out of the average and the current day.
	 */
	public static final int StatusIdNew = 0;
	public static final int StatusIdSynced = 1;
	public static final int StatusIdDelete = 2;

    /**
     * Only year, month and day reach the database; Save always writes midnight of that day.
     */
    public Calendar Measured;
    /**
     * Zero means the row is not stored yet: Save then inserts, otherwise it updates the row with
     * this local id.
     */
    public int MenstruationEntryIdLocal;
    public int MenstruationEntryId;
    public int PersonId;
    public int StatusId;

    public MenstruationEntryTable(Context ContextIn)
    {
        context = ContextIn;
        setting = PreferenceManager.getDefaultSharedPreferences(context);

        Measured = Calendar.getInstance();
        MenstruationEntryIdLocal = 0;
        
        // Init runs after Measured exists; it resets the other fields and takes PersonId from the
        // "personid" preference, 0 if absent.
        Init();
    }

    public void Init()
    {
        MenstruationEntryId = 0;
        PersonId = setting.getInt("personid", 0);
        StatusId = MenstruationEntryTable.StatusIdNew;
    }

    /**
     * Inserts when MenstruationEntryIdLocal is 0 and updates otherwise, with all values as numbers
     * formatted into the statement. The month is shifted from Calendar's 0-based form, so Calendar
     * month 2, day 5 of year Y becomes DATETIME('Y-03-05 00:00:00'). The update leaves PersonId as
     * stored. Returns false if execSQL throws.
     */
    public boolean Save(SQLiteDatabase store)
    {
        String sql;
		boolean bResult = false;

        if (MenstruationEntryIdLocal == 0)
        {
            sql = String.format("insert into %1$s (Measured, StatusId, PersonId, MenstruationEntryId) values (DATETIME('%2$04d-%3$02d-%4$02d 00:00:00'), %5$d, %6$d, %7$d)",
                MenstruationEntryTable.TABLE,
                Measured.get(Calendar.YEAR),
                Measured.get(Calendar.MONTH) + 1,
                Measured.get(Calendar.DAY_OF_MONTH),
                StatusId,
                PersonId,
                MenstruationEntryId);
        }

        else
        {
            sql = String.format("update %1$s set Measured=DATETIME('%2$04d-%3$02d-%4$02d 00:00:00'), StatusId=%5$d, MenstruationEntryId=%6$d where MenstruationEntryIdLocal=%7$d",
            	MenstruationEntryTable.TABLE,
                Measured.get(Calendar.YEAR),
                Measured.get(Calendar.MONTH) + 1,
                Measured.get(Calendar.DAY_OF_MONTH),
                StatusId,
                MenstruationEntryId,
                MenstruationEntryIdLocal);
		}

        // bResult turns true only after execSQL returns, so the finally block commits just a
        // statement that ran without an exception; endTransaction closes the transaction either
        // way, rolling back when it was not marked successful.
        try
        {
            store.beginTransaction();
            store.execSQL(sql);
			bResult = true;
        }
        catch (Exception Exc)
        {
			bResult = false;
        }
		finally
		{
			if (bResult)
				store.setTransactionSuccessful();
			store.endTransaction();
		}	

        return bResult;
    }

    /**
     * Fills the fields from the cursor's current row by column position. Each value is fetched as
     * a string and parsed, so a null or non-numeric column throws NumberFormatException rather
     * than returning false. Measured is filled in place by DateIso.ToCalendar.
     */
    public boolean CursorToValues(Cursor cursor)
    {
        Init();

        int Count = 0;

        MenstruationEntryIdLocal = Integer.parseInt(cursor.getString(Count++));
        MenstruationEntryId = Integer.parseInt(cursor.getString(Count++));
        PersonId = Integer.parseInt(cursor.getString(Count++));
        DateIso.ToCalendar(cursor.getString(Count++), Measured);
        StatusId = Integer.parseInt(cursor.getString(Count++));

        return true;
    }

    /**
     * Copies only date, hour and minute of source.Measured; ids, person and status stay as they
     * are, and seconds keep their current value.
     */
    public boolean TableToValues(MenstruationEntryTable source)
    {
        Measured.set(source.Measured.get(Calendar.YEAR), source.Measured.get(Calendar.MONTH), source.Measured.get(Calendar.DATE), source.Measured.get(Calendar.HOUR_OF_DAY), source.Measured.get(Calendar.MINUTE));

        return true;
    }

    /**
     * Removes the row outright by local id, unlike setting StatusIdDelete; returns false when
     * execSQL throws.
     */
    public boolean Delete(SQLiteDatabase store)
    {
        String sql;
		boolean bResult = false;

        sql = String.format(
            "delete from %1$s where MenstruationEntryIdLocal=%2$d",
            MenstruationEntryTable.TABLE,
            MenstruationEntryIdLocal);
            
        try
        {
            store.beginTransaction();
            store.execSQL(sql);
			bResult = true;
        }
        catch (Exception Exc)
        {
			bResult = false;
        }
		finally
		{
			if (bResult)
				store.setTransactionSuccessful();
			store.endTransaction();
		}	

        return bResult;
    }

    /**
     * Update and Where are raw SQL fragments, e.g. "StatusId=1" and "MenstruationEntryId=7" give
     * update MenstruationEntry set StatusId=1 where MenstruationEntryId=7; the statement is logged
     * before it runs.
     */
    public boolean Update(SQLiteDatabase store, String Update, String Where)
    {
        String sql;
		boolean bResult = false;

        sql = String.format("update %1$s set %2$s where %3$s",
	        MenstruationEntryTable.TABLE,
            Update,
            Where);

        Debug.LogInfo("MenstruationEntryTable", sql);

        try
        {
            store.beginTransaction();
            store.execSQL(sql);
			bResult = true;
        }
        catch (Exception Exc)
        {
			bResult = false;
        }
		finally
		{
			if (bResult)
				store.setTransactionSuccessful();
			store.endTransaction();
		}	

        return bResult;
    }

	/**
	 * Computes the average cycle length in whole days from the gaps between consecutive entries,
	 * read newest first. Entries 30, 58 and 88 days old give gaps 28 and 30, sum 58, count 3, and
	 * store (int)(58 / 2) = 29. With fewer than two distinct dates the stored value is left
	 * untouched.
	 */
	public static void MenstruationAverageUpdate(SQLiteDatabase store, SQLiteHelper storeHelper, Context context)
    {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);

        int MenstruationCount = 0;
        double MenstruationSum = 0;
        Cursor cursor;

        // Sorting works on the text form because Save always writes the fixed year-month-day time
        // layout.
        String sql = String.format(
            "select Measured from %1$s where (StatusId=%2$d or StatusId=%3$d) and PersonId=%4$d order by Measured desc",
            MenstruationEntryTable.TABLE,
            MenstruationEntryTable.StatusIdNew,
            MenstruationEntryTable.StatusIdSynced,
            setting.getInt("personid", 0)); 
        
        String[] DateSplit;
        String[] DateFields;
        
        int DateYear, DateMonth, DateDay, j;
        
        Calendar MeasuredCal = Calendar.getInstance();
        Calendar MenstruationMeasuredYounger = Calendar.getInstance();
        
        cursor = storeHelper.query(store, sql);
       
        cursor.moveToFirst();

        while (! cursor.isAfterLast())
        {
	        // Only the date part before the space is used; a value not in that form throws here
	        // and is not caught.
	        DateSplit = cursor.getString(0).split(" ");
	        DateFields = DateSplit[0].split("-");
        
            DateYear = Integer.parseInt(DateFields[0]);
            DateMonth = Integer.parseInt(DateFields[1]); 
            DateDay = Integer.parseInt(DateFields[2]);
                
            // Milliseconds stay as getInstance left them, an offset under one second that the
            // rounding below absorbs.
            MeasuredCal.set(DateYear, DateMonth - 1, DateDay, 0, 0, 0);
                
            if (MenstruationCount > 0)
            {
	            // whole days between this entry and the next younger one, rounded, as a daylight-saving
	            // change between them makes a day 23 or 25 hours long
	            j = (int)Math.round((MenstruationMeasuredYounger.getTimeInMillis() - MeasuredCal.getTimeInMillis()) / (24 * 60 * 60 * 1000.0)); 
	            // A gap of zero, such as two entries on one date, is not summed, and decrementing
	            // cancels the increment below, so the count grows only for distinct days.
	            if (j > 0)
	            {
		            MenstruationSum += j;
	            }
	            else MenstruationCount--;
		    }
            // This entry becomes the younger date for the next, older row.
            MenstruationMeasuredYounger.set(MeasuredCal.get(Calendar.YEAR), MeasuredCal.get(Calendar.MONTH), MeasuredCal.get(Calendar.DATE), 0, 0, 0);
            MenstruationCount++;
                
		    cursor.moveToNext();
	    }
	    
	    cursor.close();
		cursor.deactivate();	        
	
        // Count minus one is the number of gaps summed; the result is truncated, so 57 / 2 stores
        // 28.
        if (MenstruationCount > 1)
        {
	        SharedPreferences.Editor editor = setting.edit();
	        editor.putInt("menstruationaverage", (int)(MenstruationSum / (MenstruationCount - 1)));
	        editor.commit();
	    }
    }
    
	/**
	 * Stores today's cycle day: whole days since the newest new or synced entry of the current
	 * person, plus one. With no entry, or if the query or parsing throws, 0 is stored, which
	 * MenstruationView shows as unknown.
	 */
	public static void MenstruationDayUpdate(SQLiteDatabase store, SQLiteHelper storeHelper, Context context)
    {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
 
        int MenstruationDay = 0;

        Calendar Measured;
        Calendar Now;
        
        Cursor cursor;

        try
        {
            String sql = String.format(
	            "select Measured from %1$s where (StatusId=%2$d or StatusId=%3$d) and PersonId=%4$d order by Measured desc",
	            MenstruationEntryTable.TABLE,
	            MenstruationEntryTable.StatusIdNew,
	            MenstruationEntryTable.StatusIdSynced,
	            setting.getInt("personid", 0)); 
            
            Measured = Calendar.getInstance();
            Now = Calendar.getInstance();

            cursor = storeHelper.query(store, sql);

            try
			{
                if (cursor.moveToFirst())
				{
                    // The elapsed milliseconds are divided by one day and truncated, so 2.7 days
                    // elapsed gives 2, then day 3 after the increment.
                    DateIso.ToCalendar(cursor.getString(0), Measured);

                    // the day of the latest entry counts as day 1
                    MenstruationDay = (int)((Now.getTimeInMillis() - Measured.getTimeInMillis()) / (24 * 60 * 60 * 1000));
                    MenstruationDay ++;
    			}
    		}
	        
	        catch (Exception Exc)
	        {
	            Debug.LogInfo("Excp", Exc.getMessage());
	            MenstruationDay = 0;
	        }
		    
	        cursor.close();
			cursor.deactivate();
        }
		
        catch (Exception Exc)
        {
            Debug.LogInfo("Excp", Exc.getMessage());
            MenstruationDay = 0;
        }
        
 		// Written even when nothing was found, so a stale day is replaced by 0 once no entry is
 		// left.
 		SharedPreferences.Editor editor = setting.edit();
        editor.putInt("menstruationday",  MenstruationDay);
        editor.commit();
   }

}
