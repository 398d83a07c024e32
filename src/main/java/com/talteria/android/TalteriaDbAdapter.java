package com.talteria.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.talteria.android.webservice.JournalResponse;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one SQLiteDatabase shared process-wide through getInstance; open() must be called before
 * any query or write, since every method uses mDb directly and mDb stays null until then.
 */
public class TalteriaDbAdapter {

    public static final String KEY_STATUS = "status";
    public static final String KEY_LOCALJOURNALID = "localJournalId";
    public static final String KEY_REMOTEID = "remoteId";
    public static final String KEY_METHODNAME = "methodName";
    public static final String KEY_ARGUMENTS = "arguments";
    public static final String KEY_SYNCED = "synced";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_APPENDINDEX = "appendIndex";
    public static final String KEY_AUTO = "auto";
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_CREATED = "created";
    public static final String KEY_DAY = "day";
    public static final String KEY_DEFAULT = "is_default";
    public static final String KEY_EDITBODY = "editBody";
    public static final String KEY_ENCRYPTED = "encrypted";
    public static final String KEY_ENDCOLOUR = "end_colour";
    public static final String KEY_ENTRYID = "entryId";
    public static final String KEY_FREQUENCY = "frequency";
    public static final String KEY_GENERALTIME = "general_time";
    public static final String KEY_HOUR = "hour";
    public static final String KEY_ISMASTER = "is_master";
    public static final String KEY_ISSLAVE = "is_slave";
    public static final String KEY_JOURNALEMAIL = "journal_email";
    public static final String KEY_JOURNALID = "journalId";
    public static final String KEY_LARGEURL = "largeUrl";
    public static final String KEY_LASTUPDATE = "last_update";
    public static final String KEY_LOCALDELETE = "local_delete";
    public static final String KEY_LOCALENTRYID = "localEntryId";
    public static final String KEY_LOCALTAGID = "localTagId";
    public static final String KEY_LOCKED = "locked";
    public static final String KEY_LOCKTYPEID = "lock_type_id";
    public static final String KEY_MINUTE = "minute";
    public static final String KEY_MODIFIED = "modified";
    public static final String KEY_NAME = "name";
    public static final String KEY_NORMALURL = "normalUrl";
    public static final String KEY_OPENED = "opened";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_PASSWORDHINT = "password_hint";
    public static final String KEY_PHOTOID = "photoId";
    public static final String KEY_POSITION = "position";
    public static final String KEY_PUBLICLINK = "public_link";
    public static final String KEY_PUBLIK = "publik";
    public static final String KEY_READONLY = "read_only";
    public static final String KEY_RECEIVED = "is_received";
    public static final String KEY_REMEMBERPASSWORD = "remember_password";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_SENDEMAIL = "send_email";
    public static final String KEY_SENDMOBILE = "send_mobile";
    public static final String KEY_SHARED = "shared";
    public static final String KEY_SMALLURL = "smallUrl";
    public static final String KEY_STARTCOLOUR = "start_colour";
    public static final String KEY_SUBMITTED = "is_submitted";
    public static final String KEY_TAGID = "tagId";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TOTALENTRIES = "total_entries";
    public static final String KEY_UPDATED = "updated";
    public static final String KEY_UPLOADPENDING = "upload_pending";
    public static final String KEY_VIEWBODY = "viewBody";
    public static final String KEY_WEEKDAY = "weekday";

    private static final String TAG = "TalteriaDbAdapter";
    /**
     * Database creation sql statement
     */

    //The status column holds 'ACT' for active rows and 'DEL' for rows deleted locally
    //that still exist on the server.


    private static final String JOURNALS_CREATE =
            "create table journals (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, locked BOOL NOT NULL, "
                    + "encrypted BOOL NOT NULL, created REAL NOT NULL, modified REAL NOT NULL, "
                    + "last_update REAL NOT NULL, local_delete BOOL NOT NULL DEFAULT 0, "
                    + "password TEXT, password_hint TEXT DEFAULT '', is_master BOOL NOT NULL DEFAULT FALSE,"
                    + "is_slave BOOL NOT NULL DEFAULT FALSE,name TEXT NOT NULL,"
                    + "status CHARACTER(10) DEFAULT 'ACT', lock_type_id INTEGER NOT NULL DEFAULT 1,"
                    + "is_default BOOL NOT NULL DEFAULT FALSE,"
                    + "total_entries INTEGER NOT NULL DEFAULT 0,"
                    + "journal_email TEXT);";

    private static final String JOURNAL_COVERS_CREATE =
            "CREATE TABLE IF NOT EXISTS journal_covers (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, journalId INTEGER NOT NULL DEFAULT 0, "
                    + "localJournalId NOT NULL, name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, "
                    + "normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE,"
                    + "updated REAL NOT NULL,created REAL NOT NULL);";

    /**
     * Gives every existing journal a default cover, with created and updated set to the current
     * time in milliseconds by multiplying the epoch seconds from strftime('%s', 'now') by 1000.
     */
    private static final String POPULATE_JOURNAL_COVERS =
            "INSERT INTO journal_covers(localJournalId, journalId, name, "
                    + "start_colour, end_colour, normalUrl, updated, created) "
                    + "SELECT journals._id, journals.remoteId, "
                    + "'red', '#FF795F', '#DD454A', '', "
                    + "(select(1000 * (select strftime('%s', 'now') as INTEGER))), "
                    + "(select(1000 * (select strftime('%s', 'now') as INTEGER)))"

                    + " FROM journals";

    /**
     * Touches every journal's last_update and modified so the covers added above are treated as
     * new changes.
     */
    private static final String UPDATE_JOURNAL_TIMESTAMP_FOR_COVERS =
            "UPDATE journals SET last_update = "
                    + "(select(1000 * (select strftime('%s', 'now') as INTEGER))), "
                    + "modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))";

    private static final String ENTRIES_CREATE =
            "create table entries (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, read_only BOOL NOT NULL, locked BOOL NOT NULL, "
                    + "encrypted BOOL NOT NULL, shared BOOL NOT NULL, publik BOOL NOT NULL, "
                    + "status CHARACTER(10) DEFAULT 'ACT', created REAL NOT NULL, modified REAL NOT NULL, "
                    + "opened REAL NOT NULL, local_delete BOOL NOT NULL DEFAULT 0, "
                    + "password TEXT, password_hint TEXT DEFAULT '', title TEXT NOT NULL, editBody BLOB NOT NULL, "
                    + "journalId INTEGER NOT NULL, localJournalId INTEGER NOT NULL DEFAULT 0, "
                    + "appendIndex INTEGER NOT NULL DEFAULT 0, is_submitted BOOL NOT NULL DEFAULT FALSE, "
                    + "is_received BOOL NOT NULL DEFAULT FALSE);";

    private static final String ADD_IS_SUBMITTED_FLAG_TO_ENTRIES =
            "ALTER TABLE entries ADD COLUMN is_submitted BOOL NOT NULL DEFAULT FALSE";

    private static final String ADD_IS_RECEIVED_FLAG_TO_ENTRIES =
            "ALTER TABLE entries ADD COLUMN is_received BOOL NOT NULL DEFAULT FALSE";

    private static final String ADD_PUBLIC_LINK_TO_ENTRIES =
            "ALTER TABLE entries ADD COLUMN public_link TEXT NOT NULL DEFAULT ''";

    /**
     * entryId is the primary key, so each entry holds at most one pending event and a newer one
     * must replace the old row.
     */
    private static final String ENTRY_EVENTS_CREATE =
            "CREATE TABLE IF NOT EXISTS entryEvents (entryId INTEGER PRIMARY KEY, localJournalId INTEGER NOT NULL, timestamp REAL NOT NULL, "
                    + "methodName TEXT NOT NULL, arguments BLOB NULL)";

    private static final String JOURNAL_EVENTS_CREATE =
            "CREATE TABLE IF NOT EXISTS journalEvents (journalId INTEGER PRIMARY KEY, timestamp REAL NOT NULL, "
                    + "methodName TEXT NOT NULL, arguments BLOB NULL)";

    private static final String PHOTO_EVENTS_CREATE =
            "CREATE TABLE IF NOT EXISTS photoEvents (photoId INTEGER PRIMARY KEY, localEntryId INTEGER NOT NULL, timestamp REAL NOT NULL, "
                    + "methodName TEXT NOT NULL, arguments BLOB NULL)";

    private static final String PHOTOS_CREATE =
            "CREATE TABLE IF NOT EXISTS photos (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, entryId INTEGER NOT NULL DEFAULT 0, "
                    + "localEntryId NOT NULL, caption TEXT, position INTEGER NOT NULL, "
                    + "smallUrl TEXT NOT NULL, largeUrl TEXT, updated REAL NOT NULL, "
                    + "synced BOOL NOT NULL DEFAULT FALSE,"
                    + "status CHARACTER(10) DEFAULT 'ACT',"
                    + "upload_pending BOOL NOT NULL DEFAULT FALSE,"
                    + "created REAL"
                    + ");";

    private static final String ADD_UPLOAD_PENDING_TO_PHOTOS =
            "ALTER TABLE photos ADD COLUMN upload_pending NOT NULL DEFAULT FALSE";
    private static final String ADD_CREATED_TO_PHOTOS =
            "ALTER TABLE photos ADD COLUMN created REAL";
    private static final String ADD_STATUS_TO_PHOTOS =
            "ALTER TABLE photos ADD COLUMN status CHARACTER(10) DEFAULT 'ACT'";
    /**
     * Photo rows that existed before the created column was added take their updated time as
     * created.
     */
    private static final String UPDATE_EXISTING_PHOTOS_CREATED =
            "UPDATE photos SET created = updated";


    private static final String REMINDERS_CREATE =
            "CREATE TABLE IF NOT EXISTS reminders (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, journalId INTEGER NOT NULL DEFAULT 0, "
                    + "localJournalId NOT NULL, minute INTEGER, hour INTEGER, day INTEGER, weekday INTEGER, "
                    + "send_mobile BOOL NOT NULL DEFAULT FALSE,send_email BOOL NOT NULL DEFAULT TRUE,"
                    + "general_time TEXT,frequency TEXT NOT NULL,status CHARACTER(10) DEFAULT 'ACT', "
                    + "updated REAL NOT NULL,created REAL NOT NULL);";

    private static final String TAGS_CREATE =
            "CREATE TABLE IF NOT EXISTS tags (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL, "
                    + "status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);";

    private static final String ENTRY_TAGS_CREATE =
            "CREATE TABLE IF NOT EXISTS entry_tags (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, tagId INTEGER NOT NULL DEFAULT 0, "
                    + "localTagId INTEGER NOT NULL, entryId INTEGER NOT NULL DEFAULT 0, "
                    + "localEntryId INTEGER NOT NULL, localJournalId INTEGER, "
                    + "status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);";

    private static final String JOURNAL_TAGS_CREATE =
            "CREATE TABLE IF NOT EXISTS journal_tags (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, tagId INTEGER NOT NULL DEFAULT 0, "
                    + "localTagId INTEGER NOT NULL, journalId INTEGER NOT NULL DEFAULT 0, "
                    + "localJournalId INTEGER NOT NULL, "
                    + "status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);";


    private static final String JOURNALS_TABLE = "journals";
    private static final String ENTRIES_TABLE = "entries";
    private static final String JOURNAL_EVENTS_TABLE = "journalEvents";
    private static final String ENTRY_EVENTS_TABLE = "entryEvents";
    private static final String PHOTO_EVENTS_TABLE = "photoEvents";
    private static final String JOURNAL_COVERS_TABLE = "journal_covers";
    private static final String REMINDERS_TABLE = "reminders";
    private static final String TAGS_TABLE = "tags";
    private static final String ENTRY_TAGS_TABLE = "entry_tags";
    private static final String JOURNAL_TAGS_TABLE = "journal_tags";
    private static final String PHOTOS_TABLE = "photos";
    private static final String DATABASE_NAME = "Talteria";
    /**
     * Raising this number makes the helper run its upgrade steps; the ALTER statements below must
     * match the columns in the CREATE statements so new and upgraded databases end up the same.
     */
    private static final int DATABASE_VERSION = 8;

    //Added: is_default BOOL NOT NULL DEFAULT FALSE
    private static final String ADD_IS_DEFAULT_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN is_default BOOL NOT NULL DEFAULT FALSE";


    //Added: is_master BOOL NOT NULL DEFAULT FALSE
    private static final String ADD_IS_MASTER_FLAG_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN is_master BOOL NOT NULL DEFAULT FALSE";

    //Added: is_slave BOOL NOT NULL DEFAULT FALSE
    private static final String ADD_IS_SLAVE_FLAG_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN is_slave BOOL NOT NULL DEFAULT FALSE";

    //Added: lock_type_id INTEGER NOT NULL DEFAULT 1
    private static final String ADD_LOCK_TYPE_ID_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN lock_type_id INTEGER NOT NULL DEFAULT 1";

    private static final String ADD_AUTO_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN auto BOOL NOT NULL DEFAULT FALSE";

    private static final String ADD_REMEMBER_PASSWORD_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN remember_password BOOL NOT NULL DEFAULT FALSE";

    private static final String ADD_JOURNAL_EMAIL_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN journal_email TEXT";


    private static final String ADD_STATUS_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN status CHARACTER(10) DEFAULT 'ACT'";

    private static final String ADD_TOTAL_ENTRIES_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN total_entries INTEGER NOT NULL DEFAULT 0";

    private static TalteriaDbAdapter instance;
    private static DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    public TalteriaDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * The adapter and the static helper are built once from the application context, so later
     * calls with other contexts return the same instance and do not hold an activity alive.
     */
    public static synchronized TalteriaDbAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new TalteriaDbAdapter(ctx.getApplicationContext());
            mDbHelper = new DatabaseHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each call asks the helper again for the writable database; close() does nothing, so the
     * database stays open for the life of the process and repeated open() calls are harmless.
     */
    public synchronized TalteriaDbAdapter open() {
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public synchronized void close() {
    }

    public boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    /**
     * Clears all data tables, including the three event queues, so no pending sync work survives.
     */
    protected void emptyTables() {
        mDb.execSQL("DELETE FROM " + PHOTOS_TABLE);
        mDb.execSQL("DELETE FROM " + ENTRIES_TABLE);
        mDb.execSQL("DELETE FROM " + JOURNALS_TABLE);
        mDb.execSQL("DELETE FROM " + JOURNAL_EVENTS_TABLE);
        mDb.execSQL("DELETE FROM " + ENTRY_EVENTS_TABLE);
        mDb.execSQL("DELETE FROM " + PHOTO_EVENTS_TABLE);
        mDb.execSQL("DELETE FROM " + JOURNAL_COVERS_TABLE);
        mDb.execSQL("DELETE FROM " + REMINDERS_TABLE);
        mDb.execSQL("DELETE FROM " + TAGS_TABLE);
        mDb.execSQL("DELETE FROM " + ENTRY_TAGS_TABLE);
        mDb.execSQL("DELETE FROM " + JOURNAL_TAGS_TABLE);
    }

    /**
     * Same as emptyTables but keeps the event queues, so changes still waiting for sync are not
     * lost.
     */
    protected void emptyNonEventTables() {
        mDb.execSQL("DELETE FROM " + PHOTOS_TABLE);
        mDb.execSQL("DELETE FROM " + ENTRIES_TABLE);
        mDb.execSQL("DELETE FROM " + JOURNALS_TABLE);
        mDb.execSQL("DELETE FROM " + JOURNAL_COVERS_TABLE);
        mDb.execSQL("DELETE FROM " + REMINDERS_TABLE);
        mDb.execSQL("DELETE FROM " + TAGS_TABLE);
        mDb.execSQL("DELETE FROM " + ENTRY_TAGS_TABLE);
        mDb.execSQL("DELETE FROM " + JOURNAL_TAGS_TABLE);
    }

    public long createJournal(String title) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, title);
        initialValues.put(KEY_LOCKED, false);
        initialValues.put(KEY_ENCRYPTED, false);
        long createTime = System.currentTimeMillis();
        initialValues.put(KEY_MODIFIED, createTime);
        initialValues.put(KEY_CREATED, createTime);
        initialValues.put(KEY_LASTUPDATE, createTime);
        long newJournalId = mDb.insert(JOURNALS_TABLE, null, initialValues);
        // The "save" event is queued only when the insert succeeded, so a failed insert leaves no
        // event that points at row -1.
        if (newJournalId > 0) {
            insertOrUpdateJournalEvent(newJournalId, "save", null);
        }
        return newJournalId;
    }

    public long insertOrUpdateRemoteJournalFromJson(JSONObject journal) {
        ContentValues initialValues = new ContentValues();
        Cursor cursor = null;
        JSONObject journalEmailOb;

        try {
            initialValues.put("name", journal.getString("name"));
            initialValues.put("locked", journal.getBoolean("is_locked"));
            initialValues.put("encrypted", journal.getBoolean("is_encrypted"));
            // The server sends times in seconds and rows store milliseconds, so 1700000000 becomes
            // 1700000000000, matching System.currentTimeMillis() used for local writes.
            initialValues.put("modified", journal.getLong("modified")* 1000);
            initialValues.put("created", journal.getLong("created")* 1000);
            initialValues.put("last_update", journal.getLong("updated")* 1000);
            initialValues.put("remoteId", journal.getLong("id"));
            initialValues.put("password", journal.getString("password_hash"));
            initialValues.put("password_hint", journal.getString("password_hint"));
            initialValues.put("is_master", journal.getBoolean("is_classroom_master"));
            initialValues.put("is_slave", journal.getBoolean("is_classroom_slave"));
            initialValues.put("is_default", journal.getBoolean("is_default"));
            initialValues.put("lock_type_id", journal.getLong("lock_type_id"));
            initialValues.put("total_entries", journal.getLong("total_entries"));
            initialValues.put("auto", journal.getBoolean("auto"));
            initialValues.put("remember_password", journal.getBoolean("remember_password"));

            // journal_email arrives as an object holding "email"; when it is missing or not an
            // object the column is stored as an empty string, not null.
            try {
                journalEmailOb = journal.getJSONObject("journal_email");
                String getjournalString = journalEmailOb.getString("email");

                initialValues.put("journal_email", getjournalString);


            } catch (JSONException e) {
                initialValues.put("journal_email", "");
            }



            // Only a sync_action other than "saved" sets status: "trash" marks the row DEL and any
            // other value marks it ACT, while "saved" leaves an existing status as it is, or the
            // column default 'ACT' on insert.
            if (!journal.getString("sync_action").equals("saved")) {
                initialValues.put("status", journal.getString("sync_action").equals("trash") ? "DEL" : "ACT");
            }
        } catch (JSONException e) {
            Log.v(TAG, "REACHED UNREACHABLE CODE READING JOURNAL ATTRIBUTES");
            Log.v(TAG, e.getStackTrace().toString());
        }
        //Look the journal up by its local id, falling back to its remote id
        try {
            // getLong throws JSONException when "client_id" is absent or not a number, and that
            // exception is what selects the lookup by remote id.
            cursor = fetchJournal(journal.getLong("client_id"));
        }
        catch(JSONException e) {
            try {
                cursor = fetchJournalByRemoteId(journal.getLong("id"));
            } catch (JSONException e1) {
                Log.v(TAG, "REACHED UNREACHABLE CODE READING JOURNAL ID");
                Log.v(TAG, e1.getStackTrace().toString());
            }
        }
        long newLocalId;
        // cursor is null when both "client_id" and "id" are missing, and this line then throws
        // NullPointerException.
        if (cursor.moveToFirst()){ //We have learned of this journal before, so update
            newLocalId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ROWID));
            // Returns -1 when the matched row could not be updated, so callers can tell a failed
            // update from a valid local id.
            if (mDb.update(JOURNALS_TABLE,initialValues, KEY_ROWID+"="+newLocalId, null) <= 0){
                newLocalId = -1;
            }
        } else {   //It's a new journal, so insert
            // insert returns -1 on failure, for example when a NOT NULL column such as name was
            // never filled because parsing stopped early.
            newLocalId = mDb.insert(JOURNALS_TABLE, null, initialValues);
        }
        cursor.close();
        return newLocalId;
    }

    public long insertOrUpdateRemoteJournal(JournalResponse.Journal journal){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, journal.getName());
        initialValues.put(KEY_LOCKED, journal.getLocked());
        initialValues.put(KEY_ENCRYPTED, journal.getEncrypted());
        // The 1000L literal makes the multiplication long, so a seconds value held as int does not
        // overflow when turned into milliseconds.
        initialValues.put(KEY_MODIFIED, journal.getModified()*1000L);
        initialValues.put(KEY_CREATED, journal.getCreated()*1000L);
        initialValues.put(KEY_LASTUPDATE, journal.getUpdated()*1000L);
        initialValues.put(KEY_REMOTEID, Long.valueOf(journal.getId()));
        initialValues.put(KEY_PASSWORD, journal.getPassword());
        initialValues.put(KEY_PASSWORDHINT, journal.getPasswordHint());
        initialValues.put(KEY_ISMASTER, journal.getIsMaster());
        initialValues.put(KEY_ISSLAVE, journal.getIsSlave());

        Cursor cursor = null;
        // A journal that carries its local id is matched on _id first; otherwise the remote id is
        // used, so a journal created here and then uploaded is updated instead of inserted twice.
        if (journal.hasLocalId()){
            cursor = fetchJournal(journal.getLocalId());
        } else {
            cursor = fetchJournalByRemoteId(journal.getId());
        }
        long newLocalId;
        if (cursor.moveToFirst()){ //We have learned of this journal before, so update
            newLocalId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ROWID));
            if (mDb.update(JOURNALS_TABLE,initialValues, KEY_ROWID+"="+newLocalId, null) <= 0){
                newLocalId = -1;
            }
        } else {   //It's a new journal, so insert
            newLocalId = mDb.insert(JOURNALS_TABLE, null, initialValues);
        }
        cursor.close();
        return newLocalId;
    }

    /*
    A journal that was never synced is deleted with its entries.
    A synced journal is only given the status DEL.
     */
    public boolean deleteJournal(long rowId) {
        Cursor cursor = fetchJournal(rowId);
        // Returns true when no row has this id, so deleting a missing journal counts as success.
        boolean result = true;
        if (cursor.moveToFirst()){
            long remoteId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_REMOTEID));
            // remoteId 0 is the column default and marks a journal the server has never seen, so
            // its entries and the row can be removed right away.
            if (remoteId == 0){ //We have a local journal, so delete locally
                deleteEntriesForJournal(rowId); //Delete associated entries
                result = mDb.delete(JOURNALS_TABLE,  KEY_ROWID + "=" + rowId, null) > 0;
            } else {
                // A journal already on the server keeps its row with status DEL and a new modified
                // time, so the deletion can still be sent on the next sync.
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_STATUS, "DEL");
                long deleteTime = System.currentTimeMillis();
                initialValues.put(KEY_MODIFIED, deleteTime);
                result = mDb.update(JOURNALS_TABLE, initialValues, KEY_ROWID + "=" +rowId, null) > 0;

            }
        }
        cursor.close();
        return result;
    }

    /**
     * Removes only the journal row; its entries are left in place.
     */
    public boolean deleteJournalPermanent(long rowId){
        return mDb.delete(JOURNALS_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteJournalPermanentByRemoteId(long remoteId){
        // Entries are deleted first, and the && stops the journal delete when that call returns
        // false, so the journal row is kept whenever its entries were not removed.
        return deleteEntriesPermanentForJournalWithRemoteId(remoteId) && mDb.delete(JOURNALS_TABLE, KEY_REMOTEID + "=" + remoteId, null) > 0;
    }
}
