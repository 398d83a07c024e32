package com.talteria.android;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database adapter
 */
public class TalteriaDbAdapter {

	public static class DatabaseHelper extends SQLiteOpenHelper {

		@Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        Log.w("TalteriaDbAdapter", "Upgrading database from version " + oldVersion + " to "
	                + newVersion);
	        // The 1 to 2 step adds is_master, is_slave and is_submitted.
	        if (oldVersion == 1 && newVersion == 2) {
	        	// SQLite's ALTER TABLE ADD fails if the column already exists, so the blocks
	        	// cannot be chained. A step must appear exactly once in each block whose range
	        	// includes it.
	        	db.execSQL("ALTER TABLE journals ADD is_master BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD is_slave BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_submitted BOOL NOT NULL DEFAULT FALSE");
	        }
	        // Steps 1 to 2 and 2 to 3. The 2 to 3 step adds only entries.is_received.
	        if (oldVersion == 1 && newVersion == 3) {
	        	db.execSQL("ALTER TABLE journals ADD is_master BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD is_slave BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_submitted BOOL NOT NULL DEFAULT FALSE");
	        	// A NOT NULL column added by ALTER TABLE needs a non-null default, so existing
	        	// rows start as FALSE.
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");
	        }
	        // Steps 1 to 2, 2 to 3 and 3 to 4. The 3 to 4 step adds the journal status, lock,
	        // default, count and email columns, plus the photos status, created and upload_pending
	        // columns.
	        if (oldVersion == 1 && newVersion == 4) {
	        	db.execSQL("ALTER TABLE journals ADD is_master BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD is_slave BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_submitted BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");

	        	// Existing journals get status 'ACT'. This column has no NOT NULL, so later
	        	// inserts may still store null.
	        	db.execSQL("ALTER TABLE journals ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	// Existing journals get lock_type_id 1.
	        	db.execSQL("ALTER TABLE journals ADD lock_type_id INTEGER NOT NULL DEFAULT 1");
	        	db.execSQL("ALTER TABLE journals ADD is_default BOOL NOT NULL DEFAULT FALSE");
	        	// total_entries starts at 0 on every existing row, whatever entries that journal
	        	// already has.
	        	db.execSQL("ALTER TABLE journals ADD total_entries INTEGER NOT NULL DEFAULT 0");
	        	db.execSQL("ALTER TABLE journals ADD journal_email TEXT");
	        	db.execSQL("ALTER TABLE photos ADD status CHARACTER(10) DEFAULT 'ACT'");
	        	db.execSQL("ALTER TABLE photos ADD created REAL");
	        	// Fills created for existing photos from their updated value, so old rows do not
	        	// keep a null creation time. This must run after created is added in the line
	        	// above. Rows with a null updated still get a null created.
	        	db.execSQL("UPDATE photos SET created = updated");
	        	db.execSQL("ALTER TABLE photos ADD upload_pending NOT NULL DEFAULT FALSE");
	        }
	        // Steps 1 to 2 through 4 to 5. The 4 to 5 step creates journal_covers, gives each
	        // journal a cover row, and restamps every journal.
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
	        	// IF NOT EXISTS lets this statement succeed when the table is already present,
	        	// unlike the ALTER steps. That means the INSERT below could then add a second
	        	// cover row for each journal.
	        	db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (" +
                		"_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, " + 
                		"journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, " + 
                		"name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE," +
                		"updated REAL NOT NULL," +
    					"created REAL NOT NULL);");
	        	// Adds one cover row per existing journal with the fixed name 'red' and its two
	        	// colour values. localJournalId takes the local journals._id, and journalId takes
	        	// journals.remoteId. When the journals table is empty, no rows are added.
	        	db.execSQL("INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) "
	        			+ "SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', "
	        			+ "(select(1000 * (select strftime('%s', 'now') as INTEGER))), " + 
	        			"(select(1000 * (select strftime('%s', 'now') as INTEGER)))" + 
	        			" FROM journals");
	        	// Every journal row gets the same current time in milliseconds, computed as
	        	// strftime('%s','now') seconds times 1000. For example, 1700000000 seconds becomes
	        	// 1700000000000. The cover rows above use the same formula.
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");
	        }
	        // Steps 1 to 2 through 5 to 6. The 5 to 6 step adds journals.auto,
	        // journals.remember_password and entries.public_link.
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
	        	// The 5 to 6 ALTER for journals.auto sits at the end of this line, after the
	        	// timestamp UPDATE.
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	// public_link is NOT NULL with an empty-string default, so readers of existing
	        	// entries get '' rather than null.
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        }
	        // Steps 1 to 2 through 6 to 7. The 6 to 7 step creates the reminders table.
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
	        	// The 5 to 6 ALTER for journals.auto sits at the end of this line, after the
	        	// timestamp UPDATE.
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        	// minute, hour, day and weekday may be null. Only frequency, updated and created
	        	// are required, besides localJournalId. send_email defaults to TRUE and
	        	// send_mobile to FALSE.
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
	        // Steps 1 to 2 through 7 to 8. The 7 to 8 step creates tags, entry_tags and
	        // journal_tags.
	        if (oldVersion == 1 && newVersion == 8) {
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
	        	// tags rows carry only a name, with no journal or entry link of their own.
	        	db.execSQL("CREATE TABLE IF NOT EXISTS tags (" +
	        			"_id integer primary key autoincrement, " +
	        			"remoteId INTEGER NOT NULL DEFAULT 0, " + 
	        			"name TEXT NOT NULL, " +
		                "status CHARACTER(10) DEFAULT 'ACT', " +
	        			"updated REAL NOT NULL," +
	    				"created REAL NOT NULL);");	        	
	        	// Links a tag to an entry. Both the local ids (localTagId, localEntryId) are
	        	// required. The remote ids default to 0, and localJournalId may be null.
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
	        	// Links a tag to a journal. Here localJournalId is required, unlike in entry_tags.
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
	        // The 2 to 3 step only.
	        if (oldVersion == 2 && newVersion == 3) {
	        	db.execSQL("ALTER TABLE entries ADD is_received BOOL NOT NULL DEFAULT FALSE");
	        }
	        // Steps 2 to 3 and 3 to 4. The 1 to 2 columns already exist in this database, so they
	        // are not added again.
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
	        // Steps 2 to 3 through 4 to 5.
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
	        // Steps 2 to 3 through 5 to 6.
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
	        	// The 5 to 6 ALTER for journals.auto sits at the end of this line, after the
	        	// timestamp UPDATE.
	        	db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), " +
	        			"modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        }
	        // Steps 2 to 3 through 6 to 7.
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
	        // Steps 2 to 3 through 7 to 8.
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
	        // The 3 to 4 step only.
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
	        // Steps 3 to 4 and 4 to 5.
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
	        // Steps 3 to 4 through 5 to 6.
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
	        // Steps 3 to 4 through 6 to 7.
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
	        // Steps 3 to 4 through 7 to 8.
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
	        // The 4 to 5 step only. Cover rows are built from journals as they exist at upgrade
	        // time.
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
	        // Steps 4 to 5 and 5 to 6.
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
	        // Steps 4 to 5 through 6 to 7.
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
	        // Steps 4 to 5 through 7 to 8.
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
	        // The 5 to 6 step only.
	        if (oldVersion == 5 && newVersion == 6) {
	        	db.execSQL("ALTER TABLE journals ADD auto BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE journals ADD remember_password BOOL NOT NULL DEFAULT FALSE");
	        	db.execSQL("ALTER TABLE entries ADD public_link TEXT NOT NULL DEFAULT ''");
	        }
	        // Steps 5 to 6 and 6 to 7.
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
	        // Steps 5 to 6 through 7 to 8.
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
	        // The 6 to 7 step only. It only creates a table, so running it again on an upgraded
	        // database changes nothing.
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
	        // Steps 6 to 7 and 7 to 8.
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
	        // The 7 to 8 step only. All three statements use IF NOT EXISTS and leave any existing
	        // table and its rows untouched.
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
