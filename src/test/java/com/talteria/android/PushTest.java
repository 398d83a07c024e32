/*
 * Tests push messaging against the stub server, covering both how devices register and how a
 * reminder push is shown. An FCM token from the messaging service and the older GCM registration
 * task must each end up as the user's device on the server. A reminder sent through FCM or through
 * the GCM receiver and its service posts a notification. Tapping it opens the journal's entries
 * and then a new entry pad, or the lock screen or login when the app is locked or logged out. The
 * reminder tests need loggedInWithASyncedJournal to set mApp and both journal ids first, and
 * notification() checks the channel and PendingIntent flags of every posted notification.
 */
package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.work.Data;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private TalteriaApplication mApp;
    /**
     * mJournal is the server id that reminder pushes carry, and mLocalJournal is the row id that
     * the opened pad must receive.
     */
    private long mJournal;
    private long mLocalJournal;

    /** The devices the server holds for this user, by registration id. */
    static List<String> devices(String email) throws Exception {
        return SyncTest.names(Screens.server().list(email, "device"), "registration_id");
    }

    /** Taps the notification and returns the screen that opens, and each one that it opens in turn. */
    static List<Activity> tap(Notification notification) throws Exception {
        // Sends the tap intent and collects screens until Screens.next() returns null; entries
        // followed by the pad gives a list of two.
        notification.contentIntent.send();
        List<Activity> screens = new ArrayList<>();
        for (Activity screen = Screens.next(); screen != null; screen = Screens.next()) {
            screens.add(screen);
        }
        return screens;
    }

    /**
     * The notification posted under this id, checked as the host (API 35) would show it: on a
     * channel that exists, with a tap intent that says whether it is mutable.
     */
    Notification notification(int id) {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        String channel = notification.getChannelId();
        // A null channel id, or a channel the manager never created, fails with the channel in the
        // message.
        assertTrue("channel " + channel, channel != null && manager.getNotificationChannel(channel) != null);
        // The flags must include FLAG_IMMUTABLE or FLAG_MUTABLE; if their AND with the
        // PendingIntent flags is 0, the check fails.
        assertNotEquals(0, shadowOf(notification.contentIntent).getFlags()
                & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE));
        return notification;
    }

    /** A user whose journal came from the server in a sync, as a reminder names it. */
    void loggedInWithASyncedJournal(String email) throws Exception {
        mApp = Screens.loggedInOnServer(email);
        // The sync brings down the server's journal, and the first row is the one a reminder will
        // name.
        PollingTest.run(SyncWorker.class, Data.EMPTY);
        Cursor journals = TalteriaDbAdapter.getInstance(mApp).fetchAllJournals();
        journals.moveToFirst();
        mJournal = journals.getLong(journals.getColumnIndexOrThrow("remoteId"));
        mLocalJournal = journals.getLong(journals.getColumnIndexOrThrow("_id"));
        journals.close();
    }

    /** The journal's entries, then a new entry's pad in that journal. */
    void opensANewEntry(List<Activity> screens) {
        assertEquals(EntriesActivity.class, screens.get(0).getClass());
        assertEquals(PadActivity.class, screens.get(1).getClass());
        assertEquals(mLocalJournal, screens.get(1).getIntent().getLongExtra("journalId", -1));
        // An entryId of -1, meaning the extra is absent, marks a new entry and not an existing
        // one.
        assertEquals(-1, screens.get(1).getIntent().getLongExtra("entryId", -1));
    }

    @Before
    public void setUp() {
        SyncTest.host();
    }

    @Test
    public void aNewFcmTokenIsRegisteredWithTheServer() throws Exception {
        Screens.loggedInOnServer("push-fcm@example.com");
        SyncTest.online();

        Robolectric.buildService(TalteriaFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");

        // devices() throws checked exceptions, so they are wrapped for the lambda while waitFor
        // polls until the token is listed.
        SyncTest.waitFor(() -> {
            try {
                return devices("push-fcm@example.com").contains("fcm-token-1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theOldGcmRegistrationReachesTheServer() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("push-gcm@example.com");

        new RegisterGcmInBackgroundTask(app).execute();

        // The registration id is empty until the background task stores one, and the server must
        // then hold exactly that one device.
        SyncTest.waitFor(() -> !app.getRegistrationId().isEmpty());
        assertEquals(List.of(app.getRegistrationId()), devices("push-gcm@example.com"));
    }

    @Test
    public void aReminderPushShowsANotificationWhoseTapOpensANewEntryInItsJournal() throws Exception {
        loggedInWithASyncedJournal("push-reminder@example.com");
        RemoteMessage reminder = new RemoteMessage.Builder("talteria@fcm.googleapis.com")
                .setCollapseKey("Talteria Reminder").addData("journal_id", String.valueOf(mJournal))
                .addData("title", "Time to write").build();
        TalteriaFirebaseMessagingService service = Robolectric.buildService(TalteriaFirebaseMessagingService.class).create().get();

        service.onMessageReceived(reminder);
        // The reminder is posted under id 20001, and its title comes from the push data.
        assertEquals("Time to write", shadowOf(notification(20001)).getContentTitle());
        opensANewEntry(tap(notification(20001)));
        // With a passcode set and the app locked, the same push's tap must open the lock screen
        // first.
        mApp.setPasscode("1234");
        mApp.setLocked();
        service.onMessageReceived(reminder);
        assertEquals(AppLockedActivity.class, tap(notification(20001)).get(0).getClass());
        // After logout, the same push's tap must open login.
        mApp.logOutUser();
        service.onMessageReceived(reminder);
        assertEquals(LoginActivity.class, tap(notification(20001)).get(0).getClass());
    }

    @Test
    public void aReminderThroughGcmShowsTheSameNotification() throws Exception {
        loggedInWithASyncedJournal("push-gcm-reminder@example.com");
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("collapse_key", "Talteria Reminder")
                .putExtra("journal_id", String.valueOf(mJournal)).putExtra("title", "Time to write");

        // The receiver starts GcmIntentService, and running that service posts the notification.
        new GcmBroadcastReceiver().onReceive(mApp, message);
        PhotosTest.runStartedService(GcmIntentService.class);

        assertEquals("Time to write", shadowOf(notification(GcmIntentService.NOTIFICATION_ID)).getContentTitle());
        opensANewEntry(tap(notification(GcmIntentService.NOTIFICATION_ID)));
    }
}
