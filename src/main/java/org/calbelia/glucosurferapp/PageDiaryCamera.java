/*
 * Shows a camera preview on a SurfaceView and saves each captured JPEG as Photos/Last.jpg under
 * the app's files directory, replacing the earlier one. The camera is opened in onResume and
 * released in onPause. The preview starts only once both the camera and the surface holder exist,
 * from whichever of the two arrives last. Done returns RESULT_OK with an empty intent.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview; Capture writes the JPEG to files/Photos/Last.jpg, which PageDiaryAdd shows after
 * Done.
 */
public class PageDiaryCamera extends Activity implements SurfaceHolder.Callback {

	private Camera camera = null;
	private SurfaceHolder holder = null;

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera c) {
			try {
				// mkdirs creates the folder the first time and leaves an existing one in place; a
				// write error is only logged, and Done still returns RESULT_OK.
				File path = new File(getFilesDir(), "Photos");
				path.mkdirs();
				FileOutputStream os = new FileOutputStream(new File(path, "Last.jpg"));
				os.write(data);
				os.close();
			} catch (IOException e) {
				Debug.LogInfo("photo", e.getMessage());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The camera delivers its picture in landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pagediarycamera);

		((SurfaceView) findViewById(R.id.surface)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		StartPreview();
	}

	@Override
	protected void onPause() {
		// Releasing in onPause frees the camera while the page is hidden; onResume opens it again.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	void StartPreview() {
		if (camera != null && holder != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				Debug.LogInfo("preview", e.getMessage());
			}
			camera.startPreview();
		}
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		StartPreview();
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Clearing the holder stops StartPreview from using a destroyed surface on the next
		// onResume.
		holder = null;
	}

	public void ButtonCaptureClick(View view) {
		camera.takePicture(null, null, jpegCallback);
	}

	public void ButtonRetakeClick(View view) {
		camera.startPreview();
	}

	public void ButtonDoneClick(View view) {
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
