/*
 * Opens the diary entry page when the user unlocks the device, but only if the "autostart"
 * preference holds the int 1; other broadcasts and settings do nothing.
 */
package org.calbelia.glucosurferapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UnlockReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction()==null)return;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int autostart = sharedPreferences.getInt("autostart", 0);

		if(autostart == 1) {
            if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Intent activityIntent = new Intent(context, PageDiaryAdd.class);
                // A receiver has no task of its own, so starting an activity from its context
                // needs FLAG_ACTIVITY_NEW_TASK.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
		}
	}
}
