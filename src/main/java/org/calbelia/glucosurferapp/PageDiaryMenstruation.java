package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageDiaryMenstruation extends Activity
{
    //variables
    int iMenstruationEntryListId;
    /**
     * Counts deletes that succeeded since onCreate.
     */
    int iMenstruationEntryDeleteCount;
    /**
     * List rows in display order. Index i holds row i of listMenstruation, and each map has keys
     * menstruationentryidlocal, menstruationdate and menstruationdays.
     */
    public List<HashMap<String, String>> fill;
    ListView listMenstruation;
    /**
     * Local id of the clicked entry, which EntryDeleteTask reads when it runs.
     */
    String sMenstruationEntryIdLocal;
    /**
     * Shared by both tasks. Each task creates it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progDialog = null;

    //settings
    AppVersion appVersion;
    SharedPreferencesHelper setting;

    /** Called when the Activity is made. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //main window
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagediarymenstruation);

        //settings
        appVersion = new AppVersion(this);
        setting = new SharedPreferencesHelper(this);

        //menstruation entry delete count
        iMenstruationEntryDeleteCount = 0;

        //set on click listener for list menstruation
        listMenstruation = (ListView) this.findViewById(R.id.listmenstruation);
        listMenstruation.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id)
            {
                //store position id for delete later
                iMenstruationEntryListId = position;
                String clicked = String.format("iMenstruationEntryListId=%1$d", iMenstruationEntryListId);
                Debug.LogInfo("iMenstruationEntryListId", clicked);

                //get selected menstruation entry identity
                HashMap<String, String> MapMenstruationEntry = fill.get(position);
                if (MapMenstruationEntry != null)
                {
                    Debug.LogInfo("Values", MapMenstruationEntry.values().toString());
                    sMenstruationEntryIdLocal = MapMenstruationEntry.get("menstruationentryidlocal");
                    Debug.LogInfo("sMenstruationEntryIdLocal", sMenstruationEntryIdLocal);

                    // The delete dialog only opens when the row carries a local id.
                    if (sMenstruationEntryIdLocal != null)
                    {
                        //make alert dialog that asks for entry delete
                        AlertDialog.Builder ad = new AlertDialog.Builder(PageDiaryMenstruation.this);
                        ad.setCancelable(true);
                        ad.setTitle(getString(R.string.DiaryLogEntryTitle));
                        ad.setMessage(getString(R.string.DiaryLogEntryMessage));
                        ad.setPositiveButton(getString(R.string.DiaryLogEntryDelete), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Delete passes through a second confirmation, or the
                                // trial-account notice, before any change is made.
                                onListDeleteClick(dialog, which);
                            }
                        });
                        ad.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                        ad.show();
                    }
                }
            }
        });

        //add data records
        MenstruationLoad();
    }

    /** Click handler without action. */
    public void selfDestruct(View view)
    {
    }

    /** Called when the Activity is resumed. */
    @Override
    protected void onResume()
    {
        //run base class on resume
        super.onResume();
    }

    /** Called when the Activity is destroyed. */
    @Override
    public void onDestroy()
    {
        //run base class on destroy
        super.onDestroy();

        //release objects; a task still running keeps its dialog until here
        if (progDialog != null) progDialog.dismiss();
        progDialog = null;
    }

    /** Called to create options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //run base class on create options menu
        super.onCreateOptionsMenu(menu);

        //result
        return true;
    }

    /** Called to prepare options menu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //run base class on prepare options menu
        super.onPrepareOptionsMenu(menu);

        //result
        return true;
    }

    /** Called when an option is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //run base class on an option is selected
        return super.onOptionsItemSelected(item);
    }

    /** Called when the Feedback button is pressed. */
    public void ButtonFeedbackClick(View view)
    {
        //start page
        Intent i = new Intent(getBaseContext(), PageDiaryFeedback.class);
        startActivity(i);
    }

    /** Called when delete is chosen in the entry dialog. */
    public void onListDeleteClick(DialogInterface dialog, int which)
    {
        //check for trial account
        if (PreferenceManager.getDefaultSharedPreferences(PageDiaryMenstruation.this).getString("username", "").compareToIgnoreCase("demonstration") == 0)
        {
            //trial account may not delete
            AlertDialog ad = new AlertDialog.Builder(PageDiaryMenstruation.this).create();
            ad.setCancelable(true);
            ad.setTitle(getString(R.string.TrialAccountRestrictionTitle));
            ad.setMessage(getString(R.string.TrialAccountRestrictionMessage));
            ad.setButton(getString(R.string.OK), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    //dismiss dialog
                    dialog.dismiss();
                }
            });
            ad.show();
        }
        else
        {
            //are you sure you would like to delete this entry
            AlertDialog ad = new AlertDialog.Builder(PageDiaryMenstruation.this).create();
            ad.setCancelable(true);
            ad.setTitle(getString(R.string.DiaryLogDiaryEntryDeleteTitle));
            ad.setMessage(getString(R.string.DiaryLogDiaryEntryDeleteWarning));
            ad.setButton(getString(R.string.OK), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogsure, int which)
                {
                    //dismiss dialog
                    dialogsure.dismiss();

                    //delete entry
                    EntryDeleteTask task = new EntryDeleteTask(PageDiaryMenstruation.this);
                    // Deletion runs off the UI thread. The list is updated in onPostExecute only
                    // if it succeeds.
                    task.execute();
                }
            });
            ad.show();
        }
    }

    /**
     * Starts the load task. Each run replaces fill with a new list.
     */
    public void MenstruationLoad()
    {
        //make a menstruation load task object
        MenstruationLoadTask task = new MenstruationLoadTask(this);
        task.execute();
    }

    /**
     * Background load: when online, it merges server entries into the local database, then builds
     * fill from the database and binds it to the list.
     */
    protected class MenstruationLoadTask extends AsyncTask<Void, Integer, Void>
    {
        //local context
        private Context context;
        private WebHelper wh;

        //status
        boolean bTaskSuccessful;

        //local database
        SQLiteHelper storeHelper;
        SQLiteDatabase store;

        //date format
        DateFormat dfDate;

        ////////////////////////////////////////////////////////////////////////////
        // Methods
        ////////////////////////////////////////////////////////////////////////////

        public MenstruationLoadTask(Context context)
        {
            //set local context
            this.context = context;
            wh = new WebHelper();

            //success
            bTaskSuccessful = false;

            //interface to database
            storeHelper = new SQLiteHelper(context);
            // The database is opened here on the calling thread and closed in onPostExecute, after
            // doInBackground has finished with it.
            store = storeHelper.getWritableDatabase();
            dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
        }

        @Override
        protected void onPreExecute()
        {
            //show splash
            progDialog = new ProgressDialog(context);
            progDialog.setMessage((context.getString(R.string.DiaryNewsLoadSplash)));
            progDialog.show();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            //close database after actions
            store.close();
            // Closing must come after all background queries. The list itself only needs fill.
            storeHelper.close();

            //result
            if (bTaskSuccessful)
            {
                //the adapter
                SimpleAdapter adapter = new SimpleAdapter(context, fill, R.layout.item_menstruation, new String[]{"menstruationdate", "menstruationdays"}, new int[]{R.id.txtMenstruationDate, R.id.txtMenstruationDays});
                // The adapter reads fill, the same list that onItemClick and the delete task index
                // into by position.
                if (listMenstruation != null)
                    listMenstruation.setAdapter(adapter);
            }

            //remove splash
            if (progDialog != null && progDialog.isShowing())
            {
                // onDestroy may already have set progDialog to null, and the check above then skips
                // the dismiss.
                progDialog.dismiss();
                // Cleared so the other task or a later run starts without a stale dialog.
                progDialog = null;
            }

            //fail message
            if (!bTaskSuccessful)
            {
                //could not load menstruation entries
                AlertDialog ad = new AlertDialog.Builder(context).create();
                ad.setCancelable(true);
                ad.setTitle(context.getString(R.string.DiaryLogDiaryEntriesLoadTitle));
                ad.setMessage(context.getString(R.string.CommunicationFailedMessage));
                ad.setButton(context.getString(R.string.OK), new DialogInterface.OnClickListener()
                {
                    @Override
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

        //load menstruations to database
        protected void MenstruationEntriesLoadToDatabase()
        {
            //get settings
            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);

            //set uri
            String urlFormat = context.getString(R.string.UriMenstruationEntriesLoad);
            // Turns the "{0}" and "{1}" placeholders in the resource into positional specifiers
            // for String.format.
            urlFormat = urlFormat.replace("{0}", "%1$s");
            urlFormat = urlFormat.replace("{1}", "%2$s");
            String sUserIdentity = "";
            try
            {
                // If encoding throws, the user identity stays empty and the request is still sent.
                sUserIdentity = URLEncoder.encode(setting.getString("useridentity", ""), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Debug.LogInfo("PageDiaryMenstruation", e.getMessage());
            }
            // The first argument fills {0} and the build number fills {1}.
            String url = String.format(urlFormat, sUserIdentity, appVersion.VersionBuild);

            //get the web response
            String xml = wh.getWebResponse(url);

            //make xml document
            Document document = wh.getXmlDocument(xml);

            //local menstruation objects
            MenstruationEntryTable menstruationEntryTable = new MenstruationEntryTable(context);
            MenstruationEntryTable menstruationEntryTableDatabase = new MenstruationEntryTable(context);

            //document valid
            if (document != null)
            {
                //read menstruation from xml
                String elementname = "menstruationentry";
                NodeList nodes = document.getElementsByTagName(elementname);
                int len = nodes.getLength();
                // bTaskSuccessful is set only when the server returns at least one entry.
                // MenstruationEntriesLoadFromDatabase sets it again afterwards in either of its
                // branches.
                if (len > 0)
                {
                    //read menstruations from xml result
                    for (int i = 0; i < len; i++)
                    {
                        //get node
                        Node node = nodes.item(i);

                        //create pair
                        NodeList children = node.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++)
                        {
                            //get name value pair
                            Node child = children.item(j);

                            if (child.getNodeName().compareTo("measureddate") == 0)
                            {
                                //get measured date and time
                                DateIso.ToCalendarDate(child.getTextContent(), menstruationEntryTable.Measured);
                            }
                            else if (child.getNodeName().compareTo("menstruationentryid") == 0)
                            {
                                //get menstruation entry id
                                menstruationEntryTable.MenstruationEntryId = Integer.parseInt(child.getTextContent());
                            }
                        }

                        //get the exact same entry in the database
                        String sql = String.format("select %1$s from %2$s where MenstruationEntryId=%3$d and PersonId=%4$d", MenstruationEntryTable.COLUMN, MenstruationEntryTable.TABLE, menstruationEntryTable.MenstruationEntryId, setting.getInt("personid", 0));
                        // PersonId falls back to 0 when no person id is stored, and this query
                        // uses the same value as the list query.
                        Cursor cursor = storeHelper.query(store,sql);

                        //entry found in database
                        if (cursor.moveToFirst())
                        {
                            // Only rows still at status 1 are overwritten from the server. Rows
                            // with any other status keep their local values.
                            if (menstruationEntryTableDatabase.CursorToValues(cursor) && menstruationEntryTableDatabase.StatusId == MenstruationEntryTable.StatusIdSynced)
                            {
                                //read and write on the database
                                menstruationEntryTableDatabase.TableToValues(menstruationEntryTable);
                                // Entries not yet in the database are added with status 1, so the
                                // next server load may overwrite them.
                                menstruationEntryTableDatabase.Save(store);
                            }
                        }
                        else
                        {
                            //set entry status to current
                            menstruationEntryTable.StatusId = MenstruationEntryTable.StatusIdSynced;

                            //save entry
                            menstruationEntryTable.Save(store);
                        }

                        //close cursor
                        cursor.close();

                        //update menstruation
                        MenstruationEntryTable.MenstruationDayUpdate(store, storeHelper, context);
                        // Day counts and averages are worked out again after every entry the
                        // server returns, not once at the end.
                        MenstruationEntryTable.MenstruationAverageUpdate(store, storeHelper, context);

                        //success
                        bTaskSuccessful = true;
                    }
                }
            }
        }

        //load menstruation entries to list
        protected void MenstruationEntriesLoadFromDatabase()
        {
            //get database records
            String sql = String.format("select %1$s from %2$s where (StatusId=%3$d or StatusId=%4$d) and PersonId=%5$d order by Measured desc", MenstruationEntryTable.COLUMN, MenstruationEntryTable.TABLE, MenstruationEntryTable.StatusIdNew, MenstruationEntryTable.StatusIdSynced, setting.getInt("personid", 0));
            // Turns the "{0}" placeholder into a positional integer specifier for String.format.
            String DaysFormat = context.getString(R.string.DiaryMenstruationDays).replace("{0}", "%1$d");

            //menstruation entry and the next one
            MenstruationEntryTable menstruationEntryTable = new MenstruationEntryTable(context);
            MenstruationEntryTable menstruationEntryTableNext = new MenstruationEntryTable(context);

            //cursor open
            Cursor cursor = storeHelper.query(store,sql);

            //read entries
            int iDays;
            String DaysText;
            // The rows come newest first, and only with StatusId 0 or 1, so entries marked 2 by
            // the delete task no longer appear. The day calculation below depends on this
            // descending order to keep the difference non-negative.
            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    //read this menstruation entry
                    menstruationEntryTable.CursorToValues(cursor);
                    // Moving the cursor here advances the loop, so each row is read once as the
                    // next (older) entry and again as the current one on the following pass. The
                    // gap is the current date minus the older one, in whole days plus one, rounded
                    // so that a daylight-saving change between them costs no day. For example, an
                    // entry on 10 Mar after one on 12 Feb gives 26 days, shown as 27.
                    if (cursor.moveToNext())
                    {
                        //read next menstruation entry
                        menstruationEntryTableNext.CursorToValues(cursor);

                        //calculate total number of days
                        iDays = (int) Math.round((menstruationEntryTable.Measured.getTimeInMillis() - menstruationEntryTableNext.Measured.getTimeInMillis()) / (24 * 60 * 60 * 1000.0)) + 1;
                    }
                    else
                    {
                        // The oldest entry has no earlier one to measure against, so it shows a
                        // fixed 28 days.
                        iDays = 28;
                    }
                    DaysText = String.format(DaysFormat, iDays);

                    //add list row
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("menstruationentryidlocal", Integer.toString(menstruationEntryTable.MenstruationEntryIdLocal));
                    map.put("menstruationdate", dfDate.format(menstruationEntryTable.Measured.getTime()));
                    map.put("menstruationdays", DaysText);
                    fill.add(map);

                    //success
                    bTaskSuccessful = true;
                }
            }
            else
            {
                //success
                bTaskSuccessful = true;
            }

            //close cursor
            cursor.close();
        }

        ////////////////////////////////////////////////////////////////////////////
        // Do in background
        ////////////////////////////////////////////////////////////////////////////

        @Override
        protected Void doInBackground(Void... params)
        {
            //create array to fill
            fill = new ArrayList<HashMap<String, String>>();

            //load menstruation entries
            if (setting.getInt("online", 1) == 1)
            {
                //load menstruation entries to database
                MenstruationEntriesLoadToDatabase();
            }
            else
            {
                //success
                bTaskSuccessful = true;
            }

            //from the database
            MenstruationEntriesLoadFromDatabase();

            //result
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Delete task
    ////////////////////////////////////////////////////////////////////////////

    protected class EntryDeleteTask extends AsyncTask<Void, Integer, Void>
    {
        //local context
        private Context context;

        //status
        boolean bTaskSuccessful;

        //local database
        SQLiteHelper storeHelper;
        SQLiteDatabase store;

        ////////////////////////////////////////////////////////////////////////////
        // Methods
        ////////////////////////////////////////////////////////////////////////////

        public EntryDeleteTask(Context context)
        {
            //set local context
            this.context = context;

            //set default values
            bTaskSuccessful = false;

            //interface to database
            storeHelper = new SQLiteHelper(context);
            // Opened on the calling thread and closed in onPostExecute.
            store = storeHelper.getWritableDatabase();
        }

        @Override
        protected void onPreExecute()
        {
            //show splash
            progDialog = new ProgressDialog(context);
            progDialog.setMessage((context.getString(R.string.DiaryLogDeleteSplash)));
            progDialog.show();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            //close database after actions
            store.close();
            storeHelper.close();

            //remove item from list
            if (bTaskSuccessful)
            {
                //refresh the list
                if (listMenstruation != null)
                {
                    // Removes the row at the position saved when it was clicked. This only matches
                    // the deleted entry while fill is still the list the adapter was built from.
                    fill.remove(iMenstruationEntryListId);
                    // Set to -1 so an old position is not reused. A new click stores a fresh one.
                    iMenstruationEntryListId = -1;
                    // invalidateViews is called rather than setting a new adapter, because the
                    // adapter already uses fill.
                    listMenstruation.invalidateViews();
                }

                //increase delete count
                iMenstruationEntryDeleteCount++;
            }

            //remove splash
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
        protected Void doInBackground(Void... params)
        {
            // Any exception leaves bTaskSuccessful false, so onPostExecute keeps the row in the
            // list.
            try
            {
                //get settings
                SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);

                //set entry status
                String sql = String.format("update %1$s set StatusId=%2$d where MenstruationEntryIdLocal=%3$s and PersonId=%4$d", MenstruationEntryTable.TABLE, MenstruationEntryTable.StatusIdDelete, sMenstruationEntryIdLocal, setting.getInt("personid", 0));
                // Status 2 keeps the row in the database but leaves it out of the list query. The
                // local id comes from a list row built with Integer.toString, so it is put in
                // unquoted.
                store.execSQL(sql);

                //update menstruation
                MenstruationEntryTable.MenstruationAverageUpdate(store, storeHelper, context);
                MenstruationEntryTable.MenstruationDayUpdate(store, storeHelper, context);

                //success
                bTaskSuccessful = true;
            }
            catch (Exception ex)
            {
            }

            //result
            return null;
        }
    }
}
