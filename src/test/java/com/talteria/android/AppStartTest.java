/*
 * Covers the two start-up paths through Screens.start(). A logged-out start shows the welcome flow
 * and its info dialog. A locked start shows the passcode screen, where a wrong code keeps the lock
 * and the right one clears it and moves on to the journal list.
 */
package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void loggedOutStartShowsTheWelcomePages() throws Exception {
        Activity screen = Screens.start();

        assertEquals(WelcomeFlowActivity.class, screen.getClass());
        assertTrue(Screens.texts(screen.getWindow().getDecorView())
                .contains(screen.getString(R.string.welcome_sign_up)));

        // The info link opens a dialog holding the free-syncing message, and its dismiss button
        // must close it.
        screen.findViewById(R.id.tap_for_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(info.getWindow().getDecorView()).contains(screen.getString(R.string.free_syncing_message)));
        info.findViewById(R.id.dismiss).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void lockedStartAsksForThePasscodeAndTheRightOneOpensTheJournals() throws Exception {
        TalteriaApplication app = Screens.loggedIn();
        app.setPasscode("1234");
        // The app is marked locked before start, so start-up must route to the passcode screen
        // rather than the journals.
        app.setLocked();

        Activity lock = Screens.start();
        assertEquals(AppLockedActivity.class, lock.getClass());

        EditText passcode = lock.findViewById(R.id.app_locked_passcode);
        // A wrong four-digit code is typed without pressing any button, and the lock must stay in
        // place; typing the right code alone then unlocks.
        passcode.setText("9999");
        assertTrue(app.isLocked());
        passcode.setText("1234");

        assertFalse(app.isLocked());
        assertEquals(JournalListActivity.class, Screens.next().getClass());
    }
}
