/*
 * Drives the diary entry screen: listeners copy every form field into one shared DiaryEntry, and
 * changes to glucose, carbohydrate, activity or measuring time rerun the bolus calculation and the
 * rapid insulin sum. On creation the page logs on to a web service when no identity from today is
 * stored and the online setting is on. The logon copies the returned profile into shared
 * preferences, after which table rows for the configured insulins, tablet and menstruation canvas
 * are added or removed. Saving writes the entry and its photo flag to SQLite on a background task;
 * the log and analysis menu items first push pending entries, deletions, photos and menstruation
 * records to the web service. Another background task sums the rapid insulin still active from
 * recent entries, while the logon, save and synchronization tasks share one progress dialog field.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;

/**
 * One activity holds all form state; its inner AsyncTask classes read and write the outer fields
 * directly (diaryentry, setting, progDialog, insulinOnBoardTask), so their results land in this
 * activity's form.
 */
public class PageDiaryAdd extends Activity 
{
	// Constant Defines
	public static final int INTENT_LOGON = 1338;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * page returned; INTENT_LOGON is the code used for the settings page.
	 */
	public static final int INTENT_CARBOHYDRATE = 1339;
	public static final int INTENT_LOGEDIT = 1340;
	public static final int INTENT_CAMERA = 1341;
	
	// Variable Defines
	boolean BolusWizard;
	/**
	 * Each visible flag mirrors whether its row is currently a child of tableentry; RowsRefresh
	 * reads them both to avoid adding or removing a row twice and to compute insert positions for
	 * the rows after it.
	 */
	boolean visiblerapid;
	boolean visiblebasal;
	boolean visiblebasal2;
	boolean visibletablet;
	boolean visiblemenstruation;
	/**
	 * Entry being edited; every listener, the bolus calculation and the save task read and write
	 * this one object, and EntryToForm rebuilds the fields from it.
	 */
	DiaryEntry diaryentry;
	SharedPreferencesHelper setting;
	TableLayout tableentry;
	View viewiob;
	View viewrapidformula;
	View viewrapidsum;
	View viewrapid;
	View viewbasal;
	View viewbasal2;
	View viewtablet;
	View viewmenstruation;
	EditText editiob;
	EditText editdate;
	EditText edittime;
	EditText editglucose;
	EditText editcarbohydrate;
	EditText editrapid;
	EditText editrapidadjustment;
	EditText editbasal;
	EditText editbasal2;
	EditText edittablet;
	EditText editwaittime;
	EditText editcommentary;
	EditText editglucoseprofilenow;
	EditText editglucoseprofileprojected;
	EditText editrapidformula;
	EditText editrapidsum;
	Spinner spinneractivity;
    Button buttonrefresh;
    Button buttonsave;
    Button buttonhelper;
    Button buttonalarm;
    Button buttonphoto;
    DateFormat dfDate;
    DateFormat dfTime;
    DecimalFormat dfDecimalOne;
    DecimalFormat dfDecimalTwo;
    TextView textglucose;
    TextView textcarbohydrate;
    TextView textrapid;
    TextView textbasal;
    TextView textbasal2;
    TextView texttablet;
    MenstruationView menstruationview;
    ScrollView scrollmain;
	AppVersion appVersion;
	/**
	 * Shared by the logon, save and synchronization tasks: each onPreExecute replaces it with a
	 * new dialog and each onPostExecute dismisses and clears it, so two such tasks running at once
	 * leave only the later dialog referenced.
	 */
	private ProgressDialog progDialog = null;
	/**
	 * Last started active insulin task, kept so Refresh and the save task start a new one only
	 * when none exists or the previous one has finished.
	 */
	InsulinOnBoardTask insulinOnBoardTask = null;
	
    /**
     * Receives the picked date; only year, month and day of Measured change, so the time of day
     * chosen earlier is kept.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() 
		{
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{
				diaryentry.Measured.set(year, monthOfYear, dayOfMonth);
				editdate.setText(dfDate.format(diaryentry.Measured.getTime()));
				editdate.setContentDescription(dfDate.format(diaryentry.Measured.getTime()));
			}
		};
		
		/**
		 * Receives the picked time and rebuilds Measured from its current date plus the new hour
		 * and minute; the hour feeds the bolus calculation, so the glucose profile and bolus are
		 * recomputed here.
		 */
		private TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() 
			{
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
				{
					// Calendar.set with five arguments leaves seconds and milliseconds as they
					// were.
					diaryentry.Measured.set(diaryentry.Measured.get(Calendar.YEAR), diaryentry.Measured.get(Calendar.MONTH), diaryentry.Measured.get(Calendar.DAY_OF_MONTH),hourOfDay, minute);
					edittime.setText(dfTime.format(diaryentry.Measured.getTime()));
					edittime.setContentDescription(dfTime.format(diaryentry.Measured.getTime()));
			    	GlucoseProfileRefresh();
			    	InsulinRapid_Calculation();
				}
			};
			
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Locks the page to portrait before the layout is inflated.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagediaryadd);
		
		// Preferences helper, entry and version info must exist before any listener below can
		// fire, because every listener writes into diaryentry or reads setting.
		setting = new SharedPreferencesHelper(this);
		diaryentry = new DiaryEntry(this);
		appVersion = new AppVersion(this);

		tableentry = (TableLayout)findViewById(R.id.TableEntry);
		viewiob = findViewById(R.id.TableRowIob);
		viewrapidformula = findViewById(R.id.TableRowRapidFormula);
		viewrapidsum = findViewById(R.id.TableRowRapidSum);
		viewrapid = findViewById(R.id.TableRowRapid);
		viewbasal = findViewById(R.id.TableRowBasal);
		viewbasal2 = findViewById(R.id.TableRowBasal2);
		viewtablet = findViewById(R.id.TableRowTablet);
		viewmenstruation = findViewById(R.id.TableRowMenstruation);
		
        buttonrefresh = (Button)findViewById(R.id.ButtonRefresh);
        buttonsave = (Button)findViewById(R.id.ButtonSave);
        buttonhelper = (Button)findViewById(R.id.ButtonHelper);
        buttonalarm = (Button)findViewById(R.id.ButtonAlarm);
        buttonphoto = (Button)findViewById(R.id.ButtonPhoto);
        
        editiob = (EditText)findViewById(R.id.EditIob);
		editdate = (EditText)findViewById(R.id.EditDate);
		edittime = (EditText)findViewById(R.id.EditTime);
		editglucose = (EditText)findViewById(R.id.EditGlucose);
		editcarbohydrate = (EditText)findViewById(R.id.EditCarbohydrate);
		editrapid = (EditText)findViewById(R.id.EditRapid);
		editrapidadjustment = (EditText)findViewById(R.id.EditRapidAdjustment);
		editbasal = (EditText)findViewById(R.id.EditBasal);
		editbasal2 = (EditText)findViewById(R.id.EditBasal2);
		edittablet = (EditText)findViewById(R.id.EditTablet);
		editwaittime = (EditText)findViewById(R.id.EditInjectionToMealInterval);
		editcommentary = (EditText)findViewById(R.id.EditCommentary);
		editglucoseprofilenow = (EditText)findViewById(R.id.EditGlucoseProfileNow);
		editglucoseprofileprojected = (EditText)findViewById(R.id.EditGlucoseProfileProjected);
		spinneractivity = (Spinner)findViewById(R.id.SpinnerActivity);
		editrapidformula = (EditText)findViewById(R.id.EditRapidFormula);
		editrapidsum = (EditText)findViewById(R.id.EditRapidSum);
		
        textglucose = (TextView)findViewById(R.id.LabelGlucose);
        textcarbohydrate = (TextView)findViewById(R.id.LabelCarbohydrate);
        textrapid = (TextView)findViewById(R.id.LabelRapid);
        textbasal = (TextView)findViewById(R.id.LabelBasal);
        textbasal2 = (TextView)findViewById(R.id.LabelBasal2);
        texttablet = (TextView)findViewById(R.id.LabelTablet);
		
        menstruationview = (MenstruationView)findViewById(R.id.CanvasMenstruation);
        scrollmain = (ScrollView)findViewById(R.id.ScrollMain);
        
		// TYPE_NULL keeps the soft keyboard from opening on the date and time fields; they change
		// only through the picker dialogs started by EditDateClick and EditTimeClick.
		editdate.setInputType(InputType.TYPE_NULL);
		edittime.setInputType(InputType.TYPE_NULL);
		
		// Formats with at most one or two decimals: 2.50 becomes "2.5" and 3.0 becomes "3" with
		// the first; the one-decimal format is used for carbohydrate results, the rapid sum and
		// active insulin.
		dfDecimalOne = new DecimalFormat("0.#");
		dfDecimalTwo = new DecimalFormat("0.##");
		
        // Short, locale-dependent formats; the same instances turn Measured into field text and
        // turn dates parsed from a logged entry into local strings.
        dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
        dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
        
        editdate.setText(dfDate.format(diaryentry.Measured.getTime()));
        // Content descriptions carry the field's caption plus its value, so screen readers
        // announce both.
        editdate.setContentDescription(getText(R.string.DiaryAddDate) + ": " + dfDate.format(diaryentry.Measured.getTime()));

		edittime.setText(dfTime.format(diaryentry.Measured.getTime()));
		edittime.setContentDescription(getText(R.string.DiaryAddTime) + ": " + dfTime.format(diaryentry.Measured.getTime()));

        // All flags start true because every optional row is part of the inflated layout; the
        // first RowsRefresh removes the rows that the settings and entry names do not call for.
        visiblerapid = true;
        visiblebasal = true;
        visiblebasal2 = true;
        visibletablet = true;
        // Wizard is on by default; onActivityResult turns it off briefly so that loading a logged
        // entry does not overwrite its stored rapid doses.
        BolusWizard = true;
        visiblemenstruation = true;
        
		// Glucose, carbohydrate and rapid listeners copy the raw text into diaryentry on every
		// edit, so the entry holds strings as typed, including commas and empty text; glucose and
		// carbohydrate changes rerun the bolus.
		editglucose.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{ 
			}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}     
			public void afterTextChanged(Editable s)
			{
				diaryentry.Glucose = editglucose.getText().toString();
				InsulinRapid_Calculation();
			}
		});

		editcarbohydrate.addTextChangedListener(new TextWatcher() 
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			} 	
			public void afterTextChanged(Editable s)
			{
				diaryentry.Carbohydrate = editcarbohydrate.getText().toString();
				InsulinRapid_Calculation();
			}
		});

		// Calling InsulinRapid_Calculation here would write editrapid again and re-enter this
		// listener, so a typed rapid dose or correction only updates the sum.
		editrapid.addTextChangedListener(new TextWatcher() 
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			} 	
			public void afterTextChanged(Editable s)
			{
				diaryentry.InsulinRapid = editrapid.getText().toString();
				InsulinRapidSum_Calculation();
			}
		});

		editrapidadjustment.addTextChangedListener(new TextWatcher() 
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			} 	
			public void afterTextChanged(Editable s)
			{
				diaryentry.InsulinRapidAdjustment = editrapidadjustment.getText().toString();
				InsulinRapidSum_Calculation();
			}
		});

		// The selected item's row id is stored as ScaleActivityId, and EntryToForm passes the same
		// number back to setSelection as a position, so the pair needs the adapter's ids to equal
		// its positions.
		spinneractivity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener ()
		{
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
		    { 
		    	diaryentry.ScaleActivityId = (int)id;
		    	InsulinRapid_Calculation();
		    }
		    public void onNothingSelected(AdapterView<?> parentView) 
		    {
		    }
		});

		// Basal, second basal, tablet, wait time and commentary only mirror their text into
		// diaryentry; none of them affect the bolus.
		editbasal.addTextChangedListener(new TextWatcher() 
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			} 	
			public void afterTextChanged(Editable s)
			{
				diaryentry.InsulinBasal = editbasal.getText().toString();
			}
		});

		editbasal2.addTextChangedListener(new TextWatcher() 
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			} 	
			public void afterTextChanged(Editable s)
			{
				diaryentry.InsulinBasal2 = editbasal2.getText().toString();
			}
		});

		edittablet.addTextChangedListener(new TextWatcher() 
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			} 	
			public void afterTextChanged(Editable s)
			{
				diaryentry.Tablet = edittablet.getText().toString();
			}
		});

		editwaittime.addTextChangedListener(new TextWatcher() 
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			} 	
			public void afterTextChanged(Editable s)
			{
				diaryentry.InjectionToMealInterval = editwaittime.getText().toString();
			}
		});

		editcommentary.addTextChangedListener(new TextWatcher() 
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			} 	
			public void afterTextChanged(Editable s)
			{
				diaryentry.Commentary = editcommentary.getText().toString();
			}
		});

		// IME_ACTION_NEXT on the last field: the listener below treats it as done, hiding the
		// keyboard and scrolling back to the top.
		editcommentary.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		editcommentary.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
	    	@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
	        	if (actionId == EditorInfo.IME_ACTION_NEXT)
	        	{
	        		// close soft keypad
	        		scrollmain.clearFocus();
	                // The window token of the field that fired the action identifies the keyboard
	                // to hide.
	                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

	                // scroll to top
	                scrollmain.scrollTo(0,0);
	                // Returning false leaves the action unconsumed, so the system may still run
	                // its default handling after the keyboard is hidden.
	                return false;
	        	}
	        	return false;
	        }
	    });

		buttonrefresh.setBackgroundResource(R.drawable.metrobutton);
		buttonsave.setBackgroundResource(R.drawable.metrobutton);
		buttonhelper.setBackgroundResource(R.drawable.metrobutton);
		buttonalarm.setBackgroundResource(R.drawable.metrobutton);
		buttonphoto.setBackgroundResource(R.drawable.metrobutton);
		
		editiob.setBackgroundResource(R.drawable.metroeditpassive);
		editdate.setBackgroundResource(R.drawable.metroedit);
		edittime.setBackgroundResource(R.drawable.metroedit);
		editglucose.setBackgroundResource(R.drawable.metroedit);
		editglucoseprofilenow.setBackgroundResource(R.drawable.metroeditpassive);
		editglucoseprofileprojected.setBackgroundResource(R.drawable.metroeditpassive);
		editcarbohydrate.setBackgroundResource(R.drawable.metroedit);
		editrapidformula.setBackgroundResource(R.drawable.metroeditpassive);
		editrapid.setBackgroundResource(R.drawable.metroedit);
		editrapidadjustment.setBackgroundResource(R.drawable.metroedit);
		editrapidsum.setBackgroundResource(R.drawable.metroeditpassive);
		spinneractivity.setBackgroundResource(R.drawable.metroedit);
		editbasal.setBackgroundResource(R.drawable.metroedit);
		editbasal2.setBackgroundResource(R.drawable.metroedit);
		edittablet.setBackgroundResource(R.drawable.metroedit);
		editwaittime.setBackgroundResource(R.drawable.metroedit);
		editcommentary.setBackgroundResource(R.drawable.metroedit);
		
		// Sets the alarm button text from the stored alarm time before the logon, so it is right
		// even when no logon runs.
		ButtonAlarmStatus();  // set text values
    	// Either starts the logon task or, when today's identity is stored or the app is offline,
    	// refreshes rows and glucose profile directly.
    	LogonExecute();
	}
	
	/**
	 * Logs on at most once per calendar day: a stored identity is reused while its saved day,
	 * month and year equal today's, and with the online setting at 0 no web call is made at all.
	 * If no user name or password is stored, trial account credentials are written first so the
	 * logon has something to send.
	 */
	public void LogonExecute()  // call web service
	{
		String useridentity = setting.getString("useridentity", "");
		String username = setting.getString("username","");
		String userpassword = setting.getString("userpassword","");
		
		// check if user name and password are empty
		if(
			username.length() == 0
			|| userpassword.length() == 0
		)
		{
			// commit writes synchronously, so the logon task started below already reads the new
			// name and password.
			SharedPreferences.Editor editor = setting.sharedPreferences.edit();
	    	editor.putString("username","demonstration");
	    	editor.putString("userpassword", "DEMO_ACCOUNT_PASSWORD");
	        editor.commit();
		}

		Calendar now = Calendar.getInstance();
		
		// A missing date reads as day 0, which never equals a real day of month, so it always
		// forces a logon; MONTH is zero-based on both sides because LogonTask stores it the same
		// way.
		if(
			(	useridentity.length() == 0
				|| now.get(Calendar.DAY_OF_MONTH)!= setting.getInt("useridentityday",0)
				|| now.get(Calendar.MONTH)!= setting.getInt("useridentitymonth",0)
				|| now.get(Calendar.YEAR) != setting.getInt("useridentityyear",0)
			)
			&& setting.getInt("online", 1) == 1
		)
		{
			// call web service
			LogonTask task = new LogonTask(this);
			// After a successful logon the rows and glucose profile are refreshed in the task's
			// onPostExecute instead of here.
			task.execute();
		}
		else
		{
			RowsRefresh();
			GlucoseProfileRefresh();
		}
	}
	
	/**
	 * Brings labels and optional rows in line with preferences and the insulin and tablet names
	 * held by diaryentry. Rows are attached to or detached from tableentry rather than hidden, so
	 * insert indexes count only the rows present: rapid formula, rapid and rapid sum take 6 to 8,
	 * then basal, second basal and tablet follow in that order, each shifted by the ones present
	 * before it.
	 */
	public void RowsRefresh()  // hide or show lines according to settings and saved values
	{
		// hide or show units
		int scaleid;
		
		// Unknown glucose unit ids leave the label as the layout defined it; the carbohydrate
		// switch below treats unknown ids the same way.
		scaleid = setting.getInt("scaleglucoseid", 0);
		
		switch(scaleid)
		{
			case SharedPreferencesHelper.SETTING_GLUCOSESCALE_MDGL:
			{
				textglucose.setText(getString(R.string.DiaryAddGlucoseMgdl));
		        editglucose.setContentDescription(getString(R.string.DiaryAddGlucoseMgdl));
				break;
			}
			case SharedPreferencesHelper.SETTING_GLUCOSESCALE_MMOLL:
			{
				textglucose.setText(getString(R.string.DiaryAddGlucoseMmoll));
		        editglucose.setContentDescription(getString(R.string.DiaryAddGlucoseMmoll));
				break;
			}
			default:
			{
				break;
			}
		}
		
		scaleid = setting.getInt("scalecarbohydrateid", 0);
		
		switch(scaleid)
		{
			case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_BU:
			{
				textcarbohydrate.setText(getString(R.string.DiaryAddCarbohydrate) + " " + getString(R.string.DiaryAddCarbohydrateBreadUnitShort));
		        editcarbohydrate.setContentDescription(getString(R.string.DiaryAddCarbohydrate) + " " + getString(R.string.DiaryAddCarbohydrateBreadUnitShort));
				break;
			}
			case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_CU:
			{
				textcarbohydrate.setText(getString(R.string.DiaryAddCarbohydrate) + " " + getString(R.string.DiaryAddCarbohydrateCarbohydrateUnitShort));
		        editcarbohydrate.setContentDescription(getString(R.string.DiaryAddCarbohydrate) + " " + getString(R.string.DiaryAddCarbohydrateCarbohydrateUnitShort));
				break;
			}
			case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_GR:
			{
				textcarbohydrate.setText(getString(R.string.DiaryAddCarbohydrate) + " " + getString(R.string.DiaryAddCarbohydrateGramShort));
		        editcarbohydrate.setContentDescription(getString(R.string.DiaryAddCarbohydrate) + " " + getString(R.string.DiaryAddCarbohydrateGramShort));
				break;
			}
			default:
			{
				break;
			}
		}
		
		// An empty rapid insulin name removes the three rapid rows together; a non-empty name
		// restores all three at once.
		if(diaryentry.InsulinRapidName.length() > 0)
		{
			textrapid.setText(diaryentry.InsulinRapidName);
	        editrapid.setContentDescription(diaryentry.InsulinRapidName);
	        editrapidadjustment.setContentDescription(getText(R.string.DiaryAddRapidCorrection) + " " + diaryentry.InsulinRapidName);
	        if(!visiblerapid)
	        {
	        	int i = 6;  // after Iob, Date, Time, Glucose, Carbohydrate, Activity
	        	// Rows are inserted one after another, each pushing the next to the following
	        	// index.
	        	tableentry.addView(viewrapidformula,i++);
	        	tableentry.addView(viewrapid,i++);
	        	tableentry.addView(viewrapidsum,i++);
	        	visiblerapid = true;
	        }
		}
		else
		{
			if(visiblerapid)
			{
	            tableentry.removeView(viewrapid);
	            tableentry.removeView(viewrapidformula);
	            tableentry.removeView(viewrapidsum);
	            visiblerapid = false;
			}
		}
		
		if(diaryentry.InsulinBasalName.length() > 0)
        {
			textbasal.setText(diaryentry.InsulinBasalName);
			editbasal.setContentDescription(diaryentry.InsulinBasalName);
	        if(!visiblebasal)
	        {
	        	// Basal goes right after the three rapid rows when they are present, otherwise at
	        	// 6, where rapid would start.
	        	tableentry.addView(viewbasal,visiblerapid ? 9 : 6);
	        	visiblebasal = true;
	        }
		}
		else
		{
			if(visiblebasal)
			{
	            tableentry.removeView(viewbasal);
	            visiblebasal = false;
			}
		}

		if(diaryentry.InsulinBasalName2.length() > 0)
        {
			textbasal2.setText(diaryentry.InsulinBasalName2);
			editbasal2.setContentDescription(diaryentry.InsulinBasalName2);
	        if(!visiblebasal2)
	        {
	        	// Example: rapid rows removed and basal present gives 6 + 1 = 7, directly after
	        	// basal.
	        	tableentry.addView(viewbasal2,(visiblerapid ? 9 : 6) + (visiblebasal ? 1 : 0));
	        	visiblebasal2 = true;
	        }
		}
		else
		{
			if(visiblebasal2)
			{
	            tableentry.removeView(viewbasal2);
	            visiblebasal2 = false;
			}
		}
		
		if(diaryentry.TabletName.length() > 0)
        {
			texttablet.setText(diaryentry.TabletName);
			edittablet.setContentDescription(diaryentry.TabletName);
	        if(!visibletablet)
	        {
	        	// With the rapid rows, basal and second basal all present, the tablet row lands at
	        	// 9 + 1 + 1 = 11.
	        	tableentry.addView(viewtablet,(visiblerapid ? 9 : 6) + (visiblebasal ? 1 : 0) + (visiblebasal2 ? 1 : 0));
	        	visibletablet = true;
	        }
		}
		else
		{
			if(visibletablet)
			{
	            tableentry.removeView(viewtablet);
	            visibletablet = false;
			}
		}
		
		// Gender comes from preferences, where LogonTask stores either the server value or the
		// user's override.
		if(setting.getInt("genderid", 0) == SharedPreferencesHelper.SETTING_GENDER_FEMALE)
		{
	        if(!visiblemenstruation)
	        {
	        	// The menstruation row is placed by looking up the commentary row, so its index
	        	// does not depend on which insulin rows are present.
	        	tableentry.addView(viewmenstruation,tableentry.indexOfChild(findViewById(R.id.TableRowCommentary)) + 1);
	        	visiblemenstruation = true;
	        }
		}
		else  // men and uncategorized
		{
			if(visiblemenstruation)
			{
	            tableentry.removeView(viewmenstruation);
	            visiblemenstruation = false;
			}
		}
	}

	/**
	 * Recomputes the menstruation day with the caller's open database and redraws the canvas; the
	 * caller keeps ownership of store and closes it afterwards.
	 */
	void MenstruationCanvas_UpdateDay(SQLiteDatabase store, SQLiteHelper storeHelper)
	{
    	MenstruationEntryTable.MenstruationDayUpdate(store,storeHelper,this);
    	menstruationview.invalidate();
	}

	/**
	 * The camera page leaves its picture as Last.jpg in the Photos folder, which onActivityResult
	 * then loads into the preview.
	 */
	public void ButtonCameraClick(View view)  // show camera dialog
	{
		Intent i = new Intent(getBaseContext(), PageDiaryCamera.class);
		startActivityForResult(i, INTENT_CAMERA);
	}
	
	/**
	 * Only hides the preview; the save task reads the image's visibility as the flag for whether a
	 * photo belongs to the entry, and Last.jpg on disk is left as it is.
	 */
	public void ButtonCameraDeleteClick(View view)  // delete photo
	{
		ImageView imagecamera = (ImageView)findViewById(R.id.ImagePhoto);
		if(imagecamera != null)
		{
			imagecamera.setVisibility(ImageView.INVISIBLE);
		}
	}
		
	/**
	 * Reloads active insulin in the background and, when bFormClear is true, resets diaryentry,
	 * refills the form and drops the photo before the rows and glucose profile are refreshed.
	 * onResume passes false, so returning to the page keeps typed values.
	 */
	public void Refresh(boolean bFormClear)  // refresh rows and forms
	{
		// refresh active insulin
		if
		(
			insulinOnBoardTask == null
			||
			(
				insulinOnBoardTask != null
				&& insulinOnBoardTask.getStatus() == AsyncTask.Status.FINISHED
			)
		)
		{
			// A finished AsyncTask cannot be executed again, so a new instance is created; a
			// running one is never doubled.
			insulinOnBoardTask = new InsulinOnBoardTask(this);
			insulinOnBoardTask.execute();
		}

		if(bFormClear == true)
		{
			// Entry is reset first and then copied to the fields; the text listeners fire during
			// EntryToForm and write the same values back.
			diaryentry.Refresh();
			EntryToForm();
			ButtonCameraDeleteClick(null);
		}
		RowsRefresh();
		GlucoseProfileRefresh();
	}
	
	public void ButtonRefreshClick(View view)  // refresh button
	{
		Refresh(true);
	}
	
	/**
	 * Setting each field's text fires its listener, which copies the text back into diaryentry
	 * and, for glucose and carbohydrate, may rerun the bolus; callers that must keep stored doses
	 * turn BolusWizard off around this call.
	 */
	public void EntryToForm()  // move values from diary entry to text fields
	{
        editdate.setText(dfDate.format(diaryentry.Measured.getTime()));
        editdate.setContentDescription(dfDate.format(diaryentry.Measured.getTime()));

		edittime.setText(dfTime.format(diaryentry.Measured.getTime()));
		edittime.setContentDescription(dfTime.format(diaryentry.Measured.getTime()));
		
		editglucose.setText(diaryentry.Glucose);
		editcarbohydrate.setText(diaryentry.Carbohydrate);
		// ScaleActivityId is used as the spinner position here.
		spinneractivity.setSelection(diaryentry.ScaleActivityId);
		editrapidformula.setText(diaryentry.InsulinRapidFormula);
		editrapid.setText(diaryentry.InsulinRapid);
		editrapidadjustment.setText(diaryentry.InsulinRapidAdjustment);
		editrapidsum.setText(diaryentry.InsulinRapidSum);
		editbasal.setText(diaryentry.InsulinBasal);
		editbasal2.setText(diaryentry.InsulinBasal2);
		edittablet.setText(diaryentry.Tablet);
		editwaittime.setText(diaryentry.InjectionToMealInterval);
		editcommentary.setText(diaryentry.Commentary);
		
		// Glucose profile depends on the measuring time, which may have changed with the loaded
		// entry.
		GlucoseProfileRefresh();
	}
	
	/**
	 * diaryentry computes the current and projected values from its own state; this only copies
	 * them into the read-only fields.
	 */
	public void GlucoseProfileRefresh()  // move values from diary entry to text fields
	{
		diaryentry.GlucoseProfileRefresh();
		
		editglucoseprofilenow.setText(diaryentry.GlucoseProfileNow);
		editglucoseprofilenow.setContentDescription(diaryentry.GlucoseProfileNow);
		
		editglucoseprofileprojected.setText(diaryentry.GlucoseProfileProjected);
		editglucoseprofileprojected.setContentDescription(diaryentry.GlucoseProfileProjected);
	}
	
	/**
	 * Saves diaryentry to SQLite off the UI thread and files a pending photo under the local id
	 * the save returns. The database is opened in the constructor and closed in onPostExecute, so
	 * each instance is meant to be executed once.
	 */
	protected class DiaryEntrySaveDatabaseTask extends AsyncTask<Void,Integer,Void> 
	{
		private Context context;
		SQLiteDatabase store;
		SQLiteHelper storeHelper;
		boolean bTaskSuccessful;
		

		public DiaryEntrySaveDatabaseTask(Context context) 
		{
			this.context = context;
			this.bTaskSuccessful = false;
			this.storeHelper = new SQLiteHelper(context);
			this.store = storeHelper.getWritableDatabase();
		}

		@Override
		protected void onPreExecute() 
		{
			// Dialog appears on the UI thread before doInBackground starts and is removed in
			// onPostExecute.
			progDialog = new ProgressDialog(this.context);
			progDialog.setMessage(this.context.getString(R.string.DiaryAddSaving));
			progDialog.show();
		}

		@Override
		protected void onPostExecute(Void unused) 
		{
			// Database is closed before the active insulin task restarts with its own readable
			// connection, which then includes the dose just saved.
			store.close();
			storeHelper.close();

			if(
				insulinOnBoardTask == null
				||
				(
					insulinOnBoardTask != null
					&& insulinOnBoardTask.getStatus() == AsyncTask.Status.FINISHED
				)
			)
			{
				insulinOnBoardTask = new InsulinOnBoardTask(context);
				insulinOnBoardTask.execute();
			}
			
			if (progDialog != null && progDialog.isShowing()) 
			{
				progDialog.dismiss();
				progDialog = null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
		}

		@Override
		protected Void doInBackground(Void... unused) 
		{
			// A photo belongs to the entry only while the preview image is visible;
			// ButtonCameraDeleteClick and Refresh(true) hide it.
			boolean bPhoto = false;
			
			ImageView imagecamera = (ImageView)findViewById(R.id.ImagePhoto);
			
			if(imagecamera != null)
			{
				if(imagecamera.getVisibility() == ImageView.VISIBLE) 
				{
					bPhoto = true;
				}
				else
				{
					bPhoto = false;			
				}
			}
			
			DiaryEntryTable diaryEntryTable = new DiaryEntryTable(context);
			// Entry values are copied into a table object; the save works on that copy, and only
			// the resulting local id is written back to diaryentry.
			DiaryEntry.CopyEntryToTable(diaryentry,diaryEntryTable);

			if(bPhoto)
			{
				// PhotoAttached = 1 later adds photo=1 to the upload URL in DiaryEntrySaveWeb.
				diaryEntryTable.PhotoAttached = 1;
			}

			// Local id is copied back and the photo renamed only after a successful save; on
			// failure Last.jpg stays where it is.
			if(diaryEntryTable.Save(store))
			{
				// With the id set, saving the same form again makes ButtonSaveClick offer
				// overwrite or new revision.
				diaryentry.DiaryEntryIdLocal = diaryEntryTable.DiaryEntryIdLocal;
				
				// photo to file with number in name
				if(bPhoto)
				{
					try
					{
						File path = new File(getFilesDir(),"Photos");
						
						if(path != null)
						{
							File photoLast = new File(path,"Last.jpg");
							
							if(photoLast.exists())
							{
								// Photo file is named by the local diary entry id without an
								// extension, which the synchronization later maps to the server
								// id; an existing file of that name is deleted first so the rename
								// can take its place.
								File photoNumbered = new File(path,String.valueOf(diaryentry.DiaryEntryIdLocal));
								if(photoNumbered.exists()) photoNumbered.delete();
								photoLast.renameTo(photoNumbered);
							}
						}
					}
					catch(Exception ex)
					{
					}
				}
			}
			return null;
		}
	}

	/**
	 * Moves focus to the glucose field, scrolls back to the top, then saves unless the trial
	 * account is signed in. For an entry that already has a local id the user picks between
	 * overwriting it and a new revision, which zeroes the id so the entry is treated like one
	 * never saved.
	 */
	public void ButtonSaveClick(View view)  // store diary entry in database
	{
		editglucose.requestFocus();
		scrollmain.scrollTo(0,0);

		// Trial account only gets a notice; nothing is written.
		if(setting.getString("username","").compareToIgnoreCase("demonstration") == 0)
    	{
    		AlertDialog ad = new AlertDialog.Builder(this).create();  
    		ad.setCancelable(true);
    		ad.setTitle(getString(R.string.TrialAccountRestrictionTitle));
        	ad.setMessage(getString(R.string.TrialAccountRestrictionMessage));
        	ad.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
        	{  
	            public void onClick(DialogInterface dialog, int which) 
	            {  
	            	dialog.dismiss();                      
	            }  
        	});  
        	ad.show();
    	}
    	else
    	{
    		if(diaryentry.DiaryEntryIdLocal != 0)  // editing of old entry
    		{
	    	    AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    	    ad.setCancelable(true);  
	    	    ad.setTitle(getString(R.string.DiaryAddSaveTitle));  
	        	ad.setMessage(getString(R.string.DiaryAddSaveRevisionMessage));  
	        	ad.setPositiveButton(getString(R.string.DiaryAddSaveRevisionNew), new DialogInterface.OnClickListener() 
	        	{  
		            public void onClick(DialogInterface dialog, int which) 
		            { 
		            	// Local id 0 is the same state the else branch below handles as a new
		            	// entry.
		            	diaryentry.DiaryEntryIdLocal = 0;
		        		DiaryEntrySaveDatabaseTask task = new DiaryEntrySaveDatabaseTask(PageDiaryAdd.this);
		        		task.execute();
		            }  
	        	});  
	        	ad.setNegativeButton(getString(R.string.DiaryAddSaveRevisionOk), new DialogInterface.OnClickListener() 
	        	{  
		            public void onClick(DialogInterface dialog, int which) 
		            {  
		        		DiaryEntrySaveDatabaseTask task = new DiaryEntrySaveDatabaseTask(PageDiaryAdd.this);
		        		task.execute();
		            }  
	        	});  
	        	ad.show();
    		}
    		else  // new entry
    		{
        		DiaryEntrySaveDatabaseTask task = new DiaryEntrySaveDatabaseTask(this);
        		task.execute();
    		}
    	}
	}
	
	public void ButtonHelperClick(View view)  // show carbohydrate helper dialog
	{
		Intent i = new Intent(getBaseContext(), PageDiaryCarbohydrate.class);
		startActivityForResult(i, INTENT_CARBOHYDRATE);
	}
	
	/**
	 * Returns true while the stored alarm time lies in the future and labels the button to match.
	 * Unset fields default to 0, which builds a calendar in year 0, always in the past, so no
	 * stored alarm reads as off.
	 */
	public boolean ButtonAlarmStatus()  // show current alarm state
	{
		boolean bReturn = false;
		
        int iAlarmYear = setting.getInt("alarmyear",0);
        int iAlarmMonth = setting.getInt("alarmmonth",0);
        int iAlarmDay = setting.getInt("alarmday",0);
        int iAlarmHour = setting.getInt("alarmhour",0);
        int iAlarmMinute = setting.getInt("alarmminute",0);
        int iAlarmSecond = setting.getInt("alarmsecond",0);
        
    	Calendar now = Calendar.getInstance();
    	Calendar alarm = Calendar.getInstance();
    	alarm.set(iAlarmYear, iAlarmMonth, iAlarmDay, iAlarmHour, iAlarmMinute, iAlarmSecond);

    	// Calendar.compareTo gives -1 when now is before the alarm.
    	if(now.compareTo(alarm) == -1)
    	{
    		buttonalarm.setText(getString(R.string.DiaryAddAlarmOn));
    		buttonalarm.setContentDescription(getString(R.string.DiaryAddAlarmOn));
    		bReturn = true;
    	}
    	else
    	{
    		buttonalarm.setText(getString(R.string.DiaryAddAlarmOff));
    		buttonalarm.setContentDescription(getString(R.string.DiaryAddAlarmOff));
    	}
    	return bReturn;
	}
	
	/**
	 * Schedules a one-time alarm |wait time| minutes from now, titled to inject when the wait is
	 * negative and to eat when positive; a wait of 0 schedules nothing. Example: -15 sets the
	 * inject reminder 15 minutes ahead. The fire time is stored field by field in preferences so
	 * ButtonAlarmStatus can tell whether it is pending.
	 */
	public void ButtonAlarmNew()  // add alarm
	{
        SharedPreferences.Editor editor = setting.sharedPreferences.edit();
        Intent intent = new Intent(this, OnetimeAlarmReceiver.class);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Empty or non-numeric text throws NumberFormatException here; ButtonAlarmClick catches it
        // and the button keeps its label.
        int iWaittime = Integer.parseInt(editwaittime.getText().toString()); 
        
        if(iWaittime != 0)
        {
	        Calendar Now = Calendar.getInstance();
	        // Milliseconds are cleared so the stored fields, which reach down to seconds, describe
	        // the scheduled time exactly.
	        Now.set(Calendar.MILLISECOND, 0);
	        Now.add(Calendar.MINUTE,Math.abs(iWaittime));
	        
	        if(iWaittime < 0)
	        {
	        	intent.putExtra("title", getString(R.string.DiaryAddAlarmInject));
	        }
	        else
	        {
	        	intent.putExtra("title", getString(R.string.DiaryAddAlarmEat));
	        }
	        
	        intent.putExtra("subtitle", getString(R.string.AppTitle));

	        // Request code 1001 is shared with ButtonAlarmCancel; FLAG_CANCEL_CURRENT replaces an
	        // earlier pending intent, so only the newest alarm with its extras remains.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 1001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	
	        alarmManager.set(AlarmManager.RTC_WAKEUP, Now.getTimeInMillis(), pendingIntent);
	        editor.putInt("alarmyear", Now.get(Calendar.YEAR));
	        editor.putInt("alarmmonth", Now.get(Calendar.MONTH));
	        editor.putInt("alarmday", Now.get(Calendar.DAY_OF_MONTH));
	        editor.putInt("alarmhour", Now.get(Calendar.HOUR_OF_DAY));
	        editor.putInt("alarmminute", Now.get(Calendar.MINUTE));
	        editor.putInt("alarmsecond", Now.get(Calendar.SECOND));

	        editor.commit();
        }
        ButtonAlarmStatus();
	}
	
	/**
	 * Stored time is cleared first, so the button shows off even when no pending intent is found.
	 */
	public void ButtonAlarmCancel()  // cancel alarm
	{
        SharedPreferences.Editor editor = setting.sharedPreferences.edit();
        Intent intent = new Intent(this, OnetimeAlarmReceiver.class);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                
        editor.putInt("alarmyear", 0);
        editor.putInt("alarmmonth",0);
        editor.putInt("alarmday", 0);
        editor.putInt("alarmhour",0);
        editor.putInt("alarmminute", 0);
        editor.putInt("alarmsecond", 0);
        editor.commit();
        
        // FLAG_NO_CREATE returns null instead of creating an intent when none matches, so cancel
        // runs only for an alarm still registered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 1001, intent, PendingIntent.FLAG_NO_CREATE);
        // no pending intent exists any more, e.g. after a reboot
        if(pendingIntent != null)
        {
	        alarmManager.cancel(pendingIntent);
	        pendingIntent.cancel();
        }
        
        ButtonAlarmStatus();
	}
	
	/**
	 * With a pending alarm the user confirms its removal, and choosing cancel just relabels the
	 * button; without one a new alarm is scheduled from the wait time field. Exceptions from
	 * either path, such as an unparsable wait time, are swallowed.
	 */
	public void ButtonAlarmClick(View view)  // cancel active alarm or add new one
	{
		try
        {
			if(ButtonAlarmStatus() == true)
			{
            	AlertDialog.Builder ad = new AlertDialog.Builder(this);  
            	ad.setCancelable(true);
            	ad.setTitle(getString(R.string.DiaryAddAlarmRemoveTitle));
	        	ad.setMessage(getString(R.string.DiaryAddAlarmRemoveMessage));  
	        	ad.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
	        	{  
		            public void onClick(DialogInterface dialog, int which) 
		            {  
		            	ButtonAlarmCancel();
		            }  
	        	});  
	        	ad.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
	        	{  
		            public void onClick(DialogInterface dialog, int which) 
		            {  
		            	ButtonAlarmStatus();
		            }  
	        	});  
	        	ad.show();
			}
			else
			{
				ButtonAlarmNew();
			}
        }
        catch(Exception e1)
        {
        }
	}
	
	/**
	 * Dispatches on the request code of the page that returned.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent)
	{
		Bitmap thumbnail;
	    
		switch(requestCode)
		{
			case INTENT_CARBOHYDRATE:
			{
				if(intent != null)  // carbohydrate helper result
				{
					// Helper returns grams; a result of 0 or less leaves the field as it is.
					float carbohydrate = intent.getFloatExtra("carbohydrate", 0);
					
					if(carbohydrate > 0)
					{
						// Grams become the user's unit: bread units divide by 12, carbohydrate
						// units by 10, grams stay. Example: 30 g gives 2.5 BU, shown as "2.5", and
						// the field's listener then reruns the bolus.
						switch(setting.getInt("scalecarbohydrateid",0))
						{
							case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_BU:
							{
								carbohydrate /= 12f;
								break;
							}
							case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_CU:
							{
								carbohydrate /= 10f;
								break;
							}
						}
						editcarbohydrate.setText(dfDecimalOne.format(carbohydrate));
					}
				}
				break;
			}
			case INTENT_LOGON:
			{
				// Settings page may have cleared the identity; then the form is reset and a fresh
				// logon runs.
				String useridentity = setting.getString("useridentity", "");
				if(useridentity.length() == 0)
				{
					Refresh(true);
					LogonExecute();
				}
				break;
			}
			case INTENT_LOGEDIT:
			{
		    	if(intent != null)  // edit log result
		    	{
		    		String elementvalue;
		        	// Wizard state is saved so it can be turned off while the logged entry is
		        	// written to the form and restored afterwards, on failure as well.
		        	boolean BolusWizardTemp = BolusWizard;
		        	
		        	try
		        	{
			        	// Log page passes date and time in this fixed pattern; they are parsed
			        	// together and reformatted with the local short formats.
			        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			        	
			        	elementvalue = intent.getStringExtra("diaryentryidlocal");
			        	if(elementvalue != null)
			        	{
                            diaryentry.Refresh();   // new diary entry
				    		diaryentry.DiaryEntryIdLocal = Integer.parseInt(elementvalue);

				    		elementvalue = intent.getStringExtra("measureddate");
				    		// Fields are loaded only when id, date and time are all present; an
				    		// intent missing date or time leaves the freshly reset entry.
				    		if(elementvalue != null)
				    		{
				    			diaryentry.MeasuredDate = elementvalue;

					    		elementvalue = intent.getStringExtra("measuredtime");
				        		if(elementvalue != null)
				        		{
				        			diaryentry.MeasuredTime = elementvalue;
				        			Date date = formatter.parse(diaryentry.MeasuredDate + " " + diaryentry.MeasuredTime);
				        			diaryentry.MeasuredDateLocal = dfDate.format(date);
				        			diaryentry.MeasuredTimeLocal = dfTime.format(date);
				        			diaryentry.Measured.setTime(date);
				        			
						    		elementvalue = intent.getStringExtra("glucose");
						    		if(elementvalue != null)
						    		{
						    			diaryentry.Glucose = elementvalue;
						    		}
						    		
						    		elementvalue = intent.getStringExtra("carbohydrate");
						    		if(elementvalue != null)
						    		{
						    			diaryentry.Carbohydrate = elementvalue;
						    		}
						    		
						    		elementvalue = intent.getStringExtra("scaleactivityid");
						    		if(elementvalue != null)
						    		{
						    			diaryentry.ScaleActivityId = Integer.parseInt(elementvalue);
						    		}

						    		elementvalue = intent.getStringExtra("insulinpercarbohydratenorm");
						    		if(elementvalue != null)
						    		{
						    			// Comma is replaced so values written with a decimal comma
						    			// still parse with Double.parseDouble.
						    			diaryentry.InsulinPerCarbohydrateNorm = Double.parseDouble(elementvalue.replace(",","."));
						    		}
						    		
						    		elementvalue = intent.getStringExtra("insulinrapid");
						    		if(elementvalue != null)
						    		{
						    			diaryentry.InsulinRapid = elementvalue;
						    		}
						    		
						    		elementvalue = intent.getStringExtra("insulinrapidadjustment");
						    		if(elementvalue != null)
						    		{
						    			diaryentry.InsulinRapidAdjustment = elementvalue;
						    		}
						    		
						    		elementvalue = intent.getStringExtra("insulinbasal");
						    		if(elementvalue != null)
						    		{
						    			diaryentry.InsulinBasal = elementvalue;
						    		}
						    		
						    		elementvalue = intent.getStringExtra("insulinbasal2");
						    		if(elementvalue != null)
						    		{
						    			diaryentry.InsulinBasal2 = elementvalue;
						    		}
						    		
						    		elementvalue = intent.getStringExtra("tablet");
						    		if(elementvalue != null)
						    		{
						    			diaryentry.Tablet = elementvalue;
						    		}
						    		
						    		elementvalue = intent.getStringExtra("waittime");
						    		if(elementvalue != null)
						    		{
						    			diaryentry.InjectionToMealInterval = elementvalue;
						    		}
						    		
						    		elementvalue = intent.getStringExtra("commentary");
						    		if(elementvalue != null)
						    		{
						    			diaryentry.Commentary = elementvalue;
						    		}
						    		
				    				// With the wizard off, the glucose and carbohydrate listeners
				    				// fired by EntryToForm do not recompute the rapid doses, so
				    				// the logged values stay; the rapid listeners still update the
				    				// sum.
				    				BolusWizard = false;
						    		EntryToForm();
						    		BolusWizard = BolusWizardTemp;
					        	}
				    		}
			        	}
			        	// Any earlier photo preview is hidden, as the loaded entry brings none.
			        	ButtonCameraDeleteClick(null);
		        	}
		        	catch(Exception e)
		        	{
		        		// problem with updating form data
		        		Refresh(true);
		        		// A parse failure in date, integer or double resets the form to a fresh
		        		// entry and restores the wizard flag.
		        		BolusWizard = BolusWizardTemp;
		        	}
		    		editglucose.requestFocus();
		    		scrollmain.scrollTo(0,0);
		    	}
				break;
			}
			case INTENT_CAMERA:
			{
				// photo already saved in file "Last.jpg"
				Debug.LogDebug("back from cam", "here");
				// The camera page must return a non-null intent for the picture to be loaded; the
				// image itself is read from disk, not from the intent.
				if(intent != null)
				{
					try
					{
						File path = new File(getFilesDir(),"Photos");
						File photo = new File(path,"Last.jpg");
						
						if(photo.exists())
						{
							// Decodes the whole file into the preview; FIT_XY stretches it to the
							// view's size.
							thumbnail = BitmapFactory.decodeFile(photo.getAbsolutePath());
							
							if(thumbnail != null)
							{
								ImageView imagecamera = ((ImageView)findViewById(R.id.ImagePhoto));
								if(imagecamera != null)
								{
									imagecamera.setScaleType(ImageView.ScaleType.FIT_XY);
									imagecamera.setImageBitmap(thumbnail);
									// Visibility is the photo flag the save task reads.
									imagecamera.setVisibility(ImageView.VISIBLE);
								}
							}
							else
							{
								Debug.LogInfo("photo", "decode failed");
							}
						}
						else
						{
							Debug.LogInfo("photo", "does not exist");
						}
					}
					catch(Exception ex)
					{
						Debug.LogInfo("ex", ex.getMessage());
					}
				}
				break;
			}
		}
	}
	
	public void EditDateClick(View view)  // show native date picker dialog
	{
		// Picker opens at the current measuring date; the result goes to mDateSetListener.
		DatePickerDialog f = new DatePickerDialog
		(
			this,
			mDateSetListener, 
			diaryentry.Measured.get(Calendar.YEAR), 
			diaryentry.Measured.get(Calendar.MONTH), 
			diaryentry.Measured.get(Calendar.DAY_OF_MONTH)
		);
	    f.show();
	}
    
	public void EditTimeClick(View view)  // show native time picker dialog
	{
		// 24-hour mode follows the device setting.
		TimePickerDialog f = new TimePickerDialog
	    (
	        this, 
	        mTimeSetListener,
	        diaryentry.Measured.get(Calendar.HOUR_OF_DAY), 
	        diaryentry.Measured.get(Calendar.MINUTE), 
	        android.text.format.DateFormat.is24HourFormat(this)
	    );
	    f.show();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// false keeps the form contents; only active insulin, rows and glucose profile are
		// refreshed, for example after settings changed.
		Refresh(false);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// a task still running keeps its dialog until here
		if (progDialog != null) progDialog.dismiss();
		progDialog = null;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menubar, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)  // activate/deactivate online commands
    {
    	super.onPrepareOptionsMenu(menu);
    	
		// Analysis and buy need the web service, so they are disabled when the online setting is
		// 0; the log stays usable offline.
		if(setting.getInt("online", 1) == 1)  // online
    	{
			// add functionality to menu
			menu.findItem(R.id.menubar_analyse).setEnabled(true);
			menu.findItem(R.id.menubar_buy).setEnabled(true);
    	}
    	else
    	{
    		// remove functionality from menu
    		menu.findItem(R.id.menubar_analyse).setEnabled(false);
        	menu.findItem(R.id.menubar_buy).setEnabled(false);
    	}
        return true;
    }
    
	/**
	 * Stores screen width, usable height and the height of one form field in preferences, then
	 * opens the analysis page.
	 */
	void OpenAnalyse()
	{
    	Rect visibleFrame= new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        int iWindowWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Height subtracts the top of the visible frame, the space above the app window such as
		// the status bar.
		int iWindowHeight = (getWindowManager().getDefaultDisplay().getHeight() - visibleFrame.top);
		int iElementHeight = editdate.getHeight();

    	SharedPreferences.Editor editor = setting.sharedPreferences.edit();
		editor.putInt("windowwidth", iWindowWidth);
    	editor.putInt("windowheight",iWindowHeight);
    	editor.putInt("elementheight",iElementHeight);
    	editor.commit();

		Intent i = new Intent(getBaseContext(), PageDiaryAnalyse.class);
		startActivity(i);	
	}
	
	/**
	 * Opened for a result so a chosen entry comes back through INTENT_LOGEDIT.
	 */
	void OpenLog()
	{
		Intent i = new Intent(getBaseContext(), PageDiaryLog.class);
		startActivityForResult(i, INTENT_LOGEDIT);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean bSelected;
    	
        switch (item.getItemId()) 
        {
            case R.id.menubar_log:
            	// Online, the log and analysis pages open only after a synchronization task
            	// finishes; operation 1 or 2 tells its onPostExecute which page to start.
            	if(setting.getInt("online", 1) == 1)  // online
            	{
	        		SynchronizationTask task = new SynchronizationTask(PageDiaryAdd.this,1);
	        		task.execute();
            	}
            	else // offline
            	{
            		OpenLog();
            	}
            	bSelected = true;
                break;

            case R.id.menubar_analyse:
            	if(setting.getInt("online", 1) == 1)  // online
            	{
	        		SynchronizationTask task = new SynchronizationTask(PageDiaryAdd.this,2);
	        		task.execute();
            	}
            	else // offline
            	{
            		OpenAnalyse();
            	}
            	
            	bSelected = true;
                break;
                
            case R.id.menubar_news:
    	    	Intent i = new Intent(getBaseContext(), PageDiaryNews.class);
    	    	startActivity(i);
                bSelected = true;
                break;

            case R.id.menubar_setting:
            	i = new Intent(getBaseContext(), PageDiarySetting.class);
    	    	// Started with INTENT_LOGON so that on return onActivityResult can log on again
    	    	// when the identity was cleared.
    	    	startActivityForResult(i, INTENT_LOGON);
                bSelected = true;
                break;

            case R.id.menubar_buy:
            	AlertDialog ad = new AlertDialog.Builder(this).create();  
        		ad.setCancelable(true);
        		ad.setTitle(getString(R.string.DiaryAddBuyTitle));
            	ad.setMessage(getString(R.string.DiaryAddBuyMessage));
            	ad.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
            	{  
    	            public void onClick(DialogInterface dialog, int which) 
    	            {  
    	            	dialog.dismiss();
    	            	// Dialog is dismissed before leaving for the store page.
    	            	MarketplaceBuy();
    	            }  
            	});  
            	ad.show();
            	bSelected = true;
            	break;

            case R.id.menubar_about:
            	i = new Intent(getBaseContext(), PageDiaryAbout.class);
    	    	startActivity(i);
                bSelected = true;
                break;

            default:
                bSelected = super.onOptionsItemSelected(item);
                break;
        }
        return bSelected;
    }
    
    /**
     * Opens the app's store listing; when no activity handles the market scheme, startActivity
     * throws and a failure dialog is shown instead.
     */
    public void MarketplaceBuy()
    {
    	try
    	{
			Intent i  = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=org.calbelia.glucosurferapp"));
			startActivity(i);
    	}
    	catch(Exception e1)
    	{
    		AlertDialog ad = new AlertDialog.Builder(this).create();  
    		ad.setCancelable(true);
    		ad.setTitle(getString(R.string.DiaryAddBuyTitle));
        	ad.setMessage(getString(R.string.DiaryAddBuyFailed));
        	ad.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
        	{  
	            public void onClick(DialogInterface dialog, int which) 
	            {  
	            	dialog.dismiss();
	            }  
        	});  
        	ad.show();
    	}
    }
    
    /**
     * Runs only while the wizard is on: diaryentry computes formula, dose and correction for the
     * hour of the measuring time, the three fields are filled, and the sum is rebuilt. Writing
     * editrapid and editrapidadjustment also fires their listeners, which copy the values back and
     * recompute the sum.
     */
    void InsulinRapid_Calculation()
    {
    	if(BolusWizard)  // bolus wizard is activated
    	{
			diaryentry.InsulinCalculation(diaryentry.Measured.get(Calendar.HOUR_OF_DAY));
			
            editrapidformula.setText(diaryentry.InsulinRapidFormula);
			editrapid.setText(diaryentry.InsulinRapid);
			editrapidadjustment.setText(diaryentry.InsulinRapidAdjustment);
            
			InsulinRapidSum_Calculation();
    	}
    }
    
    /**
     * Adds dose and correction as typed, accepting a comma as decimal separator; empty or
     * unparsable text counts as 0. Example: "2,5" and "-0,5" give 2.0, formatted as "2"; a sum of
     * 0 or less leaves the field empty.
     */
    void InsulinRapidSum_Calculation()
    {
    	float fInsulinRapid = 0f;
    	float fInsulinRapidAdjustment = 0f;
    	float fInsulinRapidSum;
    	
    	try
    	{
    		if(diaryentry.InsulinRapid.length() > 0)
    		{
    			fInsulinRapid = Float.parseFloat(diaryentry.InsulinRapid.replace(",","."));
    		}
    	}
    	catch(Exception e)
    	{
    	}
    	
    	try
    	{
    		if(diaryentry.InsulinRapidAdjustment.length() > 0)
    		{
	    		fInsulinRapidAdjustment = Float.parseFloat(diaryentry.InsulinRapidAdjustment.replace(",","."));
    		}
    	}
    	catch(Exception e)
    	{
    	}
    	
   		fInsulinRapidSum = fInsulinRapid + fInsulinRapidAdjustment;
    	
    	if(fInsulinRapidSum > 0)
    	{
    		diaryentry.InsulinRapidSum = dfDecimalOne.format(fInsulinRapidSum);
    	}
    	else
    	{
    		diaryentry.InsulinRapidSum = "";
    	}
    	
		editrapidsum.setText(diaryentry.InsulinRapidSum);
		editrapidsum.setContentDescription(getText(R.string.DiaryAddRapidSum) + ": " + diaryentry.InsulinRapidSum);
    }
	
    /**
     * Calls the logon URL with build, credentials, language and the previous identity, and on a
     * success status copies identity, person id, units, gender, decimal settings, insulin and
     * tablet names, hourly profile values and active insulin settings into preferences in one
     * commit. The task counts as successful only if that commit succeeds.
     */
    protected class LogonTask extends AsyncTask<Void,Integer,Void> 
    {
    	private Context context;
    	private WebHelper wh;
    	boolean bTaskSuccessful;
    	
    	public LogonTask(Context context) 
    	{
    		this.context = context;
    		this.wh = new WebHelper();
    		this.bTaskSuccessful = false;
    	}

		@Override
		protected void onPreExecute() 
		{
    		progDialog = new ProgressDialog(this.context);
    		progDialog.setMessage(this.context.getString(R.string.AppLoading));
    		progDialog.show();
		}

		@Override
		protected void onPostExecute(Void unused) 
		{
	    	// On success diaryentry is refreshed before the glucose profile and rows are rebuilt
	    	// from the new preferences.
	    	if(bTaskSuccessful)
	    	{
    			diaryentry.Refresh();
				diaryentry.GlucoseProfileRefresh();
				GlucoseProfileRefresh();
		    	RowsRefresh();
	    	}

			if (progDialog != null && progDialog.isShowing())
			{
				progDialog.dismiss();
				progDialog = null;
			}
			
	    	// Trial notice follows a successful logon of the trial account; any failure shows the
	    	// communication message instead.
	    	if(bTaskSuccessful)
	    	{
				// display trial message
				if(setting.getString("username", "").compareToIgnoreCase("demonstration")  == 0)
		    	{
		    		AlertDialog ad = new AlertDialog.Builder(this.context).create();
		    		ad.setCancelable(true);
		    		ad.setTitle(this.context.getString(R.string.TrialAccountRestrictionTitle));
		        	ad.setMessage(this.context.getString(R.string.TrialAccountRestrictionMessage));  
		        	ad.setButton(this.context.getString(R.string.OK), new DialogInterface.OnClickListener() 
		        	{
			            public void onClick(DialogInterface dialog, int which) 
			            {  
			            	dialog.dismiss();
			            }  
		        	});  
		        	ad.show();
		    	}
	    	}
	    	else
	    	{
	    		// display log failed message
	    		AlertDialog ad = new AlertDialog.Builder(this.context).create();
	    		ad.setCancelable(true);
	    		ad.setTitle(this.context.getString(R.string.LogonTitle));
	        	ad.setMessage(this.context.getString(R.string.CommunicationFailedMessage));  
	        	ad.setButton(this.context.getString(R.string.OK), new DialogInterface.OnClickListener() 
	        	{  
		            public void onClick(DialogInterface dialog, int which) 
		            {  
		            	dialog.dismiss();
		            }  
	        	});  
	        	ad.show();
	    	}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
		}

		@Override
		protected Void doInBackground(Void... unused) 
		{
			// get url components
			String urlFormat = this.context.getString(R.string.UriLogonExecute);
			// Template uses {0}-style placeholders, which become positional specifiers so
			// String.format can fill them. Example: {1} becomes %2$s, the second argument, the
			// user name.
			urlFormat = urlFormat.replace("{0}","%1$s");
			urlFormat = urlFormat.replace("{1}","%2$s");
			urlFormat = urlFormat.replace("{2}","%3$s");
			urlFormat = urlFormat.replace("{3}","%4$s");
			urlFormat = urlFormat.replace("{4}","%5$s");
			
    		try 
    		{
				// assemble and call url
				String sUserName = URLEncoder.encode(setting.getString("username",""),"UTF-8");
				String sUserPassword = URLEncoder.encode(setting.getString("userpassword",""),"UTF-8");
				String sUserLanguage = URLEncoder.encode(this.context.getString(R.string.AppLanguage),"UTF-8");
				String sUserIdentity = URLEncoder.encode(setting.getString("useridentity", ""),"UTF-8");
				// Argument order must match the placeholder numbers: build, user name, password,
				// language, identity; text values are URL-encoded as UTF-8.
				String url = String.format(urlFormat, appVersion.VersionBuild, sUserName, sUserPassword, sUserLanguage, sUserIdentity);
				
				// call web service
				String xml = wh.getWebResponse(url);
    			Debug.LogInfo("GS",xml);
				Document document = wh.getXmlDocument(xml);
				
    			if(document != null)
    			{
    				// evaluate web response - status
    				String elementname = "status";
    				String elementvalue = wh.getXmlElementString(document, elementname); 	
    				// A missing status leaves the flag false, the same as a non-success answer.
    				if(elementvalue.length() > 0)
    				{
    					if(elementvalue.compareToIgnoreCase("success") == 0)
    					{
    						this.bTaskSuccessful = true;
    					}
    					else
    					{
    						this.bTaskSuccessful = false;
    					}
    				}
    				
    				// if successful
    				if(this.bTaskSuccessful)
    				{
    					// Reset so the final value is the commit result; a parse error in between
    					// leaves it false and the editor is never committed.
    					this.bTaskSuccessful = false;
    						
    					// save to shared preferences
			        	SharedPreferences.Editor editor = setting.sharedPreferences.edit();

			        	// user identity
			        	elementname = "identity";
			        	elementvalue = wh.getXmlElementString(document, elementname);
			        	// Identity is stored even when empty, but its date only when non-empty, so
			        	// an empty identity triggers another logon next time.
			        	editor.putString("useridentity", elementvalue);
			        	
			        	// if successful save date as well 
			        	if(elementvalue.length() > 0)
			        	{
			        		Calendar now = Calendar.getInstance();
			        		editor.putInt("useridentityday", now.get(Calendar.DATE));
			        		editor.putInt("useridentitymonth", now.get(Calendar.MONTH));
			        		editor.putInt("useridentityyear", now.get(Calendar.YEAR));
			        	}
			        	
			        	// personid
			        	elementname = "personid";
			        	elementvalue = wh.getXmlElementString(document, elementname);
			        	if(elementvalue.length() > 0)
			        	{
			        		editor.putInt(elementname, Integer.parseInt(elementvalue));
			        	}

			        	// units, original and override
			        	int iOverride;
			        	
			        	// glucose units
			        	elementname = "scaleglucoseid";
			        	elementvalue = wh.getXmlElementString(document, elementname);
			        	// An override above 0 replaces the server value under the active key,
			        	// while the server value goes under the ...original key. Example: server 1
			        	// with override 2 stores scaleglucoseid 2 and scaleglucoseidoriginal 1.
			        	iOverride = setting.getInt("scaleglucoseidoverride", 0);
			        	
			        	if(elementvalue.length() > 0)
			        	{
			        		if(iOverride > 0)
			        		{
			        			editor.putInt(elementname, iOverride);
			        		}
			        		else
			        		{
			        			editor.putInt(elementname, Integer.parseInt(elementvalue));
			        		}
			        		editor.putInt("scaleglucoseidoriginal", Integer.parseInt(elementvalue));
			        	}
			        	
			        	// carbohydrate units
			        	elementname = "scalecarbohydrateid";
			        	elementvalue = wh.getXmlElementString(document, elementname);
			        	iOverride = setting.getInt("scalecarbohydrateidoverride", 0);
			        	
			        	if(elementvalue.length() > 0)
			        	{
			        		if(iOverride > 0)
			        		{
			        			editor.putInt(elementname, iOverride);
			        		}
			        		else
			        		{
			        			editor.putInt(elementname, Integer.parseInt(elementvalue));
			        		}
			        		editor.putInt("scalecarbohydrateidoriginal", Integer.parseInt(elementvalue));
			        	}

			        	// gender
			        	elementname = "genderid";
			        	elementvalue = wh.getXmlElementString(document, elementname);
			        	iOverride = setting.getInt("genderidoverride", 0);
			        	
			        	if(elementvalue.length() > 0)
			        	{
			        		if(iOverride > 0)
			        		{
			        			editor.putInt(elementname, iOverride);
			        		}
			        		else
			        		{
			        			editor.putInt(elementname, Integer.parseInt(elementvalue));
			        		}
			        		editor.putInt("genderidoriginal", Integer.parseInt(elementvalue));
			        	}

			        	// insulinrapiddecimalid
			        	elementname = "insulinrapiddecimalid";
			        	elementvalue = wh.getXmlElementString(document, elementname);
			        	if(elementvalue.length() > 0)
			        	{
			        		editor.putInt(elementname, Integer.parseInt(elementvalue));
			        	}

			        	// insulinbasaldecimalid
			        	elementname = "insulinbasaldecimalid";
			        	elementvalue = wh.getXmlElementString(document, elementname);
			        	if(elementvalue.length() > 0)
			        	{
			        		editor.putInt(elementname, Integer.parseInt(elementvalue));
			        	}

			        	// insulin names
			        	elementname = "insulinrapidname";
			        	elementvalue = wh.getXmlElementString(document, elementname);
			        	// Names are stored as sent, so a missing element becomes an empty string.
			        	editor.putString(elementname, elementvalue);

			        	elementname = "insulinbasalname";
			        	elementvalue = wh.getXmlElementString(document, elementname);
			        	editor.putString(elementname, elementvalue);

			        	elementname = "insulinbasalname2";
		        		elementvalue = wh.getXmlElementString(document, elementname);
			        	editor.putString(elementname, elementvalue);

		        		// tablet name
		        		elementname = "tabletname";
		        		elementvalue = wh.getXmlElementString(document, elementname);
		        		editor.putString(elementname, elementvalue);
		        		
			        	// hourly values
		        		int i;
		        		// 24 hourly values for each of five key prefixes, ipc0 to ipc23 and so on;
		        		// a missing value is stored as "0" so every hour has an entry.
		        		for(i = 0; i < 24; i++)
		        		{
		        			elementname = "ipc" + i;
			        		elementvalue = wh.getXmlElementString(document, elementname);
			        		if(elementvalue.length() > 0)
			        		{
			        			editor.putString(elementname, elementvalue);
			        		}
			        		else
			        		{
			        			editor.putString(elementname, "0"); 
			        		}
		        		
			        		elementname = "gpi" + i;
			        		elementvalue = wh.getXmlElementString(document, elementname);
			        		if(elementvalue.length() > 0)
			        		{
			        			editor.putString(elementname, elementvalue);
			        		}
			        		else
			        		{
			        			editor.putString(elementname, "0"); 
			        		}
			        		
			        		elementname = "gpc" + i;
			        		elementvalue = wh.getXmlElementString(document, elementname);
			        		if(elementvalue.length() > 0)
			        		{
			        			editor.putString(elementname, elementvalue);
			        		}
			        		else
			        		{
			        			editor.putString(elementname, "0"); 
			        		}
			        		
			        		elementname = "gt" + i;
			        		elementvalue = wh.getXmlElementString(document, elementname);
			        		if(elementvalue.length() > 0)
			        		{
			        			editor.putString(elementname, elementvalue);
			        		}
			        		else
			        		{
			        			editor.putString(elementname, "0"); 
			        		}
			        		
			        		elementname = "gm" + i;
			        		elementvalue = wh.getXmlElementString(document, elementname);
			        		if(elementvalue.length() > 0)
			        		{
			        			editor.putString(elementname, elementvalue);
			        		}
			        		else
			        		{
			        			editor.putString(elementname, "0"); 
			        		}
		        		}
		        		
		        		// ac values, default 1
		        		for(i = 0; i < 4; i++)
		        		{
		        			// Four ac values default to "1" rather than "0" when missing.
		        			elementname = "ac" + i;
			        		elementvalue = wh.getXmlElementString(document, elementname);
			        		if(elementvalue.length() > 0)
			        		{
			        			editor.putString(elementname, elementvalue);
			        		}
			        		else
			        		{
			        			editor.putString(elementname, "1"); 
			        		}
		        		}

		        		// active insulin action id
		        		elementname = "iobwzid";
		        		// Active insulin model id and duration in minutes feed InsulinOnBoardTask;
		        		// absent elements keep what was stored before.
		        		elementvalue = wh.getXmlElementString(document, elementname);
		        		if(elementvalue.length() > 0)
		        		{
		        			editor.putInt(elementname, Integer.parseInt(elementvalue));
		        		}

		        		// active insulin duration
		        		elementname = "iobdur";
		        		elementvalue = wh.getXmlElementString(document, elementname);
		        		if(elementvalue.length() > 0)
		        		{
		        			editor.putInt(elementname, Integer.parseInt(elementvalue));
		        		}

		        		// commit preference changes
						this.bTaskSuccessful = editor.commit();
    				}
				}
    		}
    		catch (UnsupportedEncodingException e1)
    		{
    			// Any exception, including a non-numeric value from the server, ends the task as
    			// failed and leaves preferences as they were, since the editor was not committed.
    			this.bTaskSuccessful = false;
			}
    		catch (Exception e) 
    		{
    			this.bTaskSuccessful = false;
    		}
			return null;
		}
    }
    
    /**
     * Pushes locally pending diary entries, deletions, photos and, when gender is set to female,
     * menstruation records to the web service, then opens the log or analysis page. The trial
     * account skips the upload but still opens the page.
     */
    protected class SynchronizationTask extends AsyncTask<Void,Integer,Void> 
    {
    	private Context context;
    	private int operation;  // 1 = open log, 2 = open analysis
    	private WebHelper wh;
    	boolean bTaskSuccessful;
    	SQLiteDatabase store;
    	SQLiteDatabase storeWrite;
		SQLiteHelper storeHelper;
		SharedPreferencesHelper setting;
    	
    	public SynchronizationTask(Context context, int operation) 
    	{
    		this.context = context;
    		this.operation = operation;
    		this.wh = new WebHelper();
    		this.bTaskSuccessful = false;
			// Both connections come from the same helper; store serves the purge and the reading
			// cursor, storeWrite the per-row updates and deletes made while that cursor is open.
			this.storeHelper = new SQLiteHelper(context);
			this.store = storeHelper.getWritableDatabase();
			this.storeWrite = storeHelper.getWritableDatabase();
			this.setting = new SharedPreferencesHelper(context);
    	}

		@Override
		protected void onPreExecute() 
		{
    		progDialog = new ProgressDialog(this.context);
    		progDialog.setMessage(this.context.getString(R.string.DiaryAddSyncing));
    		progDialog.show();
		}

		@Override
		protected void onPostExecute(Void unused) 
		{
			// All three are closed before any page is opened from here.
			store.close();
			storeWrite.close();
			storeHelper.close();
			
			if (progDialog != null && progDialog.isShowing())
			{
				progDialog.dismiss();
				progDialog = null;
			}
			
	    	// doInBackground sets the flag after its steps return regardless of single uploads; an
	    	// entry whose upload failed keeps its status and is tried on the next run.
	    	if(!bTaskSuccessful)
	    	{
	    		AlertDialog ad = new AlertDialog.Builder(this.context).create();
	    		ad.setCancelable(true);
	    		ad.setTitle(this.context.getString(R.string.DiaryAddSyncing));
	        	ad.setMessage(this.context.getString(R.string.CommunicationFailedMessage));  
	        	ad.setButton(this.context.getString(R.string.OK), new DialogInterface.OnClickListener() 
	        	{  
		            public void onClick(DialogInterface dialog, int which) 
		            {  
		            	dialog.dismiss();
		            }  
	        	});  
	        	ad.show();
	    	}
	    	else
	    	{
	    		// Glucose trend widgets are updated before the requested page opens.
	    		WidgetUpdate(this.context);
	    		
	    		switch(operation)
	    		{
	    			case 1:
	    			{
	    				OpenLog();
	    				break;
	    			}
	    			case 2:
	    			{
	    				OpenAnalyse();
	    				break;
	    			}
	    			default:
	    			{
	    				break;
	    			}
	    		}
	    	}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
		}
		
		/**
		 * Purges old synchronized rows, then walks new and delete-marked rows of the current
		 * person in local id order, uploading or deleting each; a row whose web call fails keeps
		 * its status and is retried next time.
		 */
		public void DiaryEntrySaveSyncExecute()
		{
			DiaryEntryTable entry = new DiaryEntryTable(this.context);
			
			// remove synchronized entries older than 60 days
			Calendar DateOldest = Calendar.getInstance();
			// Cutoff is midnight 60 days back; Calendar months are zero-based, hence MONTH + 1,
			// and %04d and %02d pad the parts to the yyyy-MM-dd form DATETIME reads.
			DateOldest.add(Calendar.DAY_OF_MONTH, -60);
			String sql = String.format
			(
				"delete from %1$s where StatusId=%2$d and Measured < DATETIME('%3$04d-%4$02d-%5$02d 00:00:00')",
				DiaryEntryTable.TABLE,
				DiaryEntryTable.StatusIdSynced,
				DateOldest.get(Calendar.YEAR),
				DateOldest.get(Calendar.MONTH) + 1,
				DateOldest.get(Calendar.DAY_OF_MONTH)
			);
			store.execSQL(sql);
			
			sql = String.format
			(
				"select %1$s from %2$s where (StatusId=%3$d or StatusId=%4$d) and PersonId=%5$d order by DiaryEntryIdLocal asc",
				DiaryEntryTable.COLUMN,
				DiaryEntryTable.TABLE,
				DiaryEntryTable.StatusIdNew,
				DiaryEntryTable.StatusIdDelete,
				this.setting.getInt("personid", 0)
			);
			Cursor cursor = storeHelper.query(store, sql);
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				entry.CursorToValues(cursor);
				
				// A new row is sent and, on success, gets the server id and synced status.
				if(entry.StatusId == DiaryEntryTable.StatusIdNew)  // not yet sent
				{
					if(DiaryEntrySaveWeb(entry))
					{
						// entry.DiaryEntryId was filled from the server answer inside
						// DiaryEntrySaveWeb, so this stores the id the server assigned.
						entry.Update
						(
							storeWrite,
							"DiaryEntryId=" + Integer.toString(entry.DiaryEntryId) + ", StatusId=" + Integer.toString(DiaryEntryTable.StatusIdSynced),
							"DiaryEntryIdLocal=" + Integer.toString(entry.DiaryEntryIdLocal)
						);
					}
				}
				else if(entry.StatusId == DiaryEntryTable.StatusIdDelete)  // marked for deletion
				{
					boolean bSuccess;
					// A row deleted before ever reaching the server has DiaryEntryId 0 and is
					// removed locally without a web call.
					if(entry.DiaryEntryId == 0)  // never sent, delete locally only
					{
						bSuccess = true;
					}
					else
					{
						bSuccess = DiaryEntryDeleteWeb(entry);
					}
					
					if(bSuccess)
					{
						entry.Delete(storeWrite);
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
			cursor.deactivate();
		}
		
		/**
		 * Sends one entry as URL query values and returns true only if the answer parses and its
		 * status reads success. Glucose and carbohydrate go out only in the user's current unit
		 * and only when above zero; a server id above zero makes the call an update.
		 */
		boolean DiaryEntrySaveWeb(DiaryEntryTable entry)
		{
			boolean bResult = false;
			
			// get url components
			String urlFormat = this.context.getString(R.string.UriDiaryEntrySave);
			// Placeholders {0} to {16} become %1$s to %17$s; replacing {1} does not touch {10} to
			// {16}, because the closing brace must follow the 1 directly.
			urlFormat = urlFormat.replace("{0}","%1$s");
			urlFormat = urlFormat.replace("{1}","%2$s");
			urlFormat = urlFormat.replace("{2}","%3$s");
			urlFormat = urlFormat.replace("{3}","%4$s");
			urlFormat = urlFormat.replace("{4}","%5$s");
			urlFormat = urlFormat.replace("{5}","%6$s");
			urlFormat = urlFormat.replace("{6}","%7$s");
			urlFormat = urlFormat.replace("{7}","%8$s");
			urlFormat = urlFormat.replace("{8}","%9$s");
			urlFormat = urlFormat.replace("{9}","%10$s");
			urlFormat = urlFormat.replace("{10}","%11$s");
			urlFormat = urlFormat.replace("{11}","%12$s");
			urlFormat = urlFormat.replace("{12}","%13$s");
			urlFormat = urlFormat.replace("{13}","%14$s");
			urlFormat = urlFormat.replace("{14}","%15$s");
			urlFormat = urlFormat.replace("{15}","%16$s");
			urlFormat = urlFormat.replace("{16}","%17$s");
			
			String sUserIdentity = "";
			String sInsulinPerCarbohydrateNorm = "";
			String sScaleActivityId = "";
			String sInsulinRapid = "";
			String sInsulinRapidAdjustment = "";
			String sInsulinBasal = "";
			String sInsulinBasal2 = "";
			String sTablet = "";
			String sInjectionToMealInterval = "";
			String sCommentary = "";
			
			try
			{
				// Numbers are written with Double.toString or Integer.toString, so a dose of 2
				// goes out as "2.0".
				sUserIdentity = URLEncoder.encode(this.setting.getString("useridentity", ""),"UTF-8");
				sInsulinPerCarbohydrateNorm = URLEncoder.encode(Double.toString(entry.InsulinPerCarbohydrateNorm),"UTF-8");
				sScaleActivityId = URLEncoder.encode(Integer.toString(entry.ScaleActivityId),"UTF-8");
				sInsulinRapid = URLEncoder.encode(Double.toString(entry.InsulinRapid),"UTF-8");
				sInsulinRapidAdjustment = URLEncoder.encode(Double.toString(entry.InsulinRapidAdjustment),"UTF-8");
				sInsulinBasal = URLEncoder.encode(Double.toString(entry.InsulinBasal),"UTF-8");
				sInsulinBasal2 = URLEncoder.encode(Double.toString(entry.InsulinBasal2),"UTF-8");
				sTablet = URLEncoder.encode(Double.toString(entry.Tablet),"UTF-8");
				sInjectionToMealInterval = URLEncoder.encode(Integer.toString(entry.InjectionToMealInterval),"UTF-8");
				sCommentary = URLEncoder.encode(entry.Commentary);
			}
			catch(UnsupportedEncodingException e)
			{
				Debug.LogError("Save", e.getMessage());
			}
			
			DecimalFormat dfZeroTwo = new DecimalFormat("00");
			DecimalFormat dfZeroFour = new DecimalFormat("0000");
			
			// Date parts are zero-padded: month is MONTH + 1, so March goes out as "03", and the
			// year takes four digits.
			String url = String.format
			(
				urlFormat,
				sUserIdentity,
				appVersion.VersionBuild,
				dfZeroFour.format(entry.Measured.get(Calendar.YEAR)),
				dfZeroTwo.format(entry.Measured.get(Calendar.MONTH) + 1),
				dfZeroTwo.format(entry.Measured.get(Calendar.DAY_OF_MONTH)),
				dfZeroTwo.format(entry.Measured.get(Calendar.HOUR_OF_DAY)),
				dfZeroTwo.format(entry.Measured.get(Calendar.MINUTE)),
				sInsulinPerCarbohydrateNorm,
				sScaleActivityId,
				sInsulinRapid,
				sInsulinRapidAdjustment,
				sInsulinBasal,
				sInsulinBasal2,
				sTablet,
				sInjectionToMealInterval,
				sCommentary
			);
			
			// glucose in the user's unit
			int ScaleGlucoseId = this.setting.getInt("scaleglucoseid", 0);
			// Glucose only in the active unit; an unknown unit id sends no glucose.
			if(ScaleGlucoseId == SharedPreferencesHelper.SETTING_GLUCOSESCALE_MDGL)
			{
				if(entry.GlucoseMgdl > 0)
				{
					url += "&glucosemgdl=" + URLEncoder.encode(Double.toString(entry.GlucoseMgdl));
				}
			}
			else if(ScaleGlucoseId == SharedPreferencesHelper.SETTING_GLUCOSESCALE_MMOLL)
			{
				if(entry.GlucoseMmoll > 0)
				{
					url += "&glucosemmoll=" + URLEncoder.encode(Double.toString(entry.GlucoseMmoll));
				}
			}
			
			// carbohydrate in the user's unit
			int ScaleCarbohydrateId = this.setting.getInt("scalecarbohydrateid", 0);
			// The carbohydrate key names the gram factor of the unit: 12 for bread units, 10 for
			// carbohydrate units, 1 for grams.
			if(ScaleCarbohydrateId == SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_BU)
			{
				if(entry.CarbohydrateGram12 > 0)
				{
					url += "&carbohydrategram12=" + URLEncoder.encode(Double.toString(entry.CarbohydrateGram12));
				}
			}
			else if(ScaleCarbohydrateId == SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_CU)
			{
				if(entry.CarbohydrateGram10 > 0)
				{
					url += "&carbohydrategram10=" + URLEncoder.encode(Double.toString(entry.CarbohydrateGram10));
				}
			}
			else if(ScaleCarbohydrateId == SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_GR)
			{
				if(entry.CarbohydrateGram1 > 0)
				{
					url += "&carbohydrategram1=" + URLEncoder.encode(Double.toString(entry.CarbohydrateGram1));
				}
			}
			
			// existing entry is updated online
			if(entry.DiaryEntryId > 0)
			{
				// A server id above zero asks for that entry to be updated instead of added.
				url += "&diaryentryid=" + URLEncoder.encode(Integer.toString(entry.DiaryEntryId));
			}
			
			if(entry.PhotoAttached == 1)
			{
				url += "&photo=1";
			}
			
			Debug.LogInfo("Save",url);
			String xml = wh.getWebResponse(url);
			Debug.LogInfo("Save",xml);
			Document document = wh.getXmlDocument(xml);
			
			if(document != null)
			{
				// Server id is taken before the status is checked, so entry carries it even when
				// the status is missing.
				String elementname = "diaryentryid";
				String elementvalue = wh.getXmlElementString(document, elementname);
				if(elementvalue.length() > 0)
				{
					entry.DiaryEntryId = Integer.parseInt(elementvalue);
				}
				
				elementname = "status";
				elementvalue = wh.getXmlElementString(document, elementname);
				if(elementvalue.length() > 0)
				{
					if(elementvalue.compareToIgnoreCase("success") == 0)
					{
						bResult = true;
					}
					else
					{
						bResult = false;
					}
				}
			}
			
			if(bResult)
			{
				Debug.LogInfo("save to web successful", xml);
			}
			else
			{
				Debug.LogInfo("save to web failed", xml);
			}
			return bResult;
		}
		
		/**
		 * Asks the web service to delete the entry by its server id; true only on a success
		 * status.
		 */
		boolean DiaryEntryDeleteWeb(DiaryEntryTable entry)
		{
			boolean bResult = false;
			
			String urlFormat = this.context.getString(R.string.UriDiaryEntryDelete).replace("{0}","%1$s").replace("{1}","%2$s").replace("{2}","%3$s");
			String sUserIdentity = "";
			String sDiaryEntryId = "";
			
			try
			{
				sUserIdentity = URLEncoder.encode(this.setting.getString("useridentity", ""),"UTF-8");
				sDiaryEntryId = URLEncoder.encode(Integer.toString(entry.DiaryEntryId),"UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				Debug.LogError("EntryDelete", e.getMessage());
			}
			
			String url = String.format(urlFormat, sUserIdentity, appVersion.VersionBuild, sDiaryEntryId);
			Debug.LogInfo("Delete",url);
			String xml = wh.getWebResponse(url);
			Debug.LogInfo("Delete",xml);
			Document document = wh.getXmlDocument(xml);
			
			if(document != null)
			{
				String elementname = "status";
				String elementvalue = wh.getXmlElementString(document, elementname);
				if(elementvalue.length() > 0)
				{
					if(elementvalue.compareToIgnoreCase("success") == 0)
					{
						bResult = true;
					}
					else
					{
						bResult = false;
					}
				}
			}
			return bResult;
		}
		
		/**
		 * Same pattern as the diary sync, for menstruation records with a two-year retention; any
		 * exception ends the loop quietly and leaves the remaining rows for the next run.
		 */
		public void MenstruationEntrySaveSyncExecute()
		{
			try
			{
				MenstruationEntryTable entry = new MenstruationEntryTable(this.context);
				
				// remove synchronized entries older than two years
				Calendar DateOldest = Calendar.getInstance();
				DateOldest.add(Calendar.YEAR, -2);
				String sql = String.format
				(
					"delete from %1$s where StatusId=%2$d and Measured < DATETIME('%3$04d-%4$02d-%5$02d 00:00:00')",
					MenstruationEntryTable.TABLE,
					MenstruationEntryTable.StatusIdSynced,
					DateOldest.get(Calendar.YEAR),
					DateOldest.get(Calendar.MONTH) + 1,
					DateOldest.get(Calendar.DAY_OF_MONTH)
				);
				store.execSQL(sql);
				
				sql = String.format
				(
					"select %1$s from %2$s where (StatusId=%3$d or StatusId=%4$d) and PersonId=%5$d order by MenstruationEntryIdLocal asc",
					MenstruationEntryTable.COLUMN,
					MenstruationEntryTable.TABLE,
					MenstruationEntryTable.StatusIdNew,
					MenstruationEntryTable.StatusIdDelete,
					this.setting.getInt("personid", 0)
				);
				Cursor cursor = storeHelper.query(store, sql);
				Debug.LogDebug("MenstruationEntryLoop", sql);
				cursor.moveToFirst();
				while(!cursor.isAfterLast())
				{
					entry.CursorToValues(cursor);
					
					if(entry.StatusId == MenstruationEntryTable.StatusIdNew)  // not yet sent
					{
						if(MenstruationEntrySaveWeb(entry))
						{
							entry.Update
							(
								storeWrite,
								"MenstruationEntryId=" + Integer.toString(entry.MenstruationEntryId) + ", StatusId=" + Integer.toString(MenstruationEntryTable.StatusIdSynced),
								"MenstruationEntryIdLocal=" + Integer.toString(entry.MenstruationEntryIdLocal)
							);
						}
					}
					else if(entry.StatusId == MenstruationEntryTable.StatusIdDelete)  // marked for deletion
					{
						boolean bSuccess;
						// A record never sent has server id 0 and is deleted locally only.
						if(entry.MenstruationEntryId == 0)  // never sent, delete locally only
						{
							bSuccess = true;
						}
						else
						{
							bSuccess = MenstruationEntryDeleteWeb(entry);
						}
						
						if(bSuccess)
						{
							entry.Delete(storeWrite);
						}
					}
					cursor.moveToNext();
				}
				cursor.close();
				cursor.deactivate();
			}
			catch(Exception e)
			{
			}
		}
		
		/**
		 * Sends only the date of a record, as year, month and day; a server id above zero turns
		 * the call into an update.
		 */
		boolean MenstruationEntrySaveWeb(MenstruationEntryTable entry)
		{
			boolean bResult = false;
			
			// Five placeholders become %1$s to %5$s for identity, build, year, month and day.
			String urlFormat = this.context.getString(R.string.UriMenstruationEntrySave).replace("{0}","%1$s").replace("{1}","%2$s").replace("{2}","%3$s").replace("{3}","%4$s").replace("{4}","%5$s");
			String sUserIdentity = "";
			
			try
			{
				sUserIdentity = URLEncoder.encode(this.setting.getString("useridentity", ""),"UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				Debug.LogError("MenstruationSave", e.getMessage());
			}
			
			DecimalFormat dfZeroTwo = new DecimalFormat("00");
			DecimalFormat dfZeroFour = new DecimalFormat("0000");
			
			String url = String.format
			(
				urlFormat,
				sUserIdentity,
				appVersion.VersionBuild,
				dfZeroFour.format(entry.Measured.get(Calendar.YEAR)),
				dfZeroTwo.format(entry.Measured.get(Calendar.MONTH) + 1),
				dfZeroTwo.format(entry.Measured.get(Calendar.DAY_OF_MONTH))
			);
			
			// existing entry is updated online
			if(entry.MenstruationEntryId > 0)
			{
				url += "&menstruationentryid=" + URLEncoder.encode(Integer.toString(entry.MenstruationEntryId));
			}
			
			Debug.LogInfo("Save",url);
			String xml = wh.getWebResponse(url);
			Debug.LogInfo("Save",xml);
			Document document = wh.getXmlDocument(xml);
			
			if(document != null)
			{
				// Server id is stored on entry before the status is read, so the caller's update
				// writes it.
				String elementname = "menstruationentryid";
				String elementvalue = wh.getXmlElementString(document, elementname);
				if(elementvalue.length() > 0)
				{
					entry.MenstruationEntryId = Integer.parseInt(elementvalue);
				}
				
				elementname = "status";
				elementvalue = wh.getXmlElementString(document, elementname);
				if(elementvalue.length() > 0)
				{
					if(elementvalue.compareToIgnoreCase("success") == 0)
					{
						bResult = true;
					}
					else
					{
						bResult = false;
					}
				}
			}
			return bResult;
		}
		
		/**
		 * Deletes one record on the server by its server id; true only on a success status.
		 */
		boolean MenstruationEntryDeleteWeb(MenstruationEntryTable entry)
		{
			boolean bResult = false;
			
			String urlFormat = this.context.getString(R.string.UriMenstruationEntryDelete).replace("{0}","%1$s").replace("{1}","%2$s").replace("{2}","%3$s");
			String sUserIdentity = "";
			String sMenstruationEntryId = "";
			
			try
			{
				sUserIdentity = URLEncoder.encode(this.setting.getString("useridentity", ""),"UTF-8");
				sMenstruationEntryId = URLEncoder.encode(Integer.toString(entry.MenstruationEntryId),"UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				Debug.LogDebug("MenstruationDelete", e.getMessage());
			}
			
			String url = String.format(urlFormat, sUserIdentity, appVersion.VersionBuild, sMenstruationEntryId);
			Debug.LogInfo("Delete",url);
			String xml = wh.getWebResponse(url);
			Debug.LogInfo("Delete",xml);
			Document document = wh.getXmlDocument(xml);
			
			if(document != null)
			{
				String elementname = "status";
				String elementvalue = wh.getXmlElementString(document, elementname);
				if(elementvalue.length() > 0)
				{
					if(elementvalue.compareToIgnoreCase("success") == 0)
					{
						bResult = true;
					}
					else
					{
						bResult = false;
					}
				}
			}
			return bResult;
		}

		/**
		 * Runs diary, photo and, for female gender, menstruation uploads in that order; photos
		 * come after entries because a photo is sent only once its entry has a server id.
		 */
		@Override
		protected Void doInBackground(Void... unused) 
		{
			// the trial account is not synchronized
			if(this.setting.getString("username", "").compareToIgnoreCase("demonstration") != 0)
			{
				DiaryEntrySaveSyncExecute();
				DiaryEntrySaveSyncExecutePhotos();
				
				if(this.setting.getInt("genderid", 0) == SharedPreferencesHelper.SETTING_GENDER_FEMALE)
				{
					MenstruationEntrySaveSyncExecute();
				}
			}
			this.bTaskSuccessful = true;
			return null;
		}
		
		/**
		 * Maps a photo file name, which is a local entry id, to the server id; returns an empty
		 * string when the entry has no server id yet or the query fails.
		 */
		String PhotoDiaryEntryIdLocalToDiaryEntryId(String diaryEntryIdLocal)
		{
			String diaryEntryId = "";
			// DiaryEntryId<>0 excludes rows not yet uploaded.
			String sql = String.format
			(
				"select DiaryEntryId from %1$s where DiaryEntryIdLocal=%2$s and DiaryEntryId<>0",
				DiaryEntryTable.TABLE,
				diaryEntryIdLocal
			);
			Cursor cursor = null;
			
			try
			{
				cursor = storeHelper.query(store, sql);
				
				if(cursor != null && cursor.moveToFirst())
				{
					diaryEntryId = cursor.getString(0);
				}
				else
				{
					Debug.LogDebug("PhotoDiaryEntryIdLocalToDiaryEntryId", "no rows");
				}
			}
			catch(Exception e)
			{
				Debug.LogDebug("PhotoDiaryEntryIdLocalToDiaryEntryId", "exception");
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
					cursor.deactivate();
				}
			}
			Debug.LogDebug("PhotoDiaryEntryIdLocalToDiaryEntryId", diaryEntryId);
			return diaryEntryId;
		}
		
		/**
		 * Uploads each numbered photo whose entry already has a server id and deletes the file
		 * after a success answer; Last.jpg, the photo not yet tied to an entry, is skipped. An
		 * exception stops the whole loop, so later photos wait for the next run.
		 */
		protected void DiaryEntrySaveSyncExecutePhotos()
		{
			try
			{
				File path = new File(getFilesDir(),"Photos");
				
				if(path.exists())
				{
					File[] photoList = path.listFiles();
					
					for(int i = 0; i < photoList.length; i++)
					{
						Debug.LogDebug("DiaryEntrySaveSyncPhotos - Found:", photoList[i].getName());
						
						// photo files are named by the local diary entry id
						if(!photoList[i].getName().contentEquals("Last.jpg"))
						{
							String diaryEntryId = PhotoDiaryEntryIdLocalToDiaryEntryId(photoList[i].getName());
							
							// only photos of entries already sent
							if(diaryEntryId.length() > 0)
							{
								// The whole file is read into memory in 1 KB chunks.
								FileInputStream fis = new FileInputStream(photoList[i].getPath());
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								byte[] buf = new byte[1024];
								int readNum;
								while((readNum = fis.read(buf)) != -1)
								{
									bos.write(buf, 0, readNum);
								}
								fis.close();
								byte[] data = bos.toByteArray();
								
								// upload photo
								HttpClient httpClient = new DefaultHttpClient();
								HttpPost postRequest = new HttpPost("https://photos.diary.example/ReceiverPhoto.ashx");
								// The uploaded file name carries the server entry id.
								ByteArrayBody bab = new ByteArrayBody(data, "Image.DiaryEntryId." + diaryEntryId + ".jpg");
								MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
								reqEntity.addPart("FileData", bab);
								postRequest.setEntity(reqEntity);
								// Response body is read line by line and joined without line
								// breaks before it is parsed as XML.
								HttpResponse response = httpClient.execute(postRequest);
								
								BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
								String sResponse;
								StringBuilder s = new StringBuilder();
								while((sResponse = reader.readLine()) != null)
								{
									s = s.append(sResponse);
								}
								reader.close();
								httpClient.getConnectionManager().shutdown();
								
								// photo uploaded, remove local file; on any other answer it stays for the next sync
								Document document = wh.getXmlDocument(s.toString());
								// A file stays whenever the answer is not success, so it is
								// uploaded again next time.
								if(document != null && wh.getXmlElementString(document, "status").compareToIgnoreCase("success") == 0)
								{
									photoList[i].delete();
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				Debug.LogDebug("DiaryEntrySaveSyncExecutePhotos", e.getMessage());
			}
		}
    }
    
    /**
     * Computes active insulin from rapid doses within the last action-duration minutes, then on
     * the UI thread stores it with a timestamp in diaryentry and shows it. It also refreshes the
     * menstruation average and canvas with the same database connection before closing it.
     */
    protected class InsulinOnBoardTask extends AsyncTask<Void,Integer,Void> 
    {
    	private Context context;
    	SQLiteDatabase store;
		SQLiteHelper storeHelper;
    	boolean bTaskSuccessful;
    	/**
    	 * Sum in insulin units, reset at the start of each computation.
    	 */
    	double fInsulinOnBoard;  // active insulin units
    	
    	public InsulinOnBoardTask(Context context) 
    	{
    		this.context = context;
    		this.bTaskSuccessful = false;
			this.storeHelper = new SQLiteHelper(context);
			this.store = storeHelper.getReadableDatabase();
    	}

		@Override
		protected void onPreExecute() 
		{
		}
		
		@Override
		protected void onPostExecute(Void unused) 
		{
			// Menstruation updates run on the UI thread before the database is closed, whether or
			// not the insulin query worked.
			MenstruationEntryTable.MenstruationAverageUpdate(store,storeHelper,PageDiaryAdd.this);
        	MenstruationCanvas_UpdateDay(store,storeHelper);
			store.close();
			storeHelper.close();
			
	    	if(this.bTaskSuccessful)
	    	{
	    		diaryentry.dateiob = Calendar.getInstance();
				// Values up to 0.05 units display as 0.
				if(fInsulinOnBoard > 0.05)
				{
					diaryentry.iob = fInsulinOnBoard;
				}
				else
				{
					diaryentry.iob = 0;
				}
	    		InsulinOnBoardRefresh();
	    	}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
		}
		
		/**
		 * (x² - 10)² is 100 at x = 0 and falls to 0 at x = √10.
		 */
		public double InsulinOnBoardFormulaPure(double x)
		{
			double t = x * x - 10;
			return t * t;
		}
		
		/**
		 * Scales minutes by c, so x runs from 0 at dose time to √10 at the end of the action
		 * duration.
		 */
		public double InsulinOnBoardFormula(double c, int x)
		{
			return InsulinOnBoardFormulaPure(c * x);
		}
    	
    	/**
    	 * For every new or synced entry in the window, adds the remaining share ((c·m)² - 10)² /
    	 * 100 of its rapid dose plus correction, m being minutes since it was measured. Example:
    	 * duration 240, 4 units, 120 minutes: c·m = 1.581, squared 2.5, minus 10 is -7.5, squared
    	 * 56.25, so 0.5625 × 4 = 2.25 units remain. Only model id 1 contributes; other ids give 0.
    	 */
    	public double GetInsulinOnBoard(int iInsulinRapidActionId, int iInsulinRapidActionDuration)
    	{
    		this.fInsulinOnBoard = 0.0;
    		Calendar InsulinNow;
			Calendar InsulinOldest;
			String sql;
			Cursor cursor = null;

			InsulinNow = Calendar.getInstance();
		    InsulinOldest = Calendar.getInstance();
		    // Window starts duration minutes back; the SQL compares to the minute, and the loop
		    // checks the exact age again.
		    InsulinOldest.add(Calendar.MINUTE, -iInsulinRapidActionDuration);  // move oldest time as far back as maximum duration

			sql = String.format
			(
				"select Measured, InsulinRapid, InsulinRapidAdjustment, DiaryEntryIdLocal from %1$s where (StatusId=%2$d or StatusId=%3$d) and Measured >= DATETIME('%4$04d-%5$02d-%6$02d %7$02d:%8$02d:00') and PersonId=%9$d order by Measured asc",
				DiaryEntryTable.TABLE,
				DiaryEntryTable.StatusIdNew,
				DiaryEntryTable.StatusIdSynced,
				InsulinOldest.get(Calendar.YEAR),
				InsulinOldest.get(Calendar.MONTH) + 1,
				InsulinOldest.get(Calendar.DAY_OF_MONTH),
				InsulinOldest.get(Calendar.HOUR_OF_DAY),
				InsulinOldest.get(Calendar.MINUTE),
				setting.getInt("personid", 0)
			);
    		Debug.LogDebug("IOB",sql);
    		
    		// With this c, c·m hits √10 exactly when m equals the duration, where the remaining
    		// share is 0; a duration of 0 gives an infinite c, but no row passes the age check, so
    		// the sum stays 0.
    		double c = 3.1622776601683795 / iInsulinRapidActionDuration;  // root of 10, scaled to the action duration
    		
    		Calendar Measured = Calendar.getInstance();
    		
    		try
    		{
    			cursor = this.storeHelper.query(this.store,sql);
    			
    			if(cursor != null && cursor.moveToFirst())
    			{
    				do
    				{
    					DateIso.ToCalendar(cursor.getString(0), Measured);
    					// Age in whole minutes, truncated; an entry measured in the future gives
    					// negative minutes and is skipped.
    					int iActiveMinutes = (int)((InsulinNow.getTimeInMillis() - Measured.getTimeInMillis()) / 1000 / 60);
    					if(iActiveMinutes >= 0 && iActiveMinutes < iInsulinRapidActionDuration)
    					{
    						// Dose plus correction; a negative correction lowers the total, and a
    						// total of 0 or less adds nothing.
    						double fInsulinRapid = cursor.getDouble(1) + cursor.getDouble(2);
    						if(fInsulinRapid > 0.0)
    						{
    							if(iInsulinRapidActionId == 1)  // curvilinear formula
    							{
    								fInsulinOnBoard += (InsulinOnBoardFormula(c, iActiveMinutes) * fInsulinRapid) / 100.0;
    							}
    						}
    					}
    				}while(cursor.moveToNext());
    				bTaskSuccessful = true;
    			}
    			else
    			{
    				Debug.LogDebug("IOB", "no rows");
    				// No rows still counts as success, so the field shows 0 with the current time.
    				bTaskSuccessful = true;
    			}
    		}
    		catch(Exception e)
    		{
    			Debug.LogDebug("IOB", "exception");
    			bTaskSuccessful = false;
    		}
    		finally
    		{
    			if(cursor != null)
    			{
	    			cursor.close();
	    			cursor.deactivate();
    			}
    		}
    		return fInsulinOnBoard;
    	}

		@Override
		protected Void doInBackground(Void... unused) 
		{
			// Defaults are model 1 and duration 0, which gives 0 units until a logon stores
			// iobdur.
			GetInsulinOnBoard(setting.getInt("iobwzid", 1),setting.getInt("iobdur", 0));
			return null;
		}
    }
    
    /**
     * Calls the widget provider's onUpdate directly with every placed widget id instead of sending
     * an update broadcast.
     */
    void WidgetUpdate(Context context)
    {
        ComponentName widgetGlucoseTrend = new ComponentName(context, WidgetGlucoseTrend.class);
        AppWidgetManager appMgr = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = appMgr.getAppWidgetIds(widgetGlucoseTrend);
        WidgetGlucoseTrend widgetGlucoseTrendCall = new WidgetGlucoseTrend();
        widgetGlucoseTrendCall.onUpdate(this, appMgr, allWidgetIds);
    }
    
    /**
     * Shows units and the time of the computation: 2.34 becomes "2.3", then " @ " and the short
     * time.
     */
    public void InsulinOnBoardRefresh()
    {
    	String iob = dfDecimalOne.format(diaryentry.iob) + " @ " + dfTime.format(diaryentry.dateiob.getTime());
    	editiob.setText(iob);
    	editiob.setContentDescription(getString(R.string.DiaryAddInsulinRapidOnBoard) + ": " + iob);
    }
    
    /**
     * Asks whether to mark the measuring date as a menstruation day or to open the menstruation
     * editor; the message's {0} is filled with the short date.
     */
    public void CanvasMenstruationClick(View view)
    {
    	String messageFormat = getString(R.string.DiaryAddMenstruationAddMessage).replace("{0}","%1$s");
    	String Message = String.format(messageFormat, dfDate.format(diaryentry.Measured.getTime()));

    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    ad.setCancelable(true);  
	    ad.setTitle(getString(R.string.DiaryAddMenstruationAddTitle));
    	ad.setMessage(Message);  
    	
    	ad.setPositiveButton(getString(R.string.DiaryAddMenstruationAddDay), new DialogInterface.OnClickListener() 
    	{  
            public void onClick(DialogInterface dialog, int which) 
            { 
        		SQLiteHelper storeHelper = new SQLiteHelper(PageDiaryAdd.this);
        		SQLiteDatabase store = storeHelper.getWritableDatabase();
        		
	    		MenstruationEntryTable menstruationEntryTable = new MenstruationEntryTable(PageDiaryAdd.this);
	    		
	    		// Ids of 0 mark a record never saved and never uploaded; StatusIdNew queues it for
	    		// the next synchronization.
	    		menstruationEntryTable.MenstruationEntryIdLocal = 0;
	    		menstruationEntryTable.MenstruationEntryId = 0;
	    		menstruationEntryTable.Measured.set
	    		(
		        	diaryentry.Measured.get(Calendar.YEAR),
		        	diaryentry.Measured.get(Calendar.MONTH),
		        	diaryentry.Measured.get(Calendar.DAY_OF_MONTH),
		        	diaryentry.Measured.get(Calendar.HOUR_OF_DAY),
		        	diaryentry.Measured.get(Calendar.MINUTE)
		        );
	    		menstruationEntryTable.StatusId = MenstruationEntryTable.StatusIdNew;
	    		
				// Average and canvas day are recomputed with the same open connection before it is
				// closed on the UI thread.
				menstruationEntryTable.Save(store);
				MenstruationEntryTable.MenstruationAverageUpdate(store,storeHelper,PageDiaryAdd.this);
	        	MenstruationCanvas_UpdateDay(store,storeHelper);
				store.close();
				storeHelper.close();
            }  
    	});  
    	ad.setNegativeButton(getString(R.string.DiaryAddMenstruationAddEdit), new DialogInterface.OnClickListener() 
    	{  
            public void onClick(DialogInterface dialog, int which) 
            {  
            	// Editor opens without a result; when this page resumes, Refresh starts the active
            	// insulin task, whose onPostExecute redraws the canvas.
            	startActivity(new Intent(getBaseContext(),PageDiaryMenstruation.class));
            }  
    	});
    	
    	ad.show();
    }
}
