/*
 * Holds one news item in public fields and writes it to a SQLite table. SaveWithReplace finds an
 * existing local row by NewsId and then calls Save, which updates that row or inserts a new one.
 * Text values are escaped by SqlQuote before being formatted into the SQL, and each write runs in
 * its own transaction committed only if execSQL succeeds.
 */
package org.calbelia.glucosurferapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

public class NewsTable
{
	public Context context;

    public final static String TABLE = "News";

    public final static String COLUMN = "NewsIdLocal, NewsId, NewsUuid, NewsDate, NewsText, NewsTypeId";

	/**
	 * Values for NewsTypeId; Init starts each object as NewsTypeIdNews.
	 */
	public static final int NewsTypeIdNews = 0;
	public static final int NewsTypeIdQuestion = 1;
	public static final int NewsTypeIdAnswer = 2;
	public static final int NewsTypeIdReview = 3;

    public int NewsIdLocal;
    public int NewsId;
	public String NewsUuid;
    public Calendar NewsDate;
	public String NewsText;
    public int NewsTypeId;

    /**
     * NewsIdLocal keeps Java's default 0, so Save on a fresh object inserts.
     */
    public NewsTable(Context ContextIn)
    {
		context = ContextIn;
        NewsId = 0;
        NewsDate = Calendar.getInstance();
        
        Init();
    }

    public void Init()
    {
    	NewsUuid = "";
        NewsText = "";
        NewsTypeId = NewsTypeIdNews;
    }
    
    /**
     * Sets NewsIdLocal from the first row with a matching NewsId, or 0 if none, so saving one
     * NewsId twice updates a single row instead of adding a duplicate. Any local id set earlier is
     * discarded.
     */
    public boolean SaveWithReplace(SQLiteDatabase store)
   	{
       	NewsIdLocal = 0;

       	String sql = String.format(
           	"select NewsIdLocal from %1$s where NewsId=%2$d",
               NewsTable.TABLE,
               NewsId);
           
	    Cursor cursor = store.rawQuery(sql, null);
        if (cursor.moveToFirst())
        {
        	NewsIdLocal = cursor.getInt(0);
		}
	    cursor.close();

       	return Save(store);
   	}

    // doubles single quotes so the value can sit inside an SQL string literal
    private static String SqlQuote(String value)
    {
    	// String.valueOf turns null into the text "null" rather than throwing; e.g. it's becomes
    	// it''s.
    	return String.valueOf(value).replace("'", "''");
    }

    public boolean Save(SQLiteDatabase store)
    {
        String sql;
		boolean bResult = false;

        if (NewsIdLocal == 0)
        {
        	// Only the date of NewsDate is stored, as plain text at midnight.
        	sql = String.format("insert into %1$s (NewsDate, NewsId, NewsUuid, NewsText, NewsTypeId) values ('%2$04d-%3$02d-%4$02d 00:00:00', %5$d, '%6$s', '%7$s', %8$d)",
            	NewsTable.TABLE,
                NewsDate.get(Calendar.YEAR),
                NewsDate.get(Calendar.MONTH) + 1,
                NewsDate.get(Calendar.DAY_OF_MONTH),
                NewsId,
                SqlQuote(NewsUuid),
                SqlQuote(NewsText),
                NewsTypeId);
        }

        else
        {
            sql = String.format("update %1$s set NewsDate='%2$04d-%3$02d-%4$02d 00:00:00', NewsId=%5$d, NewsUuid='%6$s', NewsText='%7$s', NewsTypeId=%8$d where NewsIdLocal=%9$d",
            	NewsTable.TABLE,
                NewsDate.get(Calendar.YEAR),
                NewsDate.get(Calendar.MONTH) + 1,
                NewsDate.get(Calendar.DAY_OF_MONTH),
                NewsId,
                SqlQuote(NewsUuid),
                SqlQuote(NewsText),
                NewsTypeId,
                NewsIdLocal);
		}

        // Returns false when execSQL throws; the transaction then ends without being marked
        // successful, so it is rolled back.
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
    
}
