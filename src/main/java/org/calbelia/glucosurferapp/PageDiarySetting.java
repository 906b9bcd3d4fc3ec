/*
 * Edits account and display preferences through SharedPreferencesHelper. onCreate fills the fields
 * and spinners from stored values and attaches listeners that write each spinner change straight
 * away. The save button stores name and password and returns a logon result to the caller.
 * LogonForce empties "useridentity", and several actions call it. The online spinner is inverted
 * from the stored flag: position 0 means "online" is 1.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class PageDiarySetting extends Activity {
    
	SharedPreferencesHelper setting;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        super.onCreate(savedInstanceState);

    	setContentView(R.layout.pagediarysetting);
    	
    	setting = new SharedPreferencesHelper(this);

    	Button ButtonSettingSave  = (Button)findViewById(R.id.ButtonSettingSave);
    	Button ButtonSettingMembership  = (Button)findViewById(R.id.ButtonSettingMembership);
    	Button ButtonSettingChange  = (Button)findViewById(R.id.ButtonSettingChange);

    	EditText EditUserName = (EditText)findViewById(R.id.EditUserName);
    	EditText EditUserPassword = (EditText)findViewById(R.id.EditUserPassword);

    	Spinner SpinnerOnline = (Spinner)findViewById(R.id.SpinnerOnline);

    	Spinner SpinnerGlucose = (Spinner)findViewById(R.id.SpinnerGlucose);
    	Spinner SpinnerCarbohydrate = (Spinner)findViewById(R.id.SpinnerCarbohydrate);

    	Spinner SpinnerGender = (Spinner)findViewById(R.id.SpinnerGender);
    	
    	Spinner SpinnerStart = (Spinner)findViewById(R.id.SpinnerStart);

    	EditUserName.setText(setting.getString("username", ""));
    	EditUserPassword.setText(setting.getString("userpassword", ""));

        EditUserName.setBackgroundResource(R.drawable.metroedit);
        EditUserPassword.setBackgroundResource(R.drawable.metroedit);

        ButtonSettingSave.setBackgroundResource(R.drawable.metrobutton);
        ButtonSettingMembership.setBackgroundResource(R.drawable.metrobutton);
        ButtonSettingChange.setBackgroundResource(R.drawable.metrobutton);

        SpinnerOnline.setBackgroundResource(R.drawable.metroedit);

        SpinnerGlucose.setBackgroundResource(R.drawable.metroedit);
        SpinnerCarbohydrate.setBackgroundResource(R.drawable.metroedit);

        SpinnerGender.setBackgroundResource(R.drawable.metroedit);
        
        SpinnerStart.setBackgroundResource(R.drawable.metroedit);

        // Stored online 1 selects position 0, and stored 0 selects position 1.
        SpinnerOnline.setSelection(1 - setting.getInt("online", 1));
        
        SpinnerGlucose.setSelection(setting.getInt("scaleglucoseidoverride", 0));
        SpinnerCarbohydrate.setSelection(setting.getInt("scalecarbohydrateidoverride", 0));
        
        SpinnerGender.setSelection(setting.getInt("genderidoverride", 0));
        
        SpinnerStart.setSelection(setting.getInt("autostart", 0));
        
        // Spinners also report the first selection after layout, so each listener first compares
        // the position with the stored value and returns if they match; without that check,
        // opening the screen would rewrite settings and clear the identity.
        SpinnerOnline.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			if (setting.getInt("online", 1) == (1 - position)) return;
    			SharedPreferences.Editor editor = setting.sharedPreferences.edit();
        		editor.putInt("online", 1 - position);
        		editor.commit();
        		// Only switching to position 0, which means online, clears the identity.
        		if (position == 0) LogonForce();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}});
        
        SpinnerGlucose.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			if (setting.getInt("scaleglucoseidoverride", 0) == position) return;
    			SharedPreferences.Editor editor = setting.sharedPreferences.edit();
        		editor.putInt("scaleglucoseidoverride", position);
        		// Position 0 means no override: the effective scaleglucoseid is restored from
        		// scaleglucoseidoriginal (default 1). Any other position is stored as both
        		// override and id; for example, position 2 writes 2 to each.
        		if (position == 0) editor.putInt("scaleglucoseid", setting.getInt("scaleglucoseidoriginal", 1));
        		else editor.putInt("scaleglucoseid", position);
        		editor.commit();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}});
        
        SpinnerCarbohydrate.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			if (setting.getInt("scalecarbohydrateidoverride", 0) == position) return;
    			SharedPreferences.Editor editor = setting.sharedPreferences.edit();
        		editor.putInt("scalecarbohydrateidoverride", position);
        		// Same override rule as for glucose: position 0 restores the original carbohydrate
        		// scale, and any other position sets it directly.
        		if (position == 0) editor.putInt("scalecarbohydrateid", setting.getInt("scalecarbohydrateidoriginal", 1));
        		else editor.putInt("scalecarbohydrateid", position);
        		editor.commit();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}});
        
        SpinnerGender.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			if (setting.getInt("genderidoverride", 0) == position) return;
    			SharedPreferences.Editor editor = setting.sharedPreferences.edit();
        		editor.putInt("genderidoverride", position);
        		// Same override rule for gender: position 0 restores genderidoriginal, and any
        		// other position becomes genderid.
        		if (position == 0) editor.putInt("genderid", setting.getInt("genderidoriginal", 1));
        		else editor.putInt("genderid", position);
        		editor.commit();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}});
        
        SpinnerStart.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			if (setting.getInt("autostart", 0) == position) return;
    			SharedPreferences.Editor editor = setting.sharedPreferences.edit();
        		// Autostart stores the spinner position itself; there is no original value to
        		// restore.
        		editor.putInt("autostart", position);
        		editor.commit();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}});
    }
    
	public void selfDestruct(View view) {
    }
    
    @Override
	protected void onResume() {
		super.onResume();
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
	
    /**
     * Empties the stored identity; the news download reads it, so its requests send an empty
     * identity until one is stored again.
     */
    public void LogonForce() {
		SharedPreferences.Editor editor = setting.sharedPreferences.edit();
		editor.putString("useridentity", "");
		editor.commit();
    }
	
	public void ButtonSettingSaveClick(View view) {
		
	   	// The text is read from the views again here rather than from onCreate's locals, which
	   	// only exist inside onCreate.
	   	EditText EditUserName = (EditText)findViewById(R.id.EditUserName);
    	EditText EditUserPassword = (EditText)findViewById(R.id.EditUserPassword);

    	Editable EditableUserName = EditUserName.getText();
    	Editable EditableUserPassword = EditUserPassword.getText();
    	
    	SharedPreferences.Editor editor = setting.sharedPreferences.edit();

		editor.putString("username", EditableUserName.toString());
		editor.putString("userpassword", EditableUserPassword.toString());
		editor.commit();
		
		// Runs after the name and password are committed, so the empty identity sits alongside the
		// new details.
		LogonForce();
    			
		Intent resultIntent = new Intent();
		// The extra key is PageDiaryAdd.INTENT_LOGON turned into a string, with value 1, for the
		// caller to read in its result handler.
		resultIntent.putExtra(String.valueOf(PageDiaryAdd.INTENT_LOGON), 1);
		setResult(Activity.RESULT_OK,  resultIntent);
		finish();	
	}
	
	@Override
	public void onBackPressed() {
	   super.onBackPressed();
	}

	public void ButtonSettingChangeClick(View view) {
		// The demonstration account, matched without regard to case, is not allowed to change
		// settings online and gets an alert instead.
		if (setting.getString("username", "").compareToIgnoreCase("demonstration") == 0) {
      	   AlertDialog ad = new AlertDialog.Builder(PageDiarySetting.this).create();
      	   ad.setCancelable(true);
      	   ad.setTitle(getString(R.string.TrialAccountRestrictionTitle));
      	   ad.setMessage(getString(R.string.TrialAccountRestrictionMessage));
      	   ad.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
             }
           });
      	   ad.show();
		}
		else {
		   	String providedUrl = getString(R.string.UriDiarySettingChange);
		   	// Same placeholder conversion as the news download: {0} takes the stored identity, and
		   	// {1} takes a fixed literal.
		   	providedUrl = providedUrl.replace("{0}", "%1$s");
		   	providedUrl = providedUrl.replace("{1}", "%2$s");
	    	String	url = 
	    			String.format(
	    					providedUrl , 
	    					setting.getString("useridentity", ""),
	    					"2012-01-01");
	    
		      Intent i = new Intent(Intent.ACTION_VIEW);
		      i.setData(Uri.parse(url));
		      startActivity(i);
		      
			  // The identity is cleared after the browser is launched, not before, because the URL
			  // above still needs it.
			  LogonForce();
	    }
	}
	
	public void ButtonMembershipClick(View view) {
		
	    String url = "https://www.sugardiary.example/membership";
	    	
	      Intent i = new Intent(Intent.ACTION_VIEW);
	      i.setData(Uri.parse(url));
	      startActivity(i);
	      
		  // As with the settings change, opening the membership page also clears the stored
		  // identity.
		  LogonForce();
	}
}
