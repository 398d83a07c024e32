/*
 * Tests tagging, locking and sharing of entries, reusing the helpers from EntriesTest. Local tests
 * work on a "Travels" journal created in setUp. Server tests replace the app through
 * journalOnServer, which logs in against the stub server and syncs a journal holding "Paris".
 * Those tests then check the server's records after each action.
 */
package com.talteria.android;

import static com.talteria.android.EntriesTest.idle;
import static com.talteria.android.EntriesTest.next;
import static com.talteria.android.EntriesTest.row;
import static com.talteria.android.EntriesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talteria.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Tags, locks and sharing of an entry. */
@RunWith(RobolectricTestRunner.class)
public class EntryExtrasTest {

    private TalteriaApplication app;
    private TalteriaDbAdapter db;
    private long journalId;

    @Before
    public void setUp() {
        app = Screens.loggedIn();
        db = TalteriaDbAdapter.getInstance(app).open();
        db.emptyTables();
        journalId = db.createJournal("Travels");
    }

    /**
     * Opens the phone editor for the given entry in the "Travels" journal and idles so it can
     * load.
     */
    private PadActivity pad(long entryId) {
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, new Intent(app, PadActivity.class)
                .putExtra("entryId", entryId).putExtra("journalId", journalId)).setup().get();
        idle();
        return pad;
    }

    private List<String> entryTags(long entryId) {
        // Collects the tag names in the order the cursor returns them.
        List<String> names = new ArrayList<>();
        Cursor c = db.fetchTagsForEntry(entryId);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return names;
    }

    @Test
    public void proUserTagsAnEntry() throws Exception {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        long rome = db.createEntry("Rome", "<p>Sun</p>", 0, journalId);
        long food = db.findOrAddTagByName("food");
        // Rome gets "food" so that the tag already exists and can be offered as a match.
        db.addTagToEntry(food, journalId, rome, 0);
        PadActivity pad = pad(paris);

        shadowOf(pad).clickMenuItem(R.id.entry_tags);
        // Without pro, the tags item starts a screen whose source extra is "tags" instead of the
        // tag editor.
        assertEquals("tags", shadowOf(pad).getNextStartedActivity().getStringExtra("source"));

        app.setUserPro(true);
        shadowOf(pad).clickMenuItem(R.id.entry_tags);
        EntryTagsActivity tags = next(pad, EntryTagsActivity.class);
        EditText newTag = tags.findViewById(R.id.new_tag);
        newTag.setText("beach");
        // "beach" is added as a new tag, and typing "fo" offers the existing "food" as the first
        // match.
        tags.findViewById(R.id.new_tag_pill).performClick();
        newTag.setText("fo");
        ((ViewGroup) tags.findViewById(R.id.matching_tags_layout)).getChildAt(0).performClick();
        assertEquals(List.of("beach", "food"), entryTags(paris));

        ViewGroup onEntry = tags.findViewById(R.id.entry_tags_layout);
        // Finds the pill named "beach" among the entry's tags and presses its remove button.
        for (int i = 0; i < onEntry.getChildCount(); i++) {
            if (((TextView) onEntry.getChildAt(i).findViewById(R.id.tag_name)).getText().toString().equals("beach")) {
                onEntry.getChildAt(i).findViewById(R.id.tag_remove).performClick();
            }
        }
        assertEquals(List.of("food"), entryTags(paris));
    }

    @Test
    public void tagsOfABlankNewEntryGoToASavedEntry() throws Exception {
        app.setUserPro(true);
        // The tags screen needs a saved entry, so opening it from a blank editor must save one
        // first and pass its new row id along.
        PadActivity pad = pad(-1L);

        shadowOf(pad).clickMenuItem(R.id.entry_tags);

        long entryId = shadowOf(pad).getNextStartedActivity().getLongExtra("entryId", -1);
        assertTrue(entryId > 0);
        assertEquals((long) EntriesTest.editorOf(pad).mRowId, entryId);
    }

    @Test
    public void phoneUnlocksAnEntryAndRefusesAWrongPassword() throws Exception {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        // A bcrypt cost of 4 keeps hashing quick in the test.
        db.lockEntry(paris, journalId, BCrypt.hashpw("pass1", BCrypt.gensalt(4)), "the usual", false);
        EntriesActivity a = Robolectric.buildActivity(EntriesActivity.class,
                new Intent(app, EntriesActivity.class).putExtra("journalId", journalId)).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        View locked = row(list, "Paris");
        list.performItemClick(locked, list.indexOfChild(locked), paris);
        EntryUnlock unlock = next(a, EntryUnlock.class);
        EditText password = unlock.findViewById(R.id.unlock_entry_pw);

        password.setText("wrong");
        unlock.findViewById(R.id.unlock_entry_button).performClick();
        // A wrong password must raise the password-incorrect toast; the check runs in the
        // background, so the test waits for it.
        waitFor(() -> unlock.getString(R.string.password_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        password.setText("pass1");
        unlock.findViewById(R.id.unlock_entry_button).performClick();
        waitFor(unlock::isFinishing);
        // The unlock screen's result is fed back, and the entries screen must then open the editor
        // for Paris with the entry unlocked in the database.
        shadowOf(a).receiveResult(unlock.getIntent(), shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());

        assertEquals(paris, next(a, PadActivity.class).getIntent().getLongExtra("entryId", -1));
        Cursor c = db.fetchEntry(paris);
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("locked")));
        c.close();
    }

    @Test
    public void shareSuggestsContactsOnceAllowed() {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);

        EntryShare share = Robolectric.buildActivity(EntryShare.class, new Intent(app, EntryShare.class)
                .putExtra("referrer", "PadActivity").putExtra("entryId", paris).putExtra("journalId", journalId)).setup().get();

        // With contacts permission granted, the recipients field has an adapter; it is empty in
        // this test.
        assertEquals(0, ((android.widget.MultiAutoCompleteTextView) share.findViewById(R.id.entry_share_recipients)).getAdapter().getCount());
    }

    @Test
    public void shareKeepsRunningWhenTheContactsRequestIsInterrupted() {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        EntryShare share = Robolectric.buildActivity(EntryShare.class, new Intent(app, EntryShare.class)
                .putExtra("referrer", "PadActivity").putExtra("entryId", paris).putExtra("journalId", journalId)).setup().get();

        // Empty permission and result arrays stand for an interrupted request. The screen must go
        // on running and leave the recipients field with no adapter.
        share.onRequestPermissionsResult(shadowOf(share).getLastRequestedPermission().requestCode, new String[0], new int[0]);

        assertEquals(null, ((android.widget.MultiAutoCompleteTextView) share.findViewById(R.id.entry_share_recipients)).getAdapter());
    }

    /** A server account whose journal holds "Paris", synced by the journal list of the start; the journal opened. */
    private EntriesActivity journalOnServer(String email) throws Exception {
        // The app field is replaced by the server-backed login.
        app = Screens.loggedInOnServer(email);
        StubServer server = Screens.server();
        server.addEntry(server.list(email, "journal").get(0).get("id").getAsLong(), "Paris", "<p>Rain</p>");
        // A last sync time of 1 and auto sync let the start-up journal list sync with the stub
        // server.
        app.setLastSyncTime(1);
        app.setAutoSyncEnabled(true);
        Activity journals = Screens.start();
        waitFor(() -> JournalsTest.card(journals, "My Journal") != null);
        JournalsTest.card(journals, "My Journal").findViewById(R.id.journal_cover).performClick();
        EntriesActivity a = next(journals, EntriesActivity.class);
        // Two rows means the new-entry row plus the synced Paris.
        waitFor(() -> ((ListView) a.findViewById(android.R.id.list)).getCount() == 2);
        return a;
    }

    private static void open(EntriesActivity a, String title) {
        ListView list = a.findViewById(android.R.id.list);
        View row = row(list, title);
        // The item id is taken from the adapter at the row's position.
        list.performItemClick(row, list.indexOfChild(row), list.getItemIdAtPosition(list.indexOfChild(row)));
        idle();
    }

    private JsonObject entryOnServer(String email) throws Exception {
        // Takes the first entry the stub server lists for the account.
        return Screens.server().list(email, "entry").get(0);
    }

    @Test
    public void sharesAnEntryByEmailAndThroughAPublicLink() throws Exception {
        EntriesActivity a = journalOnServer("share@example.com");
        open(a, "Paris");
        PadActivity pad = next(a, PadActivity.class);
        // The editor must know the server id before sharing can reach the server.
        waitFor(() -> EntriesTest.editorOf(pad).mRemoteId > 0);

        shadowOf(pad).clickMenuItem(R.id.share_entry);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_email_button).performClick();
        EntryShare share = next(pad, EntryShare.class);
        ((EditText) share.findViewById(R.id.entry_share_recipients)).setText("bob@example.com");
        share.findViewById(R.id.share_entry_button).performClick();
        waitFor(share::isFinishing);
        shadowOf(pad).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        idle();
        assertEquals(pad.getString(R.string.entry_shared), ShadowToast.getTextOfLatestToast());
        // The server's first share record must name the recipient typed.
        assertEquals("bob@example.com", Screens.server().list("share@example.com", "share").get(0)
                .get("share_recipients").getAsString());

        shadowOf(pad).clickMenuItem(R.id.share_entry);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.public_link_button).performClick();
        TextView link = dialog.findViewById(R.id.public_link_text);
        waitFor(() -> link.getText().length() > 0);
        // The link shown must match the server's public link for the entry, and copying it puts
        // the same text on the clipboard.
        assertEquals(entryOnServer("share@example.com").get("public_link_url").getAsString(), link.getText().toString());
        dialog.findViewById(R.id.copy_link_button).performClick();
        assertEquals(link.getText().toString(), ((android.content.ClipboardManager) app.getSystemService(
                android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        dialog.findViewById(R.id.disable_link_button).performClick();
        waitFor(() -> pad.getString(R.string.public_link_removed).equals(ShadowToast.getTextOfLatestToast()));
        // Disabling the link shows the removed toast and clears is_public on the server.
        assertEquals(false, entryOnServer("share@example.com").get("is_public").getAsBoolean());
    }

    @Test
    public void sharesASearchResultFromTheActionBar() throws Exception {
        EntriesActivity a = journalOnServer("found@example.com");
        android.view.MenuItem search = shadowOf(a).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("rain", true);
        idle();

        ListView list = a.findViewById(android.R.id.list);
        EntryActionModeHelper cab = (EntryActionModeHelper) list.getOnItemLongClickListener();
        row(list, "Paris").performLongClick();
        // Sharing from the action bar on a search result reaches the same public-link dialog.
        cab.onActionItemClicked(cab.activeMode, cab.activeMode.getMenu().findItem(R.id.entry_share));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.public_link_button).performClick();
        TextView link = dialog.findViewById(R.id.public_link_text);
        waitFor(() -> link.getText().length() > 0);

        assertEquals(entryOnServer("found@example.com").get("public_link_url").getAsString(), link.getText().toString());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenLocksWithEncryptionOnTheServerAndUnlocks() throws Exception {
        EntriesActivity a = journalOnServer("crypt@example.com");
        app.setUserPro(true);
        open(a, "Paris");
        waitFor(() -> EntriesTest.editorOf(a).getTitleText().equals("Paris"));

        shadowOf(a).clickMenuItem(R.id.lock_entry);
        EntryLock lock = next(a, EntryLock.class);
        // Encryption is chosen before the passwords are typed.
        lock.findViewById(R.id.button_encryption).performClick();
        ((EditText) lock.findViewById(R.id.lock_password)).setText("pass1");
        ((EditText) lock.findViewById(R.id.confirm_lock_password)).setText("pass1");
        JournalsTest.drain();
        lock.findViewById(R.id.lock_button).performClick();
        waitFor(lock::isFinishing);
        JsonObject onServer = entryOnServer("crypt@example.com");
        // The lock must reach the server as both locked and encrypted.
        assertTrue(onServer.get("locked").getAsBoolean() && onServer.get("is_encrypted").getAsBoolean());
        shadowOf(a).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        idle();

        open(a, "Paris");
        // Opening the locked entry starts the unlock screen only after some background work, so
        // the test waits for a started activity.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        EntryUnlock unlock = next(a, EntryUnlock.class);
        ((EditText) unlock.findViewById(R.id.unlock_entry_pw)).setText("pass1");
        unlock.findViewById(R.id.unlock_entry_button).performClick();
        waitFor(unlock::isFinishing);
        shadowOf(a).receiveResult(unlock.getIntent(), shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
        // After unlocking, the editor must show the original body, and the server must report the
        // entry as no longer locked.
        waitFor(() -> EntriesTest.editorOf(a).getBodyText().equals("<p>Rain</p>"));
        assertEquals(false, entryOnServer("crypt@example.com").get("locked").getAsBoolean());
    }
}
