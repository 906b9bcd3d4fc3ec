/*
 * Shows a list of the service's diagram images for the stored diagram and zoom indexes, loaded off
 * the UI thread. Picking a diagram or zoom in a dialog stores its index, relabels both buttons
 * from the stored indexes and starts a new load. DiagramLoadTask first asks the service for the
 * highest position, then builds one url per position from the user identity, build, diagram, days,
 * position and the stored window size. On any failure it shows a communication alert instead of
 * filling the list.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.net.URLEncoder;

import org.w3c.dom.Document;

/**
 * Lists the service's diagram images for the chosen diagram and zoom, one per zoom window back in
 * time, each sized to the window that PageDiaryAdd.OpenAnalyse stored.
 */
public class PageDiaryAnalyse extends Activity {

	// days of each SpinnerZoom position
	static final int[] ZOOMDAYS = { 1, 7, 30, 60, 90, 180, 365, 730 };

	AppVersion appVersion;
	SharedPreferencesHelper setting;

	Button buttondiagram;
	Button buttonzoom;

	/**
	 * Shared by the task and onDestroy: the task creates it before loading and dismisses it
	 * afterwards, and onDestroy dismisses one that is still open.
	 */
	private ProgressDialog progDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pagediaryanalyse);

		appVersion = new AppVersion(this);
		setting = new SharedPreferencesHelper(this);

		buttondiagram = (Button) findViewById(R.id.ButtonDiagram);
		buttonzoom = (Button) findViewById(R.id.ButtonZoom);

		buttondiagram.setBackgroundResource(R.drawable.metrobutton);
		buttonzoom.setBackgroundResource(R.drawable.metrobutton);

		ButtonsRefresh();
		DiagramLoad();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progDialog != null) progDialog.dismiss();
		progDialog = null;
	}

	void ButtonsRefresh() {
		// The stored indexes pick the labels from the string arrays; zoom defaults to index 2.
		buttondiagram.setText(getResources().getStringArray(R.array.SpinnerDiagram)[setting.getInt("analysediagram", 0)]);
		buttonzoom.setText(getResources().getStringArray(R.array.SpinnerZoom)[setting.getInt("analysezoom", 2)]);
	}

	public void ButtonDiagramClick(View view) {
		Choose(R.string.DiaryAnalyseDiagram, R.array.SpinnerDiagram, "analysediagram");
	}

	public void ButtonZoomClick(View view) {
		Choose(R.string.DiaryAnalyseZoom, R.array.SpinnerZoom, "analysezoom");
	}

	// stores the picked position under key, then loads again
	void Choose(int titleId, int itemsId, final String key) {
		new AlertDialog.Builder(this).setTitle(titleId).setItems(itemsId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the picked item's position in the array, the same index that
				// ButtonsRefresh and the task read back.
				setting.sharedPreferences.edit().putInt(key, which).commit();
				ButtonsRefresh();
				DiagramLoad();
			}
		}).show();
	}

	public void DiagramLoad() {
		DiagramLoadTask task = new DiagramLoadTask(PageDiaryAnalyse.this);
		task.execute();
	}

	protected class DiagramLoadTask extends AsyncTask<Void, Integer, Void> {

		private Context context;
		private WebHelper wh;
		boolean bTaskSuccessful;
		String[] urls;
		int width;
		int height;

		public DiagramLoadTask(Context context) {
			this.context = context;
			wh = new WebHelper();
			bTaskSuccessful = false;
		}

		@Override
		protected void onPreExecute() {
			progDialog = new ProgressDialog(context);
			progDialog.setMessage(context.getString(R.string.AppLoading));
			progDialog.show();
		}

		// {0}..{n-1} become %1$s..%n$s for String.format
		String UriFormat(int id, int n) {
			String format = context.getString(id);
			for (int i = 0; i < n; i++) {
				// With n = 2, "a{0}b{1}" becomes "a%1$sb%2$s"; a placeholder numbered n or higher
				// is left as it is.
				format = format.replace("{" + i + "}", "%" + (i + 1) + "$s");
			}
			return format;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			int diagram = setting.getInt("analysediagram", 0);
			// The default zoom index 2 gives 30 days.
			int days = ZOOMDAYS[setting.getInt("analysezoom", 2)];
			width = setting.getInt("windowwidth", 0);
			// The image height is the window height minus the element height; both default to 0.
			height = setting.getInt("windowheight", 0) - setting.getInt("elementheight", 0);
			try {
				String sUserIdentity = URLEncoder.encode(setting.getString("useridentity", ""), "UTF-8");
				String url = String.format(UriFormat(R.string.UriDiagramPositionMax, 4), sUserIdentity, appVersion.VersionBuild, diagram, days);
				Document document = wh.getXmlDocument(wh.getWebResponse(url));
				// A null document (an empty or non-XML response) or any status other than
				// "success" leaves bTaskSuccessful false, which leads to the failure alert.
				if (document != null && wh.getXmlElementString(document, "status").compareToIgnoreCase("success") == 0) {
					int positionmax = Integer.parseInt(wh.getXmlElementString(document, "positionmax"));
					String urlFormat = UriFormat(R.string.UriDiagramLoad, 7);
					// Positions run from 0 to positionmax inclusive, so positionmax 3 gives four
					// urls.
					urls = new String[positionmax + 1];
					for (int position = 0; position <= positionmax; position++) {
						urls[position] = String.format(urlFormat, sUserIdentity, appVersion.VersionBuild, diagram, days, position, width, height);
					}
					bTaskSuccessful = true;
				}
			} catch (Exception e) {
				// Any exception, for example a non-numeric positionmax, is only logged; the alert
				// follows because bTaskSuccessful is still false.
				Debug.LogInfo("DiagramLoad", e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Checks for null because onDestroy may already have dismissed and cleared the dialog.
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
				progDialog = null;
			}
			if (bTaskSuccessful) {
				// A fresh DisplayMetrics carries only the requested width and height to the
				// adapter.
				DisplayMetrics dm = new DisplayMetrics();
				dm.widthPixels = width;
				dm.heightPixels = height;
				((ListView) findViewById(R.id.list)).setAdapter(new ImageLoaderAdapter(PageDiaryAnalyse.this, urls, dm));
			} else {
				AlertDialog ad = new AlertDialog.Builder(context).create();
				ad.setCancelable(true);
				ad.setTitle(context.getString(R.string.CommunicationFailedTitle));
				ad.setMessage(context.getString(R.string.CommunicationFailedMessage));
				ad.setButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ad.show();
			}
		}
	}
}
