package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): opens the manifest's launcher page in Robolectric, lets its start-up tasks
 * finish, prints what the screen shows and draws the window into target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h900dp")
public class Start
{
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// as the settings page stores them: -Dusername=.. -Dpassword=.. log on to another account
		if (System.getProperty("username") != null)
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", System.getProperty("username"))
				.putString("userpassword", System.getProperty("password", "")).commit();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity page = Screen.launch((Class<Activity>) Class.forName(launcher.activityInfo.name), main);
		System.out.println(Screen.describe(page));
		File picture = new File("target/start.png");
		Screen.png(page, picture);
		System.out.println("picture: " + picture.getAbsolutePath());
	}
}
