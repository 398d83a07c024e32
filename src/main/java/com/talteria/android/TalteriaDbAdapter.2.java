package com.talteria.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talteria.android.webservice.EntryResponse;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every query builds its WHERE clause from numeric ids concatenated into the SQL, and all
 * timestamps are stored as epoch milliseconds. mDb must be open before any method is called.
 */
public class TalteriaDbAdapter {

    private final Context mCtx;
    private SQLiteDatabase mDb;

    /* JOURNALS */

    /**
     * Return a cursor over all journals
     * @return
     */
    public Cursor fetchAllJournals()
    {
        // Journals that are locally deleted or inactive are excluded, and the most recently
        // updated journal comes first.
        return this.mDb.query("journals",
                new String[] {"_id", "remoteId", "name", "locked", "encrypted", "is_master", "is_slave"},
                "local_delete=0 AND status='ACT'", null, null, null, "last_update DESC");
    }

    /**
     * Return a cursor over all journals changed since "since"
     */
    public Cursor fetchAllChangedJournals(long since) {
        // since is compared against modified, which is in milliseconds. Only rows changed strictly
        // after it are returned, including deleted and inactive ones.
        return this.mDb.query("journals",
                new String[] {"_id", "remoteId", "name", "modified", "created", "last_update", "locked", "password", "password_hint", "lock_type_id", "encrypted", "status", "auto", "remember_password"},
                "modified>"+since, null, null, null, "last_update DESC");
    }

    /**
     * Return a cursor pointing to a journal with the given Id
     * @param rowId
     * @return A Cursor pointing at a journal with the given Id
     * @throws SQLException
     */
    public Cursor fetchJournal(long rowId) throws SQLException
    {
        Cursor mCursor = this.mDb.query(true, "journals",
                new String[] {"_id", "remoteId", "name", "locked", "encrypted", "created", "modified", "last_update", "password", "password_hint", "is_master", "is_slave", "journal_email", "auto", "remember_password", "status"},
                "_id="+rowId, null, null, null, null, null);
        // The cursor is positioned on its first row. When nothing matches, moveToFirst leaves it
        // empty and callers must check the result.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return a cursor pointing to a journal with the given Id
     * @param rowId
     * @return A Cursor pointing at a journal with the given Id
     * @throws SQLException
     */
    public Cursor fetchJournalByRemoteId(long rowId) throws SQLException
    {
        Cursor mCursor = this.mDb.query(true, "journals",
                new String[] {"_id", "remoteId", "name", "locked", "encrypted", "password", "password_hint"},
                "remoteId="+rowId, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return a cursor pointing to the default journal
     * @return A Cursor pointing at the default journal, or at the most recently updated one
     * @throws SQLException
     */
    public Cursor fetchDefaultJournal() throws SQLException
    {
        // The journal flagged is_default=1 is used when one exists. Otherwise the most recently
        // updated active journal that is not locally deleted is used, limited to one row. That
        // fallback cursor has fewer columns, and it is empty when no journal qualifies.
        Cursor mCursor = this.mDb.query(true, "journals",
                new String[] {"_id", "remoteId", "name", "locked", "encrypted", "created", "modified", "last_update", "password", "password_hint", "is_master", "is_slave", "journal_email", "auto", "remember_password", "status"},
                "is_default=" + 1, null, null, null, null, null);
        // getCount guards against an empty default query, so the fallback runs instead of
        // returning a cursor with no row.
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        }else{
            mCursor = this.mDb.query("journals",
                    new String[] {"_id", "remoteId", "name", "locked", "encrypted", "is_master", "is_slave"},
                    "local_delete=0 AND status='ACT'", null, null, null, "last_update DESC", "1");
            if (mCursor != null && mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            }
        }
        return mCursor;
    }

    /**
     * Lock a journal
     * @param rowId
     * @param password
     * @param passwordHint
     * @param encrypted
     * @param rememberPass
     * @param auto
     * @return
     */
    public boolean lockJournal(long rowId, String password, String passwordHint, boolean encrypted, boolean rememberPass, boolean auto)
    {
        boolean didSucceed = true;
        ContentValues values = new ContentValues();

        values.put("locked", true);
        values.put("encrypted", encrypted);
        // lock_type_id follows the lock state. It is 1 when unlocked, 2 when locked, and 3 when
        // locked and encrypted, matching updateJournal and unlockJournal.
        values.put("lock_type_id", (encrypted) ? 3 : 2);
        values.put("password", password);
        values.put("password_hint", passwordHint);
        values.put("remember_password", rememberPass);
        values.put("auto", auto);
        // The modified time marks the journal as changed for fetchAllChangedJournals.
        values.put("modified", System.currentTimeMillis()); //update the journal's modified timestamp

        int affected = this.mDb.update("journals", values, "_id="+rowId, null);

        // A save event is recorded only when a row was actually updated.
        if (affected <= 0) didSucceed = false;
        if (didSucceed) this.insertOrUpdateJournalEvent(rowId, "save", null);

        return didSucceed;
    }

    /**
     * Lock a journal using the stored password on the device
     * @param rowId
     * @return
     */
    public boolean lockJournalWithStoredPassword(long rowId) {
        boolean didSucceed = true;
        ContentValues values = new ContentValues();

        values.put("locked", true);
        values.put("encrypted", false);
        values.put("lock_type_id", 2);
        values.put("modified", System.currentTimeMillis()); //update the journal's modified timestamp

        int affected = this.mDb.update("journals", values, "_id="+rowId, null);

        if (affected <= 0) didSucceed = false;

        return didSucceed;
    }

    /**
     * Every unlocked journal with auto=1 is locked with its stored password. An empty result locks
     * nothing.
     */
    public void autoLockJournals()
    {
        Cursor cursor = this.fetchJournalsToAutoLock();

        // fetchJournalsToAutoLock already moved to the first row. Calling moveToFirst again both
        // rewinds and checks that the cursor is not empty.
        if(cursor.moveToFirst()) {

            while(cursor.isAfterLast() == false) {
                this.lockJournalWithStoredPassword(cursor.getLong(cursor.getColumnIndex("_id")));
                cursor.moveToNext();
            }
        }

        cursor.close();
    }

    /**
     * Return a cursor over the unlocked journals that are set to lock automatically
     * @return A Cursor over the journals to auto-lock
     */
    protected Cursor fetchJournalsToAutoLock()
    {
        // The cursor is returned already on its first row. The caller rewinds it before iterating.
        Cursor mCursor = this.mDb.query(true, "journals",
                new String[] {"_id", "remoteId", "name", "locked", "encrypted", "created", "modified", "last_update", "password", "password_hint", "is_master", "is_slave", "journal_email", "auto", "remember_password", "status"},
                "auto=1 AND locked=0", null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Unlock a journal
     * @param rowId
     * @return
     */
    public boolean unlockJournal(long rowId)
    {
        //get the current state of "remember password" for the journal
        Cursor cursor = this.fetchJournal(rowId);
        String password = "";
        String passwordHint = "";

        // The password and hint are kept only if the journal auto-locks or remembers its password.
        // Otherwise they are cleared to empty strings. A missing journal also clears them, and
        // then the update affects no rows.
        if(cursor.moveToFirst()) {
            boolean autoUnlock = cursor.getInt(cursor.getColumnIndex("auto")) > 0;
            boolean rememberPassword = cursor.getInt(cursor.getColumnIndex("remember_password")) > 0;

            if (autoUnlock || rememberPassword) {
                password = cursor.getString(cursor.getColumnIndex("password"));
                passwordHint = cursor.getString(cursor.getColumnIndex("password_hint"));
            }
        }

        // The cursor is closed before the update, and the update runs whether or not the journal
        // was found.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        ContentValues values = new ContentValues();

        values.put("locked", false);
        values.put("encrypted", false);
        values.put("lock_type_id", 1);
        values.put("password", password);
        values.put("password_hint", passwordHint);
        values.put("modified", System.currentTimeMillis()); //update the journal's modified timestamp

        int affected = this.mDb.update("journals", values, "_id="+rowId, null);

        return (affected > 0);
    }

    /**
     * Update last_updated for a Journal
     * @param rowId
     * @return
     */
    public boolean updateJournalLastUpdated(long rowId)
    {
        // Both timestamps take separate currentTimeMillis readings, so they can differ by a
        // millisecond.
        ContentValues values = new ContentValues();

        values.put("last_update", System.currentTimeMillis());
        values.put("modified", System.currentTimeMillis()); //update the journal's modified timestamp

        int affected = this.mDb.update("journals", values, "_id="+rowId, null);

        return (affected > 0);
    }

    /**
     * Update a journal
     * @param rowId
     * @param journalName
     * @param locked
     * @param encrypted
     * @return
     */
    public boolean updateJournal(long rowId, String journalName, boolean locked, boolean encrypted)
    {
        boolean didSucceed = false;
        boolean isEncrypted = false;

        // Encryption is stored only for a locked journal. An unlocked journal is always saved with
        // encrypted false and lock type 1, whatever is passed.
        if(locked && encrypted) isEncrypted = true;

        ContentValues values = new ContentValues();

        values.put("name", journalName);
        values.put("locked", locked);
        values.put("encrypted", isEncrypted);
        values.put("lock_type_id", (locked)?((isEncrypted)?3:2):1);
        values.put("modified", System.currentTimeMillis()); //update the journal's modified timestamp
        // Setting last_update moves the journal to the top of lists ordered by last_update DESC.
        values.put("last_update", System.currentTimeMillis()); //move to top of journals list

        int affected = this.mDb.update("journals", values, "_id="+rowId, null);

        if (affected > 0) didSucceed = true;

        //if the update was successful, insert or update the affected journal into 'events'
        if (didSucceed) {
            this.insertOrUpdateJournalEvent(rowId, "save", null);
        }

        return didSucceed;
    }

    /* ENTRIES */

    /**
     * Create a new entry using the title and body provided
     * @param title
     * @param body
     * @return rowId or -1 if failed
     */
    public long createEntry(String title, String body, long remoteJournalId,
                            long localJournalId)
    {
        ContentValues values = new ContentValues();

        values.put("title", title);
        values.put("editBody", body);
        values.put("locked", false);
        values.put("encrypted", false);
        values.put("read_only", false);
        values.put("shared", false);
        values.put("publik", false);
        // A new entry has no remoteId, so deleteEntry treats it as unsynced and removes it
        // outright.
        values.put("modified", System.currentTimeMillis()); //update the entry's modified timestamp
        values.put("created", System.currentTimeMillis());
        values.put("opened", System.currentTimeMillis());
        values.put("journalId", remoteJournalId);
        values.put("localJournalId", localJournalId);

        return this.mDb.insert("entries", null, values);
    }

    /**
     * Create an entry object using a JSON object and journal Id
     * @param e
     * @param remoteJournalId
     * @param localJournalId
     * @return
     * @throws SQLException
     */
    public long insertOrUpdateRemoteEntryFromJson(JSONObject e, long remoteJournalId,
                                                  long localJournalId)
    {
        long rowId = -1;

        //create values from JSON
        ContentValues values = new ContentValues();
        try {
            values.put("title", e.getString("title"));
            values.put("editBody", e.getString("richtext_body"));
            values.put("locked", e.getBoolean("locked"));
            values.put("encrypted", e.getBoolean("is_encrypted"));
            // The server sends these times in epoch seconds and the table stores milliseconds. For
            // example, 1700000000 becomes 1700000000000. The factor is an int, but e.getLong makes
            // the product a long.
            values.put("modified", 1000 * e.getLong("modified")); //stored in epoch time- convert to milliseconds
            values.put("created", 1000 * e.getLong("created")); //stored in epoch time- convert to milliseconds
            values.put("opened", 1000 * e.getLong("opened")); //stored in epoch time - convert to milliseconds
            values.put("remoteId", e.getLong("id"));
            values.put("password", e.getString("password_hash"));
            values.put("password_hint", e.getString("password_hint"));
            values.put("appendIndex", e.getInt("append_index"));
            values.put("journalId", remoteJournalId);
            values.put("localJournalId", localJournalId);
            values.put("shared", e.getBoolean("shared"));
            values.put("publik", e.getBoolean("is_public"));
            values.put("read_only", e.getBoolean("is_read_only"));
            values.put("is_submitted", e.getBoolean("is_submitted"));
            values.put("is_received", e.getBoolean("is_received"));
            // public_link_url is optional in the JSON. When it is absent, the column is set to an
            // empty string rather than left unset.
            try{
                values.put("public_link", e.getString("public_link_url"));
            }catch(JSONException noLinkException){
                values.put("public_link", "");
            }

            //if there's a sync action in the JSON, we're probably coming from a sync response.
            try{
                // A "saved" sync action leaves status untouched. "trash" sets status to DEL and
                // any other action sets ACT, so a sync response can restore or remove an entry
                // from the visible lists.
                if(!e.getString("sync_action").equals("saved")){
                    values.put("status", (e.getString("sync_action").equals("trash"))?"DEL":"ACT");
                }
            }catch(JSONException noSyncAction){
                Log.d("TalteriaDbAdapter", "No sync action included.");
            }
        } catch (JSONException jsonException) {
            Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING ENTRY ATTRIBUTES");
            Log.v("TalteriaDbAdapter", jsonException.getStackTrace().toString());
        }

        //get the entry id
        Cursor cursor = null;
        // The local client_id is tried first so that an entry created on this device updates its
        // own row. Only when the JSON has no client_id is the row looked up by the server id.
        try {
            cursor = this.fetchEntry(e.getLong("client_id"));
        } catch (JSONException cIdException) {
            try {
                cursor = this.fetchEntryByRemoteId(e.getLong("id"));
            } catch (JSONException idException) {
                Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING ENTRY ID");
                Log.v("TalteriaDbAdapter", idException.getStackTrace().toString());
            }
        }

        // If a row is found, it is updated in place and rowId becomes -1 when nothing changed.
        // Otherwise the values are inserted as a new row, and insert reports failure as -1.
        if(cursor.moveToFirst()) {
            rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            int affected = this.mDb.update("entries", values, "_id="+rowId, null);

            if (affected <= 0) rowId = -1;
        }else{
            rowId = this.mDb.insert("entries", null, values);
        }

        cursor.close();

        return rowId;
    }

    /**
     * Create or update an entry using an entry from a web service response
     * @param e
     * @return
     * @throws SQLException
     */
    public long insertOrUpdateRemoteEntry(EntryResponse.Entry e)
    {
        long rowId = -1;

        //create values from the entry
        ContentValues values = new ContentValues();

        values.put("title", e.getTitle());
        values.put("editBody", e.getBody());
        values.put("locked", e.getLocked());
        values.put("encrypted", e.getEncrypted());
        // The 1000L literal makes the multiplication long, so a seconds value cannot overflow int
        // before it is stored as milliseconds.
        values.put("modified", 1000L * e.getModified()); //stored in epoch time- convert to milliseconds
        values.put("created", 1000L * e.getCreated()); //stored in epoch time- convert to milliseconds
        values.put("opened", 1000L * e.getOpened()); //stored in epoch time - convert to milliseconds
        values.put("remoteId", e.getRemoteId());
        values.put("password", e.getPassword());
        values.put("password_hint", e.getPasswordHint());
        values.put("appendIndex", e.getAppendIndex());
        values.put("journalId", e.getJournalId());
        values.put("localJournalId", e.getLocalJournalId());
        values.put("shared", e.isShared());
        values.put("publik", e.isPublic());
        values.put("read_only", e.isReadOnly());
        values.put("shared", e.isShared());
        values.put("is_submitted", e.isSubmitted());
        values.put("is_received", e.isReceived());

        //get the entry id
        Cursor cursor = null;
        // A local id on the response means the entry started on this device, so that row is
        // matched first. Otherwise the remote id is used.
        if(e.hasLocalId()){
            cursor = this.fetchEntry(e.getLocalId());
        }else{
            cursor = this.fetchEntryByRemoteId(e.getRemoteId());
        }

        if(cursor.moveToFirst()) {
            rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            int affected = this.mDb.update("entries", values, "_id="+rowId, null);

            if (affected <= 0) rowId = -1;
        }else{
            rowId = this.mDb.insert("entries", null, values);
        }

        cursor.close();

        return rowId;
    }

    /**
     * Update the ENTRY Table's journalId from the specified local journal id
     * @param localJournalId
     * @param remoteJournalId
     * @return
     */
    public boolean updateRemoteJournalIdForEntries(long localJournalId, long remoteJournalId)
    {
        ContentValues values = new ContentValues();

        values.put("journalId", remoteJournalId);

        // Every entry in the local journal gets the remote journal id. This returns false when the
        // journal has no entries.
        int affected = this.mDb.update("entries", values, "localJournalId="+localJournalId, null);

        return (affected > 0);
    }

    /**
     * Delete the entry with the given remoteId
     * @param rowId
     * @return
     */
    public boolean deleteEntryByRemoteId(long rowId)
    {
        // The result is true when no entry has this remote id.
        boolean didSucceed = true;
        Cursor c = this.fetchEntryByRemoteId(rowId);

        if (c.moveToFirst()) {
            long localId = c.getLong(c.getColumnIndex("_id"));
            // Each photo's small and large image files are removed from the image directory before
            // the photo rows and then the entry row are deleted. This order keeps the file names
            // readable until the files are gone. File.delete returning false is ignored.
            Cursor photClrctn = fetchAllPhotosForEntry(localId);
            if(photClrctn.moveToFirst()){
                while(!photClrctn.isAfterLast()){
                    String smallFname = photClrctn.getString(photClrctn.getColumnIndexOrThrow("smallUrl"));
                    String largeFname = photClrctn.getString(photClrctn.getColumnIndexOrThrow("largeUrl"));
                    File smallPicFile = new File(Utils.getImagePath(mCtx), smallFname);
                    File largePicFile = new File(Utils.getImagePath(mCtx), largeFname);
                    smallPicFile.delete();
                    largePicFile.delete();
                    photClrctn.moveToNext();
                }
            }
            photClrctn.close();
            deletePhotosForEntry(localId);
            didSucceed = (this.mDb.delete("entries", "_id="+localId, null) > 0);
        }

        c.close();
        return didSucceed;
    }

    /**
     * Delete the entry with the given rowId
     * @param rowId
     * @return
     */
    public boolean deleteEntry(long rowId)
    {
        // The result stays true when no entry has this rowId, so a missing entry counts as
        // deleted.
        boolean didSucceed = true;
        Cursor c = this.fetchEntry(rowId);

        if (c.moveToFirst()) {
            long remoteId = c.getLong(c.getColumnIndexOrThrow("remoteId"));
            // A remoteId of 0 means the entry has never been synced. In that case its photo files,
            // photo rows and entry row are removed outright. A synced entry is instead marked DEL
            // with a fresh modified time, so the change-tracking queries pick it up for the next
            // sync.
            if(remoteId == 0) {
                Cursor photClrctn = fetchAllPhotosForEntry(rowId);
                if(photClrctn.moveToFirst()){
                    while(!photClrctn.isAfterLast()){
                        String smallFname = photClrctn.getString(photClrctn.getColumnIndexOrThrow("smallUrl"));
                        String largeFname = photClrctn.getString(photClrctn.getColumnIndexOrThrow("largeUrl"));
                        File smallPicFile = new File(Utils.getImagePath(mCtx), smallFname);
                        File largePicFile = new File(Utils.getImagePath(mCtx), largeFname);
                        smallPicFile.delete();
                        largePicFile.delete();
                        photClrctn.moveToNext();
                    }
                }
                photClrctn.close();
                deletePhotosForEntry(rowId);
                //if the entry hasn't yet been synced, just delete it
                didSucceed = (this.mDb.delete("entries", "_id=" + rowId, null) > 0);
            }else {
                //else, mark it deleted and sync it
                ContentValues values = new ContentValues();
                values.put("status", "DEL");
                values.put("modified", System.currentTimeMillis()); //mark modified
                int affected = this.mDb.update("entries", values, "_id=" + rowId, null);
                if (affected <= 0) didSucceed = false;
                // For an entry marked deleted, its photos are flagged as upload complete and are
                // kept on disk.
                Cursor photClrctn = fetchAllPhotosForEntry(rowId);
                if(photClrctn.moveToFirst()){
                    while(!photClrctn.isAfterLast()){
                        long photId = photClrctn.getLong(photClrctn.getColumnIndexOrThrow("_id"));
                        markPhotoUploadComplete(photId);
                        photClrctn.moveToNext();
                    }
                }
            }
        }

        c.close();
        return didSucceed;
    }

    /**
     * Permanently Delete the entry with the given rowId
     * @param rowId
     * @return
     */
    public boolean deleteEntryPermanent(long rowId)
    {
        // The entry row is removed without touching its photo rows or files.
        boolean didSucceed = (this.mDb.delete("entries", "_id="+rowId, null) > 0);

        return didSucceed;
    }


    /**
     * Permanently Delete the entries for the given remote journalId
     * @param rowId
     * @return
     */
    public boolean deleteEntriesPermanentForJournalWithRemoteId(long rowId)
    {
        boolean didSucceed = true;
        String sql = "select * from " + "entries" + " where journalId = " + rowId;
        Cursor c = this.mDb.rawQuery(sql, null);
        // The delete runs only when at least one entry has this journalId. With none, the method
        // returns true.
        if(c.getCount() > 0) {
            didSucceed = (this.mDb.delete("entries", "journalId=" + rowId, null) > 0);
        }

        return didSucceed;
    }

    /**
     * Delete all entries for the journal with the given rowId
     * @param rowId
     * @return
     */
    public boolean deleteEntriesForJournal(long rowId)
    {
        // Each entry goes through deleteEntry, so synced entries are soft-deleted and unsynced
        // ones are removed. The method always returns true.
        Cursor cursor = this.fetchAllEntriesForJournal(rowId);

        if(cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                this.deleteEntry(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                cursor.moveToNext();
            }
        }
        cursor.close();

        return true;
    }

    /**
     * Return a cursor over all entries
     */
    public Cursor fetchAllEntries() {

        // Only active entries that are not locally deleted are returned, in no particular order.
        return this.mDb.query("entries", new String[] {"_id", "remoteId", "title",
                "editBody", "locked", "created", "is_submitted", "is_received", "journalId"}, "local_delete=0 AND status='ACT'", null, null,
                null, null);
    }

    /**
     * Return a cursor over entries for the given journal Id
     */
    public Cursor fetchAllEntriesForJournal(long journalId) {
        // Entries are selected by local journal id and ordered newest-modified first.
        return this.mDb.query("entries", new String[] {"_id","remoteId", "title",
                        "editBody", "locked", "encrypted", "created", "modified", "local_delete", "is_submitted", "is_received", "journalId"},
                "(localJournalId=" + journalId + " AND local_delete=0 AND status='ACT')", null, null, null, "modified DESC");
    }

    /**
     * Return a cursor over entries for the given journal Id ordered by the given column
     */
    public Cursor fetchAllEntriesForJournal(long journalId, String orderBy) {
        // orderBy is placed straight into the ORDER BY clause with DESC appended. It must be a
        // column name.
        return this.mDb.query("entries", new String[] {"_id","remoteId", "title",
                        "editBody", "locked", "encrypted", "created", "modified", "local_delete", "is_submitted", "is_received", "journalId"},
                "(localJournalId=" + journalId + " AND local_delete=0 AND status='ACT')", null, null, null, orderBy + " DESC");
    }

    /**
     * Return a cursor over entries for the given journal Id whose title or body match the given
     * pattern, ordered by the given column
     */
    public Cursor searchEntriesForJournal(long journalId, String text, String orderBy) {
        // The title and body matches are bound through ? placeholders. journalId and orderBy are
        // concatenated into the query text.
        return this.mDb.query("entries", new String[] {"_id", "remoteId", "title",
                        "editBody", "locked", "encrypted", "created", "modified", "local_delete", "is_submitted", "is_received"},
                "(localJournalId=" + journalId + " AND local_delete=0 AND status='ACT' AND (title LIKE ? OR editBody LIKE ? ) )",
                new String[] {likePattern(text), likePattern(text)}, null, null, orderBy + " DESC");
    }

    /**
     * Return the LIKE pattern for the given search text, accepting it either as a quoted
     * SQL string literal or as the bare pattern
     */
    private static String likePattern(String text) {
        if (text == null) return "";
        // The length check requires at least two characters, so a lone ' is returned unchanged
        // instead of being treated as an empty quoted literal.
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        return text;
    }

    /**
     * Return a cursor over all entries changed since "since"
     */
    public Cursor fetchAllChangedEntriesForJournal(long journalId, long since) {
        // This includes rows with status DEL, so soft-deleted entries are picked up for sync.
        return this.mDb.query("entries", new String[] {"_id","remoteId", "title", "editBody", "locked",
                        "encrypted", "password", "password_hint", "created", "modified", "opened", "is_submitted", "is_received",
                "status", "appendIndex"}, "localJournalId="+journalId+" AND modified>" + since, null, null,
                null, "modified DESC");
    }

    /**
     * Return a cursor pointing to an entry with the given Id
     * @param rowId
     * @return A Cursor pointing at an entry with the given Id
     * @throws SQLException
     */
    public Cursor fetchEntry(long rowId) throws SQLException
    {
        Cursor mCursor = this.mDb.query(true, "entries",
                new String[] {"_id","remoteId", "title", "editBody", "locked", "read_only", "encrypted", "created",
                "modified", "opened", "password", "password_hint", "appendIndex", "journalId", "localJournalId",
                "is_submitted", "is_received", "publik", "public_link", "status"},
                "_id="+rowId, null, null, null, null, null);
        // The cursor is positioned on its first row, if there is one. Callers still use
        // moveToFirst to detect a missing entry.
        if (mCursor != null) mCursor.moveToFirst();

        return mCursor;
    }

    /**
     * Return a cursor pointing to an entry with the given remote Id
     * @param rowId
     * @return A Cursor pointing at an entry with the given remote Id
     * @throws SQLException
     */
    public Cursor fetchEntryByRemoteId(long rowId) throws SQLException
    {
        Cursor mCursor = this.mDb.query(true, "entries",
                new String[] {"_id","remoteId", "title", "editBody",
                              "locked", "read_only", "encrypted", "created",
                              "modified", "opened", "password", "password_hint",
                              "appendIndex", "journalId", "localJournalId",
                              "is_submitted", "is_received", "publik", "public_link"},
                "remoteId="+rowId, null, null, null, null, null);
        if (mCursor != null) mCursor.moveToFirst();

        return mCursor;
    }

    /**
     * Lock an entry
     * @param rowId
     * @param pswd
     * @param hint
     * @param encrypt
     * @return
     */
    public boolean lockEntry(long rowId, long jrnlId, String pswd, String hint, boolean encrypt)
    {
        // A save event is queued only after a successful update.
        boolean didSucceed = true;
        ContentValues values = new ContentValues();

        values.put("locked", true);
        values.put("encrypted", encrypt);
        values.put("password", pswd);
        values.put("password_hint", hint);
        values.put("modified", System.currentTimeMillis()); //update the entry's modified timestamp

        int affected = this.mDb.update("entries", values, "_id="+rowId, null);
        if (affected <= 0) didSucceed = false;

        //if the update was successful, insert or update the affected entry into 'events'
        if (didSucceed) this.insertOrUpdateEntryEvent(rowId, jrnlId, "save", null);

        return didSucceed;
    }

    /**
     * Unlock an entry
     * @param rowId
     * @return
     */
    public boolean unlockEntry(long rowId, long jrnlId)
    {
        boolean didSucceed = false;
        ContentValues values = new ContentValues();

        values.put("locked", false);
        values.put("encrypted", false);
        // Unlocking always clears the entry's password and hint and drops encryption.
        values.put("password", "");
        values.put("password_hint", "");
        values.put("modified", System.currentTimeMillis()); //update the entry's modified timestamp

        int affected = this.mDb.update("entries", values, "_id="+rowId, null);
        if (affected > 0) didSucceed = true;

        //if the update was successful, insert or update the affected entry into 'events'
        if (didSucceed) this.insertOrUpdateEntryEvent(rowId, jrnlId, "save", null);

        return didSucceed;
    }

    /**
     * Update modified timestamp for an entry
     * @param rowId
     * @return
     */
    public boolean updateEntryModified(long rowId)
    {
        ContentValues values = new ContentValues();

        values.put("modified", System.currentTimeMillis());

        int affected = this.mDb.update("entries", values, "_id="+rowId, null);

        return (affected > 0);
    }

    /**
     * Update createdAt timestamp for an entry
     * @param rowId
     * @return
     */
    public boolean updateEntryCreatedAt(long rowId, long createdAt, long journalId)
    {
        // Changing the created time also bumps the owning journal's last_update, but only when the
        // entry row was updated.
        boolean didSucceed;
        ContentValues values = new ContentValues();

        values.put("created", createdAt);
        values.put("modified", System.currentTimeMillis());

        int affected = this.mDb.update("entries", values, "_id="+rowId, null);

        if(affected > 0) {
            didSucceed = true;
        }else{
            didSucceed = false;
        }

        if(didSucceed){
            this.updateJournalLastUpdated(journalId);
        }

        return didSucceed;
    }

    /**
     * Update opened timestamp for an entry
     * @param rowId
     * @return
     */
    public boolean updateEntryOpenedAt(long rowId) {
        ContentValues values = new ContentValues();

        // Only opened changes, so the entry is not picked up by modified-based sync queries.
        values.put("opened", System.currentTimeMillis());
        int affected = this.mDb.update("entries", values, "_id=" + rowId, null);
        return (affected > 0);
    }

}
