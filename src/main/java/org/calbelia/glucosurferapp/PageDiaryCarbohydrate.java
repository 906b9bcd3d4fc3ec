/*
 * Lets the user find a carbohydrate amount in one of two ways and hands it back to the activity
 * that started this one. On the search tab, SearchTask builds a query URL from a string resource
 * and sends it in the background. It then collects plain text from the response's input, result
 * and nutrition pods and shows them; the result text is kept for selection. On the serving tab, a
 * per-100 value and a serving size are multiplied locally. Either select button passes its stored
 * text to CarbohydrateResult, which takes out the first number and returns it. The progress dialog
 * field is shared by the task and onDestroy, and whichever runs first releases it.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageDiaryCarbohydrate extends Activity {
	
	EditText editsearch;
	EditText editsearchinterpretation;
	EditText editsearchresult;	
	EditText editsearchnutrient;
	Spinner spinnersearchengine;
	Spinner spinnersubject;
	Button buttonsearch;
	Button buttonsearchselect;
	
	EditText editservingnorm;
	EditText editservingsize;
	EditText editservingtotal;
	Button buttonserving;
	Button buttonservingselect;
	
    /**
     * Raw result text of the last successful search; only SearchTask.onPostExecute sets it, and it
     * stays empty until then.
     */
    String sCarbohydrateSearch;
    /**
     * Formatted total of the last serving calculation, or empty when the inputs were missing or
     * the norm was above 100.
     */
    String sCarbohydrateServing;
    /**
     * At most one decimal and no trailing zero: 90.0 gives "90", 7.5 gives "7.5", 3.14 gives
     * "3.1".
     */
    DecimalFormat dfDecimalOne;
    
	/**
	 * Written by SearchTask.onPreExecute and cleared by onPostExecute or onDestroy, whichever
	 * comes first.
	 */
	private ProgressDialog progDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Locks the screen to portrait before the layout is inflated.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pagediarycarbohydrate);
		
		TabHost tabs = (TabHost)findViewById(R.id.tabhost);
		// A TabHost found with findViewById must be set up before tabs can be added.
		tabs.setup();
		         
		TabSpec tabsearch = tabs.newTabSpec("tabseach");
		tabsearch.setContent(R.id.tabsearch);
		tabsearch.setIndicator(getText(R.string.DiaryCarbohydrateSearchTitle));
		tabs.addTab(tabsearch);
		
		TabSpec tabserving = tabs.newTabSpec("tabserving");
		tabserving.setContent(R.id.tabserving);
		tabserving.setIndicator(getText(R.string.DiaryCarbohydrateServingTitle));
		tabs.addTab(tabserving);
		
		// Index 0 is the search tab, the first one added.
		tabs.setCurrentTab(0);
		
		// search by request
		
		editsearch = (EditText) findViewById(R.id.EditSearch);
		editsearchinterpretation = (EditText) findViewById(R.id.EditSearchInterpretation);
		editsearchresult = (EditText) findViewById(R.id.EditSearchResult);
		editsearchnutrient = (EditText) findViewById(R.id.EditSearchNutrient);
		spinnersearchengine = (Spinner) findViewById(R.id.SpinnerSearchEngine);
		spinnersubject = (Spinner) findViewById(R.id.SpinnerSearchSubject);
		buttonsearch = (Button) findViewById(R.id.ButtonSearch);  
		buttonsearchselect = (Button) findViewById(R.id.ButtonSearchSelect);
		
		// serving by volume
		
		editservingnorm = (EditText) findViewById(R.id.EditServingNorm);
		editservingsize = (EditText) findViewById(R.id.EditServingSize);
		editservingtotal = (EditText) findViewById(R.id.EditServingTotal);
		buttonserving = (Button) findViewById(R.id.ButtonServing);  
		buttonservingselect = (Button) findViewById(R.id.ButtonServingSelect);
		
		// Both start empty, so pressing a select button before any search or calculation returns
		// RESULT_OK with no "carbohydrate" extra.
		sCarbohydrateSearch = "";
		sCarbohydrateServing = "";
		dfDecimalOne = new DecimalFormat("0.#");
		
		// Fields the user types into get metroedit; fields that only show results get
		// metroeditpassive.
		editsearch.setBackgroundResource(R.drawable.metroedit);
		editsearchinterpretation.setBackgroundResource(R.drawable.metroeditpassive);
		editsearchresult.setBackgroundResource(R.drawable.metroeditpassive);
		editsearchnutrient.setBackgroundResource(R.drawable.metroeditpassive);
		spinnersearchengine.setBackgroundResource(R.drawable.metrobutton);
		spinnersubject.setBackgroundResource(R.drawable.metrobutton);
		buttonsearch.setBackgroundResource(R.drawable.metrobutton);
		buttonsearchselect.setBackgroundResource(R.drawable.metrobutton);
		
		editservingnorm.setBackgroundResource(R.drawable.metroedit);
		editservingsize.setBackgroundResource(R.drawable.metroedit);
		editservingtotal.setBackgroundResource(R.drawable.metroeditpassive);
		buttonserving.setBackgroundResource(R.drawable.metrobutton);
		buttonservingselect.setBackgroundResource(R.drawable.metrobutton);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A search still running when the activity goes keeps its dialog until here; onPostExecute
		// then finds null and skips the dismiss.
		if (this.progDialog != null) this.progDialog.dismiss();
		this.progDialog = null;
	}
	
	public void ButtonSearchClick(View view)
	{
		// A new task is made per click because an AsyncTask instance can be executed only once.
		SearchTask task = new SearchTask(this);
		task.execute();
	}	
	
	/**
	 * Returns the value to the calling activity and closes this one. A comma becomes a dot and
	 * the first number is taken, e.g. "12,5 g (2 x 6 g)" becomes "12.5". If there is no number,
	 * RESULT_OK is still sent, but without the "carbohydrate" extra.
	 */
	public void CarbohydrateResult(String sCarbohydrate)
	{
		// Optional digits, an optional dot, then at least one digit; ".5" matches as ".5", "12."
		// yields "12", and a minus sign is dropped, so "-3" gives 3.
		String sPattern = "[0-9]*\\.?[0-9]+";
		Matcher matcher = Pattern.compile(sPattern).matcher(sCarbohydrate.replace(",", "."));
		String sCarbohydrateInternal = matcher.find() ? matcher.group() : "";
		Intent intentResult = new Intent();
		if (sCarbohydrateInternal.length() > 0) {
			intentResult.putExtra("carbohydrate", Float.parseFloat(sCarbohydrateInternal));
		}
		setResult(RESULT_OK, intentResult);
		finish();		
	}
	
	public void ButtonSearchSelectClick(View view)
	{		
		// Passes the whole result text; the number is picked out by CarbohydrateResult.
		CarbohydrateResult(sCarbohydrateSearch);
	}	
	
	public void ButtonServingClick(View view)
	{
		// Both values are read as plain float text, and the norm is taken to be grams of
		// carbohydrate per 100 units of the food.
		String sServingNorm = editservingnorm.getEditableText().toString();
		String sServingSize = editservingsize.getEditableText().toString();
		// Cleared first, so a run with missing inputs or a norm over 100 also blanks the shown
		// total and the value select would return.
		sCarbohydrateServing = "";
		if (sServingNorm.length() > 0 && sServingSize.length() > 0) {
			float fCarbohydrateNorm = Float.parseFloat(sServingNorm);
			// Above 100 per 100 is impossible for a share, so no total is produced.
			if (fCarbohydrateNorm <= 100.0f) {
				// E.g. norm 60 and size 150: 60 / 100 * 150 = 90, shown as "90".
				float fCarbohydrateTotal = fCarbohydrateNorm / 100.0f * Float.parseFloat(sServingSize);
				sCarbohydrateServing = dfDecimalOne.format(fCarbohydrateTotal);				
			}
		}
		editservingtotal.setText(sCarbohydrateServing);
	}	
	
	public void ButtonServingSelectClick(View view)
	{		
		CarbohydrateResult(sCarbohydrateServing);
	}	
	
    /**
     * Gathers texts into its own fields off the UI thread; only onPostExecute copies them to the
     * views and to sCarbohydrateSearch.
     */
    protected class SearchTask extends AsyncTask<Void, Integer, Void> {

        private Context context;
        private WebHelper wh;
        
        /**
         * False until at least one pod element has been walked; onPostExecute shows an alert while
         * it stays false.
         */
        private boolean bTaskSuccessful;
        private String sSearchInterpretation;
        private String sSearchResult;
        private String sSearchNutrient;
        
        public SearchTask(Context context) {        
	        this.context = context;
	        wh = new WebHelper();
	        bTaskSuccessful = false;
	        sSearchInterpretation = "";
	        sSearchResult = "";
	        sSearchNutrient = "";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {	           
	    }	
        
	    @Override
	    protected void onPreExecute() {
	    	// Kept in the activity field so onDestroy can release it.
	    	progDialog = new ProgressDialog(this.context);
	    	// Shown until onPostExecute or onDestroy dismisses it.
	    	progDialog.setMessage(context.getString(R.string.DiaryCarbohydrateSearchSplash));
	    	progDialog.show();
	    }

	    @Override	    
        protected Void doInBackground(Void... unused){
	    	
			// Turns the {0} and {1} placeholders into positional specifiers so String.format can
			// fill them: {0} gets the encoded query and {1} the second argument.
			final String sUriFormat = context.getString(R.string.UriEngineSearchWolfram).replace("{0}", "%1$s").replace("{1}", "%2$s");
			
			try 
			{
				String sCarbohydrateCount;
				// Subject position 0 asks for carbohydrates, so "apple" is sent as "carbohydrates
				// in apple"; any other position sends the text as typed.
				if (spinnersubject.getSelectedItemPosition() == 0) {
					sCarbohydrateCount = "carbohydrates in ";
				} else {
					sCarbohydrateCount = "";
				}
				
				// URLEncoder encodes in form style, so spaces become "+".
				final String sUrl = String.format(sUriFormat, URLEncoder.encode(sCarbohydrateCount + editsearch.getEditableText().toString(), "UTF-8"), "YOUR_WOLFRAM_APP_ID");
		        		
		        String sWebResponse = this.wh.getWebResponse(sUrl);
				Document doc = this.wh.getXmlDocument(sWebResponse);
				
				// No parsed document means no pod is walked, so the flag stays false and the
				// failure alert follows.
				if (doc == null) {
					return null;
				}
								
				// For each pod the "id" attribute is matched by name ignoring case and by
				// lowercased value; only "input", "result" and
				// "nutritionlabelsingle:expandedfooddata" are used, and other pods are passed
				// over.
				String sNodeElement = "pod";
		        NodeList nodesElement = doc.getElementsByTagName(sNodeElement);		        
				int lenElement = nodesElement.getLength();
		    	for (int posElement = 0; posElement < lenElement; posElement++) 
		    	{
		            Node nodeElement = nodesElement.item(posElement);    
		            
		            NamedNodeMap namedMapElement = nodeElement.getAttributes();
		            int lenAttribute = namedMapElement.getLength();
		            for (int posAttribute = 0; posAttribute < lenAttribute; posAttribute++)
		            {
		                Node nodeAttribute = namedMapElement.item(posAttribute);    
		                String sNodeAttribute = nodeAttribute.getNodeName();
		                if (sNodeAttribute.compareToIgnoreCase("id") == 0)
		                {           
		                    String sAttributeValue = nodeAttribute.getNodeValue().toLowerCase();
		                    if (sAttributeValue.compareTo("input") == 0)
		                    {		                    	
		                        // Looks two levels down (pod, child, plaintext) and appends every
		                        // plaintext found with no separator, so several subpods run
		                        // together.
		                        NodeList nodesPlainText = nodeElement.getChildNodes();		                    
		                        int lenPlainText = nodesPlainText.getLength();
		        		    	for (int posPlainText = 0; posPlainText < lenPlainText; posPlainText++)
			        		    {
		        		            Node nodePlainText = nodesPlainText.item(posPlainText);
		        		            NodeList nodesSubText = nodePlainText.getChildNodes();	
		        		            int lenSubText = nodesSubText.getLength();
		        		            for (int posSubText = 0; posSubText < lenSubText; posSubText++)
		        		            {
		        		                Node nodeSubText = nodesSubText.item(posSubText);		        		                
		        		                if (nodeSubText.getNodeName().compareTo("plaintext") == 0)
		        		                {
		        		                	this.sSearchInterpretation += nodeSubText.getTextContent();                		                	
		        		                }
		        		            }
			        		    }
		                        // Skips the pod's remaining attributes once its input text has
		                        // been taken.
		                        continue;
		                    }
		                    else if (sAttributeValue.compareTo("result") == 0)
		                    {	                    
		                    	NodeList nodesPlainText = nodeElement.getChildNodes();		                    
		                        int lenPlainText = nodesPlainText.getLength();
		        		    	for (int posPlainText = 0; posPlainText < lenPlainText; posPlainText++)
			        		    {
		        		            Node nodePlainText = nodesPlainText.item(posPlainText);		        		            
		        		            NodeList nodesSubText = nodePlainText.getChildNodes();	
		        		            int lenSubText = nodesSubText.getLength();
		        		            for (int posSubText = 0; posSubText < lenSubText; posSubText++)
		        		            {
		        		                Node nodeSubText = nodesSubText.item(posSubText);		        		                
		        		                if (nodeSubText.getNodeName().compareTo("plaintext") == 0)
		        		                {
		        		                	this.sSearchResult += nodeSubText.getTextContent();                		                	
		        		                }
		        		            }
			        		    }
		                    }
		                    else if (sAttributeValue.compareTo("nutritionlabelsingle:expandedfooddata") == 0)
		                    {
		                    	NodeList nodesPlainText = nodeElement.getChildNodes();		                    
		                        int lenPlainText = nodesPlainText.getLength();
		        		    	for (int posPlainText = 0; posPlainText < lenPlainText; posPlainText++)
			        		    {
		        		            Node nodePlainText = nodesPlainText.item(posPlainText);	
		        		            NodeList nodesSubText = nodePlainText.getChildNodes();	
		        		            int lenSubText = nodesSubText.getLength();
		        		            for (int posSubText = 0; posSubText < lenSubText; posSubText++)
		        		            {
		        		                Node nodeSubText = nodesSubText.item(posSubText);		        		                
		        		                if (nodeSubText.getNodeName().compareTo("plaintext") == 0)
		        		                {
		        		                	this.sSearchNutrient += nodeSubText.getTextContent();                		                	
		        		                }
		        		            }
			        		    }	
		        		    } 
		                }
		            }
		            // Set for every pod whatever its id, so a response with any pod counts as
		            // success even if no result pod was present.
		            this.bTaskSuccessful = true;
		    	}
		    	
			}				
			catch(final UnsupportedEncodingException e) {
				
			}
			catch (final Exception e) {
				
			}
			
			// An exception ends the walk early; texts gathered so far and the flag's current value
			// are kept.
			return null;
        }

        @Override
        protected void onPostExecute(Void unused){
        	// On success the three texts are shown and the result text is stored; a later select
        	// turns it into a number.
        	if (bTaskSuccessful) {
            	editsearchinterpretation.setText(this.sSearchInterpretation);
            	editsearchresult.setText(this.sSearchResult);
            	editsearchnutrient.setText(this.sSearchNutrient);
            	sCarbohydrateSearch = this.sSearchResult;
            }   
	    	// Null when onDestroy ran first.
	    	if (progDialog != null && progDialog.isShowing()) {
	    		progDialog.dismiss();
	    		progDialog = null;
	    	}	    	
            // The failure alert appears after the progress dialog is gone.
            if (!bTaskSuccessful) {
            	AlertDialog ad = new AlertDialog.Builder(this.context).create();
				ad.setCancelable(true);
				ad.setTitle(context.getString(R.string.DiaryCarbohydrateSearchQueryTitle));
				ad.setMessage(context.getString(R.string.CommunicationFailedMessage));
				// Its only button just closes the alert; the search fields keep their previous
				// contents.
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
