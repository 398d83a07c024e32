/*
 * Receives Firebase Cloud Messaging events: new tokens are handed on for registration, and
 * reminder messages become a local notification. A message is acted on only when its collapse key
 * is the reminder key and its data holds a journal id that maps to a local journal row. That row's
 * locked flag, together with the app's login and lock state, decides which screen the notification
 * opens. Each database lookup opens the shared adapter, reads one cursor and closes both again
 * before returning.
 */
package com.talteria.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TalteriaFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "TalteriaFcmService";
    private static final String REMINDER_CHANNEL_ID = "talteria_reminders";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The application instance is passed along with the token so registration can use app-wide
        // state.
        PushRegistrationManager.registerToken(getTalteriaApp(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Any other collapse key, including null, drops the message; calling equals on the literal
        // avoids a null check.
        if (!"Talteria Reminder".equals(remoteMessage.getCollapseKey())) {
            return;
        }

        final String remoteJournalId = remoteMessage.getData().get("journal_id");
        final String title = remoteMessage.getData().get("title");
        if (remoteJournalId == null) {
            return;
        }

        // Zero or below means the id was not numeric or matched no local journal, so nothing is
        // shown.
        final long localJournalId = resolveLocalJournalId(remoteJournalId);
        if (localJournalId <= 0) {
            return;
        }

        // A message without a title falls back to the app name.
        sendReminderNotification(localJournalId, isJournalLocked(localJournalId),
                title == null ? getString(R.string.app_name) : title);
    }

    private TalteriaApplication getTalteriaApp() {
        return (TalteriaApplication) getApplication();
    }

    /**
     * Returns the local row id, or -1 when nothing matches. For example, "42" with no matching
     * journal gives -1, and "abc" or a number beyond int range throws NumberFormatException, which
     * is logged and also gives -1.
     */
    private long resolveLocalJournalId(String remoteJournalId) {
        try {
            final int journalId = Integer.parseInt(remoteJournalId);
            final TalteriaDbAdapter dbAdapter = TalteriaDbAdapter.getInstance(getApplicationContext());
            dbAdapter.open();
            final Cursor cursor = dbAdapter.fetchJournalByRemoteId(journalId);
            long rowId = -1;
            if (cursor.moveToFirst()) {
                // Only the first matching row is read.
                rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();
            dbAdapter.close();
            return rowId;
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid journal id in reminder payload: " + remoteJournalId, e);
            return -1;
        }
    }

    private boolean isJournalLocked(long localJournalId) {
        boolean locked = false;
        final TalteriaDbAdapter dbAdapter = TalteriaDbAdapter.getInstance(getApplicationContext());
        dbAdapter.open();
        final Cursor cursor = dbAdapter.fetchJournal(localJournalId);
        if (cursor.moveToFirst()) {
            // Any positive value counts as locked; a missing journal row leaves the result false.
            locked = cursor.getLong(cursor.getColumnIndexOrThrow("locked")) > 0;
        }
        cursor.close();
        dbAdapter.close();
        return locked;
    }

    private void sendReminderNotification(long localJournalId, boolean locked, String title) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service available the reminder is dropped silently.
        if (notificationManager == null) {
            return;
        }
        // Runs before every post; creating a channel whose id already exists does not add a second
        // channel.
        createReminderChannel(notificationManager);

        final Intent intent = buildReminderIntent(localJournalId, locked);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each reminder
        // replaces the previous extras; FLAG_IMMUTABLE stops others from filling in the intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final Notification notification = new NotificationCompat.Builder(this, REMINDER_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_reminder)
                .setContentTitle(title)
                .setContentText(getString(R.string.reminder_notification_body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .build();

        // The fixed id makes a new reminder replace any earlier one still on screen.
        notificationManager.notify(20001, notification);
    }

    private void createReminderChannel(NotificationManager notificationManager) {
        final NotificationChannel channel = new NotificationChannel(
                REMINDER_CHANNEL_ID,
                getString(R.string.reminder_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(getString(R.string.reminder_channel_description));
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Chooses the target in priority order: login screen when logged out, lock screen when the app
     * is locked, journal list when this journal is locked, otherwise the entries screen opening a
     * new entry.
     */
    private Intent buildReminderIntent(long localJournalId, boolean locked) {
        final TalteriaApplication app = getTalteriaApp();
        if (!app.isLoggedIn()) {
            final Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("openNewEntry", true);
            intent.putExtra("journalId", localJournalId);
            intent.putExtra("toast_message", getString(R.string.reminder_login_prompt));
            return intent;
        }

        if (app.isLocked()) {
            // The entries screen and journal are stored on the application here, because this
            // intent carries only the new-entry flag.
            app.setLastActivity("com.talteria.android.EntriesActivity");
            app.setLastJournalId(localJournalId);
            final Intent intent = new Intent(this, AppLockedActivity.class);
            intent.putExtra("openNewEntry", true);
            return intent;
        }

        // This intent carries no journal id, only a prompt to unlock the journal first.
        if (locked) {
            final Intent intent = new Intent(this, JournalListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("toast_message", getString(R.string.reminder_unlock_journal_prompt));
            return intent;
        }

        final Intent intent = new Intent(this, EntriesActivity.class);
        intent.putExtra("journalId", localJournalId);
        intent.putExtra("openNewEntry", true);
        return intent;
    }
}
