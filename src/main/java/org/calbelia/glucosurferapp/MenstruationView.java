/*
 * Draws a cycle chart: a flat background, a shaded band for how far the stored cycle day has come
 * against the stored average length, two fixed curves plotted from built-in tables, and text
 * labels. Day and average are read from the default shared preferences on each onDraw, so the view
 * shows whatever MenstruationEntryTable last stored under "menstruationday" and
 * "menstruationaverage". onDraw relies on onSizeChanged having run, since the bitmap and all scale
 * factors are set there.
 */
package org.calbelia.glucosurferapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

public class MenstruationView extends View
{
    /**
     * Replaced by the real view size in onSizeChanged.
     */
    int mCanvasWidth = 1;
    int mCanvasHeight = 1;
	Context context;

    int MenstruationDay;
	int MenstruationAverage;
    
	float[] EstradiolData;
	float[] ProgesteroneData;
  
    /**
     * WidthPerDayFixed spreads the 29 plotted days over the full width, while WidthPerDay scales
     * the band by the average cycle length, so the curves keep their shape whatever the average
     * is.
     */
    float WidthPerDayFixed;
	float WidthPerDay;
    
    /**
     * Pixels per data unit, chosen so each table's maximum, kept at index 0, reaches 10 pixels
     * below the top.
     */
    float HeightPerEstradiol;
    float HeightPerProgesterone;
    
    int day;
    
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mEstradiolPath;
    private Path mProgesteronePath;
    private Paint mPaintBackground;
    private Paint mDayPaint;
    private Paint mPaintDay;
    private Paint mPaintAverage;
    private Paint mPaintEstradiol;
    private Paint mPaintProgesterone;
    /**
     * These two stroke the curves; mPaintEstradiol and mPaintProgesterone fill the label text in
     * the same colours.
     */
    private Paint mEstradiolPaint;
    private Paint mProgesteronePaint;
    
    String MenstruationDayText;
    String MenstruationDayFormat;
    String MenstruationDayUnknown;
    String MenstruationAverageText;
    String MenstruationAverageFormat;
    String EstradiolText;
    String ProgesteroneText;

    Rect MenstruationAverageBounds;
    
    SharedPreferences setting;
    
    public MenstruationView(Context c)
    {
        super(c);
        context = c;
        InitMyStuff();
    }

    public MenstruationView(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        context = c;
        InitMyStuff();
    }
    
    public MenstruationView(Context c, AttributeSet attrs, int attrint)
    {
        super(c, attrs, attrint);
        context = c;
        InitMyStuff();
    }
    
    /**
     * Shared by all three constructors; it builds paths, paints, data tables and format strings,
     * leaving every size-dependent value to onSizeChanged.
     */
    public void InitMyStuff()
    {
        mEstradiolPath = new Path();
        mProgesteronePath = new Path();
             
        mDayPaint = new Paint();
        mDayPaint.setColor(0xFF8CBF26);
        // setAlpha after setColor replaces the colour's full alpha, so the day band is translucent
        // over the background.
        mDayPaint.setAlpha(0x4D);
        
        mEstradiolPaint = new Paint();
        mEstradiolPaint.setAntiAlias(true);
        mEstradiolPaint.setDither(true);
        mEstradiolPaint.setColor(0xFFA200FF);
        mEstradiolPaint.setStyle(Paint.Style.STROKE);
        mEstradiolPaint.setStrokeJoin(Paint.Join.ROUND);
        mEstradiolPaint.setStrokeCap(Paint.Cap.ROUND);
        mEstradiolPaint.setStrokeWidth(2);
        
        mProgesteronePaint = new Paint();
        mProgesteronePaint.setAntiAlias(true);
        mProgesteronePaint.setDither(true);
        mProgesteronePaint.setColor(0xFFE671B8);
        mProgesteronePaint.setStyle(Paint.Style.STROKE);
        mProgesteronePaint.setStrokeJoin(Paint.Join.ROUND);
        mProgesteronePaint.setStrokeCap(Paint.Cap.ROUND);
        mProgesteronePaint.setStrokeWidth(2);
        
        mPaintBackground = new Paint();
		mPaintBackground.setColor(Color.rgb(214, 219, 214)); 

		mPaintDay = new Paint(); 
		mPaintDay.setAntiAlias(true); 
		mPaintDay.setDither(true); 
		mPaintDay.setStyle(Paint.Style.FILL); 
		mPaintDay.setStrokeWidth(1); 
		mPaintDay.setColor(0xFF000000); 
		mPaintDay.setTextSize(30); 

		mPaintAverage = new Paint(); 
		mPaintAverage.setAntiAlias(true); 
		mPaintAverage.setDither(true); 
		mPaintAverage.setStyle(Paint.Style.FILL); 
		mPaintAverage.setStrokeWidth(1); 
		mPaintAverage.setColor(0xFF444444); 
		mPaintAverage.setTextSize(16); 

		mPaintEstradiol = new Paint(); 
		mPaintEstradiol.setAntiAlias(true); 
		mPaintEstradiol.setDither(true); 
		mPaintEstradiol.setStyle(Paint.Style.FILL); 
		mPaintEstradiol.setStrokeWidth(1); 
		mPaintEstradiol.setColor(0xFFA200FF); 
		mPaintEstradiol.setTextSize(16); 

		mPaintProgesterone = new Paint(); 
		mPaintProgesterone.setAntiAlias(true); 
		mPaintProgesterone.setDither(true); 
		mPaintProgesterone.setStyle(Paint.Style.FILL); 
		mPaintProgesterone.setStrokeWidth(1); 
		mPaintProgesterone.setColor(0xFFE671B8); 
		mPaintProgesterone.setTextSize(16); 
		
		// index 0 holds the maximum used for scaling, indices 1..30 the daily values
		EstradiolData = new float[] { 939.34f, 149, 137.63f, 128.45f, 130.29f, 145.15f, 154.14f, 162.76f, 196.16f, 215.06f, 262.22f, 363.15f, 485.72f, 651.06f, 939.34f, 671.06f, 312.87f, 260.57f, 322.96f, 403.52f, 450.68f, 486.64f, 551.78f, 491.23f, 503.52f, 495.45f, 340.41f, 314.52f, 170.10f, 151.20f, 139.46f };
	    
		// Same layout as the other table: index 0 repeats the largest daily value, here 42.45.
		ProgesteroneData = new float[] { 42.45f, 1.27f, 0.95f, 0.64f, 0.64f, 0.64f, 0.64f, 0.48f, 0.64f, 0.32f, 0.48f, 0.64f, 0.32f, 0.64f, 0.95f, 2.54f, 4.93f, 12.72f, 20.51f, 30.85f, 34.03f, 35.30f, 42.45f, 37.05f, 32.44f, 32.75f, 14.47f, 13.04f, 5.25f, 4.13f, 1.27f };
	
        setting = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The resource's {0} placeholder becomes a format specifier, e.g. "Day {0}" turns into
		// "Day %1$d" for the number and "Day ?" for the unknown case.
		MenstruationDayFormat = context.getString(R.string.DiaryAddMenstruationDay).replace("{0}", "%1$d");
		MenstruationDayUnknown = context.getString(R.string.DiaryAddMenstruationDay).replace("{0}", "?");
		// %1$s formats the int average through its string form.
		MenstruationAverageFormat = context.getString(R.string.DiaryAddMenstruationAverage).replace("{0}", "%1$s");
		EstradiolText = context.getString(R.string.DiaryAddMenstruationEstradiol);
		ProgesteroneText = context.getString(R.string.DiaryAddMenstruationProgesterone);

        MenstruationAverageBounds = new Rect();		
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        
        mCanvasWidth = w;
        mCanvasHeight = h;

        // A width of 580 gives 20 pixels per plotted day; a height of 210 with maximum 939.34
        // gives about 0.213 pixels per unit.
        WidthPerDayFixed = mCanvasWidth / 29f ;
        HeightPerEstradiol = (mCanvasHeight - 10) / EstradiolData[0];
        HeightPerProgesterone = (mCanvasHeight - 10) / ProgesteroneData[0];
	}
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Read on each draw, falling back to 0 and 28 when nothing is stored.
        MenstruationDay = setting.getInt("menstruationday", 0);
        MenstruationAverage = setting.getInt("menstruationaverage", 28);
 
        canvas.drawBitmap(mBitmap, 0, 0, mPaintBackground);
    	// This full-size rectangle covers the bitmap just drawn, so the visible base is a flat
    	// fill.
    	canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintBackground);
        
        // The band covers MenstruationDay of MenstruationAverage days, e.g. day 7 of 28 on a
        // 560-pixel view fills 140 pixels; a day beyond the average extends past the right edge
        // and is clipped.
        WidthPerDay = (float)mCanvasWidth / MenstruationAverage ;
        canvas.drawRect(0f, 0f, MenstruationDay * WidthPerDay, mCanvasHeight, mDayPaint);
        
        // Paths are rebuilt each draw because onSizeChanged may have changed the scales.
        mEstradiolPath.reset();
        mProgesteronePath.reset();
        
	    // Plots table entries 1 to 29 at the centre of each day slot; the first point starts the
	    // path and later ones join by lines. y counts from the bottom, so larger values sit
	    // higher.
	    for (day = 1; day <= 29; day++)
	    {
		    if (day == 1)
		    {
			    mEstradiolPath.moveTo(((day - 1) * WidthPerDayFixed) + (WidthPerDayFixed / 2f), mCanvasHeight - (EstradiolData[day] * HeightPerEstradiol));
			    mProgesteronePath.moveTo(((day - 1) * WidthPerDayFixed) + (WidthPerDayFixed / 2f), mCanvasHeight - (ProgesteroneData[day] * HeightPerProgesterone));
		    }
			else
		    {
		        mEstradiolPath.lineTo(((day - 1) * WidthPerDayFixed) + (WidthPerDayFixed / 2f), mCanvasHeight - (EstradiolData[day] * HeightPerEstradiol));
		        mProgesteronePath.lineTo(((day - 1) * WidthPerDayFixed) + (WidthPerDayFixed / 2f), mCanvasHeight - (ProgesteroneData[day] * HeightPerProgesterone));
		    }
	    }

		// A stored day of 0 or less shows the text with ? instead of a number.
		if (MenstruationDay > 0)
		    MenstruationDayText = String.format(MenstruationDayFormat, MenstruationDay);
		else
		    MenstruationDayText = MenstruationDayUnknown;
		    
		canvas.drawText(MenstruationDayText, 10, 35, mPaintDay);
		
		MenstruationAverageText = String.format(MenstruationAverageFormat, MenstruationAverage);
		// The measured text width right-aligns the average 10 pixels from the right edge.
		mPaintAverage.getTextBounds(MenstruationAverageText, 0, MenstruationAverageText.length(), MenstruationAverageBounds);
	    canvas.drawText(MenstruationAverageText, mCanvasWidth - MenstruationAverageBounds.width() - 10, 25, mPaintAverage);

		// Label positions are fixed pixel offsets and do not scale with the view.
		canvas.drawText(EstradiolText, 10, 95, mPaintEstradiol);

		canvas.drawText(ProgesteroneText, 110, 110, mPaintProgesterone);

	    // Curves come last, so they lie above the band and the text.
	    canvas.drawPath(mEstradiolPath, mEstradiolPaint);
	    canvas.drawPath(mProgesteronePath, mProgesteronePaint);
    }

}
