/*
 * Tests TalteriaDbAdapter under Robolectric by going only through the adapter's own methods on a
 * real SQLite file in each test's sandbox. Before each test, a reset clears the adapter's static
 * singleton so that open() builds a fresh helper on that sandbox's file. The tests cover several
 * areas: a version 1 file being upgraded, local journals with entries, tags and photos, server
 * replies parsed by Gson or JSONObject and merged into existing rows, reminders stored all or
 * nothing, re-linking a tag, and search.
 */
package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.talteria.android.webservice.EntryResponse;
import com.talteria.android.webservice.JournalResponse;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The database as the app uses it: opened through the shared adapter and read and written with its
 * own methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TalteriaDbAdapterTest {

    /**
     * Application context from Robolectric, set anew before each test; it gives both the database
     * path and the image directory used by the photo test.
     */
    private Context mCtx;

    /**
     * Looks the two static fields up by name, so renaming instance or mDbHelper in
     * TalteriaDbAdapter makes every test here fail with NoSuchFieldException.
     */
    @Before
    public void resetSingleton() throws Exception {
        // The adapter and its helper are static and outlive a test; each test starts from a new one
        // so that it opens the database file of its own sandbox.
        for (String name : new String[] {"instance", "mDbHelper"}) {
            Field f = TalteriaDbAdapter.class.getDeclaredField(name);
            f.setAccessible(true);
            // The receiver argument is null because both fields are static; the second null drops
            // the old object so getInstance must build a new one.
            f.set(null, null);
        }
        // With @Config naming android.app.Application, this is a plain Application rather than the
        // app's own subclass.
        mCtx = RuntimeEnvironment.getApplication();
    }

    private TalteriaDbAdapter open() {
        // Chaining works because open() returns the adapter itself; each test calls this once and
        // keeps the result.
        return TalteriaDbAdapter.getInstance(mCtx).open();
    }

    @Test
    public void version1DatabaseIsUpgradedToCurrentSchema() {
        // A version 1 database with one journal, built as the first releases made it.
        File file = mCtx.getDatabasePath("Talteria");
        // A fresh sandbox may have no databases directory yet, and SQLite cannot create a file in
        // a missing directory.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 1 journals table has no status or auto column, so the later reads of those
        // columns prove the upgrade added them.
        old.execSQL("create table journals (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, locked BOOL NOT NULL, encrypted BOOL NOT NULL, created REAL NOT NULL, modified REAL NOT NULL, last_update REAL NOT NULL, local_delete BOOL NOT NULL DEFAULT 0, password TEXT, password_hint TEXT DEFAULT '', name TEXT NOT NULL)");
        // Likewise, entries here has no public_link column, which the entry created after the
        // upgrade must have.
        old.execSQL("create table entries (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, read_only BOOL NOT NULL, locked BOOL NOT NULL, encrypted BOOL NOT NULL, shared BOOL NOT NULL, publik BOOL NOT NULL, status CHARACTER(10) DEFAULT 'ACT', created REAL NOT NULL, modified REAL NOT NULL, opened REAL NOT NULL, local_delete BOOL NOT NULL DEFAULT 0, password TEXT, password_hint TEXT DEFAULT '', title TEXT NOT NULL, editBody BLOB NOT NULL, journalId INTEGER NOT NULL, localJournalId INTEGER NOT NULL DEFAULT 0, appendIndex INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("create table photos (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, entryId INTEGER NOT NULL DEFAULT 0, localEntryId NOT NULL, caption TEXT, position INTEGER NOT NULL, smallUrl TEXT NOT NULL, largeUrl TEXT, updated REAL NOT NULL, synced BOOL NOT NULL DEFAULT FALSE)");
        // The row's _id is assigned by autoincrement, so remoteId 7 is the handle used to find it
        // again after the upgrade.
        old.execSQL("insert into journals (remoteId, locked, encrypted, created, modified, last_update, name) values (7, 0, 0, 1000, 1000, 1000, 'Old journal')");
        // This sets SQLite's user_version; SQLiteOpenHelper compares it with its own version on
        // open and runs the upgrade steps from 1 upward.
        old.setVersion(1);
        // The file must be closed before the adapter's helper opens it.
        old.close();

        // Opening through the adapter is what runs the upgrade on the file written above.
        TalteriaDbAdapter db = open();
        Cursor journal = db.fetchJournalByRemoteId(7);
        // No moveToFirst is called, so this only works if fetchJournalByRemoteId returns its
        // cursor already on the first row; a cursor left at position -1 throws here.
        long journalId = journal.getLong(journal.getColumnIndexOrThrow("_id"));
        journal.close();
        journal = db.fetchJournal(journalId);
        assertEquals("Old journal", journal.getString(journal.getColumnIndexOrThrow("name")));
        // The added columns are filled with their defaults for the old row: status "ACT" and auto
        // 0.
        assertEquals("ACT", journal.getString(journal.getColumnIndexOrThrow("status")));
        assertEquals(0, journal.getInt(journal.getColumnIndexOrThrow("auto")));
        journal.close();

        // Step 4 to 5 gave the journal its one default cover.
        Cursor cover = db.fetchJournalCoverForJournal(journalId);
        // Exactly one cover row; a second run of the upgrade step or a duplicate insert would make
        // this 2.
        assertEquals(1, cover.getCount());
        cover.moveToFirst();
        assertEquals("red", cover.getString(cover.getColumnIndexOrThrow("name")));
        cover.close();

        // Entries, photos, reminders, tags and the event queues all work on the upgraded file.
        long entryId = db.createEntry("Title", "Body", 0, journalId);
        Cursor entry = db.fetchEntry(entryId);
        assertEquals("", entry.getString(entry.getColumnIndexOrThrow("public_link")));
        entry.close();
        assertTrue(db.createPhoto(entryId, 0, "t.jpg", "l.jpg", 1, journalId) > 0);
        assertTrue(db.createReminderForFreeUser(journalId, "daily", "morning", false, true, 0, 0) > 0);
        long tagId = db.createTag("old");
        assertTrue(db.addTagToJournal(tagId, journalId) > 0);
        assertTrue(db.createJournal("New journal") > 0);
        // After local creates that never reached a server, the adapter reports the database as not
        // synced.
        assertFalse(db.isSynced());
    }

    @Test
    public void journalWithEntriesTagsAndPhotoReadsBack() throws Exception {
        TalteriaDbAdapter db = open();
        long journalId = db.createJournal("Travel");
        assertTrue(db.createRedJournalCover(journalId, 0) > 0);
        long first = db.createEntry("Day 1", "<p>sun</p>", 0, journalId);
        long second = db.createEntry("Day 2", "<p>rain</p>", 0, journalId);
        // updateEntry reports success with true; the new title and body are read back below.
        assertTrue(db.updateEntry(first, journalId, "Day one", "<p>sunny</p>", false, false));

        long tagId = db.findOrAddTagByName("holiday");
        // Asking again by the same name returns the existing id instead of adding a duplicate tag.
        assertEquals(tagId, db.findOrAddTagByName("holiday"));
        assertTrue(db.addTagToEntry(tagId, journalId, first, 0));
        assertTrue(db.addTagToJournal(tagId, journalId) > 0);
        long photoId = db.createPhoto(first, 0, "thumb.jpg", "large.jpg", 1, journalId);
        // An empty file with the photo's thumbnail name lets the test see deleteEntry remove image
        // files; createNewFile returns false if the file already exists, so the assert also
        // requires a clean sandbox.
        File thumb = new File(Utils.getImagePath(mCtx), "thumb.jpg");
        assertTrue(thumb.createNewFile());

        // This overload takes the sort column; the one at the end of the test has no order.
        Cursor entries = db.fetchAllEntriesForJournal(journalId, "created");
        assertEquals(2, entries.getCount());
        entries.close();
        Cursor entry = db.fetchEntry(first);
        assertEquals("Day one", entry.getString(entry.getColumnIndexOrThrow("title")));
        assertEquals("<p>sunny</p>", entry.getString(entry.getColumnIndexOrThrow("editBody")));
        entry.close();

        Cursor tags = db.fetchTagsForEntry(first);
        assertTrue(tags.moveToFirst());
        assertEquals("holiday", tags.getString(tags.getColumnIndexOrThrow("name")));
        tags.close();
        assertTrue(db.doesJournalHaveTag(journalId, tagId));
        // Only the first entry was tagged, so the tag counts 1 in the journal and the second entry
        // has 0 tags.
        assertEquals(1, db.countEntriesInJournalForTag(tagId, journalId));
        assertEquals(0, db.countTagsForEntry(second));

        Cursor photos = db.fetchAllPhotosForEntry(first);
        assertTrue(photos.moveToFirst());
        assertEquals(photoId, photos.getLong(photos.getColumnIndexOrThrow("_id")));
        assertEquals("large.jpg", photos.getString(photos.getColumnIndexOrThrow("largeUrl")));
        photos.close();
        // The ids go in as one comma-separated string, e.g. "1,2"; only the first entry has a
        // photo, so exactly one row comes back.
        Cursor firstPhotos = db.fetchFirstAttachedPhotosForEntries(first + "," + second);
        assertEquals(1, firstPhotos.getCount());
        firstPhotos.close();

        // An entry never synced is removed outright, with its photo rows and image files.
        assertTrue(db.deleteEntry(first));
        assertFalse(thumb.exists());
        photos = db.fetchAllPhotos();
        assertEquals(0, photos.getCount());
        photos.close();
        entries = db.fetchAllEntriesForJournal(journalId);
        assertEquals(1, entries.getCount());
        entries.close();
    }

    @Test
    public void serverRepliesMergeIntoTheirLocalRows() {
        TalteriaDbAdapter db = open();
        long journalId = db.createJournal("Mine");
        long entryId = db.createEntry("Draft", "text", 0, journalId);

        // Timestamps in the reply are in seconds; the id 40 is the server's journal id.
        JournalResponse journalReply = new Gson().fromJson("{\"journal\":{\"id\":40,\"name\":\"Mine\","
                + "\"is_locked\":true,\"is_encrypted\":true,\"modified\":1700000000,\"created\":1600000000,"
                + "\"updated\":1700000000,\"password_hash\":\"h\",\"password_hint\":\"pet\"}}", JournalResponse.class);
        assertTrue(journalReply.isSuccess());
        JournalResponse.Journal journal = journalReply.getJournal();
        // Setting the local id makes the merge update this row, so the call returns the same id
        // instead of inserting a new journal.
        journal.setLocalId(journalId);
        assertEquals(journalId, db.insertOrUpdateRemoteJournal(journal));

        EntryResponse entryReply = new Gson().fromJson("{\"entry\":{\"id\":55,\"journal_id\":40,"
                + "\"title\":\"Locked\",\"richtext_body\":\"cipher\",\"locked\":true,\"is_encrypted\":true,"
                + "\"modified\":1700000000,\"created\":1600000000,\"opened\":1700000000,\"append_index\":2,"
                + "\"password_hint\":\"pet\"}}", EntryResponse.class);
        EntryResponse.Entry entry = entryReply.getEntry();
        entry.setLocalId(entryId);
        entry.setLocalJournalId(journalId);
        // The entry reply is likewise tied to the existing local entry and its local journal
        // before merging.
        assertEquals(entryId, db.insertOrUpdateRemoteEntry(entry));

        Cursor j = db.fetchJournal(journalId);
        assertEquals(40, j.getLong(j.getColumnIndexOrThrow("remoteId")));
        assertEquals(1, j.getInt(j.getColumnIndexOrThrow("locked")));
        assertEquals("pet", j.getString(j.getColumnIndexOrThrow("password_hint")));
        j.close();
        Cursor e = db.fetchEntry(entryId);
        assertEquals(55, e.getLong(e.getColumnIndexOrThrow("remoteId")));
        // The journalId column takes the reply's journal_id (the server's 40), not the local
        // journal row id.
        assertEquals(40, e.getLong(e.getColumnIndexOrThrow("journalId")));
        assertEquals("cipher", e.getString(e.getColumnIndexOrThrow("editBody")));
        // Seconds are stored as milliseconds: 1700000000 × 1000 = 1700000000000.
        assertEquals(1700000000000L, e.getLong(e.getColumnIndexOrThrow("modified")));
        assertEquals(2, e.getInt(e.getColumnIndexOrThrow("appendIndex")));
        e.close();

        // An error reply carries no entry; getErrorMessage reads the text from error.message.
        assertEquals("No such entry", new Gson().fromJson("{\"error\":{\"message\":\"No such entry\"}}",
                EntryResponse.class).getErrorMessage());
    }

    @Test
    public void serverRemindersAreStoredWholeOrNotAtAll() throws Exception {
        TalteriaDbAdapter db = open();
        long journalId = db.createJournal("Reminded");

        // A free user's reminder comes back with no hour or minute and is stored with them empty.
        long reminderId = db.insertOrUpdateRemoteReminderFromJson(new JSONObject("{\"id\":70,"
                + "\"frequency\":\"daily\",\"general_time\":\"morning\",\"hour\":null,\"minute\":null,"
                + "\"send_mobile\":true,\"send_email\":false,\"updated\":1700000000,\"created\":1600000000,"
                + "\"sync_action\":\"add\"}"), journalId, 40);
        assertTrue(reminderId > 0);
        Cursor r = db.fetchReminder(reminderId);
        // A null hour is stored as SQL NULL, not 0.
        assertTrue(r.isNull(r.getColumnIndexOrThrow("hour")));
        assertEquals(1, r.getInt(r.getColumnIndexOrThrow("send_mobile")));
        // updated is stored in milliseconds, as for entries: 1700000000 × 1000.
        assertEquals(1700000000000L, r.getLong(r.getColumnIndexOrThrow("updated")));
        r.close();

        // A reply that lacks a value leaves the stored reminder as it was, not half changed.
        assertEquals(-1, db.insertOrUpdateRemoteReminderFromJson(new JSONObject("{\"id\":70,"
                + "\"frequency\":\"weekly\",\"general_time\":\"evening\",\"sync_action\":\"trash\"}"), journalId, 40));
        r = db.fetchReminder(reminderId);
        assertEquals("daily", r.getString(r.getColumnIndexOrThrow("frequency")));
        assertEquals("morning", r.getString(r.getColumnIndexOrThrow("general_time")));
        r.close();
    }

    @Test
    public void tagRemovedFromJournalAfterBeingAddedAgainIsGone() {
        // EntryTagsActivity adds a new link each time, so remove, add again, remove must leave no
        // active link (the second remove used to mark the old, already deleted link again).
        TalteriaDbAdapter db = open();
        long journalId = db.createJournal("Tagged");
        long tagId = db.createTag("work");
        db.addTagToJournal(tagId, journalId);
        // The first remove reports success on the only link.
        assertTrue(db.removeTagFromJournal(tagId, journalId));
        db.addTagToJournal(tagId, journalId);
        assertTrue(db.removeTagFromJournal(tagId, journalId));
        // After the second remove, no active link may be left, whichever of the two links the
        // remove marked.
        assertFalse(db.doesJournalHaveTag(journalId, tagId));
    }

    @Test
    public void searchResultsCarryTheJournalId() {
        // EntryListActivity reads "journalId" from whatever list it shows, search results included.
        TalteriaDbAdapter db = open();
        long journalId = db.createJournal("Search");
        db.createEntry("Beach", "sand and sun", 12, journalId);
        db.createEntry("Office", "rain", 12, journalId);
        // The pattern is passed with its SQL quotes and % wildcards already in place; it matches
        // the body "sand and sun" only, so "Office" with "rain" is left out.
        Cursor found = db.searchEntriesForJournal(journalId, "'%sun%'", "modified");
        assertTrue(found.moveToFirst());
        assertEquals(1, found.getCount());
        // 12 is the third createEntry argument; the search cursor must carry the column under the
        // same name as the other entry lists.
        assertEquals(12, found.getLong(found.getColumnIndexOrThrow("journalId")));
        found.close();
    }
}
