/*
 * Robolectric tests drive the onboarding flow of a newly signed-up account through naming a
 * journal, choosing a cover, and then setting or skipping a reminder. They check the journal list,
 * the toast, the local database and the stub server afterwards. Each test starts with
 * onboarding(), which sets mServer and mApp, turns the onboarding flag on, checks that the first
 * screen is the initial sync screen, and returns the screen that comes next. click() idles the
 * main looper after every tap, so posted work finishes before the next step, and the last test
 * also rebuilds the screen from saved state while the camera is open.
 */
package com.talteria.android;

import static com.talteria.android.AccountsTest.await;
import static com.talteria.android.AccountsTest.awaitNext;
import static com.talteria.android.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.talteria.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private TalteriaApplication mApp;
    /**
     * Opened in setUp for every test, and read after the flow ends to check journals, covers and
     * reminders.
     */
    private TalteriaDbAdapter mDb;
    private StubServer mServer;

    /** A new account, as sign-up leaves it, whose first sync then opens onboarding. */
    private Activity onboarding(String email) throws Exception {
        mServer = Screens.server();
        mApp = Screens.loggedInOnServer(email);
        // The tests that finish the flow assert afterwards that this flag is false again.
        mApp.setShowOnboarding(true);
        // The start screen has to be the initial sync screen, and awaitNext returns the screen it
        // leads to, which the tests use as onboarding.
        assertEquals(InitialSyncActivity.class, Screens.start().getClass());
        return awaitNext();
    }

    @Before
    public void setUp() {
        // host() and online() both run before the database is opened; PhotosTest and PollingTest
        // call only host().
        SyncTest.host();
        SyncTest.online();
        mDb = TalteriaDbAdapter.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).open();
    }

    @Test
    public void onboardingNamesTheJournalPicksACoverSetsAReminderAndSyncsThem() throws Exception {
        Activity onboarding = onboarding("ida.o@example.com");
        type(onboarding, R.id.journal_name, "Travels");
        // Save is tapped once after naming the journal and once after choosing the cover, and the
        // third reminder choice (evening) is expected to end the flow with no further save.
        click(onboarding, R.id.save_button);
        click(onboarding, R.id.jc_green_option);
        click(onboarding, R.id.save_button);
        click(onboarding, R.id.weekly);
        click(onboarding, R.id.monday);
        click(onboarding, R.id.evening);

        assertEquals(JournalListActivity.class, Screens.next().getClass());
        assertEquals("Your reminder was saved! Welcome to Talteria!", ShadowToast.getTextOfLatestToast());
        // The reminder may reach the server after the screen has changed, so await keeps polling;
        // a null return means nothing has synced yet.
        List<JsonObject> reminders = await(() -> {
            List<JsonObject> synced = mServer.list("ida.o@example.com", "reminder");
            return synced.isEmpty() ? null : synced;
        });
        JsonObject reminder = reminders.get(0);
        assertEquals("weekly", reminder.get("frequency").getAsString());
        // Monday is expected to reach the server as weekday 1.
        assertEquals(1, reminder.get("weekday").getAsInt());
        assertEquals("evening", reminder.get("general_time").getAsString());
        assertEquals("Travels", mServer.list("ida.o@example.com", "journal").get(0).get("name").getAsString());
        assertEquals("green", mServer.list("ida.o@example.com", "cover").get(0).get("name").getAsString());
        assertFalse(mApp.getShowOnboarding());
    }

    @Test
    public void skippingTheReminderOpensTheJournalListWithoutOne() throws Exception {
        Activity onboarding = onboarding("jon.o@example.com");
        type(onboarding, R.id.journal_name, "Notes");
        click(onboarding, R.id.save_button);
        // This second save passes the cover step with no cover chosen.
        click(onboarding, R.id.save_button);
        click(onboarding, R.id.skip_reminder_text);

        assertEquals(JournalListActivity.class, Screens.next().getClass());
        Cursor journal = mDb.fetchAllJournals();
        journal.moveToFirst();
        assertEquals("Notes", journal.getString(journal.getColumnIndexOrThrow("name")));
        // Column 0 is read as the journal's row id, and zero reminders shows that skipping created
        // none.
        assertEquals(0, mDb.fetchRemindersForJournal(journal.getLong(0)).getCount());
        assertFalse(mApp.getShowOnboarding());
    }

    @Test
    public void aCameraCoverTakenWhileTheScreenIsRecreatedIsSavedAndKeptOnBackFromTheReminder() throws Exception {
        Activity first = onboarding("kim.o@example.com");
        // The account is made pro and a camera registered before the add-photo button is tapped.
        mApp.setUserPro(true);
        EntriesTest.registerCamera(mApp);
        type(first, R.id.journal_name, "Walks");
        click(first, R.id.save_button);
        click(first, R.id.add_photo_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_src_btn).performClick();
        // The camera request is captured so its output Uri can be written below and its result
        // delivered to the rebuilt screen.
        Intent camera = shadowOf(first).getNextStartedActivityForResult().intent;

        // The host ends the screen while the camera is open and makes it again from its saved state.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(first, state);
        // The new instance gets the same intent and the saved Bundle, so whatever onboarding needs
        // after the camera returns has to come from that state.
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class, first.getIntent()).setup(state).get();
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 40x30 JPEG to the Uri given to the camera as its output, as a camera app would.
        try (OutputStream os = mApp.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The result goes to the rebuilt screen with null data, so the photo can only be found
        // through the saved output Uri.
        shadowOf(onboarding).receiveResult(camera, Activity.RESULT_OK, null);
        click(onboarding, R.id.save_button);
        // Back from the reminder step still has to leave the camera cover saved.
        onboarding.onBackPressed();

        Cursor journal = mDb.fetchAllJournals();
        journal.moveToFirst();
        assertEquals("Walks", journal.getString(journal.getColumnIndexOrThrow("name")));
        Cursor cover = mDb.fetchJournalCoverForJournal(journal.getLong(0));
        cover.moveToFirst();
        String file = cover.getString(cover.getColumnIndexOrThrow("name"));
        // The stored cover name must be a file name starting with JPEG_, and it is passed as the
        // message so that a failure shows it.
        assertTrue(file, file.startsWith("JPEG_"));
        assertTrue(Utils.resolveLocalImageFile(onboarding, file).exists());
    }

    private static void click(Activity screen, int id) {
        // Idling the main looper runs what the tap posted, such as screen changes and toasts,
        // before the caller's next step.
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
