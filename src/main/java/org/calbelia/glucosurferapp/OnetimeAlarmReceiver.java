package org.calbelia.glucosurferapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Posts a notification when an alarm fires. The title and text come from the "title" and
 * "subtitle" extras, and tapping it opens PageDiaryAdd.
 */
public class OnetimeAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
        //This method is called when the BroadcastReceiver is receiving an Intent broadcast.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
		// The intent must carry extras; getExtras() returns null otherwise, and this line throws.
		Notification notification = new Notification(R.drawable.iconapp, intent.getExtras().getString("title"), System.currentTimeMillis());
        
		Intent targetIntent = new Intent(context, PageDiaryAdd.class);

        //Here we specify the context, and the Intent to be launched.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, targetIntent, 0);

        // Here we set the Title of the message, and the text for the message.
		notification.setLatestEventInfo(context, intent.getExtras().getString("title"), intent.getExtras().getString("subtitle"), contentIntent);

		// AUTO_CANCEL removes the notification when it is tapped. INSISTENT repeats the sound
		// until the notification is cancelled or opened.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_ONGOING_EVENT;
		// The android.resource URI must name the app's own package to resolve the raw sound.
		notification.sound = Uri.parse("android.resource://org.calbelia.glucosurferapp/" + R.raw.sweetalertsound5);

        //Fire the notification
		notificationManager.notify(199, notification);
    }
}
