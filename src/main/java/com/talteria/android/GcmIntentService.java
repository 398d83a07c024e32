/*
 * Turns GCM intents handed over by GcmBroadcastReceiver into reminders. Send-error and deleted
 * messages are ignored. A regular message with collapse key "Talteria Reminder" has its journal_id
 * extra mapped to a local journal row, and then a notification is posted. The notification opens
 * the login screen when the user is logged out, the lock screen when the app is locked, or
 * EntriesActivity otherwise, each time with openNewEntry set. When handling finishes normally, the
 * wake lock taken by the receiver is released.
 */
package com.talteria.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM messages and turns "Talteria Reminder" messages into a notification that opens a new
 * entry in the matching local journal.
 */
public class GcmIntentService extends IntentService {
	/**
	 * A fixed id means each new reminder replaces one still shown.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// With empty extras nothing is posted, but the wake lock is still released below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; only regular messages
			 * are handled.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// Ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// Ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// If it's a regular GCM message, do some work.
				Log.i(TAG, "Received: " + extras.toString());

				// Post notification of received message.
				String collapseKey = extras.getString("collapse_key");

				if (collapseKey != null) {
					if (collapseKey.equals("Talteria Reminder")) {
						// journal_id arrives as a string; when it is missing or not numeric,
						// Integer.valueOf throws NumberFormatException out of this method.
						int remoteJournalId = Integer.valueOf(extras
								.getString("journal_id"));
						// -1 marks "no local journal"; it stays -1 when no row matches, and then
						// no notification is posted.
						long localJournalId = -1;
						boolean journalLocked = false;
						String notifTitle = extras.getString("title");

						TalteriaDbAdapter dbHelper = TalteriaDbAdapter
								.getInstance(this.getApplicationContext());
						dbHelper.open();

						Cursor cJournal = dbHelper
								.fetchJournalByRemoteId(remoteJournalId);
						if (cJournal.moveToFirst()) {
							localJournalId = cJournal.getLong(cJournal
									.getColumnIndexOrThrow("_id"));
							// Any positive value in the locked column counts as locked.
							if (cJournal
									.getLong(cJournal
											.getColumnIndexOrThrow("locked")) > 0) {
								journalLocked = true;
							} else {
								journalLocked = false;
							}
						}
						// The cursor and database are closed before the notification is built,
						// since only the id and the lock flag are needed from them.
						cJournal.close();
						dbHelper.close();

						if (localJournalId > 0) {
							sendReminderNotification(localJournalId,
									journalLocked, notifTitle);
						}
					}
				}
			}
		}
		// Release the wake lock provided by the receiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendReminderNotification(long localJournalId,
			boolean journalLocked, String notifTitle) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent i;
		// Being logged out is checked before the app lock, so a logged-out user always goes to
		// login first.
		if (!((TalteriaApplication) getApplication()).isLoggedIn()) {
			i = new Intent(this, LoginActivity.class);
			// CLEAR_TOP reuses an existing LoginActivity in the task and finishes the activities
			// above it.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("openNewEntry", true);
			i.putExtra("journalId", localJournalId);
			i.putExtra("toast_message", "Please log in to your account first.");
		}

		else if (((TalteriaApplication) getApplication()).isLocked()) {
			((TalteriaApplication) getApplication())
					.setLastActivity("com.talteria.android.EntriesActivity");
			((TalteriaApplication) getApplication())
					.setLastJournalId(localJournalId);

			i = new Intent(GcmIntentService.this,
					AppLockedActivity.class);
			i.putExtra("openNewEntry", true);
		}

		else {
			i = new Intent(GcmIntentService.this,
					EntriesActivity.class);
			i.putExtra("journalId", localJournalId);
			i.putExtra("openNewEntry", true);
		}
		// With request code 0 and FLAG_UPDATE_CURRENT, every reminder shares one PendingIntent
		// whose extras are replaced by the latest one. Android 12 and later require FLAG_IMMUTABLE
		// or FLAG_MUTABLE.
		PendingIntent contentIntent = PendingIntent.getActivity(
				GcmIntentService.this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The reminders' channel, as the FCM service posts them.
		NotificationChannel channel = new NotificationChannel("talteria_reminders",
				getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(getString(R.string.reminder_channel_description));
		mNotificationManager.createNotificationChannel(channel);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				GcmIntentService.this, "talteria_reminders")
				.setSmallIcon(R.drawable.ic_stat_reminder)
				.setContentTitle(notifTitle)
				.setContentText("Touch to start writing in your Talteria journal");
		mBuilder.setContentIntent(contentIntent);

		Notification notification = mBuilder.build();
		// This assignment replaces the flags set by the builder. The bits are distinct, so + gives
		// the same result as |. Auto-cancel removes the notification when it is tapped, and
		// insistent repeats the sound until the user responds.
		notification.flags = Notification.FLAG_AUTO_CANCEL
				+ Notification.FLAG_INSISTENT
				+ Notification.FLAG_SHOW_LIGHTS;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
}
