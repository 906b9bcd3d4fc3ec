/*
 * Shows a two-tab screen of news items and question-and-answer threads that are loaded in the
 * background. onCreate builds the tabs and starts NewsLoadTask. When the "online" setting is 1,
 * the task first downloads entries from the server into the local news table. It then reads that
 * table back into fillNews and fillQuestionsAndAnswers. onPostExecute, on the UI thread, binds
 * those lists to the two list views and closes the shared progDialog, or shows a failure alert if
 * the database read did not finish.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageDiaryNews extends Activity {
    
	/**
	 * Shared by the activity and the task: created in onPreExecute, then dismissed and cleared by
	 * onPostExecute or onDestroy, whichever runs first; null means there is no dialog left to
	 * close.
	 */
	private ProgressDialog progDialog = null;
    AppVersion appVersion;

	/**
	 * Rows for the news tab, each a map whose "newsdate" and "newstext" keys match the
	 * SimpleAdapter from-array; the background task replaces the list and onPostExecute reads it.
	 */
	public List<HashMap<String, String>> fillNews;
	/**
	 * Rows for the questions tab; each question row is followed directly by its answer rows, so
	 * the list order alone keeps a thread together.
	 */
	public List<HashMap<String, String>> fillQuestionsAndAnswers;

	Button buttonfeedback;
	Button buttonreview;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		// With portrait locked, turning the device does not recreate the activity, so onCreate and
		// NewsLoad do not run a second time.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagediarynews);
        
		appVersion = new AppVersion(this);
        
        // A TabHost found with findViewById needs setup() before addTab; the tab contents are the
        // layout views tabnews and tabquestions.
        TabHost tabs=(TabHost)findViewById(R.id.tabnewshost);
		tabs.setup();

		TabHost.TabSpec tabnews = tabs.newTabSpec("tabnews");
		tabnews.setContent(R.id.tabnews);
		tabnews.setIndicator(getText(R.string.DiaryNewsTitle));
		tabs.addTab(tabnews);
		
		TabHost.TabSpec tabquestions = tabs.newTabSpec("tabquestions");
		tabquestions.setContent(R.id.tabquestions);
		tabquestions.setIndicator(getText(R.string.DiaryFeedbackTitle));
		tabs.addTab(tabquestions);
		
		tabs.setCurrentTab(0);
        
        buttonfeedback = (Button)findViewById(R.id.ButtonFeedback);
        buttonreview = (Button)findViewById(R.id.ButtonReview);

        buttonfeedback.setBackgroundResource(R.drawable.metrobutton);
        buttonreview.setBackgroundResource(R.drawable.metrobutton);
        
		// Loading starts only here; onResume does not reload, so the lists stay as they were until
		// the activity is created again.
		NewsLoad();
    }
    
	public void selfDestruct(View view) {
    }
    
    @Override
	protected void onResume() {
		super.onResume();
    }

	@Override
    public void onDestroy() {
		   super.onDestroy();    
		   // A load still running keeps its dialog until here; with the reference cleared,
		   // onPostExecute finds it null and skips the dismiss step.
		   if (progDialog != null) progDialog.dismiss();
		   progDialog = null;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
	
	public void ButtonFeedbackClick(View view) {
    	Intent i = new Intent(getBaseContext(), PageDiaryFeedback.class);
    	startActivity(i);
     }

	/**
	 * If no installed app handles the market: URI, startActivity throws and the catch shows an
	 * alert instead of crashing.
	 */
	public void ButtonReviewClick(View view) {
	    try {
	    	Intent i = new Intent(Intent.ACTION_VIEW);
	    	i.setData(Uri.parse("market://details?id=org.calbelia.glucosurferapp"));
	    	startActivity(i);
        } 
        catch (Exception e) {
      	   AlertDialog ad = new AlertDialog.Builder(PageDiaryNews.this).create();
      	   ad.setCancelable(true);
      	   ad.setTitle(getString(R.string.DiaryNewsReview));
      	   ad.setMessage(getString(R.string.DiaryAddBuyFailed));
      	   ad.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
             }
           });
      	   ad.show();
        }
	}
	
	public void NewsLoad() {
		// The activity itself is passed as the context, so the dialogs the task shows are tied to
		// this screen.
		NewsLoadTask task = new NewsLoadTask(PageDiaryNews.this);
		task.execute();
	}
	
	protected class NewsLoadTask extends AsyncTask<Void, Integer, Void> {

		private Context context;
		private WebHelper wh;
    	/**
    	 * Set to true only at the end of NewsEntriesLoadDatabase, so a failed or skipped download
    	 * still counts as success when cached rows can be read.
    	 */
    	boolean bTaskSuccessful;
    	SharedPreferencesHelper setting;
        SQLiteHelper storeHelper;
    	SQLiteDatabase store;

		public NewsLoadTask(Context context) {
			this.context = context; 
			wh = new WebHelper();
			bTaskSuccessful = false;
	    	setting = new SharedPreferencesHelper(context);
	        storeHelper = new SQLiteHelper(context);
	        // The task owns this handle from construction until onPostExecute closes it; every
	        // query runs on it before then.
	        store = storeHelper.getWritableDatabase();
		}

		@Override
		protected void onPreExecute() {
			progDialog = new ProgressDialog(context);
			progDialog.setMessage(context.getString(R.string.DiaryNewsLoadSplash));
			progDialog.show();
	
		}
	
		@Override
		protected void onPostExecute(Void unused) {

			// All reads finished in doInBackground, so the handle can be closed before the lists
			// are bound.
			store.close();
			storeHelper.close();
			
			// The adapters map "newsdate" and "newstext" onto the two text views of item_news;
			// both tabs use the same row layout.
			if (bTaskSuccessful) {
				
				// fill news
				
				SimpleAdapter newsEntries = new SimpleAdapter(
			    		this.context, fillNews,
			    		R.layout.item_news, 
			    		new String[] { "newsdate", "newstext" }, 
			    		new int[] { R.id.txtNewsDate, R.id.txtNewsText });

			    ListView lvnew = (ListView)findViewById(R.id.listnews);
			    if (lvnew != null) {
			    	lvnew.setAdapter(newsEntries);
			    }
			    
				// fill questions and answers
				
				SimpleAdapter questionsAndAnswers = new SimpleAdapter(
			    		this.context, fillQuestionsAndAnswers,
			    		R.layout.item_news, 
			    		new String[] { "newsdate", "newstext" }, 
			    		new int[] { R.id.txtNewsDate, R.id.txtNewsText });

				ListView lvquestions = (ListView)findViewById(R.id.listquestions);
			    if (lvquestions != null) {
			    	lvquestions.setAdapter(questionsAndAnswers);
			    }			    
			
			}
			
			// The reference is cleared only when the dialog was still showing; if onDestroy
			// already ran, progDialog is null here.
			if (progDialog != null) {
				if (progDialog.isShowing()) {
					progDialog.dismiss();
					progDialog = null;			
				}
			}
            
	        // Only a failed database read reaches this alert; a failed download alone does not.
	        if (!bTaskSuccessful) {
	     	   AlertDialog ad = new AlertDialog.Builder(context).create();
	     	   ad.setCancelable(true);
	     	   ad.setTitle(context.getString(R.string.DiaryNewsEntriesLoadTitle));
	     	   ad.setMessage(context.getString(R.string.CommunicationFailedMessage));
	     	   ad.setButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	               dialog.dismiss();
	            }
	          });
	     	   ad.show();
	        }			
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * Downloads entries and upserts them into the local news table; any exception ends the
		 * download early and is ignored, but entries already saved stay, and doInBackground still
		 * goes on to the database read.
		 */
		protected void NewsEntriesLoadServer() {
			try {
				String providedUrl = context.getString(R.string.UriNewsEntriesLoad);
				// The resource template uses {0} to {3}; each becomes a positional specifier so
				// String.format can fill it, e.g. "{1}" becomes "%2$s" and takes
				// appVersion.VersionBuild.
				providedUrl = providedUrl.replace("{0}", "%1$s");
				providedUrl = providedUrl.replace("{1}", "%2$s");
				providedUrl = providedUrl.replace("{2}", "%3$s");
				providedUrl = providedUrl.replace("{3}", "%4$s");
				
				String sUserIdentity = "";
				// The identity is URL-encoded; if it was never stored, it is encoded from "" and
				// the URL carries an empty value.
				try {
					sUserIdentity = URLEncoder.encode(setting.getString("useridentity", ""), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Debug.LogInfo("NewsEntriesLoadServer", e.getMessage());
				}

				String userUrl = 
						String.format(
								providedUrl, 
								sUserIdentity,
								appVersion.VersionBuild,
								context.getString(R.string.AppLanguage),
								0);

				String newsEntriesXml = wh.getWebResponse(userUrl);

				Document document = wh.getXmlDocument(newsEntriesXml);
				if (document != null) {

					String tagName = "newsentry";

					NodeList nodes = document.getElementsByTagName(tagName);

					// A single NewsTable object serves every entry; each entry's child elements
					// overwrite its fields before SaveWithReplace stores it.
					NewsTable newsTable = new NewsTable(context);
					
					int len = nodes.getLength();
					if (len > 0) {
						for (int i = 0; i < len; i++) { 
							Node node = nodes.item(i);
							NodeList childs = node.getChildNodes();
							for (int j = 0; j < childs.getLength(); j++) {
								Node child = childs.item(j);
								if (child.getNodeName().compareTo("newsid") == 0) newsTable.NewsId = Integer.parseInt(child.getTextContent());
								else if (child.getNodeName().compareTo("newsuuid") == 0) newsTable.NewsUuid = child.getTextContent().replace("'", "´");
								else if (child.getNodeName().compareTo("newsdate") == 0) {  //'yyyy-MM-dd'
									String[] dateParts = child.getTextContent().split("-");
									int nYear = Integer.parseInt(dateParts[0]);
									// Calendar months start at 0, so a month part of 12 becomes
									// 11.
									int nMonth = Integer.parseInt(dateParts[1]) - 1;
									int nDay = Integer.parseInt(dateParts[2]);
									newsTable.NewsDate.set(nYear, nMonth, nDay);
								}
								else if (child.getNodeName().compareTo("newstext") == 0) newsTable.NewsText = child.getTextContent().replace("'", "´");
								else if (child.getNodeName().compareTo("newstypeid") == 0) newsTable.NewsTypeId = Integer.parseInt(child.getTextContent());
							}
							newsTable.SaveWithReplace(store);
						}
					}
				}
			}
			catch (Exception ex) {
			}
		}
		
		/**
		 * Reads the stored entries into the two row lists; every date is shown in the device's
		 * short date format, and any exception leaves bTaskSuccessful false.
		 */
		protected void NewsEntriesLoadDatabase() {

			try {
				
				Calendar calendar = Calendar.getInstance();
				DateFormat dateFormat;

				dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);				

				// load news
				
				fillNews = new ArrayList<HashMap<String,String>>();
										
				// News rows are selected by NewsTypeIdNews, newest first.
				String newsEntriesSql = String.format("select NewsDate, NewsText from %1$s where NewsTypeId=%2$d order by NewsDate desc", NewsTable.TABLE, NewsTable.NewsTypeIdNews);

				Cursor newsEntriesCursor = storeHelper.query(store, newsEntriesSql);
				newsEntriesCursor.moveToFirst();
				while (!newsEntriesCursor.isAfterLast()) {
					
					HashMap<String,String> map = new HashMap<String,String>();
					// NewsDate is cut at the first space and then split on '-', so both
					// "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" values parse.
					String[] dateParts = newsEntriesCursor.getString(0).split(" ")[0].split("-");
					int nYear = Integer.parseInt(dateParts[0]);
					int nMonth = Integer.parseInt(dateParts[1]) - 1;
					int nDay = Integer.parseInt(dateParts[2]);
					calendar.set(nYear, nMonth, nDay);
                    map.put("newsdate", dateFormat.format(calendar.getTime()));					
                    map.put("newstext", newsEntriesCursor.getString(1));
                    fillNews.add(map);
					
					newsEntriesCursor.moveToNext();
				}
				newsEntriesCursor.close();

				// load questions and answers
				
				fillQuestionsAndAnswers = new ArrayList<HashMap<String,String>>();
										
				// NewsUuid is selected as the third column so the answers that belong to each
				// question can be found.
				newsEntriesSql = String.format("select NewsDate, NewsText, NewsUuid from %1$s where NewsTypeId=%2$d order by NewsDate desc", NewsTable.TABLE, NewsTable.NewsTypeIdQuestion);

				newsEntriesCursor = storeHelper.query(store, newsEntriesSql);
				newsEntriesCursor.moveToFirst();
				while (!newsEntriesCursor.isAfterLast()) {
					
					HashMap<String,String> map = new HashMap<String,String>();
					String[] dateParts = newsEntriesCursor.getString(0).split(" ")[0].split("-");
					int nYear = Integer.parseInt(dateParts[0]);
					int nMonth = Integer.parseInt(dateParts[1]) - 1;
					int nDay = Integer.parseInt(dateParts[2]);
					calendar.set(nYear, nMonth, nDay);
                    // Question rows get the DiaryNewsQuestion label in front of the date, and
                    // answer rows below get DiaryNewsAnswer, so both kinds can share one list.
                    map.put("newsdate", getString(R.string.DiaryNewsQuestion) + " " + dateFormat.format(calendar.getTime()));
                    map.put("newstext", newsEntriesCursor.getString(1));
                    fillQuestionsAndAnswers.add(map);

                    // For each question, a nested query fetches the answers with the same
                    // NewsUuid, and they are appended right after the question row.
                    String newsEntriesSqlTwo = String.format("select NewsDate, NewsText from %1$s where NewsTypeId=%2$d and NewsUuid='%3$s' order by NewsDate desc", NewsTable.TABLE, NewsTable.NewsTypeIdAnswer, newsEntriesCursor.getString(2));

    				Cursor newsEntriesCursorTwo = storeHelper.query(store, newsEntriesSqlTwo);
    				newsEntriesCursorTwo.moveToFirst();
    				while (!newsEntriesCursorTwo.isAfterLast()) {
    					
    					HashMap<String,String> mapTwo = new HashMap<String,String>();
    					dateParts = newsEntriesCursorTwo.getString(0).split(" ")[0].split("-");
    					nYear = Integer.parseInt(dateParts[0]);
    					nMonth = Integer.parseInt(dateParts[1]) - 1;
    					nDay = Integer.parseInt(dateParts[2]);
    					calendar.set(nYear, nMonth, nDay);
                        mapTwo.put("newsdate", getString(R.string.DiaryNewsAnswer) + " " + dateFormat.format(calendar.getTime()));
                        mapTwo.put("newstext", newsEntriesCursorTwo.getString(1));
                        fillQuestionsAndAnswers.add(mapTwo);					
    					
    					newsEntriesCursorTwo.moveToNext();
    				}
    				newsEntriesCursorTwo.close();

                    newsEntriesCursor.moveToNext();
				}
				newsEntriesCursor.close();
			
				// Reached only when both queries and all date parsing succeed.
				bTaskSuccessful = true;
			}
			catch (Exception ex) {
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// "online" defaults to 1, so the download runs unless the user has turned it off in
			// settings.
			if (setting.getInt("online", 1) == 1) {
				NewsEntriesLoadServer();
			}

			NewsEntriesLoadDatabase();
			
			return null;
		}
	}

}
