/*
 * Robolectric tests that drive the journal screens from a logged-in start: the grid of journal
 * cards, creating and editing journals and covers, locking and unlocking, per-journal settings,
 * the first-run reminder prompt, the rate card, the options menu, and an encrypted lock synced to
 * a fake server. Each test shares the application and database set up in logIn, seeds rows
 * directly through mDb, then opens screens with Screens.start and Screens.next and taps views. The
 * static helpers advance the main looper so posted work runs. Because Robolectric does not hand a
 * finished screen's result back on its own, tests call returnResult after a screen finishes before
 * asserting on the screen that started it.
 */
package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.talteria.android.concurrent.BackgroundExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The journal jobs, run from a logged-in start through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class JournalsTest {

    /**
     * Replaced in the server test by an application logged into a server account, while mDb stays
     * the adapter opened in logIn.
     */
    private TalteriaApplication mApp;
    private TalteriaDbAdapter mDb;

    @Before
    public void logIn() {
        mApp = Screens.loggedIn();
        mDb = TalteriaDbAdapter.getInstance(mApp).open();
        // Starting with empty tables means a fresh grid holds only the "New Journal" card at
        // position 0, so seeded journals start at position 1.
        mDb.emptyTables();
        // The first-run reminder prompt was answered, except in the tests of that prompt.
        mApp.setShowReminderSetup(false);
        // As on a device, a missing or broken image file decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /** A card of the journal grid, laid out as the user sees it. */
    static View card(Activity list, int position) {
        GridView grid = list.findViewById(R.id.journals_gridview);
        // Idling first lets pending layout and adapter refreshes run, so the children read below
        // match what is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt indexes only laid-out children, so the adapter position is shifted by the
        // first visible one; a position scrolled off screen gives an index out of range and so a
        // null view.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** The card that shows this journal name. */
    static View card(Activity list, String name) {
        GridView grid = list.findViewById(R.id.journals_gridview);
        shadowOf(Looper.getMainLooper()).idle();
        // Only laid-out children are searched, so a journal scrolled out of view yields null,
        // which the recycling test uses as its loop condition.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (Screens.texts(grid.getChildAt(i)).contains(name)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    static int resId(Drawable drawable) {
        // The resource id the drawable was inflated from, which tests compare with R.drawable
        // constants to tell which image a view shows.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Runs the main looper until the background work the screen waits for is done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of idle plus a 20 ms sleep, about five seconds, before giving up.
        // Idling each round is what runs callbacks posted back to the main thread by background
        // work.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition never became true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the app's background work queued so far is done and its results delivered. */
    static void drain() throws InterruptedException {
        // A one-element array, so the anonymous callback can set the flag that the await lambda
        // reads.
        boolean[] done = {false};
        // A trivial job queued behind earlier work. Both callbacks set the flag, so an error also
        // ends the wait rather than stalling it, and the flag only flips once the result is
        // delivered on the main looper that await drives.
        BackgroundExecutor.run(() -> BackgroundExecutor.Result.success(true), new BackgroundExecutor.Callback<Boolean>() {
            public void onSuccess(Boolean result) {
                done[0] = true;
            }

            public void onError(String error) {
                done[0] = true;
            }
        });
        await(() -> done[0]);
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    static void returnResult(Activity caller, Activity finished) {
        // Replays the finished screen's starting intent, result code and result data into the
        // caller's onActivityResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // Lets any refresh the caller posts from onActivityResult, such as reloading the grid, run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextIntent() {
        // Idling first lets clicks that post their startActivity call reach the recorder.
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the next recorded start from the application's queue, so each call consumes one
        // intent, and repeated calls walk through starts in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The settings screen of the journal on a card, reached through the card's settings button. */
    static JournalSettingsListActivity settings(View card) throws Exception {
        card.findViewById(R.id.jc_settings_button).performClick();
        // The cast fails the test if the button opened any screen other than the journal settings
        // list.
        return (JournalSettingsListActivity) Screens.next();
    }

    /** Clicks a row of a list screen, as a tap on it does. */
    static void clickRow(ListView rows, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Uses getChildAt(position) directly, which matches the adapter position only while the
        // list is not scrolled, as in the short settings lists used here.
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 40 by 60 RGB JPEG, because logIn makes BitmapFactory reject invalid image data,
        // so a decode succeeds only on genuine image bytes.
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private String coverName(long journalId) {
        Cursor cover = mDb.fetchJournalCoverForJournal(journalId);
        // Fails the test when the journal has no cover row, since moveToFirst is false on an empty
        // cursor.
        assertTrue(cover.moveToFirst());
        String name = cover.getString(cover.getColumnIndex("name"));
        cover.close();
        return name;
    }

    @Test
    public void theGridShowsEachJournalWithItsCoverAndLock() throws Exception {
        long work = mDb.createJournal("Work");
        // Work gets a red cover row. Diary gets none and is locked with a placeholder hash, as the
        // grid only shows the lock state and never checks the hash.
        mDb.createRedJournalCover(work, 0);
        long diary = mDb.createJournal("Diary");
        mDb.lockJournal(diary, "hash", "hint", false, false, false);

        Activity list = Screens.start();

        assertEquals(JournalListActivity.class, list.getClass());
        assertEquals("New Journal", Screens.texts(card(list, 0)).get(0));
        View workCard = card(list, "Work"), diaryCard = card(list, "Diary");
        assertEquals(R.drawable.jc_red_full, resId(workCard.findViewById(R.id.journal_cover).getBackground()));
        assertEquals(R.drawable.icn_aj_unlocked, resId(((ImageView) workCard.findViewById(R.id.lock_icon_small)).getDrawable()));
        // A locked card shows a "Locked" label before its name.
        assertEquals(Arrays.asList("Locked", "Diary"), Screens.texts(diaryCard));
        assertEquals(R.drawable.icn_aj_locked, resId(((ImageView) diaryCard.findViewById(R.id.lock_icon_small)).getDrawable()));
    }

    @Test
    public void aCardScrolledIntoARecycledViewShowsItsOwnCover() throws Exception {
        // Slip: a journal with no cover row kept the cover of the card its view was recycled from.
        for (String name : new String[] {"Old 1", "Old 2", "Old 3", "Old 4", "New 1", "New 2", "New 3", "New 4"}) {
            // Eight journals, of which only the four "New" ones get a red cover row. The "Old"
            // ones have none and so should fall back to the grey default cover.
            long journal = mDb.createJournal(name);
            if (name.startsWith("New")) {
                mDb.createRedJournalCover(journal, 0);
            }
        }
        Activity list = Screens.start();
        GridView grid = list.findViewById(R.id.journals_gridview);
        // The newest journals are on screen first, so "Old 1" starts off screen and can only
        // appear in a view recycled from another card.
        assertNotNull(card(list, "New 4"));
        // Up to 20 scrolls of 100 pixels until "Old 1" is laid out.
        for (int i = 0; i < 20 && card(list, "Old 1") == null; i++) {
            grid.scrollListBy(100);
        }

        assertEquals(R.drawable.jc_bg_grey_full, resId(card(list, "Old 1").findViewById(R.id.journal_cover).getBackground()));
    }

    @Test
    public void aFreeUserIsOfferedTheUpgradeAndAProUserCreatesAJournal() throws Exception {
        Activity list = Screens.start();
        // A free user's tap on the "New Journal" card opens the upgrade flow, tagged with its
        // source, instead of the editor.
        card(list, 0).performClick();
        Intent upgrade = nextIntent();
        assertEquals(UpgradeFlowActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("new_journal_button", upgrade.getStringExtra("source"));

        // The pro flag is set on the running list, with no restart, and the second tap now opens
        // the editor.
        mApp.setUserPro(true);
        card(list, 0).performClick();
        Activity edit = Screens.next();
        ((EditText) edit.findViewById(R.id.journal_name)).setText("Travel");
        edit.findViewById(R.id.jc_flowers_option).performClick();
        edit.findViewById(R.id.save_button).performClick();
        // Handing the editor's result back is what makes the list reload and show the new card.
        returnResult(list, edit);

        assertEquals(Arrays.asList("New Journal", "Travel"), Screens.texts(list.findViewById(R.id.journals_gridview)));
        // With tables emptied in logIn, Travel is the only journal and so the default one.
        Cursor journal = mDb.fetchDefaultJournal();
        assertEquals("flowers", coverName(journal.getLong(journal.getColumnIndex("_id"))));
        journal.close();
    }

    @Test
    public void aFreeUserRenamesAJournalAndPicksAColourWhileStockPatternsOfferTheUpgrade() throws Exception {
        long work = mDb.createJournal("Work");
        mDb.createRedJournalCover(work, 0);
        Activity list = Screens.start();
        // Position 1 is Work, the first card after "New Journal".
        JournalSettingsListActivity settings = settings(card(list, 1));
        // Row 1 of the settings list is "Edit Journal".
        clickRow(settings.getListView(), 1);
        Activity edit = Screens.next();
        assertEquals(JournalEdit.class, edit.getClass());

        // Slip: the kraft pattern cleared the check mark of the current cover before its pro check.
        edit.findViewById(R.id.jc_kraft_option).performClick();
        // Kraft is a pro-only stock pattern, so a free user's tap starts the upgrade flow with
        // this source tag.
        assertEquals("journal_cover_stock_photo", nextIntent().getStringExtra("source"));
        // The red cover stays checked, so the refused pattern left the current choice untouched.
        assertEquals(R.drawable.icn_nj_check, resId(((ImageView) edit.findViewById(R.id.jc_red_option)).getDrawable()));

        ((EditText) edit.findViewById(R.id.journal_name)).setText("Work notes");
        // Plain colours are open to free users, so blue is kept and saved.
        edit.findViewById(R.id.jc_blue_option).performClick();
        edit.findViewById(R.id.save_button).performClick();
        // The saved-changes toast is shown by the settings screen when it receives the editor's
        // result.
        returnResult(settings, edit);

        assertEquals("Your changes have been saved!", ShadowToast.getTextOfLatestToast());
        Cursor journal = mDb.fetchJournal(work);
        assertEquals("Work notes", journal.getString(journal.getColumnIndex("name")));
        journal.close();
        assertEquals("blue", coverName(work));
    }

    @Test
    public void aProUserRenamesAJournalAndPicksACoverPhotoFromTheGallery() throws Exception {
        mApp.setUserPro(true);
        // This journal has no cover row yet, so the only cover row read afterwards is the one the
        // editor wrote.
        long work = mDb.createJournal("Field Notes");
        Activity list = Screens.start();
        JournalSettingsListActivity settings = settings(card(list, 1));
        clickRow(settings.getListView(), 1);
        Activity edit = Screens.next();

        ((EditText) edit.findViewById(R.id.journal_name)).setText("Field Notes 2");
        edit.findViewById(R.id.add_photo_button).performClick();
        // The add-photo dialog's gallery option starts a chooser intent, which is recorded instead
        // of shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        byte[] jpeg = jpeg();
        // The supplier makes a fresh stream over the same bytes on every open, so the editor can
        // read the picked URI as often as it needs.
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        // The host pauses the screen for the gallery, hands back the picture, then resumes it.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(edit);
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        host.callActivityOnResume(edit);
        // The editor's result is not handed back here, because the assertions read the database
        // and the saved file directly.
        edit.findViewById(R.id.save_button).performClick();

        Cursor journal = mDb.fetchJournal(work);
        assertEquals("Field Notes 2", journal.getString(journal.getColumnIndex("name")));
        journal.close();
        String file = coverName(work);
        // The picked photo is stored as a local copy whose name starts "talteria_" and ends
        // ".jpg", and that name is what the cover row holds.
        assertTrue(file, file.startsWith("talteria_") && file.endsWith(".jpg"));
        // The name is resolved against the app's image storage to prove the copy was written.
        assertTrue(Utils.resolveLocalImageFile(edit, file).exists());
    }

    @Test
    public void aJournalIsLockedWithAPasswordAndOnlyThatPasswordUnlocksIt() throws Exception {
        long diary = mDb.createJournal("Diary");
        Activity list = Screens.start();

        // Position 1 is the Diary card, whose lock button opens the lock screen.
        card(list, 1).findViewById(R.id.jc_locked_button).performClick();
        Activity lock = Screens.next();
        assertEquals(JournalLock.class, lock.getClass());
        // A free user's tap on the encryption option starts the upgrade flow. The basic password
        // lock is then used with the fields filled below.
        lock.findViewById(R.id.button_encryption).performClick();
        assertEquals("encryption_lock_button", nextIntent().getStringExtra("source"));
        ((EditText) lock.findViewById(R.id.lock_password)).setText("secret1");
        ((EditText) lock.findViewById(R.id.confirm_lock_password)).setText("secret1");
        ((EditText) lock.findViewById(R.id.lock_hint)).setText("the usual");
        lock.findViewById(R.id.lock_button).performClick();
        // The lock is applied in the background, so the test waits until the lock screen finishes.
        await(lock::isFinishing);
        // Slip: the hash was made with bcrypt's minimum cost (4).
        Cursor row = mDb.fetchJournal(diary);
        String hash = row.getString(row.getColumnIndex("password"));
        row.close();
        // In the bcrypt string format, "$2a$10$" encodes version 2a and cost 10. checkpw proves
        // the stored hash matches the typed password.
        assertTrue(hash, hash.startsWith("$2a$10$") && BCrypt.checkpw("secret1", hash));
        // Slip: each refill left the cursor it replaced open and managed until the list closed.
        Cursor shown = ((CursorAdapter) ((GridView) list.findViewById(R.id.journals_gridview)).getAdapter()).getCursor();
        returnResult(list, lock);
        assertTrue(shown.isClosed());
        // After reloading, the Diary card carries the "Locked" label.
        assertEquals(Arrays.asList("New Journal", "Locked", "Diary"), Screens.texts(list.findViewById(R.id.journals_gridview)));

        // Tapping a locked journal's cover opens the unlock screen rather than its entries.
        card(list, 1).findViewById(R.id.journal_cover).performClick();
        Activity unlock = Screens.next();
        assertEquals(JournalUnlock.class, unlock.getClass());
        EditText password = unlock.findViewById(R.id.unlock_journal_pw);
        password.setText("secret2");
        unlock.findViewById(R.id.unlock_journal_button).performClick();
        // Password checking runs off the main thread, so the test waits for the toast it ends
        // with.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(unlock.getString(R.string.whoops_password_incorrect), ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the unlock screen open for another try.
        assertFalse(unlock.isFinishing());

        password.setText("secret1");
        unlock.findViewById(R.id.unlock_journal_button).performClick();
        await(unlock::isFinishing);
        returnResult(list, unlock);
        // Unlocking clears both the "Locked" label and the database's locked flag.
        assertEquals(Arrays.asList("New Journal", "Diary"), Screens.texts(list.findViewById(R.id.journals_gridview)));
        Cursor journal = mDb.fetchJournal(diary);
        assertEquals(0, journal.getLong(journal.getColumnIndex("locked")));
        journal.close();
    }

    @Test
    public void aLockedJournalsCustomCoverShowsOnTheUnlockScreen() throws Exception {
        // Slip: JournalUnlock decoded the cover from its bare file name, so custom covers never showed.
        Files.write(new File(Utils.getImagePath(mApp), "talteria_1.jpg").toPath(), jpeg());
        long diary = mDb.createJournal("Diary");
        mDb.createCustomJournalCover(diary, 0, "talteria_1.jpg", "talteria_1.jpg");
        mDb.lockJournal(diary, "hash", "hint", false, false, false);
        Activity list = Screens.start();

        card(list, 1).findViewById(R.id.journal_cover).performClick();
        Activity unlock = Screens.next();

        ImageView cover = unlock.findViewById(R.id.journal_cover);
        // The cover decodes asynchronously. A BitmapDrawable with a non-null bitmap proves the
        // file was found and decoded, since invalid data decodes to nothing.
        await(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
    }

    @Test
    public void aCardOpensTheJournalsEntriesOrANewEntry() throws Exception {
        long diary = mDb.createJournal("Diary");
        Activity list = Screens.start();

        // The name area of a card opens the journal's entries.
        card(list, 1).findViewById(R.id.clickable_name).performClick();
        Activity entries = Screens.next();
        assertEquals(EntriesActivity.class, entries.getClass());
        assertEquals(diary, entries.getIntent().getLongExtra("journalId", 0));

        card(list, 1).findViewById(R.id.jc_new_entry_button).performClick();
        Activity pad = Screens.next();
        assertEquals(PadActivity.class, pad.getClass());
        // getLongExtra defaults to 0 here, so reading -1 proves the new-entry button set entryId
        // explicitly rather than leaving it out.
        assertEquals(-1L, pad.getIntent().getLongExtra("entryId", 0));
        assertEquals(diary, pad.getIntent().getLongExtra("journalId", 0));
    }

    @Test
    public void journalSettingsSetTheSortOrderAndOpenRemindersLockAndEdit() throws Exception {
        long diary = mDb.createJournal("Diary");
        Activity list = Screens.start();
        JournalSettingsListActivity settings = settings(card(list, 1));
        // The five texts come from four rows: "Sort Entries By" and its current value "Last
        // Modified" share row 2, so Reminders is row 3.
        assertEquals(Arrays.asList("Lock Journal", "Edit Journal", "Sort Entries By", "Last Modified", "Reminders"),
                Screens.texts(settings.getListView()));

        clickRow(settings.getListView(), 2);
        // Item 0 of the sort dialog is date created, stored as "created".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("created", mApp.getEntryOrderForJournal(diary));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the sort row's value text shows the new order.
        assertTrue(Screens.texts(settings.getListView()).contains("Date Created"));

        // Indexed by row number. Index 2 is null because the sort row opens a dialog, handled
        // above, and is skipped by the loop.
        Class<?>[] screens = {JournalLock.class, JournalEdit.class, null, RemindersListActivity.class};
        for (int row : new int[] {0, 1, 3}) {
            clickRow(settings.getListView(), row);
            Intent next = nextIntent();
            assertEquals(screens[row].getName(), next.getComponent().getClassName());
            assertEquals(diary, next.getLongExtra("journalId", 0));
        }
    }

    @Test
    public void theFirstRunPromptCreatesADailyReminderOrSendsOldOnesToMobile() throws Exception {
        long diary = mDb.createJournal("Diary");
        mApp.setShowReminderSetup(true);
        Screens.start();
        // The prompt's evening choice creates the reminder for the only journal.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.evening).performClick();

        Cursor reminder = mDb.fetchAllReminders();
        assertEquals(1, reminder.getCount());
        assertEquals(diary, reminder.getLong(reminder.getColumnIndex("localJournalId")));
        assertEquals("daily", reminder.getString(reminder.getColumnIndex("frequency")));
        assertEquals("evening", reminder.getString(reminder.getColumnIndex("general_time")));
        assertFalse(mApp.getShowReminderSetup());
        // Deleted so the second half starts with just the reminder created below.
        mDb.deleteReminder(reminder.getLong(reminder.getColumnIndex("_id")));
        reminder.close();

        long old = mDb.createReminderForFreeUser(diary, "weekly", "noon", false, true, 1, 2);
        mApp.setShowReminderSetup(true);
        Screens.start();
        // With a reminder already stored, the prompt offers to send existing reminders to mobile,
        // and "yes" sets send_mobile on it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reminders_yes).performClick();
        Cursor sent = mDb.fetchReminder(old);
        assertEquals(1, sent.getLong(sent.getColumnIndex("send_mobile")));
        sent.close();
    }

    @Test
    public void theFirstRunPromptWithNoActiveJournalDoesNotCrash() throws Exception {
        // Slip: the prompt read the default journal's id from an empty cursor.
        mApp.setShowReminderSetup(true);
        Screens.start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // With no journals, picking a time only closes the prompt and creates no reminder.
        prompt.findViewById(R.id.morning).performClick();

        assertFalse(prompt.isShowing());
        assertEquals(0, mDb.fetchAllReminders().getCount());
    }

    @Test
    public void theRateCardShowsAboveAllJournalsUntilItIsAnswered() throws Exception {
        // Slip: with the card, the adapter expected two leading rows but the list gave it one,
        // so the newest journal was hidden.
        mDb.createJournal("Work");
        mDb.createJournal("Diary");
        mApp.setShowRatingOption(true);
        Activity list = Screens.start();
        GridView grid = list.findViewById(R.id.journals_gridview);
        assertNotNull(card(list, "Diary"));
        assertNotNull(card(list, "Work"));

        // "Yes" on the rate card switches it to its happy layout in place.
        card(list, 0).findViewById(R.id.yes_button).performClick();
        assertEquals(View.VISIBLE, card(list, 0).findViewById(R.id.happy_layout).getVisibility());
        // Declining from the happy layout clears the rate flag, so the card is removed.
        card(list, 0).findViewById(R.id.happy_no_button).performClick();

        assertFalse(mApp.getShowRatingOption());
        assertEquals(Arrays.asList("New Journal"), Screens.texts(card(list, 0)));
        // Three children remain: "New Journal", Work and Diary.
        assertEquals(3, grid.getChildCount());
    }

    @Test
    public void theOptionsMenuOpensSettingsHelpAndTheUpgrade() throws Exception {
        Activity list = Screens.start();
        String[] screens = {SettingsListActivity.class.getName(), HelpActivity.class.getName(), UpgradeFlowActivity.class.getName()};
        int[] items = {R.id.settings, R.id.help, R.id.go_pro};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem is true only when the list handles the item.
            assertTrue(shadowOf(list).clickMenuItem(items[i]));
            assertEquals(screens[i], nextIntent().getComponent().getClassName());
        }
    }

    @Test
    public void aProUserLocksAJournalWithEncryptionOnTheServer() throws Exception {
        // From here on, mApp is the server-backed application, while mDb is still the adapter
        // opened in logIn.
        mApp = Screens.loggedInOnServer("enc@example.com");
        // Synced long ago, with auto sync on: the journal list's sync brings the server's journal.
        mApp.setLastSyncTime(1);
        mApp.setAutoSyncEnabled(true);
        mApp.setUserPro(true);
        Activity list = Screens.start();
        await(() -> card(list, "My Journal") != null);
        View journal = card(list, "My Journal");
        Cursor mine = mDb.fetchDefaultJournal();
        long journalId = mine.getLong(mine.getColumnIndex("_id"));
        mine.close();
        // Locked before with "remember password" and unlocked since: the lock screen hides the fields.
        mDb.lockJournal(journalId, BCrypt.hashpw("secret0", BCrypt.gensalt()), "the old one", false, true, false);
        mDb.unlockJournal(journalId);

        journal.findViewById(R.id.jc_locked_button).performClick();
        Activity lock = Screens.next();
        assertFalse(lock.findViewById(R.id.lock_password).isShown());
        lock.findViewById(R.id.button_encryption).performClick();
        // The encryption choice does background work first, so the test waits for it before
        // checking the fields.
        drain();
        // Slip: the encryption lock sent the hidden, empty fields; the server needs a typed password.
        assertTrue(lock.findViewById(R.id.lock_password).isShown());
        ((EditText) lock.findViewById(R.id.lock_password)).setText("secret1");
        ((EditText) lock.findViewById(R.id.confirm_lock_password)).setText("secret1");
        ((EditText) lock.findViewById(R.id.lock_hint)).setText("the usual");
        // Online, so the encryption lock stays chosen (offline, the basic lock's checkboxes return).
        assertFalse(lock.findViewById(R.id.checkboxes).isShown());
        lock.findViewById(R.id.lock_button).performClick();
        await(lock::isFinishing);
        // The server's journal record must show both locked and encrypted.
        JsonObject onServer = Screens.server().list("enc@example.com", "journal").get(0);
        assertTrue(onServer.get("is_locked").getAsBoolean() && onServer.get("is_encrypted").getAsBoolean());
        Cursor row = mDb.fetchJournal(journalId);
        // Locally, both the locked and encrypted columns are 1.
        assertEquals(Arrays.asList(1L, 1L), Arrays.asList(row.getLong(row.getColumnIndex("locked")), row.getLong(row.getColumnIndex("encrypted"))));
        row.close();
        returnResult(list, lock);

        // Encrypted journals unlock on the device once it is online, as the unlock screen's comments say.
        card(list, "My Journal").findViewById(R.id.journal_cover).performClick();
        // The cover tap does background work before the unlock screen starts, so the test waits
        // for it before reading the next screen.
        drain();
        Activity unlock = Screens.next();
        ((EditText) unlock.findViewById(R.id.unlock_journal_pw)).setText("secret1");
        unlock.findViewById(R.id.unlock_journal_button).performClick();
        await(unlock::isFinishing);
        row = mDb.fetchJournal(journalId);
        // The correct password unlocks the journal on the device, clearing its locked column.
        assertEquals(0, row.getLong(row.getColumnIndex("locked")));
        row.close();
    }
}
