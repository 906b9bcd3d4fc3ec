/*
 * Shows the bitmap for a url in an ImageView, from a synchronized in-memory map when it is there,
 * otherwise by downloading and decoding it on a cached thread pool. A finished download is put
 * into the map and then posted to the activity's UI thread. There it is set only if the view's tag
 * still equals the url, so a view reused for another url never gets the old image.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image from the memory cache, or downloads it off the UI thread and sets it while the
 * view's tag still holds its url.
 */
public class ImageLoader {

	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private ExecutorService executorService = Executors.newCachedThreadPool();

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clearing first stops a reused view from showing its previous image while the download
		// runs.
		imageView.setImageBitmap(null);
		executorService.submit(new Runnable() {
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					final Bitmap downloaded = BitmapFactory.decodeStream(is);
					is.close();
					cache.put(url, downloaded);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(downloaded);
							}
						}
					});
				} catch (Exception e) {
					Debug.LogInfo("ImageLoader", e.getMessage());
				}
			}
		});
	}

	public void clearCache() {
		cache.clear();
	}
}
