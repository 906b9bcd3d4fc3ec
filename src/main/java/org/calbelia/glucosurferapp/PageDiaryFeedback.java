/*
 * Lets the user type feedback and send it to a web service in a background task, which shows a
 * progress dialog while it runs. The task fills a six-slot URL template from a string resource
 * with the user identity, build and text. It then reads the "status" element of the XML reply.
 * Only a "success" status counts as sent; any other outcome shows a communication-failure alert,
 * and a successful send shows nothing. The progress dialog field is shared by the task and
 * onDestroy, and whichever runs first releases it.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.w3c.dom.Document;

public class PageDiaryFeedback extends Activity {

	/**
	 * Supplies VersionBuild, which goes into the URL twice.
	 */
	AppVersion appVersion;
	
	Button buttonrefresh;
	Button buttonsend;
	EditText editfeedback;  
	
	private ProgressDialog progDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pagediaryfeedback);
		
		appVersion = new AppVersion(this);
		 
		buttonrefresh = (Button) findViewById(R.id.ButtonRefresh);
		buttonsend = (Button) findViewById(R.id.ButtonSend);
		editfeedback = (EditText) findViewById(R.id.EditFeedback);
		
		buttonrefresh.setBackgroundResource(R.drawable.metrobutton);
		buttonsend.setBackgroundResource(R.drawable.metrobutton);
		editfeedback.setBackgroundResource(R.drawable.metroedit);
	}
	
	public void selfDestruct(View view)
	{
	}
	
	@Override 
	protected void onResume()
	{
		super.onResume();	
	}	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the dialog of a send still running; onPostExecute then skips dismissing it.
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
			
	public void ButtonRefreshClick(View view)
	{
		// Only empties the text field; nothing is sent.
		editfeedback.setText("");
	}
	
	public void ButtonSendClick(View view)
	{
		// A new task per click, since an AsyncTask instance runs only once.
		FeedbackSaveTask task = new FeedbackSaveTask(this);
		task.execute();
	}
	
    protected class FeedbackSaveTask extends AsyncTask<Void, Integer, Void> {

        private Context context;
        private WebHelper wh;
        
        /**
         * Stays false unless the reply's status equals "success", ignoring case.
         */
        boolean bTaskSuccessful;        
        
        public FeedbackSaveTask(Context context) {        
	        this.context = context;
	        wh = new WebHelper();
	        bTaskSuccessful = false;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {	           
	    }	
        
	    @Override
	    protected void onPreExecute() {
	    	// Kept in the activity field so onDestroy can release it.
	    	progDialog = new ProgressDialog(this.context);
	    	progDialog.setMessage(context.getString(R.string.DiaryFeedbackSaveSplash));
	    	progDialog.show();
	    }

	    @Override	    
        protected Void doInBackground(Void... unused){
		   
    	  	// Read in the background; an unset "useridentity" is sent as an empty value.
    	  	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this.context);
        	
			// Maps placeholders {0} to {5} onto positional specifiers %1$s to %6$s for
			// String.format.
			final String sUriFormat = this.context.getString(R.string.UriFeedbackSave).replace("{0}", "%1$s").replace("{1}", "%2$s").replace("{2}", "%3$s").replace("{3}", "%4$s").replace("{4}", "%5$s").replace("{5}", "%6$s");

			
			try 
			{											
				// Order: user identity (empty if unset), build, feedback text, "Android" plus
				// build, a UUID made fresh for every send, and the question type. The user values and
				// the UUID are URL-encoded.
				final String sUrl = String.format(sUriFormat, URLEncoder.encode(setting.getString("useridentity", ""), "UTF-8"), appVersion.VersionBuild, URLEncoder.encode(editfeedback.getText().toString(), "UTF-8"), "Android" + appVersion.VersionBuild, URLEncoder.encode(UUID.randomUUID().toString(), "UTF-8"), String.valueOf(NewsTable.NewsTypeIdQuestion));
		        // The URL and the raw reply are both logged under the tag "Feedback".
		        Debug.LogInfo("Feedback", sUrl);  
		        String sWebResponse = this.wh.getWebResponse(sUrl);
		        Debug.LogInfo("Feedback", sWebResponse);
		        
				Document doc = this.wh.getXmlDocument(sWebResponse);
				if (doc != null) {
					String sElementName = "status";
					String sElementContent = this.wh.getXmlElementString(doc, sElementName);
					// An empty status leaves the flag false, and any other text, such as "error",
					// sets it to false.
					if (sElementContent.length() > 0) {
						this.bTaskSuccessful = sElementContent.compareToIgnoreCase("success") == 0; 						
					}
				}				
			}				
			catch(final UnsupportedEncodingException e) {
				
			}
			catch (final Exception e) {
				
			}
			
			return null;
        }

        @Override
        protected void onPostExecute(Void unused){
        	
	    	// Null here when onDestroy already released the dialog.
	    	if (progDialog != null && progDialog.isShowing()) {
	    		progDialog.dismiss();
	    		progDialog = null;
	    	}	    	
            // On success no message appears and the text stays in the field, so pressing send
            // again sends it again with a new UUID.
            if (!bTaskSuccessful) {
            	AlertDialog ad = new AlertDialog.Builder(this.context).create();
				ad.setCancelable(true);
				ad.setTitle(context.getString(R.string.DiaryFeedbackSaveTitle));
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
    }
	
	
}
