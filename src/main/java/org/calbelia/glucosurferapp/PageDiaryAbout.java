/*
 * Shows the app's version name, then "trial" when the stored username equals "demonstration"
 * ignoring case and "full" otherwise, followed by fixed credit texts.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Version (full or trial) and credits.
 */
public class PageDiaryAbout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pagediaryabout);

		SharedPreferencesHelper setting = new SharedPreferencesHelper(this);

		// Stays empty when the package is not found, so the line then shows only the label and the
		// edition.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// A missing username reads as "", which gives the full edition.
		String edition = getString(setting.getString("username", "").compareToIgnoreCase("demonstration") == 0 ? R.string.DiaryAboutVersionTrial : R.string.DiaryAboutVersionFull);

		((TextView) findViewById(R.id.pagediaryaboutversion)).setText(getString(R.string.DiaryAboutVersion) + " " + versionName + " " + edition);
		((TextView) findViewById(R.id.pagediaryabouttechnology)).setText(R.string.DiaryAboutCopyrightTechnology_Android);
		((TextView) findViewById(R.id.pagediaryaboutacknowledge)).setText(R.string.DiaryAboutCopyrightAcknowledge_Android);
	}
}
