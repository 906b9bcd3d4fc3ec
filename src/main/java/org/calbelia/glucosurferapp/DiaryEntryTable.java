/*
 * Holds one diary entry's glucose, carbohydrate, insulin and tablet values and moves it to and
 * from the DiaryEntry table of an SQLiteDatabase. Init fills defaults, taking medication names and
 * the person id from the default shared preferences; it runs from the constructor and again at the
 * start of CursorToValues. Save picks insert or update by DiaryEntryIdLocal, builds the statement
 * with String.format, runs it in a transaction and, after an insert, reads the new local id back.
 * CursorToValues loads a row whose columns arrive in COLUMN order, while Delete and Update run
 * single statements; all four report failure as false instead of throwing.
 */
package org.calbelia.glucosurferapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public class DiaryEntryTable {

    /**
     * StatusId values; Init gives every fresh entry StatusIdNew, and Save writes whatever StatusId
     * holds on both insert and update.
     */
    public static final int StatusIdNew = 0;
    public static final int StatusIdSynced = 1;
    public static final int StatusIdDelete = 2;
    public static final String TABLE = "DiaryEntry";
    /**
     * Column list in the exact order CursorToValues reads by index, from DiaryEntryIdLocal at 0 to
     * PhotoAttached at 23; a query feeding that method must select these columns in this order, so
     * adding or moving a column means changing both.
     */
    public static final String COLUMN = "DiaryEntryIdLocal, DiaryEntryId, PersonId, Measured, GlucoseMgdl, GlucoseMmoll, CarbohydrateGram1, CarbohydrateGram10, CarbohydrateGram12, InsulinPerCarbohydrateNorm, ScaleActivityId, InsulinRapid, InsulinRapidAdjustment, InsulinBasal, InsulinBasal2, Tablet, InsulinRapidName, InsulinBasalName, InsulinBasalName2, TabletName, InjectionToMealInterval, Commentary, StatusId, PhotoAttached";
    public double CarbohydrateGram1;
    public double CarbohydrateGram10;
    public double CarbohydrateGram12;
    public double GlucoseMgdl;
    public double GlucoseMmoll;
    public int ScaleActivityId;
    public double InsulinRapid;
    public double InsulinRapidAdjustment;
    public double InsulinBasal;
    public double InsulinBasal2;
    public double Tablet;
    public double InsulinPerCarbohydrateNorm;
    public String InsulinRapidName;
    public String InsulinBasalName;
    public String InsulinBasalName2;
    public String TabletName;
    public int InjectionToMealInterval;
    public int StatusId;
    public int PhotoAttached;
    /**
     * Not in COLUMN: Init clears it, and neither Save nor CursorToValues touches it.
     */
    public String Summary;
    /**
     * Local row key, where 0 means not yet stored. Init never sets it, so it must hold a value
     * before Save or Delete, which unbox it to compare or format it.
     */
    public Integer DiaryEntryIdLocal;
    /**
     * Init sets 0, and only an insert writes it; the update statement leaves the stored value
     * unchanged.
     */
    public Integer DiaryEntryId;
    public Integer PersonId;
    /**
     * Save writes its calendar fields as yyyy-MM-dd HH:mm:ss text in the Calendar's own time zone;
     * Init does not reset it, so a reused object keeps its previous time.
     */
    public Calendar Measured;
    public String Commentary;
    public Context context;
    /**
     * US locale with grouping off, so numbers reach the SQL text with a dot and no separators,
     * e.g. 1234.5 stays 1234.5 rather than 1,234.5; a default number instance keeps at most three
     * fraction digits, so 5.55555 is stored as 5.556.
     */
    NumberFormat decimalFormat;
    SharedPreferences setting;


    public DiaryEntryTable(Context contextParam)
    {
        context = contextParam;
        setting = PreferenceManager.getDefaultSharedPreferences(context);
        decimalFormat = NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.setGroupingUsed(false);
        Measured = Calendar.getInstance();
        // Init runs last because it reads setting; Measured is created before it since Init leaves
        // Measured alone.
        Init();
    }

    /**
     * Resets to a blank new entry: every number to 0, Commentary and Summary to empty,
     * DiaryEntryId to 0 and status to StatusIdNew, with medication names and PersonId from
     * preferences, empty or 0 when absent. DiaryEntryIdLocal and Measured are not changed.
     */
    public void Init(){

        this.GlucoseMgdl = 0;
        this.GlucoseMmoll = 0;
        this.CarbohydrateGram1 = 0;
        this.CarbohydrateGram10 = 0;
        this.CarbohydrateGram12 = 0;
        this.InsulinRapid = 0;
        this.InsulinRapidAdjustment = 0;
        this.InsulinBasal = 0;
        this.InsulinBasal2 = 0;
        this.Tablet = 0;
        this.InjectionToMealInterval = 0;
        this.InsulinPerCarbohydrateNorm = 0;
        this.ScaleActivityId = 0;
        this.Commentary = "";
        this.InsulinRapidName = setting.getString("insulinrapidname", "");
        this.InsulinBasalName = setting.getString("insulinbasalname", "");
        this.InsulinBasalName2 = setting.getString("insulinbasalname2", "");
        this.TabletName = setting.getString("tabletname", "");
        this.DiaryEntryId = 0;
        this.PersonId = setting.getInt("personid", 0);
        this.StatusId = StatusIdNew;
        this.PhotoAttached = 0;
        this.Summary = "";
    }

    // Escapes single quotes for use inside an SQL string literal
    private static String quote(String value) {
        // Doubles each quote so the text stays one literal, e.g. it's becomes it''s; null is
        // returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Writes this entry and returns true when the statement ran. A nonzero DiaryEntryIdLocal whose
     * row is not found is first reset to 0, so the entry is inserted rather than the update
     * matching nothing.
     */
    public boolean Save(SQLiteDatabase store){
        String sql;
        boolean bResult = false;

        if(this.DiaryEntryIdLocal != 0) {
            sql = String.format("select DiaryEntryIdLocal from %1$s where DiaryEntryIdLocal=%2$d",
                    TABLE,
                    this.DiaryEntryIdLocal
            );
            Cursor cursor = store.rawQuery(sql, null);
            if (!cursor.moveToFirst()) {
                this.DiaryEntryIdLocal = 0;
            }
            cursor.close();
            cursor.deactivate();
        }

        if(this.DiaryEntryIdLocal == 0) {
            // Calendar.MONTH counts from 0, hence the +1, so January is written as 01, and the
            // %02d formats pad 9:07:03 to 09:07:03. Text columns pass through quote and numbers
            // through decimalFormat; DiaryEntryIdLocal is not listed, and its value is read back
            // after the statement succeeds.
            sql = String.format("insert into %1$s (Measured, GlucoseMgdl, GlucoseMmoll, CarbohydrateGram1, CarbohydrateGram10, CarbohydrateGram12, InsulinPerCarbohydrateNorm, ScaleActivityId, InsulinRapid, InsulinRapidAdjustment, InsulinBasal, InsulinBasal2, Tablet, InsulinRapidName, InsulinBasalName, InsulinBasalName2, TabletName, InjectionToMealInterval, Commentary, StatusId, PersonId, PhotoAttached, DiaryEntryId) values (DATETIME('%2$04d-%3$02d-%4$02d %5$02d:%6$02d:%7$02d'), %8$s, %9$s, %10$s, %11$s, %12$s, %13$s, %14$d, %15$s, %16$s, %17$s, %18$s, %19$s, '%20$s', '%21$s', '%22$s', '%23$s', %24$d, '%25$s', %26$d, %27$d, %28$d, %29$d)",
                    TABLE,
                    Measured.get(Calendar.YEAR),
                    Measured.get(Calendar.MONTH) + 1,
                    Measured.get(Calendar.DAY_OF_MONTH),
                    Measured.get(Calendar.HOUR_OF_DAY),
                    Measured.get(Calendar.MINUTE),
                    Measured.get(Calendar.SECOND),
                    this.decimalFormat.format(this.GlucoseMgdl),
                    this.decimalFormat.format(this.GlucoseMmoll),
                    this.decimalFormat.format(this.CarbohydrateGram1),
                    this.decimalFormat.format(this.CarbohydrateGram10),
                    this.decimalFormat.format(this.CarbohydrateGram12),
                    this.decimalFormat.format(this.InsulinPerCarbohydrateNorm),
                    this.ScaleActivityId,
                    this.decimalFormat.format(this.InsulinRapid),
                    this.decimalFormat.format(this.InsulinRapidAdjustment),
                    this.decimalFormat.format(this.InsulinBasal),
                    this.decimalFormat.format(this.InsulinBasal2),
                    this.decimalFormat.format(this.Tablet),
                    quote(this.InsulinRapidName),
                    quote(this.InsulinBasalName),
                    quote(this.InsulinBasalName2),
                    quote(this.TabletName),
                    this.InjectionToMealInterval,
                    quote(this.Commentary),
                    StatusId,
                    PersonId,
                    PhotoAttached,
                    DiaryEntryId
            );
        }
        else
        {
            // The update rewrites the measurements, Measured, Commentary and StatusId only;
            // medication names, PersonId, PhotoAttached and DiaryEntryId keep their stored values.
            sql = String.format("update %1$s set Measured=DATETIME('%2$04d-%3$02d-%4$02d %5$02d:%6$02d:%7$02d'), GlucoseMgdl=%8$s, GlucoseMmoll=%9$s, CarbohydrateGram1=%10$s, CarbohydrateGram10=%11$s, CarbohydrateGram12=%12$s, InsulinPerCarbohydrateNorm=%13$s, ScaleActivityId=%14$d, InsulinRapid=%15$s, InsulinRapidAdjustment=%16$s, InsulinBasal=%17$s, InsulinBasal2=%18$s, Tablet=%19$s, InjectionToMealInterval=%20$d, Commentary='%21$s', StatusId=%22$d where DiaryEntryIdLocal=%23$d",
                    TABLE,
                    Measured.get(Calendar.YEAR),
                    Measured.get(Calendar.MONTH) + 1,
                    Measured.get(Calendar.DAY_OF_MONTH),
                    Measured.get(Calendar.HOUR_OF_DAY),
                    Measured.get(Calendar.MINUTE),
                    Measured.get(Calendar.SECOND),
                    this.decimalFormat.format(this.GlucoseMgdl),
                    this.decimalFormat.format(this.GlucoseMmoll),
                    this.decimalFormat.format(this.CarbohydrateGram1),
                    this.decimalFormat.format(this.CarbohydrateGram10),
                    this.decimalFormat.format(this.CarbohydrateGram12),
                    this.decimalFormat.format(this.InsulinPerCarbohydrateNorm),
                    this.ScaleActivityId,
                    this.decimalFormat.format(this.InsulinRapid),
                    this.decimalFormat.format(this.InsulinRapidAdjustment),
                    this.decimalFormat.format(this.InsulinBasal),
                    this.decimalFormat.format(this.InsulinBasal2),
                    this.decimalFormat.format(this.Tablet),
                    this.InjectionToMealInterval,
                    quote(this.Commentary),
                    StatusId,
                    this.DiaryEntryIdLocal
            );
        }

        // Gated by Debug, so nothing is logged while Debug.on is false.
        Debug.LogDebug("save", sql);

        try
        {
            // bResult turns true only after execSQL returns, so finally marks the transaction
            // successful only then and otherwise ends it unmarked, rolling it back; the exception
            // itself is dropped and the caller only sees false.
            store.beginTransaction();
            store.execSQL(sql);
            bResult = true;
        }
        catch(Exception e)
        {
        }
        finally
        {
            if(bResult) {
                store.setTransactionSuccessful();
            }
            store.endTransaction();
        }

        // Only a successful insert takes the new row's local id, the largest in the table; an
        // update or a failed statement keeps the entry's own DiaryEntryIdLocal.
        if(!bResult || this.DiaryEntryIdLocal != 0)
        {
            return bResult;
        }
        sql = String.format("select max(DiaryEntryIdLocal) from %1$s",
                TABLE
        );
        Cursor cursor = store.rawQuery(sql, null);
        if(cursor.moveToFirst())
        {
            // From here on DiaryEntryIdLocal is nonzero, so a later Save on this object updates
            // this row instead of inserting again.
            this.DiaryEntryIdLocal = cursor.getInt(0);
        }
        cursor.close();
        cursor.deactivate();
        return bResult;
    }

    /**
     * Loads the row the cursor currently points at, reading columns by position in COLUMN order.
     * Numeric columns are read as text and parsed, so a NULL or non-numeric value makes parseInt
     * or parseDouble throw and the method returns false. Because Init runs first, fields read
     * before such a failure hold row values and the others hold Init's defaults, while Measured
     * and DiaryEntryIdLocal may keep earlier values.
     */
    public boolean CursorToValues(Cursor cursor)
    {
        boolean bResult = false;
        try
        {
            int index = 0;
            Init();
            this.DiaryEntryIdLocal = Integer.parseInt(cursor.getString(index++));
            this.DiaryEntryId = Integer.parseInt(cursor.getString(index++));
            this.PersonId = Integer.parseInt(cursor.getString(index++));
            DateIso.ToCalendar(cursor.getString(index++), this.Measured);
            this.GlucoseMgdl = Double.parseDouble(cursor.getString(index++));
            this.GlucoseMmoll = Double.parseDouble(cursor.getString(index++));
            this.CarbohydrateGram1 = Double.parseDouble(cursor.getString(index++));
            this.CarbohydrateGram10 = Double.parseDouble(cursor.getString(index++));
            this.CarbohydrateGram12 = Double.parseDouble(cursor.getString(index++));
            this.InsulinPerCarbohydrateNorm = Double.parseDouble(cursor.getString(index++));
            this.ScaleActivityId = Integer.parseInt(cursor.getString(index++));
            this.InsulinRapid = Double.parseDouble(cursor.getString(index++));
            this.InsulinRapidAdjustment = Double.parseDouble(cursor.getString(index++));
            this.InsulinBasal = Double.parseDouble(cursor.getString(index++));
            this.InsulinBasal2 = Double.parseDouble(cursor.getString(index++));
            this.Tablet = Double.parseDouble(cursor.getString(index++));
            // Text columns are taken as they are, so a NULL name arrives as null instead of
            // failing the load.
            this.InsulinRapidName = cursor.getString(index++);
            this.InsulinBasalName = cursor.getString(index++);
            this.InsulinBasalName2 = cursor.getString(index++);
            this.TabletName = cursor.getString(index++);
            this.InjectionToMealInterval = Integer.parseInt(cursor.getString(index++));
            this.Commentary = cursor.getString(index++);
            this.StatusId = Integer.parseInt(cursor.getString(index++));
            this.PhotoAttached = Integer.parseInt(cursor.getString(index++));
            bResult = true;
        }
        catch(Exception e)
        {
        }
        return bResult;
    }

    /**
     * Removes the row with this DiaryEntryIdLocal, whatever its StatusId. No matching row is not
     * an error: the statement still runs and true is returned. The object's fields, its id
     * included, are left unchanged.
     */
    public boolean Delete(SQLiteDatabase store){
        String sql;
        boolean bResult = false;

        sql = String.format("delete from %1$s where DiaryEntryIdLocal=%2$d", TABLE, DiaryEntryIdLocal);
        try
        {
            store.beginTransaction();
            store.execSQL(sql);
            bResult = true;
        }
        catch(Exception e)
        {
        }
        finally
        {
            if(bResult) {
                store.setTransactionSuccessful();
            }
            store.endTransaction();
        }

        return bResult;
    }

    /**
     * Places caller-written clauses verbatim: Update StatusId=1 and Where DiaryEntryIdLocal=5 give
     * update DiaryEntry set StatusId=1 where DiaryEntryIdLocal=5. Quoting any text values is up to
     * the caller, and true means the statement ran, not that a row matched.
     */
    public boolean Update(SQLiteDatabase store, String Update, String Where){

        String sql;
        boolean bResult = false;

        sql = String.format("update %1$s set %2$s where %3$s", TABLE, Update, Where);

        Debug.LogInfo("update", sql);

        try
        {
            store.beginTransaction();
            store.execSQL(sql);
            bResult = true;
        }
        catch(Exception e)
        {
        }
        finally
        {
            if(bResult) {
                store.setTransactionSuccessful();
            }
            store.endTransaction();
        }
        return bResult;
    }
}
