/*
 * Helps tests run the app's pages: launch sends AsyncTask work into a paused executor, so tasks
 * run only when settle drains them together with the main looper. logOn stores credentials and
 * opens the entry page. started checks the next activity a page started. describe dumps a page's
 * visible text, menu titles and showing alert as text, and png draws the page into an image file.
 */
package org.calbelia.glucosurferapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app's pages in Robolectric the way a user meets them: a page starts, its background
 * tasks run to their end, and what the screen shows can be read or drawn.
 */
final class Screen
{
	/**
	 * Replaced on every launch and used by every AsyncTask until the next one, including
	 * activities built directly with Robolectric. settle needs launch to have run first; otherwise
	 * tasks is null and throws.
	 */
	static PausedExecutorService tasks;

	static <T extends Activity> T launch(Class<T> page, Intent intent)
	{
		// A new executor per launch: tasks still queued in the previous one are never run.
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		T activity = Robolectric.buildActivity(page, intent).setup().get();
		settle();
		return activity;
	}

	/** Stores the credentials as the settings page does and opens the entry page, which logs on. */
	static PageDiaryAdd logOn(String user, String password)
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("username", user).putString("userpassword", password).remove("useridentity").commit();
		return launch(PageDiaryAdd.class, new Intent());
	}

	/** The intent with which from started page. */
	static Intent started(Activity from, Class<?> page)
	{
		// getNextStartedActivity consumes the intent and returns null when none was started, which
		// makes the next line throw.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(page.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Runs queued background tasks and the main looper until both are idle. */
	static void settle()
	{
		// runAll returns how many tasks it ran. Finishing a task can post to the main looper,
		// which can queue more tasks, so the loop repeats until a round runs none. The last idle
		// delivers what the final round posted.
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (tasks.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String describe(Activity activity)
	{
		StringBuilder out = new StringBuilder("== " + activity.getTitle() + " ==\n");
		walk(activity.getWindow().getDecorView(), out);
		// A fresh PopupMenu's menu is filled by the activity's own onCreateOptionsMenu, so the
		// dump lists the menu the page would show.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			out.append("menu: ").append(menu.getItem(i).getTitle()).append('\n');
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing())
			out.append("dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append(" - ")
				.append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
		return out.toString();
	}

	private static void walk(View view, StringBuilder out)
	{
		// A view that is not visible hides its whole subtree from the dump.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			// Views without an id are labelled "text".
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "text";
			out.append(name).append(": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				walk(((ViewGroup) view).getChildAt(i), out);
	}

	static void png(Activity activity, File file) throws IOException
	{
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
