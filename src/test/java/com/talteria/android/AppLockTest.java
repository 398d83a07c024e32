/*
 * Checks that a logged-in app with a passcode locks itself when the timeout alarm fires after a
 * screen is paused. It also checks that entering the passcode restarts that same screen with its
 * original extras. The test fires the alarm by hand by sending the next PendingIntent scheduled
 * with AlarmManager and idling the main looper. It then checks the app's lock flag and the
 * journal's locked column before resuming the screen.
 */
package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    @Test
    public void theTimeoutAfterLeavingAScreenLocksTheAppAndThePasscodeReturnsToThatScreen() throws Exception {
        TalteriaApplication app = Screens.loggedIn();
        app.setPasscode("1234");
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        long journalId = db.createJournal("Diary");
        long entryId = db.createEntry("Monday", "text", 0, journalId);
        // Locking and then unlocking leaves a journal that has a password but is open, so the
        // later check that locked is 1 shows the timeout relocked it.
        db.lockJournal(journalId, "secret", "hint", false, false, true);
        db.unlockJournal(journalId);
        Intent intent = new Intent(app, HelpActivity.class).putExtra("referrer", "EntriesActivity")
                .putExtra("journalId", journalId).putExtra("entryId", entryId);
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, intent).setup();
        // Only the service's create step runs; no start command is sent to it.
        Robolectric.buildService(TimeoutService.class).create();

        help.pause();
        // Sending the scheduled PendingIntent directly stands in for waiting out the timeout, and
        // the idle that follows lets whatever it posted run before the asserts.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isLocked());
        Cursor journal = db.fetchJournal(journalId);
        assertTrue(journal.moveToFirst() && journal.getInt(journal.getColumnIndexOrThrow("locked")) == 1);
        journal.close();

        // Resuming the paused screen while the app is locked must bring up the passcode screen
        // instead.
        help.resume();
        Activity lock = Screens.next();
        assertEquals(AppLockedActivity.class, lock.getClass());
        ((EditText) lock.findViewById(R.id.app_locked_passcode)).setText("1234");
        Intent back = shadowOf(lock).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("EntriesActivity", back.getStringExtra("referrer"));
        assertEquals(journalId, back.getLongExtra("journalId", 0));
        assertEquals(entryId, back.getLongExtra("entryId", 0));
    }
}
