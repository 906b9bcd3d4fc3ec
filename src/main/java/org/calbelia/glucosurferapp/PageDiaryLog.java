/*
 * Lists diary entries from a date range, optionally filtered by a comment search term, and lets
 * the user edit or delete one of them. On start and on each search, a background task first runs a
 * server sync if the "online" setting is 1: it downloads entries as XML and writes them into the
 * local SQLite table. It then reads the matching local rows into ListDiaryLog, a list of string
 * maps that a SimpleAdapter shows. Tapping a row stores its position, map and local id in fields
 * that the edit path and EntryDeleteTask read later. Both tasks share the single progDialog field,
 * and lDeleteCount goes back to the caller as the "deletecount" extra.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Activity is the caller-facing screen: its result intent carries either the chosen entry's
 * fields for editing or how many entries were deleted.
 */
public class PageDiaryLog extends Activity 
{
	// Diese Variable speichert, wie viele Einträge entfernt wurden; der Wert wird an die aufrufende Activity zurückgegeben
	long lDeleteCount;
	// Diese Variable speichert die Position des ausgewählten Tagebucheintrags in der Liste
	int iDiaryEntryListId;
	// Diese Variable speichert die lokale ID des ausgewählten Eintrags
	String sDiaryEntryIdLocal;
	
	// Alle GUI-Elemente:
	// Anfangsdatum für Tagebuchsuche
	EditText editFrom;
	// Enddatum für Tagebuchsuche
	EditText editTo;
	// Suchbegriff für die Kommentare der Tagebucheinträge
	EditText editTag;	
	// Start der Suche	
	Button buttonSearch; 
	// Resultatelist
	ListView listLog;
	
	// Hilfs-Objekte für Version und Einstellungen
	AppVersion appVersion;
	/**
	 * The load task reads user identity, person id, the online flag and the display scales through
	 * this helper; onListDeleteClick and EntryDeleteTask instead read a local default
	 * SharedPreferences under the same or a similar name.
	 */
	SharedPreferencesHelper setting;	
	
	// Diese Hashtable enthält alle Werte des gelesenen Elements
	public HashMap<String,String> MapDiaryEntry;
	// Liste aller geladenen Einträge
	public List<HashMap<String,String>> ListDiaryLog;	
	
	// Datum:
	Calendar dateFrom;
	/**
	 * Database and URL queries use only the year, month and day of these calendars. The date text
	 * fields are written from them but never parsed back, so changing the range is possible only
	 * through the date picker listeners.
	 */
	Calendar dateTo;
	// Datumsanzeige
	DateFormat dfDate;
	DateFormat dfDateNeutral;
	
	// Fortschrittsdialog
	private ProgressDialog progDialog = null;


	/**
	 * The orientation is requested before super.onCreate so that the layout is inflated in
	 * portrait from the start.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {    	
    	// Forcing portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
    		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagediarylog);
        
        // Das Hilfs-Objekt zum Lesen der Version wird erzeugt
        appVersion = new AppVersion(this);
        // Hilfs-Objekt zum Lesen der Settings
        setting = new SharedPreferencesHelper(this);

    	// Elemente im GUI
    	editFrom = (EditText) findViewById(R.id.EditDateFrom);
    	editTo = (EditText) findViewById(R.id.EditDateTo);
    	editTag = (EditText) findViewById(R.id.EditTag);
    	buttonSearch  = (Button) findViewById(R.id.ButtonSearch);

		// The default range ends today and starts seven days earlier; for example, on the 15th of
		// a month it starts on the 8th. Both calendars keep the current time of day, which the
		// queries ignore.
		dateTo = Calendar.getInstance();
		dateFrom = Calendar.getInstance();
		dateFrom.add(Calendar.DATE,-7);

		dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
		dfDateNeutral = DateFormat.getDateInstance(DateFormat.SHORT,Locale.US);

		// The fields show the locale's short date format, while the queries build their own
		// ISO-style strings from the calendars.
		editFrom.setText(dfDate.format(dateFrom.getTime()));
		editTo.setText(dfDate.format(dateTo.getTime()));

		// Auswahl zurücksetzen
		sDiaryEntryIdLocal = "";
		// A value of -1 means no list row is selected. EntryDeleteTask removes the row at this
		// index, so it must be set by a click before a delete runs.
		iDiaryEntryListId = -1;
		MapDiaryEntry = null;
		// Der Löschzähler muss zu Beginn 0 sein
		lDeleteCount = 0;
		
    	// Metro
		editFrom.setBackgroundResource(R.drawable.metroedit);
		editTo.setBackgroundResource(R.drawable.metroedit);		
		editTag.setBackgroundResource(R.drawable.metroedit);
		buttonSearch.setBackgroundResource(R.drawable.metrobutton);

		listLog = (ListView) findViewById(R.id.listlog);

		// Bei click des Elements
		AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
			// The position is used directly as an index into ListDiaryLog. This holds because the
			// adapter is built from that same list in the same order.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Position merken
				iDiaryEntryListId = position;

				// Hashtable lesen
				MapDiaryEntry = ListDiaryLog.get(iDiaryEntryListId); 

				// Falls Eintrag vorhanden
				if (MapDiaryEntry != null)
				{
					// Debug Output in Log
					Debug.LogInfo("Values", MapDiaryEntry.values().toString());

					// Lokale ID des Eintrags
					sDiaryEntryIdLocal = MapDiaryEntry.get("diaryentryidlocal");

					// Falls key-Wert vorhanden
					if (sDiaryEntryIdLocal != null)
					{
						// Popup einen Dialog, der eine Nachricht ausgibt: Diesen Eintrag löschen oder bearbeiten?
						AlertDialog.Builder ad = new AlertDialog.Builder(PageDiaryLog.this);
						// The dialog is cancelable, so dismissing it leaves the selection fields
						// set but starts no action.
						ad.setCancelable(true);
						ad.setTitle(PageDiaryLog.this.getString(R.string.DiaryLogEntryTitle));
						ad.setMessage(PageDiaryLog.this.getString(R.string.DiaryLogEntryMessage));
						// Editieren
						ad.setPositiveButton(PageDiaryLog.this.getString(R.string.DiaryLogEntryEdit), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								onListEditClick (dialog, which);
							}
						});					
						// Löschen
						ad.setNegativeButton(PageDiaryLog.this.getString(R.string.DiaryLogEntryDelete), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								onListDeleteClick(dialog, which);
							}
						});		    	
						// Edit goes to onListEditClick, and delete goes to onListDeleteClick,
						// which may still refuse or ask for confirmation.
						ad.show();
					}
				}
			}
		};

		// Verlinke mit List-Einträgen mit dem Event-Handler
		listLog.setOnItemClickListener(mMessageClickedHandler);
		// Daten sofort beim Starten der Activity lesen und gleichzeitig (falls konfiguriert) sync starten
		LogLoad(); 
	}
    
    /**
     * A task still running keeps its progDialog until here; it is dismissed and dropped, so the
     * tasks' onPostExecute finds null and skips its own dismiss.
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
		// Beim Beenden des Activity wird der Progress-Dialog freigegeben
		if (progDialog != null) progDialog.dismiss();
		progDialog = null;
    }
    
	// Schlüssel des Extras, das beim Zurückkehren ohne Löschungen gesetzt wird
    static final private int EDITREQUEST = PageDiaryAdd.INTENT_LOGEDIT;    
    public void selfDestruct(View view)
    {
    	
    }

	/**
	 * Copies a fixed set of fourteen map keys from the selected entry into the result intent under
	 * the same names, sets RESULT_OK and closes the screen. A key missing from the map is simply
	 * not added; for example, glucose is absent when the value in the active scale is 0. Name keys
	 * such as insulinrapidname, which the map may hold, are not passed on.
	 */
	public void onListEditClick (DialogInterface dialog, int which)
	{
		Intent resultIntent = new Intent();
		
		// Die Werte des ausgewählten Eintrags werden an die aufrufende Activity zurückgegeben
		if (MapDiaryEntry != null)
		{
			String elementname;
			String elementvalue;
			
			elementname="diaryentryidlocal";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}			
			
			// These are the ISO forms yyyy-MM-dd and HH:mm built with Locale.US, not the localized
			// display strings, so the receiver gets a locale-independent date and time.
			elementname="measureddate";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="measuredtime";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="glucose";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="carbohydrate";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="scaleactivityid";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="insulinpercarbohydratenorm";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}			
			
			elementname="insulinrapid";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="insulinrapidadjustment";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="insulinbasal";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="insulinbasal2";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="tablet";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="waittime";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
			
			elementname="commentary";
			elementvalue=MapDiaryEntry.get(elementname);
			if (elementvalue!=null)
			{
				resultIntent.putExtra(elementname, elementvalue);
			}
		}
		
		// Anzahl gelöschter Einträge zurückgeben, falls vorhanden
		if (lDeleteCount > 0)
		{
			resultIntent.putExtra("deletecount", lDeleteCount);
		}
				
		setResult(Activity.RESULT_OK, resultIntent);
		finish();        	
	}

	/**
	 * Blocks deletion for the account named "demonstration", compared case-insensitively, with an
	 * information dialog. Any other user must confirm, and only then does a new EntryDeleteTask
	 * mark the selected entry as deleted.
	 */
	public void onListDeleteClick(DialogInterface dialog, int which)
    {
		// Zuerst wird die Berechtigung des Zugriffs geprüft
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		// Username Abfrage
		String username = setting.getString("username", "");

		// Fehlerbehandlung zum Entfernen des Eintrages nur für legitime User
		if  (username.compareToIgnoreCase("demonstration") == 0)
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
			// Frage bei Löschen
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setCancelable(true);
			ad.setTitle(getString(R.string.DiaryLogDiaryEntryDeleteTitle));
			ad.setMessage(getString(R.string.DiaryLogDiaryEntryDeleteWarning));
			ad.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialogsure, int which) 
				{
					// A new task object is created on each confirmation, because an AsyncTask
					// instance can be executed only once.
					dialogsure.dismiss();					
					// Führe den Löschvorgang  in einem Hintergrund-Prozess durch
					EntryDeleteTask task = new EntryDeleteTask(PageDiaryLog.this); 
					task.execute();
				}
			});

			// Einblenden
			ad.show();	  
		}
    }
	    
    @Override
    protected void onResume()
    {    	
    	super.onResume();
    }
       
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        super.onPrepareOptionsMenu(menu);
                
    	return true;
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        return super.onOptionsItemSelected(item);        
    }

	/**
	 * Returns exactly one kind of extra: "deletecount" when at least one entry was deleted,
	 * otherwise the EDITREQUEST key with the value 1.
	 */
	@Override
    public void onBackPressed() 
    {
		Intent resultIntent = new Intent();
		// Anzahl gelöschter Einträge zurückgeben, falls vorhanden
		if (lDeleteCount > 0)
		{
			resultIntent.putExtra("deletecount", lDeleteCount);
		}
		else
		{
			resultIntent.putExtra(String.valueOf(EDITREQUEST),1);
		}
					
		setResult(Activity.RESULT_OK, resultIntent);
		super.onBackPressed();
    }      
    
    // Lade Log-Liste
    public void LogLoad()
    { 
    	// Each call builds a new task, because an AsyncTask runs only once. Its doInBackground
    	// replaces ListDiaryLog with a new list, so the click handler always indexes the most
    	// recent result.
    	LogLoadTask task;
    	// Synchronisation (falls online) und Laden aus der Datenbank in einem Hintergrund-Task
    	task = new LogLoadTask(this);
    	task.execute();
    }  
        
	// Selektieren des Anfang-Datums
	public void EditDateFromClick(View view) 
	{
        // DatePickerDialog takes the same zero-based month that Calendar.MONTH returns, so no
        // conversion is needed in either direction.
        DatePickerDialog f = new DatePickerDialog(PageDiaryLog.this,  mDateFromListener, dateFrom.get(Calendar.YEAR),dateFrom.get(Calendar.MONTH),dateFrom.get(Calendar.DAY_OF_MONTH));
        f.show();	
    }
    
	// Selektieren des End-Datums
	public void EditDateToClick(View view) 
	{
        DatePickerDialog f = new DatePickerDialog(PageDiaryLog.this,  mDateToListener, dateTo.get(Calendar.YEAR),dateTo.get(Calendar.MONTH),dateTo.get(Calendar.DAY_OF_MONTH));
        f.show();	
    }
	
	// Klick auf Suche aktualisiert die Daten
	public void ButtonSearchClick(View view) 
	{
		LogLoad();
	}      
		
	private DatePickerDialog.OnDateSetListener mDateFromListener = new DatePickerDialog.OnDateSetListener() 
	{
		public void onDateSet(DatePicker view, int year, int month, int day) 
		{
	        // set(year, month, day) changes only the date fields and keeps the time of day; the
	        // queries add their own times.
	        dateFrom.set(year,month,day);			
			editFrom.setText(dfDate.format(dateFrom.getTime()));				
		}
	};
	
	private DatePickerDialog.OnDateSetListener mDateToListener = new DatePickerDialog.OnDateSetListener() 
	{
		public void onDateSet(DatePicker view, int year, int month, int day) 
		{
	        dateTo.set(year,month,day);
			editTo.setText(dfDate.format(dateTo.getTime()));
		}
	};	
	
    /**
     * Runs the optional server sync and the local read off the UI thread, then builds the list
     * adapter and closes the progress dialog on the UI thread. It owns its own SQLiteHelper and
     * database handles for the run.
     */
    protected class LogLoadTask extends AsyncTask<Void, Integer, Void>
    {
    	/**
    	 * The sync sets this flag only when the server returns no entries, the local read sets it
    	 * when a row converts, and doInBackground sets it after both steps. onPostExecute then
    	 * chooses between showing the list and showing the failure alert.
    	 */
    	boolean bTaskSuccessful;
    	
    	private Context context;
    	private WebHelper wh;	
    	SQLiteHelper storeHelper;
        SQLiteDatabase store;
        SQLiteDatabase storeWrite;
    	
    	public LogLoadTask(Context context)
		{
			this.context=context;		 
			wh = new WebHelper();
			this.bTaskSuccessful = false;
			this.storeHelper = new SQLiteHelper(context);
			// The readable handle serves the select queries, and the writable one is passed to
			// DiaryEntryTable.Save during the sync.
			this.store = storeHelper.getReadableDatabase();
			this.storeWrite  = storeHelper.getWritableDatabase();
		}
    	    	
		@Override
		protected void onPreExecute()
		{		
			// Fortschrittsdialog anzeigen
			progDialog = new ProgressDialog(this.context);		
			progDialog.setMessage(this.context.getString(R.string.DiaryNewsLoadSplash));		
			progDialog.show();	
		}
		/**
		 * Runs on the UI thread after doInBackground. The adapter binds the four display keys of
		 * each map to the row labels, and a map without "glucoselocal" or "summary" leaves that
		 * label empty.
		 */
		@Override
		protected void onPostExecute(Void v)
		{
			this.store.close();
			this.storeHelper.close();
			this.storeHelper.close();
			
			// Nur bei Erfolg die Liste anzeigen
			if (bTaskSuccessful && ListDiaryLog != null)
			{
				// Neue List-View
				SimpleAdapter adapter = new SimpleAdapter(this.context, ListDiaryLog, 
						R.layout.item_diary, new String[] { "measureddatelocal", "measuredtimelocal","glucoselocal", "summary" }, 
						new int[] { R.id.LabelDate, R.id.LabelTime, R.id.LabelGlucose, R.id.LabelSummary }); 
				
				listLog.setAdapter(adapter);
			}
			
			// Dialog als beendet kennzeichnen
			if (progDialog!=null)
			{			
				// The dialog is dismissed and set to null only while it is showing. If it is not
				// showing, the field keeps its reference until onDestroy.
				if (progDialog.isShowing())
				{
					progDialog.dismiss();
					progDialog = null;
				}
			}
			
			if (!bTaskSuccessful)
			{
				// Popup einen Dialog, der eine Warnung ausgibt
				AlertDialog ad = new AlertDialog.Builder(this.context).create();		  
				ad.setCancelable(true);
				ad.setTitle(this.context.getString(R.string.DiaryLogDiaryEntriesLoadTitle));
				ad.setMessage(this.context.getString(R.string.CommunicationFailedMessage));
				ad.setButton(this.context.getString(R.string.OK), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();				
					}
				});
				// Dialog wird angezeigt
				ad.show();				
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{			
		}
		
		// Synchronisiere DB mit dem Server und holee die Inhalte falls vorhanden
		protected void DiaryEntriesLoadToDatabase()
		{
			// URL-Vorlage laden
			String urlFormat = this.context.getString(R.string.UriDiaryEntriesLoad);

			// Platzhalter in Format-Platzhalter umwandeln
			urlFormat = urlFormat.replace("{0}","%1$s");
			urlFormat = urlFormat.replace("{1}","%2$s");
			urlFormat = urlFormat.replace("{2}","%3$s");
			urlFormat = urlFormat.replace("{3}","%4$s");
			urlFormat = urlFormat.replace("{4}","%5$s");

			// The "00" pattern zero-pads month and day, and the month gets +1 because
			// Calendar.MONTH is zero-based. For example, month index 2 and day 5 give the segments
			// -03-05.
			DecimalFormat dfZeroTwo = new DecimalFormat("00");

			String sUserIdentity = "";
			String sDateFrom = "";
			String sDateTo = "";
			String sTag = "";
			
			// Alle Elemnte der URL kodieren
			try 
			{
				// UTF-8 is always supported, so the catch is not expected to run. If it did, the
				// values not yet encoded would stay "" in the URL.
				sUserIdentity = URLEncoder.encode(setting.getString("useridentity", ""), "UTF-8");
				sDateFrom = URLEncoder.encode(String.valueOf(dateFrom.get(Calendar.YEAR)) + '-' +
						dfZeroTwo.format(dateFrom.get(Calendar.MONTH)+1) +'-'+
						dfZeroTwo.format(dateFrom.get(Calendar.DAY_OF_MONTH)), "UTF-8");    

				sDateTo = URLEncoder.encode(String.valueOf(dateTo.get(Calendar.YEAR)) + '-' +
						dfZeroTwo.format(dateTo.get(Calendar.MONTH)+1) +'-'+
						dfZeroTwo.format(dateTo.get(Calendar.DAY_OF_MONTH)), "UTF-8");    
				
				sTag = URLEncoder.encode(editTag.getText().toString(), "UTF-8");
			}
			catch (UnsupportedEncodingException e) 
			{
				Debug.LogError("DiaryEntriesLoadToDatabase",e.getMessage());
			}
			
			String url = String.format(urlFormat, sUserIdentity,appVersion.VersionBuild,sDateFrom,sDateTo,sTag);
			// Name des XML-Elements
			String elementname;
			String result;								

			// Lade per WEB Einträge
			result = wh.getWebResponse(url);

			// When the response does not parse to a document, nothing is written and this step
			// leaves bTaskSuccessful unchanged.
			Document document = wh.getXmlDocument(result);

			int len = 0;

			if (document != null)
			{				
				// Hole nun alle Diary-ENTRY-Tags
				elementname = "diaryentry";
				NodeList nodes = document.getElementsByTagName(elementname);

				// Neuer DiaryTagebuch Entrywird angelegt
				DiaryEntryTable diaryentry = new DiaryEntryTable(this.context);

				// Datum temporär als String
				String dateIsoText = "";					

				// Wiederverwendbares Element
				Node node;

				// When the server sends no entries, the sync counts as successful at once;
				// otherwise each entry is reset with Init and filled from its child tags.
				len = nodes.getLength();

				// Falls also Einträge vorhanden waren
				if (len > 0)
				{
					// Jedes Element parsen
					for (int i = 0; i < len; i++) 
					{
						// Node-Element übernehmen
						node = nodes.item(i);

						// Werte zurücksetzen
						diaryentry.Init();

						// Unterelemente
						NodeList children = node.getChildNodes();

						// Wir extrahieren die Child-Tags
						for (int j = 0; j < children.getLength(); j++) 
						{
							// Ein Child holen
							Node child = children.item(j);

							// Child tags are matched by exact name, and unknown tags are skipped.
							// A numeric tag whose text does not parse throws NumberFormatException
							// out of the task.
							if (child.getNodeName().compareTo("diaryentryid") == 0) 
							{
								diaryentry.DiaryEntryId = Integer.parseInt(child.getTextContent());
							}
							else if (child.getNodeName().compareTo("measureddate") == 0) 
							{
								// The date is only stored here. It is parsed into Measured when
								// the measuredtime tag appends " " and the time, so each entry
								// must send measureddate before measuredtime.
								dateIsoText = child.getTextContent();
							}
							else if (child.getNodeName().compareTo("measuredtime") == 0) 
							{
								// String verketten
								dateIsoText += " " + child.getTextContent();								
								// Datum parsen
								DateIso.ToCalendar(dateIsoText, diaryentry.Measured);								
							}
							else if (child.getNodeName().compareTo("glucosemgdl") == 0) 
							{
								diaryentry.GlucoseMgdl = Double.parseDouble(child.getTextContent());
							}							
							else if (child.getNodeName().compareTo("glucosemmoll") == 0) 
							{
								diaryentry.GlucoseMmoll = Double.parseDouble(child.getTextContent());
							}							
							else if (child.getNodeName().compareTo("carbohydrategram1") == 0) 
							{
								diaryentry.CarbohydrateGram1 = Double.parseDouble(child.getTextContent());
							}
							else if (child.getNodeName().compareTo("carbohydrategram10") == 0) 
							{
								diaryentry.CarbohydrateGram10 = Double.parseDouble(child.getTextContent());
							}
							else if (child.getNodeName().compareTo("carbohydrategram12") == 0) 
							{
								diaryentry.CarbohydrateGram12 = Double.parseDouble(child.getTextContent());
							}
							else if (child.getNodeName().compareTo("insulinpercarbohydratefactorgr") == 0) 
							{
								// The server's factor tag is stored unchanged as the normalized
								// insulin-per-carbohydrate value.
								diaryentry.InsulinPerCarbohydrateNorm = Double.parseDouble(child.getTextContent());
							}
							else if (child.getNodeName().compareTo("scaleactivityid") == 0) 
							{
								diaryentry.ScaleActivityId = Integer.parseInt(child.getTextContent());
							}
							else if (child.getNodeName().compareTo("insulinrapidname") == 0) 
							{
								diaryentry.InsulinRapidName = child.getTextContent();
							}
							else if (child.getNodeName().compareTo("insulinbasalname") == 0) 
							{
								diaryentry.InsulinBasalName = child.getTextContent();
							}
							else if (child.getNodeName().compareTo("insulinbasalname2") == 0) 
							{
								diaryentry.InsulinBasalName2 = child.getTextContent();
							}
							else if (child.getNodeName().compareTo("tabletname") == 0) 
							{
								diaryentry.TabletName = child.getTextContent();
							}							
							else if (child.getNodeName().compareTo("insulinrapid") == 0) 
							{
								diaryentry.InsulinRapid = Double.parseDouble(child.getTextContent());
							}
							else if (child.getNodeName().compareTo("insulinrapidadjustment") == 0) 
							{
								diaryentry.InsulinRapidAdjustment = Double.parseDouble(child.getTextContent());
							}
							else if (child.getNodeName().compareTo("insulinbasal") == 0) 
							{
								diaryentry.InsulinBasal = Double.parseDouble(child.getTextContent());
							}
							else if (child.getNodeName().compareTo("insulinbasal2") == 0) 
							{
								diaryentry.InsulinBasal2 = Double.parseDouble(child.getTextContent());
							}				
							else if (child.getNodeName().compareTo("tablet") == 0) 
							{
								diaryentry.Tablet = Double.parseDouble(child.getTextContent());
							}
							else if (child.getNodeName().compareTo("waittime") == 0) 
							{
								// The server tag waittime maps to the injection-to-meal interval,
								// and the list read writes it back to the map under "waittime".
								diaryentry.InjectionToMealInterval = Integer.parseInt(child.getTextContent());
							}				
							else if (child.getNodeName().compareTo("commentary") == 0) 
							{
								diaryentry.Commentary = child.getTextContent();
							}
						}

						// Teste nun, ob der Eintrag bereits in der LocalDatabase DiaryEntry vorhanden ist
					    String sql = String.format("select DiaryEntryIdLocal, StatusId from %2$s where DiaryEntryId=%3$d and PersonId=%4$d",
					    		DiaryEntryTable.COLUMN,
					    		DiaryEntryTable.TABLE,diaryentry.DiaryEntryId,setting.getInt("personid", 0) );
					    // The lookup uses the server id together with the current person id, whose
					    // default is 0. Only the first matching row is used.
					    Cursor cursor = storeHelper.query(store,sql);

					    // Nimm nur das eine Element
					    if ( cursor.moveToFirst() ) 
					    {
					    	// Nur Einträge mit StatusId 1 werden überschrieben
					    	if (Integer.parseInt(cursor.getString(1)) == DiaryEntryTable.StatusIdSynced)
					    	{
						    	// An existing row is overwritten, keeping its local id, only when
						    	// its status is synced; rows in any other status are left as they
						    	// are, so the server copy does not replace them.
						    	diaryentry.DiaryEntryIdLocal = Integer.parseInt(cursor.getString(0));
						    	diaryentry.StatusId = DiaryEntryTable.StatusIdSynced;		
												    	
					    		diaryentry.Save(storeWrite);
					    	}
					    }
					    // Der Entry wird neu hinzugefügt
					    else
					    {
					    	// An entry not yet present locally is saved with local id 0 and the
					    	// synced status, unlike the update branch, which passes the existing
					    	// local id.
					    	diaryentry.DiaryEntryIdLocal = 0;
					    	diaryentry.StatusId = DiaryEntryTable.StatusIdSynced;
					    	
					    	diaryentry.Save(storeWrite);											    					    
					    }

					    // Cursor schließen
					    cursor.close();
					    // deactivate runs after close; the cursor is not used again.
					    cursor.deactivate();
					}					
				}
				else
				{
					// An empty server answer counts as success, and nothing is written.
					bTaskSuccessful = true;						
				}
			}
		}
		
		// Lade Inhalte aus der Datenbank
		protected void DiaryEntriesLoadFromDatabase()
		{
			String sql;
			
			// Ladevariablen
			DecimalFormat dfZeroTwo = new DecimalFormat("00");
			DateFormat dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
			DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
			DateFormat dfDateIso = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			DateFormat dfTimeIso = new SimpleDateFormat("HH:mm",Locale.US);
						
			// The start time is 00:00:00 and the end time is 23:59:59, so both end days are
			// included in full. A range from day 8 to day 15 therefore also returns an entry from
			// day 15 at 23:30.
			String sDateFrom = String.valueOf(dateFrom.get(Calendar.YEAR)) + '-' +
					dfZeroTwo.format(dateFrom.get(Calendar.MONTH)+1) +'-'+
					dfZeroTwo.format(dateFrom.get(Calendar.DAY_OF_MONTH)) + " 00:00:00";    

			String sDateTo = String.valueOf(dateTo.get(Calendar.YEAR)) + '-' +
					dfZeroTwo.format(dateTo.get(Calendar.MONTH)+1) +'-'+
					dfZeroTwo.format(dateTo.get(Calendar.DAY_OF_MONTH)) + " 23:59:59";
			
			String sTag = editTag.getText().toString();
			
			// Only rows in the new or synced status are read, so rows marked deleted drop out of
			// the list. A non-empty tag adds a LIKE filter: %% in the format yields a literal %,
			// so the term matches anywhere in Commentary, and single quotes are doubled. For
			// example, it's becomes like '%it''s%'.
			if (sTag.length()==0)
			{
				// Nur Einträge mit StatusId 0 oder 1 im Zeitraum lesen
				sql = String.format("select %1$s from %2$s where Measured >= DATETIME('%3$s') and Measured <= DATETIME('%4$s') and (StatusId=%5$d or StatusId=%6$d) and PersonId=%7$d order by Measured desc",
						DiaryEntryTable.COLUMN,
						DiaryEntryTable.TABLE,sDateFrom,sDateTo,DiaryEntryTable.StatusIdNew,DiaryEntryTable.StatusIdSynced,setting.getInt("personid", 0) );
			}
			else
			{
				// Hochkommas im Suchbegriff maskieren
				sql = String.format("select %1$s from %2$s where Measured >= DATETIME('%3$s') and Measured <= DATETIME('%4$s') and (StatusId=%5$d or StatusId=%6$d) and PersonId=%7$d and Commentary like '%%%8$s%%' order by Measured desc",
						DiaryEntryTable.COLUMN,
						DiaryEntryTable.TABLE,sDateFrom,sDateTo,DiaryEntryTable.StatusIdNew,DiaryEntryTable.StatusIdSynced,setting.getInt("personid", 0),sTag.replace("'", "''"));
			}
			
			DiaryEntryTable diaryentry = new DiaryEntryTable(this.context);
			// The "0.##" pattern shows at most two decimals and drops trailing zeros: 5.0 becomes
			// "5" and 5.256 becomes "5.26".
			DecimalFormat df = new DecimalFormat("0.##");
			
			// Abfrage ausführen
			Cursor cursor = storeHelper.query(store,sql);   

			// Gehe nun alle Elemente durch
			while(cursor.moveToNext())
			{
				// Rows that CursorToValues rejects are skipped and do not affect the success flag.
				if (diaryentry.CursorToValues(cursor))
				{
					// One DiaryEntryTable object is reused for every row, so the summary must be
					// cleared before each one is built up.
					diaryentry.Summary = "";

					// Eröffne die Hashtable
					HashMap<String,String> MapDiaryEntry = new HashMap<String,String>();

					// The ISO date and time feed the edit extras, while the *local forms feed the
					// list labels.
					MapDiaryEntry.put("diaryentryidlocal", Integer.toString(diaryentry.DiaryEntryIdLocal));
					MapDiaryEntry.put("diaryentryid", Integer.toString(diaryentry.DiaryEntryId));
					MapDiaryEntry.put("measureddate",dfDateIso.format(diaryentry.Measured.getTime()));
					MapDiaryEntry.put("measuredtime",dfTimeIso.format(diaryentry.Measured.getTime()));
					MapDiaryEntry.put("measureddatelocal",dfDate.format(diaryentry.Measured.getTime()));
					MapDiaryEntry.put("measuredtimelocal",dfTime.format(diaryentry.Measured.getTime()));
					
					// Werte, die optional sind, nur falls da
					if (setting.getInt("scaleglucoseid", 1) == SharedPreferencesHelper.SETTING_GLUCOSESCALE_MMOLL)
					{
						// Glucose is shown only in the scale chosen in the settings, with 1 as the
						// default when unset, and only when it is greater than 0.
						if (diaryentry.GlucoseMmoll > 0) 
						{
							String entryvalue = df.format(diaryentry.GlucoseMmoll);
							MapDiaryEntry.put("glucose",entryvalue);
							MapDiaryEntry.put("glucoselocal",entryvalue + " " + getString(R.string.DiarySettingGlucoseScaleMmoll));
						}
					}
					else
					{
			    		if (diaryentry.GlucoseMgdl > 0) 
			    		{
			    			String entryvalue = df.format(diaryentry.GlucoseMgdl);
			    			MapDiaryEntry.put("glucose",entryvalue);
			    			MapDiaryEntry.put("glucoselocal",entryvalue + " " + getString(R.string.DiarySettingGlucoseScaleMgdl));
			    		}
			    	}					

					// Kohlenhydrate vorhanden
					if (diaryentry.CarbohydrateGram1>0)
					{
						// Beschreibung plus Menge je nach scale
			    		double fl_carbohydrate = 0.0;
			    		String carbohydratename = "";
			    		// An unknown scale id matches no case and leaves the amount at 0 and the
			    		// unit name at "", so the summary would start with "0 ".
			    		switch (setting.getInt("scalecarbohydrateid", 0))
			    		{
			    		case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_BU:	fl_carbohydrate = diaryentry.CarbohydrateGram12; carbohydratename = getString(R.string.DiaryAddCarbohydrateBreadUnitShort);break;
			    		case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_CU:	fl_carbohydrate = diaryentry.CarbohydrateGram10; carbohydratename = getString(R.string.DiaryAddCarbohydrateCarbohydrateUnitShort);break;
			    		case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_GR:	fl_carbohydrate = diaryentry.CarbohydrateGram1; carbohydratename = getString(R.string.DiaryAddCarbohydrateGramShort);break;
			    		}
						
						String entryvalue = df.format(fl_carbohydrate);
						MapDiaryEntry.put("carbohydrate",entryvalue);
						diaryentry.Summary += entryvalue + " " + carbohydratename;
						
						// The stored norm is passed raw through String.valueOf rather than df, so
						// it keeps full precision for editing.
						MapDiaryEntry.put("insulinpercarbohydratenorm",String.valueOf(diaryentry.InsulinPerCarbohydrateNorm));
						
						// Insuling per carb Faktor
						if (diaryentry.InsulinPerCarbohydrateNorm>0)
						{
				    		int iScaleCarbohydrateId = setting.getInt("scalecarbohydrateid", 0);
				    			
				    		// Das Carbohydrate-Scale (also Factor, Ratio) berechnen
				    		entryvalue = df.format(SharedPreferencesHelper.CarbohydrateNormToScale(diaryentry.InsulinPerCarbohydrateNorm, iScaleCarbohydrateId));

				    		switch (iScaleCarbohydrateId)
				    		{
				    		case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_BU:
				    		case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_CU:
				    			diaryentry.Summary += "\r\n" + entryvalue + " " + carbohydratename + getString(R.string.DiaryEntryInsulinPerCarbFactor);
				    			break;
				    		case SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_GR: 
				    			diaryentry.Summary += "\r\n" + df.format(1.0f/diaryentry.InsulinPerCarbohydrateNorm) + " " + carbohydratename + getString(R.string.DiaryEntryInsulinPerCarbRatio);
				    			break;
				    		}
						}						
					}

					MapDiaryEntry.put("scaleactivityid",Integer.toString(diaryentry.ScaleActivityId));
					// Levels 1 to 3 add a text; any other positive id adds only the line break.
					if (diaryentry.ScaleActivityId>0)
					{
						if (diaryentry.Summary.length()>0) diaryentry.Summary+="\n";

						if (diaryentry.ScaleActivityId==1)
						{
							diaryentry.Summary+=getString(R.string.DiaryAddActivityLevelModerate);
						}
						else if (diaryentry.ScaleActivityId==2)
						{
							diaryentry.Summary+=getString(R.string.DiaryAddActivityLevelHigh);
						}
						else if (diaryentry.ScaleActivityId==3)
						{
							diaryentry.Summary+=getString(R.string.DiaryAddActivityLevelMax);
						}		
					}
					
					// Dann die Insulineinträge
					if (diaryentry.InsulinRapid>0)
					{
						if (diaryentry.InsulinRapidName.length()>0) MapDiaryEntry.put("insulinrapidname",diaryentry.InsulinRapidName);
						if (diaryentry.Summary.length()>0) diaryentry.Summary+="\n";

						MapDiaryEntry.put("insulinrapid",df.format(diaryentry.InsulinRapid));
						
						// Gibt es eine Korrektur?
						if (diaryentry.InsulinRapidAdjustment != 0)
						{
							// Only a positive adjustment gets an explicit "+", and a negative one
							// carries its own minus from df. A dose of 6 with an adjustment of 2
							// reads "6+2 name", and with -1 it reads "6-1 name".
							String sign = "";
							if (diaryentry.InsulinRapidAdjustment > 0) sign="+";
							MapDiaryEntry.put("insulinrapidadjustment",sign+df.format(diaryentry.InsulinRapidAdjustment));
							diaryentry.Summary+=df.format(diaryentry.InsulinRapid) + sign + df.format(diaryentry.InsulinRapidAdjustment) + " " + diaryentry.InsulinRapidName;								
						}
						else
						{
							diaryentry.Summary+=df.format(diaryentry.InsulinRapid)+ " " +diaryentry.InsulinRapidName;								
						}
					}
					else
					{
						// Nur eine Korrekturspritze
						if (diaryentry.InsulinRapidAdjustment > 0)
						{
							// Without a rapid dose, only a positive adjustment is listed, so a
							// negative one on its own appears neither in the summary nor in the
							// map.
							if (diaryentry.Summary.length()>0) diaryentry.Summary+="\n";

							String sign = "";
							if (diaryentry.InsulinRapidAdjustment >= 0) sign="+";
							String entryvalue = df.format(diaryentry.InsulinRapidAdjustment);
							MapDiaryEntry.put("insulinrapidadjustment",sign+entryvalue);
							diaryentry.Summary+=sign+entryvalue + " " + diaryentry.InsulinRapidName;								
						}								
					}

					if (diaryentry.InsulinBasal>0)
					{
						if (diaryentry.InsulinBasalName.length()>0) MapDiaryEntry.put("insulinbasalname",diaryentry.InsulinBasalName);
						if (diaryentry.Summary.length()>0) diaryentry.Summary+="\n";
						
						String entryvalue = df.format(diaryentry.InsulinBasal); 
						MapDiaryEntry.put("insulinbasal",entryvalue);
						diaryentry.Summary+=entryvalue + " " + diaryentry.InsulinBasalName;								
					}

					if (diaryentry.InsulinBasal2>0)
					{
						if (diaryentry.InsulinBasalName2.length()>0) MapDiaryEntry.put("insulinbasal2name",diaryentry.InsulinBasalName2);
						if (diaryentry.Summary.length()>0) diaryentry.Summary+="\n";

						String entryvalue = df.format(diaryentry.InsulinBasal2); 
						MapDiaryEntry.put("insulinbasal2",entryvalue);
						diaryentry.Summary+=entryvalue+ " " + diaryentry.InsulinBasalName2;								
					}

					if (diaryentry.Tablet>0)
					{						
						if (diaryentry.TabletName.length()>0) MapDiaryEntry.put("tabletname",diaryentry.TabletName);
						if (diaryentry.Summary.length()>0) diaryentry.Summary+="\n";

						String entryvalue = df.format(diaryentry.Tablet);
						MapDiaryEntry.put("tablet",entryvalue);
						diaryentry.Summary+=entryvalue+ " " + diaryentry.TabletName;								
					}
					
					// The interval is an int, and df prints it without decimals, for example 15 as
					// "15".
					if (diaryentry.InjectionToMealInterval != 0)
					{
						if (diaryentry.Summary.length()>0) diaryentry.Summary+="\n";
						
						String entryvalue = df.format(diaryentry.InjectionToMealInterval);
						MapDiaryEntry.put("waittime",entryvalue);
						diaryentry.Summary+=entryvalue + " " + getString(R.string.DiaryAddInjectionToMealInterval);
					}
										
					// Vermerke
					if (diaryentry.Commentary.length()>0)
					{
						MapDiaryEntry.put("commentary",diaryentry.Commentary);
						if (diaryentry.Summary.length()>0) diaryentry.Summary+="\n";
						diaryentry.Summary+=diaryentry.Commentary;
					}
					
					// Summary
					if (diaryentry.Summary.length()>0) MapDiaryEntry.put("summary",diaryentry.Summary);

					// contains compares map contents, so a row whose map equals one already listed
					// is not added a second time.
					if (!ListDiaryLog.contains(MapDiaryEntry))
					{
						// Eintrag hinzufügen
						ListDiaryLog.add(MapDiaryEntry);
					}				

					// Erfolg vermelden
					bTaskSuccessful = true;

					// Alle Werte zurücksetzen
					diaryentry.Measured = Calendar.getInstance();
					// Measured gets a new Calendar before Init, so the map strings already built
					// keep no link to the next row's values.
					diaryentry.Init();
				}
			}

			// Cursor schließen
			cursor.close();
			cursor.deactivate();			
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(Void... nothing)
		{			
			// A new list is created for each run, so results from an earlier search are discarded
			// before the sync and the read start.
			ListDiaryLog = new ArrayList<HashMap<String, String>>();
			
			// OnlineStatus auslesen
			if (setting.getInt("online", 1) == 1) DiaryEntriesLoadToDatabase();
			
			// Datenbank so oder so einlesen
			DiaryEntriesLoadFromDatabase();
						
			// The flag is set here whenever both steps return without an exception, so
			// onPostExecute then shows the list even when the server could not be reached.
			this.bTaskSuccessful = true;
							
			return null;
		}
	}  
	    
    /**
     * Deletes by setting the selected local row's StatusId to the delete status rather than
     * removing the row. On success, the UI-thread part removes the row from the list and counts
     * the deletion.
     */
    protected class EntryDeleteTask extends AsyncTask<Void, Integer, Void>
    {
		private Context context;
        SQLiteHelper storeHelper;
        SQLiteDatabase store;
        boolean bTaskSuccessful;
        
        public EntryDeleteTask(Context context)
		{
			this.context=context;
			this.bTaskSuccessful = false;
			this.storeHelper = new SQLiteHelper(context);
			// Only a writable handle is needed, because the task runs a single update.
			this.store = storeHelper.getWritableDatabase();			
		}
        
		@Override
		protected void onPreExecute()
		{		
			// Fortschrittsdialog anzeigen
			progDialog = new ProgressDialog(this.context);		
			progDialog.setMessage(this.context.getString(R.string.DiaryLogDeleteSplash));		
			progDialog.show();	
		}
		@Override
		protected void onPostExecute(Void v)
		{		
			// Schließe die Datenbankverbindung
			this.store.close();
			this.storeHelper.close();

			// Eintrag wurde gelöscht
			if (bTaskSuccessful)
			{
	    		if ((listLog != null) && (ListDiaryLog != null))
	    		{
	    			// remove(int) removes by position and relies on iDiaryEntryListId still
	    			// pointing at the tapped row; the index is then reset to -1. invalidateViews
	    			// redraws the rows from the adapter, which holds the same list.
	    			ListDiaryLog.remove(iDiaryEntryListId); 
	    			iDiaryEntryListId =-1;
	    			listLog.invalidateViews();
	    		}
				// The count rises on every successful update, even when the list could not be
				// updated.
				++lDeleteCount;
			}
			
			// Dialog als beendet kennzeichnen
			if (progDialog!=null)
			{			
				if (progDialog.isShowing())
				{
					progDialog.dismiss();
					progDialog = null;
				}
			}
		}		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{			
		}
		
		@Override
		protected Void doInBackground(Void... nothing)
		{
			// SharedPref
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this.context);
	    	
			// StatusId auf 2 (gelöscht) setzen
			String sql = String.format("update %1$s set StatusId=%2$d where DiaryEntryIdLocal=%3$s and PersonId=%4$d",
					DiaryEntryTable.TABLE,
					DiaryEntryTable.StatusIdDelete,
					sDiaryEntryIdLocal,
					setting.getInt("personid", 0));

			// sDiaryEntryIdLocal is placed into the SQL as it stands; it comes from the map value
			// built with Integer.toString. The success flag is set only after execSQL returns. An
			// exception is swallowed, and endTransaction without setTransactionSuccessful rolls
			// the update back, so onPostExecute leaves the list and the count unchanged.
			try
			{
				// Transaktion durchführen
				store.beginTransaction();
				
				// Führe den Befehl aus
				store.execSQL(sql);
				
				// Nun wurde er erfolgreich durchgeführt
				this.bTaskSuccessful = true;
			} 
            catch (Exception e)
            {	
            } 
            finally
            {
               // Wenn es korrekt lief, Commit
                if (this.bTaskSuccessful)
                {
                    // Marks the transaction for commit; endTransaction then commits it.
                    store.setTransactionSuccessful();
                }
                store.endTransaction();
            }			
			return null;
		}
    }
}
