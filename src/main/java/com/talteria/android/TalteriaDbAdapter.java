/*
 * Stores journals, entries, photos, journal covers, reminders and tags in one SQLite database and
 * tracks which local changes still have to reach the server. Callers take the shared adapter from
 * getInstance and call open before any data method, because every query runs on the database that
 * open sets. Local edits stamp millisecond timestamps, which the changed-row queries compare
 * against a sync time, and some edits also queue a row in the event tables that isSynced checks.
 * The insertOrUpdateRemote methods convert server seconds to milliseconds, map sync_action to ACT
 * or DEL, and find the local row by client_id or by remote id. DatabaseHelper builds the schema
 * and upgrades older versions.
 */
package com.talteria.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.talteria.android.webservice.EntryResponse;
import com.talteria.android.webservice.JournalResponse;
import com.talteria.android.webservice.PhotoResponse;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class TalteriaDbAdapter {

    /**
     * Column names that callers use to read cursors by name. Each value has to match a column in
     * the CREATE or ALTER statements below, because getColumnIndexOrThrow fails on a name the
     * cursor lacks. Several constants differ from their Java names, for example KEY_DEFAULT is
     * "is_default" and KEY_ROWID is "_id".
     */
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
    /**
     * Every local table declares "_id" as its autoincrement primary key. Local ids passed around
     * this adapter are values of this column, while remoteId holds the server's id and stays 0
     * until a server response fills it in.
     */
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

    /**
     * Log tag for the journal import path; most other methods log under the same string written
     * out as a literal.
     */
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

    /**
     * Cover rows link to a journal by localJournalId and, once it is known, by the server journal
     * id in journalId. The name column holds the preset name written by the create and update
     * methods below ('red', 'blue', 'green', 'orange'), a stock photo name, or the type passed for
     * a custom cover. start_colour and end_colour hold the preset colour strings and are set to ''
     * for photo covers, and normalUrl holds the image location of a custom cover.
     */
    private static final String JOURNAL_COVERS_CREATE =
            "CREATE TABLE IF NOT EXISTS journal_covers (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, journalId INTEGER NOT NULL DEFAULT 0, "
                    + "localJournalId NOT NULL, name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, "
                    + "normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE,"
                    + "updated REAL NOT NULL,created REAL NOT NULL);";

    /**
     * Gives each existing journal a cover row named 'red', with the same colour strings
     * createRedJournalCover writes and an empty normalUrl. strftime('%s','now') yields the current
     * time in seconds, and multiplying by 1000 gives milliseconds, the unit
     * System.currentTimeMillis uses elsewhere, so 1500 seconds becomes 1500000.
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
     * Sets last_update and modified of every journal to the current time in milliseconds. Because
     * modified then lies past any earlier sync time, fetchAllChangedJournals reports every journal
     * on the next sync, and each journal is pushed along with its new cover.
     */
    private static final String UPDATE_JOURNAL_TIMESTAMP_FOR_COVERS =
            "UPDATE journals SET last_update = "
                    + "(select(1000 * (select strftime('%s', 'now') as INTEGER))), "
                    + "modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))";

    /**
     * journalId holds the server's journal id and localJournalId the local one. A remoteId of 0
     * marks an entry that the server has not confirmed yet, and deleteEntry uses it to choose
     * between removing the row and marking it DEL. status defaults to 'ACT', so entries inserted
     * without a status stay visible to the queries that filter on status='ACT'.
     */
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

    /**
     * Existing entries receive FALSE, so none of them shows up as submitted after the column is
     * added.
     */
    private static final String ADD_IS_SUBMITTED_FLAG_TO_ENTRIES =
            "ALTER TABLE entries ADD COLUMN is_submitted BOOL NOT NULL DEFAULT FALSE";

    /**
     * As with is_submitted, the default FALSE is what rows that already exist receive.
     */
    private static final String ADD_IS_RECEIVED_FLAG_TO_ENTRIES =
            "ALTER TABLE entries ADD COLUMN is_received BOOL NOT NULL DEFAULT FALSE";

    /**
     * SQLite accepts an added NOT NULL column only when it has a non-null default, and the default
     * '' also gives every older entry an empty public link.
     */
    private static final String ADD_PUBLIC_LINK_TO_ENTRIES =
            "ALTER TABLE entries ADD COLUMN public_link TEXT NOT NULL DEFAULT ''";

    /**
     * entryId is the primary key, so each entry has at most one queued event.
     * insertOrUpdateEntryEvent overwrites that row instead of adding another, and localJournalId
     * lets fetchEntryEventsForJournal select the events of one journal.
     */
    private static final String ENTRY_EVENTS_CREATE =
            "CREATE TABLE IF NOT EXISTS entryEvents (entryId INTEGER PRIMARY KEY, localJournalId INTEGER NOT NULL, timestamp REAL NOT NULL, "
                    + "methodName TEXT NOT NULL, arguments BLOB NULL)";

    /**
     * Keyed by journalId, so insertOrUpdateJournalEvent keeps one pending event per journal; the
     * timestamp orders fetchAllJournalEvents.
     */
    private static final String JOURNAL_EVENTS_CREATE =
            "CREATE TABLE IF NOT EXISTS journalEvents (journalId INTEGER PRIMARY KEY, timestamp REAL NOT NULL, "
                    + "methodName TEXT NOT NULL, arguments BLOB NULL)";

    /**
     * Keyed by photoId with the owning localEntryId, which fetchPhotoEventsForEntry filters on.
     */
    private static final String PHOTO_EVENTS_CREATE =
            "CREATE TABLE IF NOT EXISTS photoEvents (photoId INTEGER PRIMARY KEY, localEntryId INTEGER NOT NULL, timestamp REAL NOT NULL, "
                    + "methodName TEXT NOT NULL, arguments BLOB NULL)";

    /**
     * A position above 0 marks a photo attached to its entry. fetchAllPhotosForEntry and
     * fetchFirstAttachedPhotosForEntries select only such rows with status 'ACT', and deletePhoto
     * detaches a synced photo by writing position 0. smallUrl and largeUrl hold the file names
     * that the entry delete methods resolve inside the image directory.
     */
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

    /**
     * Rows that exist when this column is added receive FALSE, so older photos do not appear in
     * fetchAllPhotosPendingUpload.
     */
    private static final String ADD_UPLOAD_PENDING_TO_PHOTOS =
            "ALTER TABLE photos ADD COLUMN upload_pending NOT NULL DEFAULT FALSE";
    /**
     * The column stays nullable; UPDATE_EXISTING_PHOTOS_CREATED fills it for older rows
     * afterwards.
     */
    private static final String ADD_CREATED_TO_PHOTOS =
            "ALTER TABLE photos ADD COLUMN created REAL";
    /**
     * The 'ACT' default keeps existing photos visible to the queries that filter on status='ACT'.
     */
    private static final String ADD_STATUS_TO_PHOTOS =
            "ALTER TABLE photos ADD COLUMN status CHARACTER(10) DEFAULT 'ACT'";
    /**
     * Copies the update time into created for photos that predate the column, so it has to run
     * after ADD_CREATED_TO_PHOTOS.
     */
    private static final String UPDATE_EXISTING_PHOTOS_CREATED =
            "UPDATE photos SET created = updated";


    /**
     * Free-user reminders carry general_time and leave hour and minute null, while pro reminders
     * set hour and minute and store general_time as ''. day and weekday serve the monthly and
     * weekly frequencies, as insertOrUpdateRemoteReminderFromJson reads them. send_email defaults
     * to TRUE and send_mobile to FALSE.
     */
    private static final String REMINDERS_CREATE =
            "CREATE TABLE IF NOT EXISTS reminders (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, journalId INTEGER NOT NULL DEFAULT 0, "
                    + "localJournalId NOT NULL, minute INTEGER, hour INTEGER, day INTEGER, weekday INTEGER, "
                    + "send_mobile BOOL NOT NULL DEFAULT FALSE,send_email BOOL NOT NULL DEFAULT TRUE,"
                    + "general_time TEXT,frequency TEXT NOT NULL,status CHARACTER(10) DEFAULT 'ACT', "
                    + "updated REAL NOT NULL,created REAL NOT NULL);";

    /**
     * Tag names only; journal_tags and entry_tags link tags to journals and entries. status
     * follows the same ACT and DEL convention as the other tables.
     */
    private static final String TAGS_CREATE =
            "CREATE TABLE IF NOT EXISTS tags (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL, "
                    + "status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);";

    /**
     * Each link stores the local ids (localTagId, localEntryId) used by the joins below, and the
     * server ids (tagId, entryId), which stay 0 until known. localJournalId lets the per-journal
     * tag queries and counts work without a join on entries.
     */
    private static final String ENTRY_TAGS_CREATE =
            "CREATE TABLE IF NOT EXISTS entry_tags (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, tagId INTEGER NOT NULL DEFAULT 0, "
                    + "localTagId INTEGER NOT NULL, entryId INTEGER NOT NULL DEFAULT 0, "
                    + "localEntryId INTEGER NOT NULL, localJournalId INTEGER, "
                    + "status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);";

    /**
     * Links a tag to a journal with both local and server ids; removeTagFromJournal marks a row
     * DEL instead of deleting it, so the removal can be synced.
     */
    private static final String JOURNAL_TAGS_CREATE =
            "CREATE TABLE IF NOT EXISTS journal_tags (_id integer primary key autoincrement, "
                    + "remoteId INTEGER NOT NULL DEFAULT 0, tagId INTEGER NOT NULL DEFAULT 0, "
                    + "localTagId INTEGER NOT NULL, journalId INTEGER NOT NULL DEFAULT 0, "
                    + "localJournalId INTEGER NOT NULL, "
                    + "status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);";


    /**
     * Table names used by the two empty methods and a few others. Most queries spell the names out
     * as literals, so renaming a table means changing both places.
     */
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
    /**
     * File name passed to SQLiteOpenHelper, which keeps the database file in the app's database
     * directory.
     */
    private static final String DATABASE_NAME = "Talteria";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. With no file, onCreate
     * runs and the file is stamped 8. A file at a lower version gets onUpgrade(old, 8).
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

    /**
     * Read by fetchJournalsToAutoLock and unlockJournal. The FALSE default keeps journals that
     * existed before the column out of auto-locking.
     */
    private static final String ADD_AUTO_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN auto BOOL NOT NULL DEFAULT FALSE";

    /**
     * unlockJournal keeps the stored password only when this flag or auto is set.
     */
    private static final String ADD_REMEMBER_PASSWORD_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN remember_password BOOL NOT NULL DEFAULT FALSE";

    /**
     * insertOrUpdateRemoteJournalFromJson stores '' here when the server sends no email.
     */
    private static final String ADD_JOURNAL_EMAIL_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN journal_email TEXT";


    /**
     * Journals existing before the column get 'ACT', so fetchAllJournals still lists them.
     */
    private static final String ADD_STATUS_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN status CHARACTER(10) DEFAULT 'ACT'";

    /**
     * Filled from the server's total_entries by insertOrUpdateRemoteJournalFromJson.
     */
    private static final String ADD_TOTAL_ENTRIES_TO_JOURNALS =
            "ALTER TABLE journals ADD COLUMN total_entries INTEGER NOT NULL DEFAULT 0";

    /**
     * The one adapter that getInstance hands out, created on the first call.
     */
    private static TalteriaDbAdapter instance;
    /**
     * Static and set only in getInstance, so open() works only after getInstance has run at least
     * once, even on an adapter built with the public constructor.
     */
    private static DatabaseHelper mDbHelper;
    /**
     * Writable database set by open(); it is null until then, and every data method dereferences
     * it.
     */
    private SQLiteDatabase mDb;
    /**
     * Used only to resolve the image directory when entry photo files are deleted.
     */
    private final Context mCtx;

    /**
     * Stores the context but creates no helper; getInstance builds the helper that open() uses.
     */
    public TalteriaDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * The first call builds both the adapter and the helper from the application context, which
     * lives as long as the process, so no Activity is kept alive. Later calls ignore ctx and
     * return the same adapter. synchronized keeps two threads from each creating one.
     */
    public static synchronized TalteriaDbAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new TalteriaDbAdapter(ctx.getApplicationContext());
            mDbHelper = new DatabaseHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade the first time it is used, and
     * the helper returns its cached database afterwards, so repeated calls are cheap. Returns this
     * so calls can be chained after getInstance.
     */
    public synchronized TalteriaDbAdapter open() {
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public synchronized void close() {
    }

    /**
     * False before open() has run, and false once the database object has been closed.
     */
    public boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    /**
     * Empties all eleven tables, event queues included, but keeps the schema. AUTOINCREMENT
     * counters in sqlite_sequence are not reset by DELETE, so rows inserted later keep receiving
     * higher ids than the deleted ones.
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
     * Same as emptyTables except for the three event tables, so pending journal, entry and photo
     * events stay queued after the data is cleared.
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

    /**
     * A new journal starts unlocked and unencrypted, with created, modified and last_update all
     * set to one timestamp. insert returns -1 on failure, so the check queues a "save" event only
     * for a real row. remoteId takes its default 0, which marks the journal as local until the
     * server assigns an id.
     */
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
        if (newJournalId > 0) {
            insertOrUpdateJournalEvent(newJournalId, "save", null);
        }
        return newJournalId;
    }

    /**
     * Turns a server journal object into column values, finds the matching local row, then updates
     * it or inserts a new one. Returns the local row id, or -1 when the insert fails or the update
     * changes no row.
     */
    public long insertOrUpdateRemoteJournalFromJson(JSONObject journal) {
        ContentValues initialValues = new ContentValues();
        Cursor cursor = null;
        JSONObject journalEmailOb;

        try {
            // Keys here are column names spelled out, which must stay equal to the KEY_ constants
            // the rest of the adapter uses.
            initialValues.put("name", journal.getString("name"));
            initialValues.put("locked", journal.getBoolean("is_locked"));
            initialValues.put("encrypted", journal.getBoolean("is_encrypted"));
            // Server timestamps are in seconds and local ones in milliseconds, so each is
            // multiplied by 1000; a modified of 1500 is stored as 1500000.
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

            try {
                // journal_email arrives as an object holding an email field. When the object or
                // the field is absent, the inner catch stores '' and the rest of the import
                // continues.
                journalEmailOb = journal.getJSONObject("journal_email");
                initialValues.put("journal_email", journalEmailOb.getString("email"));


            } catch (JSONException e) {
                initialValues.put("journal_email", "");
            }



            // sync_action "saved" leaves status as it is, so an insert gets the column default
            // 'ACT'. "trash" writes 'DEL' and any other value writes 'ACT'.
            if (!journal.getString("sync_action").equals("saved")) {
                initialValues.put("status", journal.getString("sync_action").equals("trash") ? "DEL" : "ACT");
            }
        } catch (JSONException e) {
            Log.v(TAG, "REACHED UNREACHABLE CODE READING JOURNAL ATTRIBUTES");
            Log.v(TAG, e.getStackTrace().toString());
        }
        //Look the journal up by its local id, falling back to its remote id
        try {
            // The fallback to the remote id runs only when client_id is absent or not a number. A
            // client_id that names no local row leads to an insert below, not to a remote id
            // lookup.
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
        // The fetch methods return a cursor already on its first row; moveToFirst here returns
        // false when nothing matched, which selects the insert branch.
        if (cursor.moveToFirst()){ //We have learned of this journal before, so update
            newLocalId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ROWID));
            // An update that changes nothing turns the result into -1, the same value a failed
            // insert returns.
            if (mDb.update(JOURNALS_TABLE,initialValues, KEY_ROWID+"="+newLocalId, null) <= 0){
                newLocalId = -1;
            }
        } else {   //It's a new journal, so insert
            newLocalId = mDb.insert(JOURNALS_TABLE, null, initialValues);
        }
        cursor.close();
        return newLocalId;
    }

    /**
     * Typed counterpart of insertOrUpdateRemoteJournalFromJson. It writes fewer columns (no lock
     * type, default flag, status, entry total or email), so on an update those keep their stored
     * values and on an insert they take the column defaults.
     */
    public long insertOrUpdateRemoteJournal(JournalResponse.Journal journal){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, journal.getName());
        initialValues.put(KEY_LOCKED, journal.getLocked());
        initialValues.put(KEY_ENCRYPTED, journal.getEncrypted());
        // 1000L makes the multiplication use long arithmetic; 1500 seconds becomes 1500000 ms.
        initialValues.put(KEY_MODIFIED, journal.getModified()*1000L);
        initialValues.put(KEY_CREATED, journal.getCreated()*1000L);
        initialValues.put(KEY_LASTUPDATE, journal.getUpdated()*1000L);
        initialValues.put(KEY_REMOTEID, Long.valueOf(journal.getId()));
        initialValues.put(KEY_PASSWORD, journal.getPassword());
        initialValues.put(KEY_PASSWORDHINT, journal.getPasswordHint());
        initialValues.put(KEY_ISMASTER, journal.getIsMaster());
        initialValues.put(KEY_ISSLAVE, journal.getIsSlave());

        Cursor cursor = null;
        // With a local id present, the lookup uses only that id; if no row has it, a new row is
        // inserted rather than looking the journal up by remote id.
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
        // When no journal has this id the result stays true, so deleting a missing journal counts
        // as success.
        Cursor cursor = fetchJournal(rowId);
        boolean result = true;
        if (cursor.moveToFirst()){
            long remoteId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_REMOTEID));
            // deleteEntriesForJournal deletes each entry through deleteEntry, so entries that do
            // have a remote id are marked DEL rather than removed, even under a journal that was
            // never synced.
            if (remoteId == 0){ //We have a local journal, so delete locally
                deleteEntriesForJournal(rowId); //Delete associated entries
                result = mDb.delete(JOURNALS_TABLE,  KEY_ROWID + "=" + rowId, null) > 0;
            } else {
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_STATUS, "DEL");
                // The new modified time puts the DEL row into fetchAllChangedJournals for the next
                // push, while fetchAllJournals, which filters on status='ACT', stops listing it.
                long deleteTime = System.currentTimeMillis();
                initialValues.put(KEY_MODIFIED, deleteTime);
                result = mDb.update(JOURNALS_TABLE, initialValues, KEY_ROWID + "=" +rowId, null) > 0;

            }
        }
        cursor.close();
        return result;
    }

    /**
     * Removes only the journal row; entries, covers, tags and reminders that point to its local id
     * remain.
     */
    public boolean deleteJournalPermanent(long rowId){
        return mDb.delete(JOURNALS_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteJournalPermanentByRemoteId(long remoteId){
        // The && stops after the entry step if it returns false. That step returns true when no
        // entries have this journal id or when at least one was deleted, so the journal row is
        // removed in both cases.
        return deleteEntriesPermanentForJournalWithRemoteId(remoteId) && mDb.delete(JOURNALS_TABLE, KEY_REMOTEID + "=" + remoteId, null) > 0;
    }

    /* JOURNALS */

    /**
     * Return a cursor over all journals
     * @return
     */
    public Cursor fetchAllJournals()
    {
        // Active journals only, excluding rows with local_delete set or status DEL, with the most
        // recently updated first. The projection is narrow, so callers needing timestamps or
        // passwords use fetchJournal.
        return this.mDb.query("journals",
                new String[] {"_id", "remoteId", "name", "locked", "encrypted", "is_master", "is_slave"},
                "local_delete=0 AND status='ACT'", null, null, null, "last_update DESC");
    }

    /**
     * Return a cursor over all journals changed since "since"
     */
    public Cursor fetchAllChangedJournals(long since) {
        // There is no status filter, so journals marked DEL are returned along with edited ones
        // and their deletion can be pushed. The comparison is strict: with since 5000, a journal
        // modified at 5000 is left out and one modified at 5001 is returned.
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
        // Query on the local id, returned already on its first row. Callers still call moveToFirst
        // to learn whether any row matched.
        Cursor mCursor = this.mDb.query(true, "journals",
                new String[] {"_id", "remoteId", "name", "locked", "encrypted", "created", "modified", "last_update", "password", "password_hint", "is_master", "is_slave", "journal_email", "auto", "remember_password", "status"},
                "_id="+rowId, null, null, null, null, null);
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
        // Lookup by server id. The projection lacks the timestamps and status, so callers needing
        // them take the _id from here and call fetchJournal.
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
        // Returns the journal flagged is_default, or else the active journal with the newest
        // last_update. When neither exists, the second query's empty cursor is returned.
        Cursor mCursor = this.mDb.query(true, "journals",
                new String[] {"_id", "remoteId", "name", "locked", "encrypted", "created", "modified", "last_update", "password", "password_hint", "is_master", "is_slave", "journal_email", "auto", "remember_password", "status"},
                "is_default=" + 1, null, null, null, null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        }else{
            if (mCursor != null) mCursor.close();
            // The fallback cursor carries only these seven columns, unlike the first query, and
            // the "1" limit keeps only the newest journal.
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
        // lock_type_id becomes 3 for an encrypted lock and 2 for a plain one, the same values
        // updateJournal derives. Password and hint are stored as given, and a "save" event is
        // queued only when a row was changed.
        boolean didSucceed = true;
        ContentValues values = new ContentValues();

        values.put("locked", true);
        values.put("encrypted", encrypted);
        values.put("lock_type_id", (encrypted) ? 3 : 2);
        values.put("password", password);
        values.put("password_hint", passwordHint);
        values.put("remember_password", rememberPass);
        values.put("auto", auto);
        values.put("modified", System.currentTimeMillis()); //update the journal's modified timestamp

        int affected = this.mDb.update("journals", values, "_id="+rowId, null);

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
        // Leaves password, password_hint, auto and remember_password as they are, so the password
        // already stored on the row stays in effect. It always records a plain lock (type 2, not
        // encrypted) and queues no event.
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
     * Locks every journal that has auto set and is currently unlocked, using the password already
     * stored on each row.
     */
    public void autoLockJournals()
    {
        Cursor cursor = this.fetchJournalsToAutoLock();

        if(cursor.moveToFirst()) {

            // The cursor from fetchJournalsToAutoLock is already on its first row; the loop stops
            // once moveToNext has passed the last one.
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
        // Selects journals with auto=1 and locked=0, so ones that are already locked are not
        // locked again.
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
        // Both stay '' unless the journal has auto or remember_password set, so an unlock clears
        // the stored password and hint in all other cases. When no row matches, the update below
        // affects nothing and the method returns false.
        String password = "";
        String passwordHint = "";

        if(cursor.moveToFirst()) {
            boolean autoUnlock = cursor.getInt(cursor.getColumnIndex("auto")) > 0;
            boolean rememberPassword = cursor.getInt(cursor.getColumnIndex("remember_password")) > 0;

            if (autoUnlock || rememberPassword) {
                password = cursor.getString(cursor.getColumnIndex("password"));
                passwordHint = cursor.getString(cursor.getColumnIndex("password_hint"));
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        ContentValues values = new ContentValues();

        values.put("locked", false);
        values.put("encrypted", false);
        // Type 1 is the unlocked value, matching the mapping in updateJournal.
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
        // Entry, photo, cover and reminder changes call this. The new last_update moves the
        // journal to the top of fetchAllJournals, and the new modified puts it into
        // fetchAllChangedJournals.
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
        // The stored encrypted flag is set only for a locked journal. For example, locked=true
        // with encrypted=false stores encrypted 0 and lock type 2, and locked=false with
        // encrypted=true stores encrypted 0 and lock type 1.
        boolean didSucceed = false;
        boolean isEncrypted = false;

        if(locked && encrypted) isEncrypted = true;

        ContentValues values = new ContentValues();

        values.put("name", journalName);
        values.put("locked", locked);
        values.put("encrypted", isEncrypted);
        values.put("lock_type_id", (locked)?((isEncrypted)?3:2):1);
        values.put("modified", System.currentTimeMillis()); //update the journal's modified timestamp
        values.put("last_update", System.currentTimeMillis()); //move to top of journals list

        int affected = this.mDb.update("journals", values, "_id="+rowId, null);

        if (affected > 0) didSucceed = true;

        //if the update was successful, insert or update the affected journal into 'events'
        if (didSucceed) {
            // The queued "save" event replaces any earlier pending event for this journal, since
            // journalEvents keeps one row per journal.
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
        // A new entry is unlocked, unencrypted, not read-only, not shared and not public, and its
        // remoteId defaults to 0. Returns the new row id or -1. No entry event is queued here.
        ContentValues values = new ContentValues();

        values.put("title", title);
        values.put("editBody", body);
        values.put("locked", false);
        values.put("encrypted", false);
        values.put("read_only", false);
        values.put("shared", false);
        values.put("publik", false);
        // The three timestamps come from separate clock reads, so they can differ by a
        // millisecond.
        values.put("modified", System.currentTimeMillis()); //update the entry's modified timestamp
        values.put("created", System.currentTimeMillis());
        values.put("opened", System.currentTimeMillis());
        // The caller passes the server journal id; updateRemoteJournalIdForEntries can rewrite it
        // later for all entries of a local journal.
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
        // Returns the local entry id, or -1 when the insert fails or the update changes no row.
        long rowId = -1;

        //create values from JSON
        ContentValues values = new ContentValues();
        try {
            values.put("title", e.getString("title"));
            values.put("editBody", e.getString("richtext_body"));
            values.put("locked", e.getBoolean("locked"));
            values.put("encrypted", e.getBoolean("is_encrypted"));
            // For example, a server modified of 1500 seconds is stored as 1500000 ms.
            values.put("modified", 1000 * e.getLong("modified")); //stored in epoch time- convert to milliseconds
            values.put("created", 1000 * e.getLong("created")); //stored in epoch time- convert to milliseconds
            values.put("opened", 1000 * e.getLong("opened")); //stored in epoch time - convert to milliseconds
            values.put("remoteId", e.getLong("id"));
            values.put("password", e.getString("password_hash"));
            values.put("password_hint", e.getString("password_hint"));
            // clearAppendIndex resets this value to 0.
            values.put("appendIndex", e.getInt("append_index"));
            values.put("journalId", remoteJournalId);
            values.put("localJournalId", localJournalId);
            values.put("shared", e.getBoolean("shared"));
            values.put("publik", e.getBoolean("is_public"));
            values.put("read_only", e.getBoolean("is_read_only"));
            values.put("is_submitted", e.getBoolean("is_submitted"));
            values.put("is_received", e.getBoolean("is_received"));
            // public_link_url is optional; when it is absent the column gets '', which its NOT
            // NULL constraint requires.
            try{
                values.put("public_link", e.getString("public_link_url"));
            }catch(JSONException noLinkException){
                values.put("public_link", "");
            }

            //if there's a sync action in the JSON, we're probably coming from a sync response.
            try{
                // Unlike the journal import, a missing sync_action is handled here on its own: it
                // is logged and the status is left unchanged, while the other values are still
                // written.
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
        try {
            // Lookup by the local id the server echoes back as client_id; only a missing or
            // non-numeric client_id leads to the remote id lookup.
            cursor = this.fetchEntry(e.getLong("client_id"));
        } catch (JSONException cIdException) {
            try {
                cursor = this.fetchEntryByRemoteId(e.getLong("id"));
            } catch (JSONException idException) {
                Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING ENTRY ID");
                Log.v("TalteriaDbAdapter", idException.getStackTrace().toString());
            }
        }

        if(cursor.moveToFirst()) {
            rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            int affected = this.mDb.update("entries", values, "_id="+rowId, null);

            // An update that changes no row gives -1, the same value a failed insert returns.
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
        // Typed counterpart of insertOrUpdateRemoteEntryFromJson. It writes neither status nor
        // public_link, so on an update those keep their stored values.
        long rowId = -1;

        //create values from the entry
        ContentValues values = new ContentValues();

        values.put("title", e.getTitle());
        values.put("editBody", e.getBody());
        values.put("locked", e.getLocked());
        values.put("encrypted", e.getEncrypted());
        // 1000L forces long arithmetic for the seconds-to-milliseconds conversion.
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
        // With a local id present, only that id is looked up; a local id with no matching row
        // leads to an insert.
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
        // After a local journal receives its server id, this copies that id into journalId for all
        // its entries, matched on localJournalId. Returns false when the journal has no entries.
        ContentValues values = new ContentValues();

        values.put("journalId", remoteJournalId);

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
        // Removes the entry whatever its sync state: image files of its attached photos, all of
        // its photo rows, then the entry row. A remote id that matches no entry counts as success.
        boolean didSucceed = true;
        Cursor c = this.fetchEntryByRemoteId(rowId);

        if (c.moveToFirst()) {
            long localId = c.getLong(c.getColumnIndex("_id"));
            // The file loop covers the photos fetchAllPhotosForEntry returns, those with position
            // above 0 and status 'ACT'; deletePhotosForEntry afterwards removes every photo row of
            // the entry.
            Cursor photoCursor = fetchAllPhotosForEntry(localId);
            if(photoCursor.moveToFirst()){
                while(!photoCursor.isAfterLast()){
                    String smallFname = photoCursor.getString(photoCursor.getColumnIndexOrThrow("smallUrl"));
                    String largeFname = photoCursor.getString(photoCursor.getColumnIndexOrThrow("largeUrl"));
                    // File names are resolved against the image directory. File.delete returns
                    // false for a missing file, and that result is ignored, so a missing file does
                    // not stop the loop.
                    File smallPicFile = new File(Utils.getImagePath(mCtx), smallFname);
                    File largePicFile = new File(Utils.getImagePath(mCtx), largeFname);
                    smallPicFile.delete();
                    largePicFile.delete();
                    photoCursor.moveToNext();
                }
            }
            photoCursor.close();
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
        // A missing entry counts as success. An entry never confirmed by the server loses its
        // photo files, photo rows and entry row. A synced entry is only marked DEL so the deletion
        // can be pushed.
        boolean didSucceed = true;
        Cursor c = this.fetchEntry(rowId);

        if (c.moveToFirst()) {
            // A remoteId of 0 means the server never received this entry, so nothing needs to be
            // told to it.
            long remoteId = c.getLong(c.getColumnIndexOrThrow("remoteId"));
            if(remoteId == 0) {
                Cursor photoCursor = fetchAllPhotosForEntry(rowId);
                if(photoCursor.moveToFirst()){
                    while(!photoCursor.isAfterLast()){
                        String smallFname = photoCursor.getString(photoCursor.getColumnIndexOrThrow("smallUrl"));
                        String largeFname = photoCursor.getString(photoCursor.getColumnIndexOrThrow("largeUrl"));
                        File smallPicFile = new File(Utils.getImagePath(mCtx), smallFname);
                        File largePicFile = new File(Utils.getImagePath(mCtx), largeFname);
                        smallPicFile.delete();
                        largePicFile.delete();
                        photoCursor.moveToNext();
                    }
                }
                photoCursor.close();
                deletePhotosForEntry(rowId);
                //if the entry hasn't yet been synced, just delete it
                didSucceed = (this.mDb.delete("entries", "_id=" + rowId, null) > 0);
            }else {
                //else, mark it deleted and sync it
                ContentValues values = new ContentValues();
                // The modified time puts the DEL row into fetchAllChangedEntriesForJournal, while
                // the entry lists, which filter on status='ACT', stop showing it.
                values.put("status", "DEL");
                values.put("modified", System.currentTimeMillis()); //mark modified
                int affected = this.mDb.update("entries", values, "_id=" + rowId, null);
                if (affected <= 0) didSucceed = false;
                // The photos of a soft-deleted entry keep their rows and files but are cleared
                // from the upload queue, so fetchAllPhotosPendingUpload no longer returns them.
                Cursor photoCursor = fetchAllPhotosForEntry(rowId);
                if(photoCursor.moveToFirst()){
                    while(!photoCursor.isAfterLast()){
                        long photId = photoCursor.getLong(photoCursor.getColumnIndexOrThrow("_id"));
                        markPhotoUploadComplete(photId);
                        photoCursor.moveToNext();
                    }
                }
                photoCursor.close();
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
        // Removes only the entry row; its photos, photo files and tag links remain.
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
        // rowId is a server journal id, matched against the entries' journalId column. Counting
        // first makes a journal without entries return true: with no matching entries the result
        // stays true, and with three matches it is true when the delete removes at least one.
        boolean didSucceed = true;
        String sql = "select * from " + "entries" + " where journalId = " + rowId;
        Cursor c = this.mDb.rawQuery(sql, null);
        if(c.getCount() > 0) {
            didSucceed = (this.mDb.delete("entries", "journalId=" + rowId, null) > 0);
        }
        c.close();

        return didSucceed;
    }

    /**
     * Delete all entries for the journal with the given rowId
     * @param rowId
     * @return
     */
    public boolean deleteEntriesForJournal(long rowId)
    {
        // Deletes each active entry of the local journal through deleteEntry, so unsynced entries
        // are removed and synced ones marked DEL. Returns true whatever the individual results
        // were.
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

        // Active entries across all journals, in no particular order.
        return this.mDb.query("entries", new String[] {"_id", "remoteId", "title",
                "editBody", "locked", "created", "is_submitted", "is_received", "journalId"}, "local_delete=0 AND status='ACT'", null, null,
                null, null);
    }

    /**
     * Return a cursor over entries for the given journal Id
     */
    public Cursor fetchAllEntriesForJournal(long journalId) {
        // Active entries of one local journal, newest modification first.
        return this.mDb.query("entries", new String[] {"_id","remoteId", "title",
                        "editBody", "locked", "encrypted", "created", "modified", "local_delete", "is_submitted", "is_received", "journalId"},
                "(localJournalId=" + journalId + " AND local_delete=0 AND status='ACT')", null, null, null, "modified DESC");
    }

    /**
     * Return a cursor over entries for the given journal Id ordered by the given column
     */
    public Cursor fetchAllEntriesForJournal(long journalId, String orderBy) {
        // orderBy must be a column name, since " DESC" is appended to it; passing "created" sorts
        // newest-created first.
        return this.mDb.query("entries", new String[] {"_id","remoteId", "title",
                        "editBody", "locked", "encrypted", "created", "modified", "local_delete", "is_submitted", "is_received", "journalId"},
                "(localJournalId=" + journalId + " AND local_delete=0 AND status='ACT')", null, null, null, orderBy + " DESC");
    }

    /**
     * Return a cursor over entries for the given journal Id whose title or body match the given
     * pattern, ordered by the given column
     */
    public Cursor searchEntriesForJournal(long journalId, String text, String orderBy) {
        // Both LIKE arguments are bound, so quotes in the search text cannot alter the statement.
        // SQLite's LIKE ignores case for ASCII letters by default, and any % or _ wildcards have
        // to come from the caller.
        return this.mDb.query("entries", new String[] {"_id", "remoteId", "title",
                        "editBody", "locked", "encrypted", "created", "modified", "local_delete", "is_submitted", "is_received", "journalId"},
                "(localJournalId=" + journalId + " AND local_delete=0 AND status='ACT' AND (title LIKE ? OR editBody LIKE ? ) )",
                new String[] {likePattern(text), likePattern(text)}, null, null, orderBy + " DESC");
    }

    /**
     * Return the LIKE pattern for the given search text, accepting it either as a quoted
     * SQL string literal or as the bare pattern
     */
    private static String likePattern(String text) {
        // Accepts the search text either as a quoted SQL literal or as a bare pattern. For example
        // "'%it''s%'" loses its outer quotes and its doubled quote and becomes "%it's%", while
        // "%cat%" is returned unchanged.
        if (text == null) return "";
        // The length check keeps a lone "'" from matching both tests and returns it as it is.
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        return text;
    }

    /**
     * Return a cursor over all entries changed since "since"
     */
    public Cursor fetchAllChangedEntriesForJournal(long journalId, long since) {
        // There is no status filter, so entries marked DEL are returned along with edited ones;
        // the strict > leaves out an entry modified exactly at the sync time.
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
        // The only entry fetch whose projection includes status; callers that need to tell DEL
        // entries apart read it from here.
        Cursor mCursor = this.mDb.query(true, "entries",
                new String[] {"_id","remoteId", "title", "editBody", "locked", "read_only", "encrypted", "created",
                "modified", "opened", "password", "password_hint", "appendIndex", "journalId", "localJournalId",
                "is_submitted", "is_received", "publik", "public_link", "status"},
                "_id="+rowId, null, null, null, null, null);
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
        // Lookup by server id. Unlike fetchEntry, the projection has no status column.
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
        // jrnlId is stored as the event's localJournalId, so it has to be the local journal id for
        // fetchEntryEventsForJournal to find the event. The event is queued only when the update
        // changed a row.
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
        // Clears the password and hint to '' as well as the lock flags, then queues a "save" event
        // if a row changed.
        boolean didSucceed = false;
        ContentValues values = new ContentValues();

        values.put("locked", false);
        values.put("encrypted", false);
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
        // Moves the entry into the changed-entry sync query; photo create and delete call this on
        // the owning entry.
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
        // createdAt is written as given, in milliseconds. journalId is matched against
        // journals._id by updateJournalLastUpdated, so it must be the local journal id.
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
        // Touches only opened, not modified, so viewing an entry does not make
        // fetchAllChangedEntriesForJournal report it.
        ContentValues values = new ContentValues();

        values.put("opened", System.currentTimeMillis());
        int affected = this.mDb.update("entries", values, "_id=" + rowId, null);
        return (affected > 0);
    }


	/**
	 * Update an entry.
	 * 
	 * @param rowId entry ID
	 * @param title entry title
	 * @param body entry body
	 * @param isPrivate privacy setting
	 * @param encryptionEnabled whether encryption is mechanically available in this client
	 * @return true if successful, false otherwise
	 */
	public boolean updateEntry(long rowId, long rowJournalId, String title, String body,
			boolean isPrivate, boolean encryptionEnabled) {

		// locked follows isPrivate, while encrypted is set only when encryption is also available.
		// For example isPrivate=true with encryptionEnabled=false stores locked 1 and encrypted 0.
		ContentValues args = new ContentValues();

		// Encrypt only if private requested and encryption is available
		boolean encrypt = isPrivate && encryptionEnabled;

		args.put("title", title);
		args.put("editBody", body);
		args.put("locked", isPrivate);
		args.put("encrypted", encrypt);
		// The new modified time is what puts the edit into the next entry sync.
		args.put("modified", System.currentTimeMillis());

		return mDb.update("entries", args, "_id=" + rowId, null) > 0;
	}

	/**
	 * Update an entry's journal.
	 * 
	 * @param rowId entry ID
	 * @return true if successful, false otherwise
	 */
	public boolean moveEntryToJournal(long rowId, long rowJournalId, long journalId) {
		// Writes the local and the server journal id together so both stay consistent; modified is
		// not changed.
		ContentValues args = new ContentValues();
		args.put("localJournalId", rowJournalId);
		args.put("journalId", journalId);
		return mDb.update("entries", args, "_id=" + rowId, null) > 0;
	}

	public boolean clearAppendIndex(long rowId) {
		// Sets appendIndex back to 0, the column default that createEntry rows also start with.
		ContentValues args = new ContentValues();
		args.put("appendIndex", 0);
		return mDb.update("entries", args, "_id=" + rowId, null) > 0;
	}

	/**
	 * Create a new photo.
	 * 
	 * @param entryLocalId local entry ID
	 * @param entryRemoteId remote entry ID
	 * @return rowId or -1 if failed
	 */
	public long createPhoto(long entryLocalId, long entryRemoteId, String refUrl, String origUrl,
			int photoPosition, long journalLocalId) {

		// refUrl becomes smallUrl and origUrl becomes largeUrl. photoPosition should be above 0,
		// since fetchAllPhotosForEntry lists only such photos. The entry and journal timestamps
		// are bumped whether or not the insert succeeded.
		ContentValues args = new ContentValues();

		args.put("localEntryId", entryLocalId);
		args.put("entryId", entryRemoteId);
		args.put("smallUrl", refUrl);
		args.put("largeUrl", origUrl);
		args.put("position", photoPosition);
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long newPhotoId = mDb.insert("photos", null, args);

		// Update entry and journal modified timestamps
		updateEntryModified(entryLocalId);
		updateJournalLastUpdated(journalLocalId);

		return newPhotoId;

	}

	/**
	 * Imports a server photo for the given server and local entry ids and returns the local photo
	 * id, or -1 when the insert fails or the update changes no row.
	 */
	public long insertOrUpdateRemotePhotoFromJson(JSONObject photo, long entryId, long localEntryId) {

		long addedId = -1;

		ContentValues photoArgs = new ContentValues();
		Cursor alreadyPresentLocal = null;

		try {
			photoArgs.put("caption", photo.getString("caption"));
			photoArgs.put("entryId", entryId);
			photoArgs.put("localEntryId", localEntryId);
			photoArgs.put("position", photo.getLong("position"));
			// Server seconds times 1000; updated 1500 is stored as 1500000.
			photoArgs.put("updated", photo.getLong("updated") * 1000);
			photoArgs.put("created", photo.getLong("created") * 1000);
			photoArgs.put("remoteId", photo.getLong("id"));

			// Status and both file names are written only when sync_action is not "saved". A
			// "saved" photo keeps its stored status and file names on update, and on insert gets
			// the status default 'ACT'.
			if (!photo.getString("sync_action").equals("saved")) {

				photoArgs.put("status", (photo.getString("sync_action").equals(
						"trash") ? "DEL" : "ACT"));

				photoArgs.put("smallUrl", photo.getString("tray_url"));
				photoArgs.put("largeUrl", photo.getString("large_url"));
			}
		} catch (JSONException e) {
			Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING PHOTO ATTRIBUTES");
			Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
		}

		try {
			// As with entries, the remote id lookup runs only when client_id is absent or not a
			// number.
			alreadyPresentLocal = fetchPhoto(photo.getLong("client_id"));
		} catch (JSONException e) {
			try {
				alreadyPresentLocal = fetchPhotoByRemoteId(photo.getLong("id"));
			} catch (JSONException e1) {
				Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING PHOTO ID");
				Log.v("TalteriaDbAdapter", e1.getStackTrace().toString());
			}
		}

		if (alreadyPresentLocal.moveToFirst()) {

			addedId = alreadyPresentLocal.getLong(alreadyPresentLocal.getColumnIndexOrThrow("_id"));
			if (mDb.update("photos", photoArgs, "_id=" + addedId, null) <= 0) {
				addedId = -1;
			}

		} else {
			addedId = mDb.insert("photos", null, photoArgs);
		}

		alreadyPresentLocal.close();

		return addedId;

	}

	/**
	 * Typed counterpart of the JSON import. It writes neither created nor status, so an insert
	 * leaves created null and status at 'ACT'.
	 */
	public long insertOrUpdateRemotePhoto(PhotoResponse.Photo photo) {

		long addedId = -1;

		ContentValues photoArgs = new ContentValues();
		Cursor alreadyPresentLocal = null;

		photoArgs.put("caption", photo.getCaption());
		photoArgs.put("entryId", photo.getEntryId());
		photoArgs.put("largeUrl", photo.getLargeUrl());
		photoArgs.put("localEntryId", photo.getLocalEntryId());
		photoArgs.put("position", photo.getPosition());
		photoArgs.put("smallUrl", photo.getSmallUrl());
		photoArgs.put("updated", photo.getUpdated() * 1000);
		photoArgs.put("remoteId", photo.getId());

		// A present local id is the only lookup key; no fallback to the remote id happens when
		// that id matches no row.
		if (photo.hasLocalId()) {
			alreadyPresentLocal = fetchPhoto(photo.getLocalId());
		} else {
			alreadyPresentLocal = fetchPhotoByRemoteId(photo.getId());
		}

		if (alreadyPresentLocal.moveToFirst()) {

			addedId = alreadyPresentLocal.getLong(alreadyPresentLocal.getColumnIndexOrThrow("_id"));
			if (mDb.update("photos", photoArgs, "_id=" + addedId, null) <= 0) {
				addedId = -1;
			}

		} else {
			addedId = mDb.insert("photos", null, photoArgs);
		}

		alreadyPresentLocal.close();

		return addedId;

	}

	/**
	 * Copies a newly assigned server entry id into every photo of the local entry; returns false
	 * when the entry has no photos.
	 */
	public boolean updateRemoteEntryIdForPhotos(long rowIdLocalEntry, long remoteEntryId) {
		ContentValues args = new ContentValues();
		args.put("entryId", remoteEntryId);
		return mDb.update("photos", args, "localEntryId=" + rowIdLocalEntry, null) > 0;
	}

	/**
	 * Delete the given photo.
	 * 
	 * @param id photo ID
	 * @return true if deleted, false otherwise
	 */
	public boolean deletePhoto(long id, long entryLocalId, long journalLocalId) {

		// A missing photo counts as success and touches no timestamps.
		Cursor photoCursor = fetchPhoto(id);
		boolean rowsDeleted = true;

		if (photoCursor.moveToFirst()) {

			// Delete outright if the photo hasn't been synced yet, otherwise detach it by clearing its position
			if (photoCursor.getLong(photoCursor.getColumnIndexOrThrow("remoteId")) == 0) {
				// A photo the server never received is removed outright.
				rowsDeleted = mDb.delete("photos", "_id=" + id, null) > 0;
			} else {
				// A synced photo is detached with position 0, which drops it from the
				// attached-photo queries. The new updated time makes fetchAllChangedPhotosForEntry
				// report it with that position.
				ContentValues args = new ContentValues();
				args.put("position", 0);
				args.put("updated", System.currentTimeMillis());
				rowsDeleted = mDb.update("photos", args, "_id=" + id, null) > 0;
			}

			// Entry and journal timestamps move only when a row was removed or detached.
			if (rowsDeleted) {
				// Update entry modified timestamp
				updateEntryModified(entryLocalId);
				// Update journal modified timestamp
				updateJournalLastUpdated(journalLocalId);
			}

		}

		photoCursor.close();

		return rowsDeleted;

	}

	/**
	 * Remove a photo from the database, permanently.
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deletePhotoPermanent(long id) {
		// Removes the row whatever its sync state and leaves the image files in place.
		return mDb.delete("photos", "_id=" + id, null) > 0;
	}

	/**
	 * Delete all photos attached to this entry.
	 * 
	 * @param entryLocalId local ID for this entry
	 * @return true if successfully deleted
	 */

	public boolean deletePhotosForEntry(long entryLocalId) {
		// Removes every photo row of the entry, attached or not; image files are left for the
		// caller. Returns false when the entry had no photos.
		return mDb.delete("photos", "localEntryId=" + entryLocalId, null) > 0;
	}

	/**
	 * Return all photos.
	 * 
	 */
	public Cursor fetchAllPhotos() {
		// Every photo row, including detached ones and those marked DEL.
		return mDb.query("photos", new String[] { "_id", "remoteId",
				"entryId", "localEntryId", "caption", "position",
				"smallUrl", "largeUrl", "updated", "created" }, null, null, null, null, null);
	}

	/**
	 * Get all photos for an entry
	 * 
	 * @param entryLocalId local ID for entry
	 * @return cursor pointing to photos
	 */
	public Cursor fetchAllPhotosForEntry(long entryLocalId) {
		// Attached, active photos of one entry in display order, smallest position first.
		return mDb.query("photos", new String[] { "_id", "remoteId",
				"entryId", "localEntryId", "caption", "position",
				"smallUrl", "largeUrl", "updated" },
				"localEntryId=" + entryLocalId + " AND position>0 AND " +
						"status='ACT'", null, null, null, "position ASC");
	}

	/**
	 * Get the first photo URL for a given set of entries
	 * 
	 * @param entryLocalIds local IDs for entries, comma separated
	 * @return cursor pointing to photos
	 */
	public Cursor fetchFirstAttachedPhotosForEntries(String entryLocalIds) {

		// A null or blank id list yields an empty cursor with the same four columns, so callers
		// can iterate the result without a special case.
		if (entryLocalIds == null || entryLocalIds.trim().length() == 0) {
			return mDb.rawQuery("SELECT localEntryId, _id, largeUrl, smallUrl " +
					"FROM photos " +
					"WHERE 1=0", null);
		}

		// For each listed entry this picks the active attached photos with that entry's smallest
		// position. Example: entry 3 has photos at positions 2 and 5 and entry 7 at position 1, so
		// the rows returned are entry 3's photo at 2 and entry 7's at 1. Two photos sharing the
		// smallest position both come back, and entries without such photos are absent. The ids
		// are placed into IN (...) as given, so the string must be comma-separated numbers.
		String query = "SELECT p.localEntryId, p._id, p.largeUrl, p.smallUrl " +
				"FROM photos p " +
				"INNER JOIN (" +
				"  SELECT localEntryId, MIN(position) AS min_position " +
				"  FROM photos " +
				"  WHERE status='ACT' " +
				"AND position>0 " +
				"AND localEntryId IN (" + entryLocalIds + ") " +
				"  GROUP BY localEntryId) first_photo ON p.localEntryId = first_photo.localEntryId " +
				"AND p.position = first_photo.min_position " +
				"WHERE p.status='ACT'";

		return mDb.rawQuery(query, null);
	}

	/**
	 * There is no position or status filter, so detached photos are reported too; the strict >
	 * leaves out rows updated exactly at the given time.
	 */
	public Cursor fetchAllChangedPhotosForEntry(long entryLocalId, long updated) {
		return mDb.query("photos", new String[] { "_id", "remoteId",
				"entryId", "localEntryId", "caption", "position",
				"smallUrl", "largeUrl", "updated", "created", "status" },
				"localEntryId=" + entryLocalId + " AND updated>" + updated, null, null, null, "position ASC");
	}

	/**
	 * Photos flagged for upload, across all entries; markPhotoUploadComplete takes a photo out of
	 * this set.
	 */
	public Cursor fetchAllPhotosPendingUpload() {
		return mDb.query("photos", new String[] { "_id", "remoteId",
				"entryId", "localEntryId", "caption", "position",
				"smallUrl", "largeUrl", "updated", "created", "status" },
				"upload_pending=1", null, null, null, "position ASC");
	}

	/**
	 * Return a Cursor pointing to the photo with the given ID.
	 * 
	 * @param id photo ID
	 * @return Cursor pointing to matched photo
	 */
	public Cursor fetchPhoto(long id) throws SQLException {
		// The only photo fetch whose projection includes upload_pending.
		Cursor mCursor =
				mDb.query(true, "photos", new String[] { "_id", "remoteId",
						"entryId", "localEntryId", "caption", "position",
						"smallUrl", "largeUrl", "updated", "upload_pending" }, "_id=" + id,
						null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor pointing to the photo with the given remote ID.
	 * 
	 * @param id remote photo ID
	 * @return Cursor pointing to matched photo
	 */
	public Cursor fetchPhotoByRemoteId(long id) throws SQLException {
		// Lookup by server photo id; the projection has no upload_pending or status.
		Cursor mCursor =
				mDb.query(true, "photos", new String[] { "_id", "remoteId",
						"entryId", "localEntryId", "caption", "position",
						"smallUrl", "largeUrl", "updated" }, "remoteId=" + id,
						null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the photo properties.
	 * 
	 * @param entryId associated entry ID
	 * @param smallUrl small size URL
	 * @param largeUrl large size URL
	 * @param caption photo caption
	 * @return true if the entry was successfully updated, false otherwise
	 * 
	 */
	public boolean updatePhoto(long id, long entryId, String smallUrl, String largeUrl, String caption,
			long position) {

		// entryId here is the server entry id column, and localEntryId is left unchanged. The new
		// updated time makes the change visible to fetchAllChangedPhotosForEntry.
		ContentValues args = new ContentValues();
		args.put("entryId", entryId);
		args.put("smallUrl", smallUrl);
		args.put("largeUrl", largeUrl);
		args.put("caption", caption);
		args.put("position", position);
		args.put("updated", System.currentTimeMillis());

		return mDb.update("photos", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update the large photo URL.
	 * 
	 * @param id photo row ID
	 * 
	 * @param largeUrl large size URL
	 * 
	 * @return true if the photo was successfully updated, false otherwise
	 * 
	 */
	public boolean updatePhotoLargeUrl(long id, String largeUrl) {

		// updated is not changed, so fetchAllChangedPhotosForEntry does not report this edit.
		ContentValues args = new ContentValues();
		args.put("largeUrl", largeUrl);

		return mDb.update("photos", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update the small photo URL.
	 * 
	 * @param id photo row ID
	 * 
	 * @param smallUrl small size URL
	 * 
	 * @return true if the photo was successfully updated, false otherwise
	 * 
	 */
	public boolean updatePhotoSmallUrl(long id, String smallUrl) {

		// Like updatePhotoLargeUrl, this does not touch updated.
		ContentValues args = new ContentValues();
		args.put("smallUrl", smallUrl);

		return mDb.update("photos", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update the photo's upload completion status
	 * 
	 * @param id photo row ID
	 * 
	 * @return true if the photo was successfully updated, false otherwise
	 * 
	 */
	public boolean markPhotoUploadComplete(long id) {
		// Takes the photo out of fetchAllPhotosPendingUpload; deleteEntry also calls this for the
		// photos of a soft-deleted entry.
		ContentValues args = new ContentValues();
		args.put("upload_pending", false);
		return mDb.update("photos", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update the photo's upload completion status
	 * 
	 * @param id photo row ID
	 * 
	 * @return true if the photo was successfully updated, false otherwise
	 * 
	 */
	public boolean markPhotoUploadIncomplete(long id) {
		// Puts the photo into fetchAllPhotosPendingUpload.
		ContentValues args = new ContentValues();
		args.put("upload_pending", true);
		return mDb.update("photos", args, "_id=" + id, null) > 0;
	}

	/**
	 * Check whether any photo uses the given small URL.
	 * 
	 * @param smallUrl small photo URL
	 * @return true if in use, false otherwise
	 */
	public boolean isPhotoInUse(String smallUrl) {

		// Checks every row, detached and DEL photos included, so a file name counts as in use
		// while any row still refers to it. The name is bound as an argument, so quotes in it are
		// harmless.
		final String[] columns = new String[] { "_id" };
		final String selection = "smallUrl = ?";

		Cursor c = mDb.query("photos", columns, selection,
				new String[] { smallUrl }, null, null, null, null);

		if (c != null && c.moveToFirst()) {
			c.close();
			return true;
		}

		c.close();
		return false;
	}

	public long createJournalCover(long localJournalId, long serverJournalId, String name, String normalUrl, String startColour, String endColour) {
		// Inserts a cover with the given name, URL and colours, then bumps the journal's
		// last_update whether or not the insert succeeded.
		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", serverJournalId);
		args.put("name", name);
		args.put("normalUrl", normalUrl);
		args.put("start_colour", startColour);
		args.put("end_colour", endColour);
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long newCoverId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return newCoverId;
	}

	/**
	 * Imports a server cover for the given local and server journal ids. The normalUrl argument is
	 * applied only when sync_action is not "saved", so a "saved" cover keeps its stored URL on
	 * update. Returns the local cover id or -1.
	 */
	public long insertOrUpdateRemoteJournalCoverFromJson(JSONObject cover, long localJournalId, long serverJournalId, String normalUrl) {

		long addedId = -1;
		ContentValues coverArgs = new ContentValues();
		Cursor alreadyPresentLocal = null;

		try {
			coverArgs.put("remoteId", cover.getLong("id"));
			coverArgs.put("localJournalId", localJournalId);
			coverArgs.put("journalId", serverJournalId);
			coverArgs.put("name", cover.getString("name"));
			coverArgs.put("start_colour", cover.getString("start_colour"));
			coverArgs.put("end_colour", cover.getString("end_colour"));
			coverArgs.put("updated", cover.getLong("updated") * 1000);
			coverArgs.put("created", cover.getLong("created") * 1000);
			coverArgs.put("remoteId", cover.getLong("id"));
			if (!cover.getString("sync_action").equals("saved")) {
				coverArgs.put("normalUrl", normalUrl);
			}
		} catch (JSONException e) {
			Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING JOURNAL COVER ATTRIBUTES");
			Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
		}

		try {
			// The remote id lookup runs only when client_id is absent or not a number.
			alreadyPresentLocal = fetchJournalCover(cover.getLong("client_id"));
		} catch (JSONException e) {
			try {
				alreadyPresentLocal = fetchJournalCoverByRemoteId(cover.getLong("id"));
			} catch (JSONException e1) {
				Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING JOURNAL COVER ID");
				Log.v("TalteriaDbAdapter", e1.getStackTrace().toString());
			}
		}

		if (alreadyPresentLocal.moveToFirst()) {
			addedId = alreadyPresentLocal.getLong(alreadyPresentLocal.getColumnIndexOrThrow("_id"));
			if (mDb.update("journal_covers", coverArgs, "_id=" + addedId, null) <= 0) {
				addedId = -1;
			}
		} else {
			addedId = mDb.insert("journal_covers", null, coverArgs);
		}

		alreadyPresentLocal.close();
		return addedId;

	}

	/**
	 * Return a Cursor pointing to the journal cover photo with the given ID.
	 *
	 * @param id cover photo ID
	 * @return Cursor pointing to matched cover photo
	 */
	public Cursor fetchJournalCover(long id) throws SQLException {
		// Lookup by local cover id, returned on its first row.
		Cursor mCursor =
				mDb.query(true, "journal_covers", new String[] { "_id", "remoteId",
						"journalId", "localJournalId", "name",
						"normalUrl", "start_colour", "end_colour",
						"updated", "created" }, "_id=" + id,
						null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor pointing to the journal cover photo with the given remote ID.
	 *
	 * @param id remote cover photo ID
	 * @return Cursor pointing to matched cover photo
	 */
	public Cursor fetchJournalCoverByRemoteId(long id) throws SQLException {
		// Lookup by server cover id, returned on its first row.
		Cursor mCursor =
				mDb.query(true, "journal_covers", new String[] { "_id", "remoteId",
						"journalId", "localJournalId", "name",
						"normalUrl", "start_colour", "end_colour",
						"updated", "created" }, "remoteId=" + id,
						null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor pointing to the cover photo of the given journal.
	 *
	 * @param localId local journal ID
	 * @return Cursor pointing to matched cover photo
	 */
	public Cursor fetchJournalCoverForJournal(long localId) {
		// All cover rows of a local journal, unordered; nothing here limits a journal to one
		// cover.
		return mDb.query("journal_covers", new String[] { "_id", "remoteId",
				"journalId", "localJournalId", "name",
				"normalUrl", "start_colour", "end_colour", "updated",
				"created" }, "localJournalId=" + localId, null, null, null, null);
	}

	/**
	 * Return a Cursor pointing to all journal covers
	 *
	 * @return Cursor pointing to journal covers
	 */
	public Cursor fetchAllJournalCovers() {
		return mDb.query("journal_covers", new String[] { "_id", "remoteId",
				"journalId", "localJournalId", "name",
				"normalUrl", "start_colour", "end_colour", "updated",
				"created" }, null, null, null, null, null);
	}

	/**
	 * Covers of one journal updated after the given time; the strict > leaves out rows updated
	 * exactly then.
	 */
	public Cursor fetchChangedJournalCoverForJournal(long localId, long updated) {
		return mDb.query("journal_covers", new String[] { "_id", "remoteId",
				"journalId", "localJournalId", "name",
				"normalUrl", "start_colour", "end_colour", "updated",
				"created" }, "localJournalId=" + localId + " AND updated>" + updated, null, null, null, null);
	}

	/**
	 * Covers flagged for image upload; the mark methods below set and clear the flag.
	 */
	public Cursor fetchAllJournalCoversPendingUpload() {
		return mDb.query("journal_covers", new String[] { "_id", "remoteId",
				"journalId", "localJournalId", "name",
				"normalUrl", "start_colour", "end_colour", "updated",
				"created" }, "upload_pending=1", null, null, null, null);
	}

	/**
	 * Update the cover photo's upload completion status
	 *
	 * @param id cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean markJournalCoverPhotoUploadComplete(long id) {
		// Takes the cover out of fetchAllJournalCoversPendingUpload.
		ContentValues args = new ContentValues();
		args.put("upload_pending", false);
		return mDb.update("journal_covers", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update the cover photo's upload completion status
	 *
	 * @param id cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean markJournalCoverPhotoUploadIncomplete(long id) {
		// Puts the cover into fetchAllJournalCoversPendingUpload.
		ContentValues args = new ContentValues();
		args.put("upload_pending", true);
		return mDb.update("journal_covers", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update a journal's cover
	 *
	 * @param rowId cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean updateJournalCoverUrl(long rowId, String url, String type, long localJournalId) {

		// Switches a cover to an image: the colours are cleared, type goes into name, and the
		// journal's last_update moves only when a cover row changed.
		ContentValues args = new ContentValues();
		args.put("normalUrl", url);
		args.put("name", type);
		args.put("start_colour", "");
		args.put("end_colour", "");
		args.put("updated", System.currentTimeMillis());

		boolean updatedCover = mDb.update("journal_covers", args, "_id=" + rowId, null) > 0;

		if (updatedCover) {
			// Update journal modified timestamp
			updateJournalLastUpdated(localJournalId);
		}

		return updatedCover;
	}

	/**
	 * Update a journal's cover
	 *
	 * @param rowId cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean updateJournalCoverUrlFromRemote(long rowId, String url, String type, long localJournalId) {

		// Makes the same changes as updateJournalCoverUrl without touching updated or the
		// journal's timestamps, so the change is not reported by
		// fetchChangedJournalCoverForJournal.
		ContentValues args = new ContentValues();
		args.put("normalUrl", url);
		args.put("name", type);
		args.put("start_colour", "");
		args.put("end_colour", "");

		boolean updatedCover = mDb.update("journal_covers", args, "_id=" + rowId, null) > 0;

		return updatedCover;
	}

	/**
	 * Inserts an image cover with empty colours and bumps the journal's last_update whatever the
	 * insert result.
	 */
	public long createCustomJournalCover(long localJournalId, long remoteJournalId, String normalUrl, String name) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", name);
		args.put("normalUrl", normalUrl);
		args.put("start_colour", "");
		args.put("end_colour", "");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	/**
	 * Inserts a preset cover with the name 'red' and the colour strings the populate statement
	 * also writes; normalUrl stays '' for preset covers.
	 */
	public long createRedJournalCover(long localJournalId, long remoteJournalId) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", "red");
		args.put("normalUrl", "");
		args.put("start_colour", "#FF795F");
		args.put("end_colour", "#DD454A");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	/**
	 * Same as createRedJournalCover with the preset name 'blue' and its colour strings.
	 */
	public long createBlueJournalCover(long localJournalId, long remoteJournalId) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", "blue");
		args.put("normalUrl", "");
		args.put("start_colour", "#47ABED");
		args.put("end_colour", "#1D65B8");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	/**
	 * Same pattern for the preset named 'green'.
	 */
	public long createGreenJournalCover(long localJournalId, long remoteJournalId) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", "green");
		args.put("normalUrl", "");
		args.put("start_colour", "#1ABD9C");
		args.put("end_colour", "#1697A1");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	/**
	 * Same pattern for the preset named 'orange'.
	 */
	public long createOrangeJournalCover(long localJournalId, long remoteJournalId) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", "orange");
		args.put("normalUrl", "");
		args.put("start_colour", "#F29C11");
		args.put("end_colour", "#E67D22");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	/**
	 * A stock-photo cover is identified only by photoName in the name column, with an empty URL
	 * and empty colours.
	 */
	public long createStockPhotoJournalCover(long localJournalId, long remoteJournalId, String photoName) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", photoName);
		args.put("normalUrl", "");
		args.put("start_colour", "");
		args.put("end_colour", "");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	/**
	 * Update a journal's color to red
	 *
	 * @param rowId cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean updateJournalCoverToRed(long rowId, long localJournalId) {

		// Resets the cover to the 'red' preset and clears any image URL; the journal's last_update
		// moves only when a row changed.
		ContentValues args = new ContentValues();
		args.put("name", "red");
		args.put("normalUrl", "");
		args.put("start_colour", "#FF795F");
		args.put("end_colour", "#DD454A");
		args.put("updated", System.currentTimeMillis());

		boolean updatedCover = mDb.update("journal_covers", args, "_id=" + rowId, null) > 0;

		if (updatedCover) {
			// Update journal modified timestamp
			updateJournalLastUpdated(localJournalId);
		}

		return updatedCover;
	}

	/**
	 * Update a journal's color to blue
	 *
	 * @param rowId cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean updateJournalCoverToBlue(long rowId, long localJournalId) {

		// Same as updateJournalCoverToRed with the 'blue' preset values.
		ContentValues args = new ContentValues();
		args.put("name", "blue");
		args.put("normalUrl", "");
		args.put("start_colour", "#47ABED");
		args.put("end_colour", "#1D65B8");
		args.put("updated", System.currentTimeMillis());

		boolean updatedCover = mDb.update("journal_covers", args, "_id=" + rowId, null) > 0;

		if (updatedCover) {
			// Update journal modified timestamp
			updateJournalLastUpdated(localJournalId);
		}

		return updatedCover;
	}


    /**
     * Same pattern for the 'green' preset; journalId here is the local journal id passed on to
     * updateJournalLastUpdated.
     */
    public boolean updateJournalCoverToGreen(long coverId, long journalId) {
        ContentValues args = new ContentValues();
        args.put("name", "green");
        args.put("normalUrl", "");
        args.put("start_colour", "#1ABD9C");
        args.put("end_colour", "#1697A1");
        args.put("updated", System.currentTimeMillis());

        boolean success = mDb.update("journal_covers", args, "_id=" + coverId, null) > 0;
        if (success) updateJournalLastUpdated(journalId);
        return success;
    }

    /**
     * Same pattern for the 'orange' preset.
     */
    public boolean updateJournalCoverToOrange(long coverId, long journalId) {
        ContentValues args = new ContentValues();
        args.put("name", "orange");
        args.put("normalUrl", "");
        args.put("start_colour", "#F29C11");
        args.put("end_colour", "#E67D22");
        args.put("updated", System.currentTimeMillis());

        boolean success = mDb.update("journal_covers", args, "_id=" + coverId, null) > 0;
        if (success) updateJournalLastUpdated(journalId);
        return success;
    }

    /**
     * Switches to a stock photo named photoName, clearing URL and colours.
     */
    public boolean updateJournalCoverToStockPhoto(long coverId, long journalId, String photoName) {
        ContentValues args = new ContentValues();
        args.put("name", photoName);
        args.put("normalUrl", "");
        args.put("start_colour", "");
        args.put("end_colour", "");
        args.put("updated", System.currentTimeMillis());

        boolean success = mDb.update("journal_covers", args, "_id=" + coverId, null) > 0;
        if (success) updateJournalLastUpdated(journalId);
        return success;
    }

    /**
     * Inserts without checking for an existing tag of that name; findOrAddTagByName does that
     * check.
     */
    public long createTag(String tagString) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", tagString);
        initialValues.put("updated", System.currentTimeMillis());
        initialValues.put("created", System.currentTimeMillis());

        return mDb.insert("tags", null, initialValues);
    }

    /**
     * Bumping updated puts the tag into fetchChangedTags, which the link changes below rely on so
     * the tag is synced with its links.
     */
    public boolean updateTagUpdatedAt(long tagId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("updated", System.currentTimeMillis());

        return mDb.update("tags", initialValues, "_id=" + tagId, null) > 0;
    }

    /**
     * Imports a server tag and returns the local tag id, or -1 when the insert fails or the update
     * changes no row. The server's "modified" value is stored in updated.
     */
    public long insertOrUpdateRemoteTagFromJson(JSONObject tag) {
        ContentValues initialValues = new ContentValues();
        Cursor existingTag = null;

        try {
            initialValues.put("remoteId", tag.getLong("id"));
            initialValues.put("name", tag.getString("name"));
            initialValues.put("updated", tag.getLong("modified") * 1000);
            initialValues.put("created", tag.getLong("created") * 1000);

            if (!tag.getString("sync_action").equals("saved")) {
                initialValues.put("status", (tag.getString("sync_action").equals("trash")) ? "DEL" : "ACT");
            }
        } catch (JSONException e) {
            Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING TAG ATTRIBUTES");
            Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
        }

        // First try to do the lookup based on the "client_id", then try to do it based on the "id".
        try {
            // The lookup tries the local id first; only a missing or non-numeric client_id leads
            // to the remote id lookup.
            existingTag = fetchTag(tag.getLong("client_id"));
        } catch (JSONException e) {
            try {
                existingTag = fetchTagByRemoteId(tag.getLong("id"));
            } catch (JSONException e1) {
                Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING TAG ID");
                Log.v("TalteriaDbAdapter", e1.getStackTrace().toString());
            }
        }

        long tagId;
        if (existingTag.moveToFirst()) {
            tagId = existingTag.getLong(existingTag.getColumnIndexOrThrow("_id"));
            if (mDb.update("tags", initialValues, "_id=" + tagId, null) <= 0) tagId = -1;
        } else {
            tagId = mDb.insert("tags", null, initialValues);
        }
        existingTag.close();

        return tagId;
    }

    /**
     * Imports a journal-tag link. The server journal_id is turned into a local journal id through
     * fetchJournalByRemoteId, which gives 0 when the journal is not stored locally. The tag ids
     * come from the caller.
     */
    public long insertOrUpdateRemoteJournalTagFromJson(JSONObject journalTag, long localTagId, long tagId) {
        ContentValues initialValues = new ContentValues();
        Cursor fetchedJournalTag = null;
        long localJournalId;

        try {
            // The cursor is closed right after reading, before any other lookup.
            Cursor journal = fetchJournalByRemoteId(journalTag.getLong("journal_id"));
            localJournalId = 0;
            if (journal.moveToFirst()) {
                localJournalId = journal.getLong(journal.getColumnIndexOrThrow("_id"));
            }
            journal.close();

            initialValues.put("remoteId", journalTag.getLong("id"));
            initialValues.put("journalId", journalTag.getLong("journal_id"));
            initialValues.put("localJournalId", localJournalId);
            initialValues.put("tagId", tagId);
            initialValues.put("localTagId", localTagId);
            initialValues.put("updated", journalTag.getLong("updated") * 1000);
            initialValues.put("created", journalTag.getLong("created") * 1000);

            if (!journalTag.getString("sync_action").equals("saved")) {
                initialValues.put("status", (journalTag.getString("sync_action").equals("trash")) ? "DEL" : "ACT");
            }
        } catch (JSONException e) {
            Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING JOURNAL TAG ATTRIBUTES");
            Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
        }

        // First try to do the lookup based on the "client_id", then try to do it based on the "id".
        try {
            // Same client_id-first lookup as the other imports.
            fetchedJournalTag = fetchJournalTag(journalTag.getLong("client_id"));
        } catch (JSONException e) {
            try {
                fetchedJournalTag = fetchJournalTagByRemoteId(journalTag.getLong("id"));
            } catch (JSONException e1) {
                Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING JOURNAL TAG ID");
                Log.v("TalteriaDbAdapter", e1.getStackTrace().toString());
            }
        }

        long journalTagId;
        if (fetchedJournalTag.moveToFirst()) {
            journalTagId = fetchedJournalTag.getLong(fetchedJournalTag.getColumnIndexOrThrow("_id"));
            if (mDb.update("journal_tags", initialValues, "_id=" + journalTagId, null) <= 0) journalTagId = -1;
        } else {
            journalTagId = mDb.insert("journal_tags", null, initialValues);
        }
        fetchedJournalTag.close();

        return journalTagId;
    }

    /**
     * Imports an entry-tag link. The server entry_id is resolved to the local entry and journal
     * ids, and both stay 0 when the entry is not stored locally.
     */
    public long insertOrUpdateRemoteEntryTagFromJson(JSONObject entryTag, long localTagId, long tagId) {
        ContentValues initialValues = new ContentValues();
        long localEntryId = 0;
        long localJournalId = 0;
        long entryTagId;
        Cursor fetchedEntryTag = null;

        try {
            Cursor entry = fetchEntryByRemoteId(entryTag.getLong("entry_id"));
            if (entry.moveToFirst()) {
                localJournalId = entry.getLong(entry.getColumnIndexOrThrow("localJournalId"));
                localEntryId = entry.getLong(entry.getColumnIndexOrThrow("_id"));
            }
            entry.close();

            initialValues.put("remoteId", entryTag.getLong("id"));
            initialValues.put("entryId", entryTag.getLong("entry_id"));
            initialValues.put("localEntryId", localEntryId);
            initialValues.put("tagId", tagId);
            initialValues.put("localTagId", localTagId);
            initialValues.put("localJournalId", localJournalId);
            initialValues.put("updated", entryTag.getLong("updated") * 1000);
            initialValues.put("created", entryTag.getLong("created") * 1000);

            if (!entryTag.getString("sync_action").equals("saved")) {
                initialValues.put("status", (entryTag.getString("sync_action").equals("trash")) ? "DEL" : "ACT");
            }
        } catch (JSONException e) {
            Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING ENTRY TAG ATTRIBUTES");
            Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
        }

        // First try to do the lookup based on the "client_id", then try to do it based on the "id".
        try {
            // Same client_id-first lookup as the other imports.
            fetchedEntryTag = fetchEntryTag(entryTag.getLong("client_id"));
        } catch (JSONException e) {
            try {
                fetchedEntryTag = fetchEntryTagByRemoteId(entryTag.getLong("id"));
            } catch (JSONException e1) {
                Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING ENTRY TAG ID");
                Log.v("TalteriaDbAdapter", e1.getStackTrace().toString());
            }
        }

        if (fetchedEntryTag.moveToFirst()) {
            entryTagId = fetchedEntryTag.getLong(fetchedEntryTag.getColumnIndexOrThrow("_id"));
            if (mDb.update("entry_tags", initialValues, "_id=" + entryTagId, null) <= 0) {
                entryTagId = -1;
            }
        } else {
            entryTagId = mDb.insert("entry_tags", null, initialValues);
        }
        fetchedEntryTag.close();

        return entryTagId;
    }

    public boolean deleteTag(long tagId) {
        // A tag that does not exist counts as deleted
        boolean tagDeleted = true;
        // An unsynced tag is removed; a synced one is marked DEL with a new updated time so
        // fetchChangedTags reports the deletion. Link rows are left untouched, but the tag joins
        // filter on t.status, so a DEL tag disappears from them.
        Cursor tag = fetchTag(tagId);

        if (tag.moveToFirst()) {
            if (tag.getLong(tag.getColumnIndexOrThrow("remoteId")) == 0) {
                tagDeleted = mDb.delete("tags", "_id=" + tagId, null) > 0;
            } else {
                ContentValues args = new ContentValues();
                args.put("status", "DEL");
                args.put("updated", System.currentTimeMillis());
                tagDeleted = mDb.update("tags", args, "_id=" + tagId, null) > 0;
            }
        }
        tag.close();

        return tagDeleted;
    }

    public Cursor fetchTag(long rowId) throws SQLException {
        // Lookup by local tag id, already on its first row; addTagToEntry and addTagToJournal read
        // from it without moving it.
        Cursor tag = mDb.query(true, "tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "_id=" + rowId, null, null, null, null, null);
        if (tag != null) tag.moveToFirst();
        return tag;
    }

    public Cursor fetchTagByRemoteId(long remoteId) throws SQLException {
        // Lookup by server tag id, already on its first row.
        Cursor tag = mDb.query(true, "tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "remoteId=" + remoteId, null, null, null, null, null);
        if (tag != null) tag.moveToFirst();
        return tag;
    }

    public long findOrAddTagByName(String name) throws SQLException {
        // The name is bound, and = compares case-sensitively in SQLite by default, so "Work" and
        // "work" are separate tags. A matching tag is set back to 'ACT', which revives one marked
        // DEL, and its updated is bumped; the update's result is not checked.
        Cursor tag = mDb.query(true, "tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "name=?", new String[]{name}, null, null, null, null);
        long tagId;
        if (tag.moveToFirst()) {
            ContentValues args = new ContentValues();
            args.put("status", "ACT");
            args.put("updated", System.currentTimeMillis());
            tagId = tag.getLong(tag.getColumnIndex("_id"));
            mDb.update("tags", args, "_id=" + tagId, null);
        } else {
            tagId = createTag(name);
        }
        tag.close();

        return tagId;
    }


    public Cursor fetchJournalTag(long rowId) throws SQLException {
        // Lookup by local link id, returned on its first row.
        Cursor journalTag = mDb.query(true, "journal_tags", new String[]{"_id", "remoteId", "tagId", "journalId", "updated", "created", "status"}, "_id=" + rowId, null, null, null, null, null);
        if (journalTag != null) {
            journalTag.moveToFirst();
        }
        return journalTag;
    }

    public Cursor fetchJournalTagByRemoteId(long remoteId) throws SQLException {
        // Lookup by server link id, returned on its first row.
        Cursor journalTag = mDb.query(true, "journal_tags", new String[]{"_id", "remoteId", "tagId", "journalId", "updated", "created", "status"}, "remoteId=" + remoteId, null, null, null, null, null);
        if (journalTag != null) {
            journalTag.moveToFirst();
        }
        return journalTag;
    }

    public Cursor fetchEntryTag(long rowId) throws SQLException {
        // Lookup by local entry-tag link id, returned on its first row.
        Cursor entryTag = mDb.query(true, "entry_tags", new String[]{"_id", "remoteId", "tagId", "entryId", "updated", "created", "status"}, "_id=" + rowId, null, null, null, null, null);
        if (entryTag != null) entryTag.moveToFirst();
        return entryTag;
    }

    public Cursor fetchEntryTagByRemoteId(long remoteId) throws SQLException {
        // Lookup by server entry-tag link id, returned on its first row.
        Cursor entryTag = mDb.query(true, "entry_tags", new String[]{"_id", "remoteId", "tagId", "entryId", "updated", "created", "status"}, "remoteId=" + remoteId, null, null, null, null, null);
        if (entryTag != null) entryTag.moveToFirst();
        return entryTag;
    }

    public Cursor fetchTagsForUser() throws SQLException {
        // Active tags sorted ignoring case, so "apple" sorts before "Banana".
        Cursor tags = mDb.query(true, "tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "status='ACT'", null, null, null, "name COLLATE NOCASE ASC", null);
        if (tags != null) tags.moveToFirst();
        return tags;
    }

    public Cursor fetchTagsForJournal(long localJournalId) {
        // Both the link and the tag must be 'ACT', so removing a link and deleting a tag each hide
        // the tag here. Parameters are bound.
        String query = "SELECT 't'.* FROM tags t INNER JOIN journal_tags jt ON t._id=jt.localTagId " +
                "WHERE jt.localJournalId=? AND jt.status=? AND t.status=? ORDER BY t.name COLLATE NOCASE ASC";
        return mDb.rawQuery(query, new String[]{String.valueOf(localJournalId), "ACT", "ACT"});
    }

    public Cursor searchTagsForJournalByName(long localId, String searchTerm) {
        // searchTerm is placed into the SQL as written, so it must be a complete quoted LIKE
        // literal such as '%ca%'; likePattern accepts the same form for entry search.
        String query = "SELECT 't'.* FROM tags t INNER JOIN journal_tags jt ON t._id=jt.localTagId " +
                "WHERE t.name LIKE " + searchTerm + " AND jt.localJournalId=? AND jt.status=? AND t.status=? " +
                "ORDER BY t.name COLLATE NOCASE ASC";
        return mDb.rawQuery(query, new String[]{String.valueOf(localId), "ACT", "ACT"});
    }

    public Cursor searchTagsByName(String searchTerm) {
        // Same literal form as searchTagsForJournalByName, applied across all active tags.
        Cursor tags = mDb.query(true, "tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "status='ACT' AND name LIKE " + searchTerm, null, null, null, null, null);
        if (tags != null) tags.moveToFirst();
        return tags;
    }

    public Cursor fetchTagsForEntry(long localEntryId) {
        // Active tags linked to one entry through active entry_tags rows, sorted ignoring case.
        String query = "SELECT 't'.* FROM tags t INNER JOIN entry_tags et ON t._id=et.localTagId " +
                "WHERE et.localEntryId=? AND et.status=? AND t.status=? ORDER BY t.name COLLATE NOCASE ASC";
        return mDb.rawQuery(query, new String[]{String.valueOf(localEntryId), "ACT", "ACT"});
    }

    public Cursor fetchEntriesForTag(long tagId) {
        // Entries linked to a local tag, requiring both the link and the entry to be 'ACT'.
        String query = "SELECT 'e'.* FROM entries e " +
                "INNER JOIN entry_tags et ON e._id=et.localEntryId " +
                "WHERE et.localTagId=? AND et.status=? AND e.status=?";
        return mDb.rawQuery(query, new String[]{String.valueOf(tagId), "ACT", "ACT"});
    }

    public Cursor fetchEntriesForTagInJournal(long tagId, long localJournalId) {
        // Filters on the link's own localJournalId, the value addTagToEntry stores.
        String query = "SELECT 'e'.* FROM entries e " +
                "INNER JOIN entry_tags et ON e._id=et.localEntryId " +
                "WHERE et.localTagId=? AND et.localJournalId=? AND et.status=? AND e.status=?";
        return mDb.rawQuery(query, new String[]{String.valueOf(tagId), String.valueOf(localJournalId), "ACT", "ACT"});
    }

    public boolean doesEntryHaveTag(long localEntryId, long localTagId) {
        // True when at least one active link exists for this entry and tag; callers can check this
        // before addTagToEntry, which inserts without looking for duplicates.
        Cursor query = mDb.query("entry_tags", new String[]{"_id", "localEntryId", "localTagId"}, "localEntryId = " + localEntryId + " AND localTagId = " + localTagId + " AND status='ACT'", null, null, null, null, null);
        if (query != null && query.moveToFirst()) {
            query.close();
            return true;
        } else {
            query.close();
            return false;
        }
    }

    public boolean doesJournalHaveTag(long localJournalId, long localTagId) {
        // Same check for a journal and a tag.
        Cursor query = mDb.query("journal_tags", new String[]{"_id", "localJournalId", "localTagId"}, "localJournalId = " + localJournalId + " AND localTagId = " + localTagId + " AND status='ACT'", null, null, null, null, null);
        if (query != null && query.moveToFirst()) {
            query.close();
            return true;
        } else {
            query.close();
            return false;
        }
    }

    public Cursor fetchChangedTags(long lastSyncTimestamp) {
        // No status filter, so tags marked DEL are returned for pushing.
        return mDb.query("tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "updated>" + lastSyncTimestamp, null, null, null, null);
    }

    public Cursor fetchChangedJournalTagsForTag(long localTagId, long lastSyncTimestamp) {
        // Links of one tag changed after the sync time, DEL rows included.
        return mDb.query("journal_tags", new String[]{"_id", "remoteId", "journalId", "localJournalId", "tagId", "localTagId", "updated", "created", "status"}, "localTagId = " + localTagId + " AND updated>" + lastSyncTimestamp, null, null, null, null);
    }

    public Cursor fetchChangedEntryTagsForTag(long localTagId, long lastSyncTimestamp) {
        // Entry links of one tag changed after the sync time, DEL rows included.
        return mDb.query("entry_tags", new String[]{"_id", "remoteId", "entryId", "localEntryId", "tagId", "localTagId", "updated", "created", "status"}, "localTagId = " + localTagId + " AND updated>" + lastSyncTimestamp, null, null, null, null);
    }

    /**
     * Copies the tag's server id, which is 0 while the tag is unsynced, into the new link, and
     * then bumps the tag's updated so the tag and this link travel together in the next sync. A
     * second call for the same pair inserts another row.
     */
    public boolean addTagToEntry(long localTagId, long localJournalId, long localEntryId, long entryId) {
        long remoteTagId;
        Cursor tag = fetchTag(localTagId);
        remoteTagId = tag.getLong(tag.getColumnIndex("remoteId"));
        tag.close();
        ContentValues args = new ContentValues();
        args.put("localTagId", localTagId);
        args.put("tagId", remoteTagId);
        args.put("localJournalId", localJournalId);
        args.put("localEntryId", localEntryId);
        args.put("entryId", entryId);
        args.put("updated", System.currentTimeMillis());
        args.put("created", System.currentTimeMillis());

        boolean success = mDb.insert("entry_tags", null, args) > 0;
        updateTagUpdatedAt(localTagId);
        return success;
    }

    /**
     * Marks the first active link for this tag and entry as DEL instead of deleting it, so the
     * removal can be synced. The tag's updated is bumped only when a link was found.
     */
    public boolean removeTagFromEntry(long localTagId, long localEntryId) {
        // Mark the entry tag as deleted
        boolean deleted = false;

        Cursor entryTag = mDb.query("entry_tags", new String[]{"_id", "localTagId", "localEntryId", "status"},
                "localTagId = " + localTagId + " AND localEntryId = " + localEntryId + " AND status = 'ACT'",
                null, null, null, null);
        if (entryTag.moveToFirst()) {
            long entryTagId = entryTag.getLong(entryTag.getColumnIndexOrThrow("_id"));
            ContentValues args = new ContentValues();
            args.put("status", "DEL");
            args.put("updated", System.currentTimeMillis());
            deleted = mDb.update("entry_tags", args, "_id=" + entryTagId, null) > 0;

            updateTagUpdatedAt(localTagId);
        }
        entryTag.close();
        return deleted;
    }

    /**
     * Reads the server ids of both the tag and the journal (0 while unsynced) into the new link,
     * then bumps the tag. Returns the new row id or -1.
     */
    public long addTagToJournal(long localTagId, long localJournalId) {
        long remoteTagId;
        long remoteJournalId;

        Cursor tag = fetchTag(localTagId);
        remoteTagId = tag.getLong(tag.getColumnIndex("remoteId"));
        tag.close();

        Cursor remoteJournal = fetchJournal(localJournalId);
        remoteJournalId = remoteJournal.getLong(remoteJournal.getColumnIndex("remoteId"));
        remoteJournal.close();

        ContentValues args = new ContentValues();
        args.put("localTagId", localTagId);
        args.put("tagId", remoteTagId);
        args.put("localJournalId", localJournalId);
        args.put("journalId", remoteJournalId);
        args.put("updated", System.currentTimeMillis());
        args.put("created", System.currentTimeMillis());

        long id = mDb.insert("journal_tags", null, args);
        updateTagUpdatedAt(localTagId);
        return id;
    }

    /**
     * Marks the first active link as DEL and bumps the tag; returns false when no active link
     * exists.
     */
    public boolean removeTagFromJournal(long localTagId, long localJournalId) {
        boolean deleted;

        Cursor journalTag = mDb.query("journal_tags", new String[]{"_id"}, "localTagId = " + localTagId + " AND localJournalId = " + localJournalId + " AND status='ACT'", null, null, null, null);
        if (journalTag.moveToFirst()) {
            long journalTagId = journalTag.getLong(journalTag.getColumnIndexOrThrow("_id"));
            journalTag.close();
            ContentValues args = new ContentValues();
            args.put("status", "DEL");
            args.put("updated", System.currentTimeMillis());
            deleted = mDb.update("journal_tags", args, "_id=" + journalTagId, null) > 0;

            updateTagUpdatedAt(localTagId);
            return deleted;
        } else {
            journalTag.close();
            return false;
        }
    }

    public long countEntryTagsForJournal(long localJournalId) {
        // Counts active entry-tag links of a journal, one per link row, so an entry with two tags
        // counts twice.
        return DatabaseUtils.queryNumEntries(mDb, "entry_tags", "localJournalId=" + localJournalId + " AND status='ACT'");
    }

    public long countEntriesInJournalForTag(long localTagId, long localJournalId) {
        // Active links between one tag and entries of one journal.
        return DatabaseUtils.queryNumEntries(mDb, "entry_tags", "localTagId=" + localTagId + " AND localJournalId=" + localJournalId + " AND status='ACT'");
    }

    public long countEntriesForTag(long localTagId) {
        // Active entry links of one tag across all journals.
        return DatabaseUtils.queryNumEntries(mDb, "entry_tags", "localTagId=" + localTagId + " AND status='ACT'");
    }

    public long countTagsForEntry(long localEntryId) {
        // Active tag links of one entry.
        return DatabaseUtils.queryNumEntries(mDb, "entry_tags", "localEntryId=" + localEntryId + " AND status='ACT'");
    }

    /**
     * A free-user reminder uses generalTime and leaves hour and minute null. The journal's
     * last_update is bumped whatever the insert result.
     */
    public long createReminderForFreeUser(long localJournalId, String frequency, String generalTime, boolean send_mobile, boolean send_email, long day, long weekday) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("localJournalId", localJournalId);
        initialValues.put("frequency", frequency);
        initialValues.put("general_time", generalTime);
        initialValues.put("send_mobile", send_mobile);
        initialValues.put("send_email", send_email);
        initialValues.put("day", day);
        initialValues.put("weekday", weekday);
        initialValues.put("updated", System.currentTimeMillis());
        initialValues.put("created", System.currentTimeMillis());

        long id = mDb.insert("reminders", null, initialValues);
        updateJournalLastUpdated(localJournalId);
        return id;
    }

	
	
	/**
	 * Changes a reminder's schedule and delivery flags; the journal is bumped only when a row
	 * changed.
	 */
	public boolean updateReminderForFreeUser(long reminderId, long localJournalId, String frequency, String general_time, boolean sendMobile, boolean sendEmail, long day, long weekday){
		
		ContentValues values = new ContentValues();
		
		values.put("frequency", frequency);
		values.put("general_time", general_time);
		values.put("send_mobile", sendMobile);
		values.put("send_email", sendEmail);
		values.put("day", day);
		values.put("weekday", weekday);
		values.put("updated", System.currentTimeMillis());
		
		boolean result = mDb.update("reminders", values, "_id" + "=" + reminderId, null) > 0;
		
		if(result){
			this.updateJournalLastUpdated(localJournalId);
		}
		
		return result;
	}
	
	/**
	 * A pro reminder sets hour and minute and stores general_time as '', the opposite split from a
	 * free-user reminder.
	 */
	public long createReminderForProUser(long localJournalId, String frequency, long hour, long minute, boolean sendMobile, boolean sendEmail, long day, long weekday){
		
		ContentValues values = new ContentValues();
		long reminderId = 0;
		values.put("localJournalId", localJournalId);
		values.put("general_time", "");
		values.put("frequency", frequency);
		values.put("hour", hour);
		values.put("minute", minute);
		values.put("send_mobile", sendMobile);
		values.put("send_email", sendEmail);
		values.put("day", day);
		values.put("weekday", weekday);
		values.put("updated", System.currentTimeMillis());
		values.put("created", System.currentTimeMillis());
		
		reminderId = mDb.insert("reminders", null, values);
		
		this.updateJournalLastUpdated(localJournalId);
		
		return reminderId;
	}
	
	
	/**
	 * Pro counterpart of updateReminderForFreeUser; general_time is left as stored.
	 */
	public boolean updateReminderForProUser(long reminderId, long localJournalId, String frequency, long hour, long minute, boolean sendMobile, boolean sendEmail, long day, long weekday){
		
		ContentValues values = new ContentValues();
		
		values.put("frequency", frequency);
		values.put("hour", hour);
		values.put("minute", minute);
		values.put("send_mobile", sendMobile);
		values.put("send_email", sendEmail);
		values.put("day", day);
		values.put("weekday", weekday);
		values.put("updated", System.currentTimeMillis());
		
		boolean result = mDb.update("reminders", values, "_id" + "=" + reminderId, null) > 0;
		
		if(result){
			this.updateJournalLastUpdated(localJournalId);
		}
		
		return result;
	}
	
	/**
	 * Imports a server reminder and returns the local reminder id, or -1 when reading fails, the
	 * insert fails or the update changes no row.
	 */
	public long insertOrUpdateRemoteReminderFromJson(JSONObject remoteReminder, long localJournalId, long remoteJournalId){
	
		ContentValues values = new ContentValues();
		long reminderId = -1;
		Cursor reminderCursor = null;
		
		try{
			values.put("remoteId", remoteReminder.getLong("id"));
			values.put("localJournalId", localJournalId);
			values.put("journalId", remoteJournalId);
			values.put("frequency", remoteReminder.getString("frequency"));
			values.put("general_time", remoteReminder.getString("general_time"));
			// A free user's reminder has no hour and minute; null stays null, as in createReminderForFreeUser.
			values.put("hour", remoteReminder.isNull("hour") ? null : remoteReminder.getLong("hour"));
			values.put("minute", remoteReminder.isNull("minute") ? null : remoteReminder.getLong("minute"));
			values.put("send_mobile", remoteReminder.getBoolean("send_mobile"));
			values.put("send_email", remoteReminder.getBoolean("send_email"));
			values.put("updated", remoteReminder.getLong("updated") * 1000);
			values.put("created", remoteReminder.getLong("created") * 1000);			
			
			// weekday is written only for a weekly reminder; other frequencies keep their stored
			// value on update and get null on insert.
			if(remoteReminder.getString("frequency").equals("weekly"))
				values.put("weekday", remoteReminder.getLong("weekday"));
			
			// A monthly reminder takes its day from the server and any other frequency stores 1.
			// For example "weekly" stores the server weekday and day 1.
			if(remoteReminder.getString("frequency").equals("monthly"))
			    values.put("day", remoteReminder.getLong("day"));
			else
				values.put("day", 1);
			
			//A "saved" sync action leaves the status untouched
			if(!remoteReminder.getString("sync_action").equals("saved"))
				values.put("status", remoteReminder.getString("sync_action").equals("trash") ? "DEL" : "ACT");		
		
		}catch(JSONException ex){
			Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING REMINDER ATTRIBUTES");
			Log.v("TalteriaDbAdapter", ex.getStackTrace().toString());
			// A reminder read only in part is not written, so no row keeps a mix of old and new values.
			return reminderId;
		}
		
		try{
			// Tries the local id first; only a missing or non-numeric client_id leads to the
			// remote id lookup.
			reminderCursor = this.fetchReminder(remoteReminder.getLong("client_id"));			
		}catch(JSONException ex){			
			try {
				reminderCursor = this.fetchReminderByRemoteId(remoteReminder.getLong("id"));
			} catch (JSONException e) {
				Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING REMINDER ID");
				Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
			}			
		}
		
		if(reminderCursor.moveToFirst()){
			reminderId = reminderCursor.getLong(reminderCursor.getColumnIndexOrThrow("_id"));
			if(mDb.update("reminders", values, "_id" + "=" + reminderId, null) <= 0){
				reminderId = -1;				
			}
		}else{
			reminderId = mDb.insert("reminders", null, values);
		}
		
		reminderCursor.close();
		return reminderId;
		
	}
	
	/**
	 * Turns on mobile delivery and bumps updated so the change is synced; the journal moves only
	 * when a row changed.
	 */
	public boolean sendReminderToMobile(long reminderId, long localJournalId){
		
		ContentValues values = new ContentValues();
		
		values.put("send_mobile", true);
		values.put("updated", System.currentTimeMillis());
		
		boolean result = mDb.update("reminders", values, "_id" + "=" + reminderId, null) > 0;
		
		if(result){
			this.updateJournalLastUpdated(localJournalId);
		}
		
		return result;
	}
	
	public boolean deleteReminder(long reminderId){
		//If item was previously pushed up to the server mark it for deletion on next push, otherwise delete
		
		boolean result = true;
		// A missing reminder counts as success.
		Cursor reminder = this.fetchReminder(reminderId);
		if(reminder.moveToFirst()){
			if(reminder.getLong(reminder.getColumnIndexOrThrow("remoteId")) == 0){
				//Item was never pushed to the server
				result = mDb.delete("reminders", "_id" + "=" + reminderId, null) > 0;
			}else{
				//Item has a server id so it needs to be deleted on the server next push cycle
				ContentValues values = new ContentValues();
				
				values.put("status", "DEL");
				values.put("updated", System.currentTimeMillis());
				
				result = mDb.update("reminders", values, "_id" + "=" + reminderId, null) > 0;
			}
		}
		
		reminder.close();
				
		return result;
	}
	
	public Cursor fetchAllReminders() throws SQLException{
		// Active reminders across all journals, returned on the first row.
		Cursor reminders = mDb.query(true, "reminders", 
				new String[] {"_id",
						"remoteId",
						"journalId",
						"localJournalId",
						"frequency",
						"general_time",
						"minute",
						"hour",
						"day",
						"weekday",
						"send_mobile",
						"send_email",
						"updated",
						"created",
						"status"},
						"status" + " = 'ACT'", null, null, null, null, null);
		if(reminders != null){
			reminders.moveToFirst();
		}
		
		return reminders;
	}
	
	public Cursor fetchReminder(long reminderId) throws SQLException{
		// Lookup by local reminder id, returned on its first row.
		Cursor reminder = mDb.query(true, "reminders", 
				new String[] {"_id",
						"remoteId",
						"journalId",
						"localJournalId",
						"frequency",
						"general_time",
						"minute",
						"hour",
						"day",
						"weekday",
						"send_mobile",
						"send_email",
						"updated",
						"created",
						"status"},
						"_id" + "=" + reminderId, null, null, null, null, null);
		if(reminder != null){
			reminder.moveToFirst();
		}

		return reminder;		
	}
	
	public Cursor fetchReminderByRemoteId(long remoteId) throws SQLException{
		// Lookup by server reminder id, returned on its first row.
		Cursor reminder = mDb.query(true, "reminders", 
				new String[] {"_id",
						"remoteId",
						"journalId",
						"localJournalId",
						"frequency",
						"general_time",
						"minute",
						"hour",
						"day",
						"weekday",
						"send_mobile",
						"send_email",
						"updated",
						"created",
						"status"},
						"remoteId" + "=" + remoteId, null, null, null, null, null);
		if(reminder != null){
			reminder.moveToFirst();
		}
		
		return reminder;		
	}
	
	
	/**
	 * Unlike fetchAllReminders, the cursor is not moved, and its projection has no status column.
	 */
	public Cursor fetchRemindersForJournal(long localJournalId){
		//Fetch all active reminders of a local journal
		Cursor reminders = mDb.query("reminders",  
				new String[] {"_id",
						"remoteId",
						"journalId",
						"localJournalId",
						"frequency",
						"general_time",
						"minute",
						"hour",
						"day",
						"weekday",
						"send_mobile",
						"send_email",
						"updated",
						"created"},
						"localJournalId" + "=" + localJournalId + " AND " + "status" + "=" + "'ACT'", null, null, null, null);
		
		return reminders;
	}

	/**
	 * No status filter, so reminders marked DEL are returned with their status for pushing; the
	 * strict > leaves out rows updated exactly at origin_timestamp.
	 */
	public Cursor fetchChangedRemindersForJournal(long localJournalId, long origin_timestamp){
		//Fetch all reminders of a local journal updated after the given timestamp
		Cursor reminders = mDb.query("reminders",
				new String[] {"_id",
						"remoteId",
						"journalId",
						"localJournalId",
						"frequency",
						"general_time",
						"minute",
						"hour",
						"day",
						"weekday",
						"send_mobile",
						"send_email",
						"updated",
						"created",
						"status"},
						"localJournalId" + "=" + localJournalId + " AND " + "updated" + ">" + origin_timestamp, null, null, null, null);
		
		return reminders;		
	}
	
	
	/**
	 * Counts only 'ACT' rows, so reminders marked DEL but not yet pushed are not counted.
	 */
	public long countRemindersForJournal(long localJournalId){
		//Count the number of "active" reminders for a given local journal
		return DatabaseUtils.queryNumEntries(mDb, "reminders", "localJournalId" + "=" + localJournalId +" AND " + "status" + "=" + "'ACT'");
	}
	
	
	/**
	 * Keeps one queued event per journal: an existing row gets the new method name, arguments and
	 * timestamp, so after two "save" calls one row remains with the second timestamp. arguments
	 * may be null, which the column allows.
	 */
	public boolean insertOrUpdateJournalEvent(long journalId, String methodName, String arguments){
		ContentValues values = new ContentValues();
				
		values.put("methodName", methodName);
		values.put("arguments", arguments);
		values.put("timestamp", System.currentTimeMillis());
		
		Cursor eventCursor = fetchJournalEventById(journalId);
		boolean result = true; 
		
		if(eventCursor.moveToFirst()){
			result = mDb.update("journalEvents", values, "journalId" + "=" + journalId, null) > 0;
		}else{
			// The key is set only on insert, since the update already selects the row by it.
			values.put("journalId", journalId);
			result = mDb.insert("journalEvents", null, values) > 0;
		}
		
		eventCursor.close();
		return result;
	}
	
	public boolean deleteJournalEvent(long journalId){
		// Dequeues a journal's event; returns false when none was queued.
		return mDb.delete("journalEvents", "journalId" + "=" + journalId, null) > 0;		
	}
		
	public Cursor fetchAllJournalEvents(){
		// Oldest event first, ordered by timestamp.
		return mDb.query("journalEvents", new String[]{ "journalId", "timestamp", "methodName", "arguments" }, null, null, null, null, "timestamp");		
	}
	
	public Cursor fetchJournalEventById(long journalId) throws SQLException{
		// Lookup of the queued event for one journal, on its first row when present.
		Cursor journalCursor = mDb.query(true, 
				"journalEvents",
				new String[] { "journalId", "methodName", "timestamp", "arguments"}, 
				"journalId" + "=" + journalId, 
				null,
				null, null, null, null);
		if (journalCursor != null) {
            journalCursor.moveToFirst();
		}
		return journalCursor;
	}
	
	
	
	/**
	 * Same one-row-per-key behaviour as insertOrUpdateJournalEvent, keyed by entry id;
	 * localJournalId is rewritten on every call.
	 */
	public boolean insertOrUpdateEntryEvent(long entryId, long localJournalId, String methodName, String arguments){
		ContentValues values = new ContentValues();
				
		values.put("methodName", methodName);
		values.put("localJournalId", localJournalId);
		values.put("arguments", arguments);
		values.put("timestamp", System.currentTimeMillis());
		
		Cursor eventCursor = fetchEntryEventById(entryId);
		boolean result = true; 
		
		if(eventCursor.moveToFirst()){
			result = mDb.update("entryEvents", values, "entryId" + "=" + entryId, null) > 0;
		}else{
			values.put("entryId", entryId);
			result = mDb.insert("entryEvents", null, values) > 0;
		}
		
		eventCursor.close();
		return result;
	}
	
	public boolean deleteEntryEvent(long entryId){
		// Dequeues an entry's event; returns false when none was queued.
		return mDb.delete("entryEvents", "entryId" + "=" + entryId, null) > 0;		
	}
		
	public Cursor fetchAllEntryEvents(){
		// Oldest entry event first.
		return mDb.query("entryEvents", new String[]{ "entryId", "localJournalId", "timestamp", "methodName", "arguments" }, null, null, null, null, "timestamp");		
	}
	
	public Cursor fetchEntryEventsForJournal(long localJournalId){
		// Queued events for the entries of one local journal, returned on the first row.
		Cursor eventCursor = mDb.query(true, 
				"entryEvents",
				new String[] { "entryId", "localJournalId", "methodName", "timestamp", "arguments"}, 
				"localJournalId" + "=" + localJournalId, 
				null,
				null, null, null, null);
		
		if (eventCursor != null) {
			eventCursor.moveToFirst();
		}
	
		return eventCursor;
	}
	
	public Cursor fetchEntryEventById(long entryId) throws SQLException{
		// Lookup of the queued event for one entry.
		Cursor entryCursor = mDb.query(true, 
				"entryEvents",
				new String[] { "entryId",  "localJournalId", "methodName", "timestamp", "arguments"}, 
				"entryId" + "=" + entryId, 
				null,
				null, null, null, null);
		if (entryCursor != null) {
            entryCursor.moveToFirst();
		}
		return entryCursor;
	}
	
	
	/**
	 * Same one-row-per-key behaviour, keyed by photo id with the owning local entry id.
	 */
	public boolean insertOrUpdatePhotoEvent(long photoId, long localEntryId, String methodName, String arguments){
		ContentValues values = new ContentValues();
				
		values.put("methodName", methodName);
		values.put("localEntryId", localEntryId);
		values.put("arguments", arguments);
		values.put("timestamp", System.currentTimeMillis());
		
		Cursor eventCursor = fetchPhotoEventById(photoId);
		boolean result = true; 
		
		if(eventCursor.moveToFirst()){
			result = mDb.update("photoEvents", values, "photoId" + "=" + photoId, null) > 0;
		}else{
			values.put("photoId", photoId);
			result = mDb.insert("photoEvents", null, values) > 0;
		}
		
		eventCursor.close();
		return result;
	}
	
	public boolean deletePhotoEvent(long photoId){
		// Dequeues a photo's event; returns false when none was queued.
		return mDb.delete("photoEvents", "photoId" + "=" + photoId, null) > 0;		
	}
		
	public Cursor fetchAllPhotoEvents(){
		// Oldest photo event first.
		return mDb.query("photoEvents", new String[]{ "photoId", "localEntryId", "timestamp", "methodName", "arguments" }, null, null, null, null, "timestamp");		
	}
	
	public Cursor fetchPhotoEventsForEntry(long localEntryId){
		// Queued events for the photos of one local entry, returned on the first row.
		Cursor eventCursor = mDb.query(true, 
				"photoEvents",
				new String[] { "photoId", "localEntryId", "methodName", "timestamp", "arguments"}, 
				"localEntryId" + "=" + localEntryId, 
				null,
				null, null, null, null);
		
		if (eventCursor != null) {
			eventCursor.moveToFirst();
		}
	
		return eventCursor;
	}
	
	public Cursor fetchPhotoEventById(long photoId) throws SQLException{
		// Lookup of the queued event for one photo.
		Cursor photoCursor = mDb.query(true, 
				"photoEvents",
				new String[] { "photoId",  "localEntryId", "methodName", "timestamp", "arguments"}, 
				"photoId" + "=" + photoId, 
				null,
				null, null, null, null);
		if (photoCursor != null) {
            photoCursor.moveToFirst();
		}
		return photoCursor;
	}
	
	
	/**
	 * True only when the journal, entry and photo event tables are all empty. Each later check
	 * runs only while the result is still true, and every cursor is closed before the next is
	 * opened.
	 */
	public boolean isSynced(){
		Cursor events = fetchAllJournalEvents();
		boolean synced = !events.moveToFirst();
		events.close();
		
		if(synced){
			events = fetchAllEntryEvents();
			synced = !events.moveToFirst();
			events.close();
		}
		
		if(synced){
			events = fetchAllPhotoEvents();
			synced = !events.moveToFirst();
			events.close();
		}
		
		return synced;
	}
	
	/**
	 * SQLiteOpenHelper subclass that creates the version 8 schema on a new install and brings
	 * older databases up to it; SQLiteOpenHelper runs onCreate and onUpgrade inside a transaction,
	 * so a failing statement rolls the whole step back.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Database name "Talteria" at schema version 8. Raising the version triggers onUpgrade on
			// existing installs.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Builds the full schema on a database file that does not exist yet, in the same shape an
		 * upgraded database reaches.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// journals is created without auto and remember_password, and the ALTER statements
			// below add them.
			db.execSQL("create table journals (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, locked BOOL NOT NULL, encrypted BOOL NOT NULL, created REAL NOT NULL, modified REAL NOT NULL, last_update REAL NOT NULL, local_delete BOOL NOT NULL DEFAULT 0, password TEXT, password_hint TEXT DEFAULT '', is_master BOOL NOT NULL DEFAULT FALSE,is_slave BOOL NOT NULL DEFAULT FALSE,name TEXT NOT NULL,status CHARACTER(10) DEFAULT 'ACT', lock_type_id INTEGER NOT NULL DEFAULT 1,is_default BOOL NOT NULL DEFAULT FALSE,total_entries INTEGER NOT NULL DEFAULT 0,journal_email TEXT);");
			// entries is created without public_link, which an ALTER below adds.
			db.execSQL("create table entries (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, read_only BOOL NOT NULL, locked BOOL NOT NULL, encrypted BOOL NOT NULL, shared BOOL NOT NULL, publik BOOL NOT NULL, status CHARACTER(10) DEFAULT 'ACT', created REAL NOT NULL, modified REAL NOT NULL, opened REAL NOT NULL, local_delete BOOL NOT NULL DEFAULT 0, password TEXT, password_hint TEXT DEFAULT '', title TEXT NOT NULL, editBody BLOB NOT NULL, journalId INTEGER NOT NULL, localJournalId INTEGER NOT NULL DEFAULT 0, appendIndex INTEGER NOT NULL DEFAULT 0, is_submitted BOOL NOT NULL DEFAULT FALSE, is_received BOOL NOT NULL DEFAULT FALSE);");
			db.execSQL("CREATE TABLE IF NOT EXISTS photos (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, entryId INTEGER NOT NULL DEFAULT 0, localEntryId NOT NULL, caption TEXT, position INTEGER NOT NULL, smallUrl TEXT NOT NULL, largeUrl TEXT, updated REAL NOT NULL, synced BOOL NOT NULL DEFAULT FALSE,status CHARACTER(10) DEFAULT 'ACT',upload_pending BOOL NOT NULL DEFAULT FALSE,created REAL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS journalEvents (journalId INTEGER PRIMARY KEY, timestamp REAL NOT NULL, methodName TEXT NOT NULL, arguments BLOB NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS entryEvents (entryId INTEGER PRIMARY KEY, localJournalId INTEGER NOT NULL, timestamp REAL NOT NULL, methodName TEXT NOT NULL, arguments BLOB NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS photoEvents (photoId INTEGER PRIMARY KEY, localEntryId INTEGER NOT NULL, timestamp REAL NOT NULL, methodName TEXT NOT NULL, arguments BLOB NULL)");
			// Covers table, created before the populate statement that inserts into it.
			db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE,updated REAL NOT NULL,created REAL NOT NULL);");	
			
			
			//Populate journal cover table with default values
			String insertDefaultCovers = "INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', (select(1000 * (select strftime('%s', 'now') as INTEGER))), (select(1000 * (select strftime('%s', 'now') as INTEGER))) FROM journals";
			
			// On a new database journals is still empty, so this insert copies no rows and the
			// UPDATE below changes none.
			db.execSQL(insertDefaultCovers);
			
			//Stamp all journals with the current time for last update and modified
			db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");
			
			// These columns are added after the tables exist; their defaults apply to the empty
			// tables just created.
			db.execSQL("ALTER TABLE journals ADD COLUMN auto BOOL NOT NULL DEFAULT FALSE");
			db.execSQL("ALTER TABLE journals ADD COLUMN remember_password BOOL NOT NULL DEFAULT FALSE");
			db.execSQL("ALTER TABLE entries ADD COLUMN public_link TEXT NOT NULL DEFAULT ''");
			// Reminders and the three tag tables complete the version 8 schema.
			db.execSQL("CREATE TABLE IF NOT EXISTS reminders (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, minute INTEGER, hour INTEGER, day INTEGER, weekday INTEGER, send_mobile BOOL NOT NULL DEFAULT FALSE,send_email BOOL NOT NULL DEFAULT TRUE,general_time TEXT,frequency TEXT NOT NULL,status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS tags (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL, status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS entry_tags (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, tagId INTEGER NOT NULL DEFAULT 0, localTagId INTEGER NOT NULL, entryId INTEGER NOT NULL DEFAULT 0, localEntryId INTEGER NOT NULL, localJournalId INTEGER, status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS journal_tags (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, tagId INTEGER NOT NULL DEFAULT 0, localTagId INTEGER NOT NULL, journalId INTEGER NOT NULL DEFAULT 0, localJournalId INTEGER NOT NULL, status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
		}

		/**
		 * Each block matches one exact pair of oldVersion and newVersion and applies in one step
		 * every schema change between the two. Pairs that appear in no block run only the three
		 * event-table statements.
		 */
		@Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        Log.w("TalteriaDbAdapter", "Upgrading database from version " + oldVersion + " to "
	                + newVersion);
	        // The event queues are created if missing, so every old version has them before its steps run.
	        db.execSQL(JOURNAL_EVENTS_CREATE);
	        db.execSQL(ENTRY_EVENTS_CREATE);
	        db.execSQL(PHOTO_EVENTS_CREATE);
	        // Version 1 lacks the master and slave journal flags and the entry submitted flag, so
	        // this step adds them.
	        if (oldVersion == 1 && newVersion == 2) {
	        	db.execSQL("ALTER TABLE journals ADD is_master BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD is_slave BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_submitted BOOL NOT NULL DEFAULT FALSE");
	        }
	        // Adds the same columns as the 1 to 2 step plus is_received on entries.
	        if (oldVersion == 1 && newVersion == 3) {
	        	db.execSQL("ALTER TABLE journals ADD is_master BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD is_slave BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_submitted BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");
	        }
	        // Continues from the 1 to 3 columns with the journal status, lock type, default flag,
	        // entry total and email, and the photo status, created and upload flag. The photo
	        // UPDATE runs after its ALTER because it writes the new created column.
	        if (oldVersion == 1 && newVersion == 4) {
	        	db.execSQL("ALTER TABLE journals ADD is_master BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD is_slave BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_submitted BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        }
	        // Everything in the 1 to 4 step, then the covers table, a 'red' cover for each
	        // journal, and a fresh timestamp on all journals.
	        if (oldVersion == 1 && newVersion == 5) {
	        	db.execSQL("ALTER TABLE journals ADD is_master BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD is_slave BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_submitted BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	// The covers table has to exist before the insert below copies journal ids into
	        	// it.
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	// Runs before the journal timestamp update, so the covers are in place when the
	        	// journals next appear changed.
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");
	        }
	        // Everything in the 1 to 5 step plus the auto and remember_password journal flags and
	        // the entry public_link.
	        if (oldVersion == 1 && newVersion == 6) {
	        	db.execSQL("ALTER TABLE journals ADD is_master BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD is_slave BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_submitted BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	// Bumps every journal's modified, then starts the auto flag ALTER on the same
	        	// line.
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        }
	        // Everything in the 1 to 6 step plus the reminders table.
	        if (oldVersion == 1 && newVersion == 7) {
	        	db.execSQL("ALTER TABLE journals ADD is_master BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD is_slave BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_submitted BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // Full path from version 1 to 8, the upgrade that matches this helper's version for a
	        // version 1 file.
	        if (oldVersion == 1 && newVersion == 8) {
	        	// Journal and entry flags from the first schema steps come first.
	        	db.execSQL("ALTER TABLE journals ADD is_master BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD is_slave BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_submitted BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	// Journal columns added at version 4; later statements such as the timestamp
	        	// update only touch columns that already exist.
	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	// Photo columns added at version 4; created is copied from updated right after it
	        	// is added.
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	// Covers table, created before the populate statement uses it.
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	// Gives each existing journal a default 'red' cover.
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	// Stamps every journal so the next sync pushes them with their covers.
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        	// Version 6 journal flags and the entry public link, both with defaults for
	        	// existing rows.
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	// Reminders table from version 7.
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	// Tag tables from version 8 complete the schema.
	        	db.execSQL("CREATE TABLE IF NOT EXISTS tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"name TEXT NOT NULL, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS entry_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"entryId INTEGER NOT NULL DEFAULT 0, " +
	        			"localEntryId INTEGER NOT NULL, " + 
	        			"localJournalId INTEGER, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId INTEGER NOT NULL, " + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // Version 2 already has the master, slave and submitted flags, so only is_received is
	        // added.
	        if (oldVersion == 2 && newVersion == 3) {
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");
	        }
	        // From version 2, is_received plus the version 4 journal and photo columns.
	        if (oldVersion == 2 && newVersion == 4) {
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");

	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        }
	        // The 2 to 4 changes plus covers, default 'red' covers and journal timestamps.
	        if (oldVersion == 2 && newVersion == 5) {
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");

	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        }
	        // The 2 to 5 changes plus the version 6 journal flags and the entry public link.
	        if (oldVersion == 2 && newVersion == 6) {
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");

	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        }
	        // The 2 to 6 changes plus the reminders table.
	        if (oldVersion == 2 && newVersion == 7) {
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");

	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // Full path from version 2 to 8; it starts with is_received, the only entry flag
	        // version 2 lacks.
	        if (oldVersion == 2 && newVersion == 8) {
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");

	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	// The covers table must exist before the populate insert below.
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	// Reminders and then the tag tables, each with CREATE IF NOT EXISTS.
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"name TEXT NOT NULL, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS entry_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"entryId INTEGER NOT NULL DEFAULT 0, " +
	        			"localEntryId INTEGER NOT NULL, " + 
	        			"localJournalId INTEGER, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId INTEGER NOT NULL, " + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // Version 3 has all four entry and journal flags, so this adds only the version 4
	        // journal and photo columns.
	        if (oldVersion == 3 && newVersion == 4) {
	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        }
	        // The 3 to 4 changes plus covers, default covers and journal timestamps.
	        if (oldVersion == 3 && newVersion == 5) {
	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");

	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        }
	        // The 3 to 5 changes plus the auto and remember_password flags and public_link.
	        if (oldVersion == 3 && newVersion == 6) {
	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");

	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        }
	        // The 3 to 6 changes plus the reminders table.
	        if (oldVersion == 3 && newVersion == 7) {
	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");

	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // Full path from version 3 to 8, starting with the version 4 journal and photo
	        // columns.
	        if (oldVersion == 3 && newVersion == 8) {
	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");

	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        	// Covers table before the default cover insert and the journal timestamp update.
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");	        	
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        	// Version 6 columns added with defaults that existing rows receive.
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	// Reminders table, then the three tag tables.
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"name TEXT NOT NULL, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS entry_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"entryId INTEGER NOT NULL DEFAULT 0, " +
	        			"localEntryId INTEGER NOT NULL, " + 
	        			"localJournalId INTEGER, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId INTEGER NOT NULL, " + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // Version 4 has every column this path needs, so it only adds the covers table,
	        // default covers and fresh journal timestamps.
	        if (oldVersion == 4 && newVersion == 5) {
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        }
	        // The 4 to 5 changes plus the version 6 columns.
	        if (oldVersion == 4 && newVersion == 6) {
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        }
	        // The 4 to 6 changes plus the reminders table.
	        if (oldVersion == 4 && newVersion == 7) {
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // Full path from version 4 to 8: covers, version 6 columns, reminders, then tags.
	        if (oldVersion == 4 && newVersion == 8) {
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"name TEXT NOT NULL, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS entry_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"entryId INTEGER NOT NULL DEFAULT 0, " +
	        			"localEntryId INTEGER NOT NULL, " + 
	        			"localJournalId INTEGER, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId INTEGER NOT NULL, " + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // Version 5 already has covers, so only the auto and remember_password flags and
	        // public_link are added.
	        if (oldVersion == 5 && newVersion == 6) {
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        }
	        // The 5 to 6 columns plus the reminders table.
	        if (oldVersion == 5 && newVersion == 7) {
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // Full path from version 5 to 8: version 6 columns, reminders, then the tag tables.
	        if (oldVersion == 5 && newVersion == 8) {
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"name TEXT NOT NULL, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS entry_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"entryId INTEGER NOT NULL DEFAULT 0, " +
	        			"localEntryId INTEGER NOT NULL, " + 
	        			"localJournalId INTEGER, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId INTEGER NOT NULL, " + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // Version 6 lacks only the reminders table.
	        if (oldVersion == 6 && newVersion == 7) {
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // From version 6, reminders and the three tag tables.
	        if (oldVersion == 6 && newVersion == 8) {
	        	db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId NOT NULL, " + 
	        			"minute INTEGER, " +
	        			"hour INTEGER, " + 
	        			"day INTEGER, " +
	        			"weekday INTEGER, " +
	        			"send_mobile BOOL NOT NULL DEFAULT FALSE," +
	        			"send_email BOOL NOT NULL DEFAULT TRUE," + 
	        			"general_time TEXT," +
	        			"frequency TEXT NOT NULL," + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"name TEXT NOT NULL, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS entry_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"entryId INTEGER NOT NULL DEFAULT 0, " +
	        			"localEntryId INTEGER NOT NULL, " + 
	        			"localJournalId INTEGER, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId INTEGER NOT NULL, " + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	        // From version 7, only the tag tables are new; CREATE IF NOT EXISTS leaves them alone
	        // if they already exist.
	        if (oldVersion == 7 && newVersion == 8) {
	        	db.execSQL("CREATE TABLE IF NOT EXISTS tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"name TEXT NOT NULL, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS entry_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"entryId INTEGER NOT NULL DEFAULT 0, " +
	        			"localEntryId INTEGER NOT NULL, " + 
	        			"localJournalId INTEGER, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"tagId INTEGER NOT NULL DEFAULT 0, " +
	        			"localTagId INTEGER NOT NULL, " + 
	        			"journalId INTEGER NOT NULL DEFAULT 0, " +
	        			"localJournalId INTEGER NOT NULL, " + 
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        }
	    }
		
	}
	
}
