/*
 * Home screen widget that shows a glucose image fetched over HTTPS and opens the diary entry page
 * when tapped. onUpdate hands the work to a background task. For every instance of this widget,
 * that task sizes the request from the screen density, builds a URL with the encoded user
 * identity, downloads the image through FetchImage and FetchStream, and pushes the new views.
 * onPostExecute then ends the broadcast held by goAsync.
 */
package org.calbelia.glucosurferapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class WidgetGlucoseTrend extends AppWidgetProvider {
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// The image is fetched in the background, as the main thread may not use the network.
		// goAsync keeps an update broadcast alive until then; it is null when PageDiaryAdd calls.
		final PendingResult pendingResult = goAsync();
		new AsyncTask<Void, Integer, Void>() {
		@Override
		protected Void doInBackground(Void... unused) {
		// gather all active widget instances
	    ComponentName thisWidget = new ComponentName(context, WidgetGlucoseTrend.class);
	    // All instances are refreshed, not only the ids passed to onUpdate.
	    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    for (int widgetId : allWidgetIds) {
	    	RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetglucosetrend);
	    	
	    	// widget size in dp converted to pixels
	    	int iWindowWidth = (int)(146.0f*(context.getResources().getDisplayMetrics().xdpi/160.0f));
	    	// Dividing dpi by 160 turns dp into pixels: at 320 dpi the 146 by 200 dp area asks for
	    	// 292 by 400 pixels.
	    	int iWindowHeight = (int)(200.0f*(context.getResources().getDisplayMetrics().ydpi/160.0f));
	    	
	    	// A width that rounds to 0 skips the download, though the click action below is still
	    	// attached.
	    	if(iWindowWidth > 0) {
		    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);				
		    	String sUserIdentity;
		    	try {
		    		// URLEncoder form-encodes the stored identity so it cannot break the query
		    		// string; a missing identity sends an empty value.
		    		sUserIdentity = URLEncoder.encode(sharedPreferences.getString("useridentity", ""), "UTF-8"); // e.g. You will have to encode a space as %20 and @ as %40
		    		String url = "https://www.diary-service.example/";
		    		url += "SMOimage.dll?Show";
		    		url += "&identity="+sUserIdentity;
		    		url += "&operation=CalbeliaGlucoseProportionImage";
		    		url += ".dll?GlucoseProportion";
		    		url += "&width="+iWindowWidth;
		    		url += "&height="+iWindowHeight;
		    		url += "&z=365";
		    		url += "&detail=1";
		    		url += "&middle=1";

		    		Drawable image = FetchImage(context, url);
		    		// When the download fails, FetchImage returns null and the view keeps the
		    		// image from the layout.
		    		if(image != null) {
		    			Bitmap bm = ((BitmapDrawable)image).getBitmap();
		    			remoteViews.setImageViewBitmap(R.id.WidgetImage, bm);
		    		}
		    	} catch (UnsupportedEncodingException ex) {
		    		
		    	}
			}
	
	
	    	
	    	Intent intent = new Intent(Intent.ACTION_MAIN,null);
	    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    	ComponentName cn = new ComponentName("org.calbelia.glucosurferapp", "org.calbelia.glucosurferapp.PageDiaryAdd");
	    	intent.setComponent(cn);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // Request code 0 and an equal intent give every instance the same PendingIntent, which
	        // launches PageDiaryAdd in a new task.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0/* no requestCode */, intent, 0/* no flags */);
	        remoteViews.setOnClickPendingIntent(R.id.WidgetImage, pendingIntent);
	        
	    	appWidgetManager.updateAppWidget(widgetId, remoteViews);
	    	}
		return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (pendingResult != null) pendingResult.finish();
		}
		}.execute();
	}

	/**
	 * Reads the URL's content as a stream and decodes it into a Drawable; a malformed URL or an IO
	 * error is swallowed and yields null.
	 */
	private Drawable FetchImage(Context ctx, String url) {
		Drawable image = null;
		try {
			InputStream stream = (InputStream) FetchStream(url);
			image = Drawable.createFromStream(stream, "src");
			stream.close();
		} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
		return image;
	}
	
	public Object FetchStream(String url) throws MalformedURLException, IOException {
		return new URL(url).getContent();
	}
}
