/*
 * Handles push messages from the cloud messaging service. For each message it loads the settings
 * and, if sync is on, starts a sync in the open shopping-list screen or marks one as pending. Then
 * the "type" extra picks a branch. Both "sync" and "gotlist" set the server-push flag and save the
 * settings, and when a username is stored they post a notification that opens the shopping-list
 * screen with their own extras. Registration and unregistration pass the id to sender objects that
 * are started at once.
 */
package de.telnedor.besorger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.config.DeleteRegistrationId;
import de.telnedor.config.SendRegistrationId;
import de.telnedor.persistence.SettingsHelper;

public class GCMIntentService extends GCMBaseIntentService
{

	/**
	 * Static counter used only in the console message. It counts handled sync pushes that have a
	 * username, for as long as the process lives.
	 */
	static int runCount = 0;

	@Override
	protected void onError(Context context, String errorId)
	{
		Log.d("GCM", "onError");
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		String type = intent.getStringExtra("type");
		Log.d("GCM", "onMessage " + type);

		// Static reference to the shopping-list screen; null means none is open.
		ShoppingListNewActivity shlac = ShoppingListNewActivity.currentInstance;

		// Loads the settings before setting_bSync, setting_sUsername and setting_showNotify are read below.
		SettingsHelper.getSettings(context);
		if (SettingsHelper.setting_bSync)
		{
			if (shlac != null)
			{

				shlac.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						// Reads currentInstance again when this runs on the UI thread, rather than
						// using shlac.
						ShoppingListNewActivity.currentInstance.starteSync();

					}
				});
			}
			else
			{
				// No list screen open: sync on next start
				SyncHelper.setNeedToSync(context, true);

			}
		}

		if (type.equals("sync"))
		{
			// Set and saved before the username check, so the flag applies even when no
			// notification follows.
			SettingsHelper.pushFromServer = true;
			SettingsHelper.setSettings(context);
			// A non-empty username is needed to notify, and the sync notice also needs showNotify.
			if (SettingsHelper.setting_sUsername.length() > 0)
			{
				System.out.println("got push sync message " + runCount);
				runCount++;
			Log.d("GCM", " Notification and settosync");
			if (SettingsHelper.setting_showNotify)
			{
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("Besorger").setContentText("Einkaufsliste wurde geändert");
				Intent resultIntent = new Intent(this, ShoppingListNewActivity.class);
				// Tapping opens the list screen with "lastActivity" and "syncIt" set. The parent
				// stack is added so Back goes through the screens declared as its parents.
				resultIntent.putExtra("lastActivity", true);
				resultIntent.putExtra("syncIt", true);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addParentStack(ShoppingListNewActivity.class);
				stackBuilder.addNextIntent(resultIntent);
				// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the
				// same request code instead of keeping the old ones.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(8593, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				mBuilder.setAutoCancel(true);
				// A repeat notice with the same id updates the one already shown, and it sounds,
				// vibrates and lights only the first time while that notice is still shown.
				mBuilder.setOnlyAlertOnce(true);
				mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The two types use different ids (8593, 8594), also as the request codes of their intents, so a
				// "list changed" notice and a "list received" notice neither replace each other nor their extras.
				mNotificationManager.notify(8593, mBuilder.build());
			}
			}
		}
		else if (type.equals("gotlist"))
		{
			
			
			SettingsHelper.pushFromServer = true;
			SettingsHelper.setSettings(context);
			Log.d("GCM", " Notification and settosync");
			if (SettingsHelper.setting_sUsername.length() > 0)
			{
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("Besorger").setContentText("Neue Einkaufsliste erhalten");
				Intent resultIntent = new Intent(this, ShoppingListNewActivity.class);
				resultIntent.putExtra("lastActivity", true);
				resultIntent.putExtra("listfromuser", true);
				
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addParentStack(ShoppingListNewActivity.class);
				stackBuilder.addNextIntent(resultIntent);
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(8594, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				mBuilder.setAutoCancel(true);
				mBuilder.setOnlyAlertOnce(true);
				mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(8594, mBuilder.build());
				
				// Records that the received list must be fetched. This is set only in this branch,
				// so only when a username exists.
				SettingsHelper.setNeedToCallList(context, true);
			}
		}

	}

	@Override
	protected void onRegistered(Context context, String regid)
	{
		Log.d("GCM", "onRegistered");
		SendRegistrationId sender = new SendRegistrationId(getApplicationContext(), regid);
		sender.start();
	}

	@Override
	protected void onUnregistered(Context context, String regid)
	{
		Log.d("GCM", "onUnregistered");

		// Uses the username and password as last loaded into SettingsHelper; they are not reloaded
		// here.
		DeleteRegistrationId sender = new DeleteRegistrationId(getApplicationContext(), regid, SettingsHelper.setting_sUsername,
				SettingsHelper.setting_sPassword);
		sender.start();

	}
}
