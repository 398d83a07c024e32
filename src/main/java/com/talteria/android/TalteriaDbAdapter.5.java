package com.talteria.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TalteriaDbAdapter {

	private SQLiteDatabase mDb;
	
	
	public boolean updateReminderForFreeUser(long reminderId, long localJournalId, String frequency, String general_time, boolean sendMobile, boolean sendEmail, long day, long weekday){
		
		ContentValues values = new ContentValues();
		
		values.put("frequency", frequency);
		values.put("general_time", general_time);
		values.put("send_mobile", sendMobile);
		values.put("send_email", sendEmail);
		values.put("day", day);
		values.put("weekday", weekday);
		values.put("updated", System.currentTimeMillis());
		
		// Returns true only when a row matched this id. Only then is the journal's last-updated
		// mark touched.
		boolean result = mDb.update("reminders", values, "_id" + "=" + reminderId, null) > 0;
		
		if(result){
			this.updateJournalLastUpdated(localJournalId);
		}
		
		return result;
	}
	
	public long createReminderForProUser(long localJournalId, String frequency, long hour, long minute, boolean sendMobile, boolean sendEmail, long day, long weekday){
		
		ContentValues values = new ContentValues();
		long remoteId = 0;
		values.put("localJournalId", localJournalId);
		// Pro reminders use hour and minute, so general_time is set to an empty string.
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
		
		// Returns the new local row id, or -1 if the insert fails.
		remoteId = mDb.insert("reminders", null, values);
		
		this.updateJournalLastUpdated(localJournalId);
		
		return remoteId;
	}
	
	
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
		
		// Returns true only when a row matched this id. Only then is the journal's last-updated
		// mark touched.
		boolean result = mDb.update("reminders", values, "_id" + "=" + reminderId, null) > 0;
		
		if(result){
			this.updateJournalLastUpdated(localJournalId);
		}
		
		return result;
	}
	
	public long insertOrUpdateRemoteReminderFromJson(JSONObject remoteReminder, long localJournalId, long remoteJournalId){
	
		ContentValues values = new ContentValues();
		// Stays -1 unless a matching row is updated or a new row is inserted.
		long reminderId = -1;
		Cursor reminderCursor = null;
		
		try{
			values.put("remoteId", remoteReminder.getLong("id"));
			values.put("localJournalId", localJournalId);
			values.put("journalId", remoteJournalId);
			values.put("frequency", remoteReminder.getString("frequency"));
			values.put("general_time", remoteReminder.getString("general_time"));
			values.put("hour", remoteReminder.getLong("hour"));
			values.put("minute", remoteReminder.getLong("minute"));
			values.put("send_mobile", remoteReminder.getBoolean("send_mobile"));
			values.put("send_email", remoteReminder.getBoolean("send_email"));
			// The server sends seconds, but local rows store milliseconds like
			// System.currentTimeMillis(), so 1700000000 becomes 1700000000000. Without this,
			// "updated" comparisons against local timestamps would be off by a factor of 1000.
			values.put("updated", remoteReminder.getLong("updated") * 1000);
			values.put("created", remoteReminder.getLong("created") * 1000);			
			
			// weekday is written only for weekly reminders. On an update of an existing row, any
			// other frequency leaves the stored weekday as it was.
			if(remoteReminder.getString("frequency").equals("weekly"))
				values.put("weekday", remoteReminder.getLong("weekday"));
			
			// day is forced to 1 for every frequency except monthly, so non-monthly rows never
			// keep a stale day value.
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
		}
		
		// Try the local row id echoed back in client_id first. If the JSON has no client_id,
		// getLong throws and the lookup falls back to the server id.
		try{
			reminderCursor = this.fetchReminder(remoteReminder.getLong("client_id"));			
		}catch(JSONException ex){			
			try {
				reminderCursor = this.fetchReminderByRemoteId(remoteReminder.getLong("id"));
			} catch (JSONException e) {
				Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING REMINDER ID");
				Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
			}			
		}
		
		// A row that was found is updated in place and a missing one is inserted. Either way -1
		// means nothing was written, because insert also returns -1 on failure.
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
	
	public boolean sendReminderToMobile(long reminderId, long localJournalId){
		
		ContentValues values = new ContentValues();
		
		values.put("send_mobile", true);
		values.put("updated", System.currentTimeMillis());
		
		// Only send_mobile and the updated stamp change. Every other reminder field is kept.
		boolean result = mDb.update("reminders", values, "_id" + "=" + reminderId, null) > 0;
		
		if(result){
			this.updateJournalLastUpdated(localJournalId);
		}
		
		return result;
	}
	
	/**
	 * Returns true when no reminder with this id exists, because result starts as true and is only
	 * changed when a row is found.
	 */
	public boolean deleteReminder(long reminderId){
		//If item was previously pushed up to the server mark it for deletion on next push, otherwise delete
		
		boolean result = true;
		Cursor reminder = this.fetchReminder(reminderId);
		if(reminder.moveToFirst()){
			// A remoteId of 0 is the column default and means the server never assigned an id.
			if(reminder.getLong(reminder.getColumnIndexOrThrow("remoteId")) == 0){
				//Item was never pushed to the server
				result = mDb.delete("reminders", "_id" + "=" + reminderId, null) > 0;
			}else{
				//Item has a server id so it needs to be deleted on the server next push cycle
				ContentValues values = new ContentValues();
				
				// The row is soft-deleted so the next push can send the deletion. The "ACT"
				// filters in the fetch methods hide it locally in the meantime.
				values.put("status", "DEL");
				values.put("updated", System.currentTimeMillis());
				
				result = mDb.update("reminders", values, "_id" + "=" + reminderId, null) > 0;
			}
		}
		
		reminder.close();
				
		return result;
	}
	
	/**
	 * Returns only ACT reminders, with the cursor already moved to the first row when one exists.
	 */
	public Cursor fetchAllReminders() throws SQLException{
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
	
	/**
	 * The cursor comes back positioned on the first row. Callers may still call moveToFirst, which
	 * is harmless.
	 */
	public Cursor fetchReminder(long reminderId) throws SQLException{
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
	 * The projection has no status column, because only ACT rows can match.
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
	 * Includes non-ACT rows so deletions are picked up as changes. The comparison is strict and in
	 * milliseconds, so a row stamped exactly at origin_timestamp is not returned.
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
	 * Counts only ACT reminders. Soft-deleted ones waiting for a push are excluded.
	 */
	public long countRemindersForJournal(long localJournalId){
		//Count the number of "active" reminders for a given local journal
		return DatabaseUtils.queryNumEntries(mDb, "reminders", "localJournalId" + "=" + localJournalId +" AND " + "status" + "=" + "'ACT'");
	}
	
	
	public boolean insertOrUpdateJournalEvent(long journalId, String methodName, String arguments){
		ContentValues values = new ContentValues();
				
		values.put("methodName", methodName);
		values.put("arguments", arguments);
		values.put("timestamp", System.currentTimeMillis());
		
		Cursor eventCursor = fetchJournalEventById(journalId);
		boolean result = true; 
		
		// journalId is the primary key of journalEvents, so each journal holds at most one pending
		// event. A later call overwrites methodName and arguments and refreshes the timestamp.
		if(eventCursor.moveToFirst()){
			result = mDb.update("journalEvents", values, "journalId" + "=" + journalId, null) > 0;
		}else{
			// The key is added only on insert. On update the WHERE clause already pins the row.
			values.put("journalId", journalId);
			result = mDb.insert("journalEvents", null, values) > 0;
		}
		
		eventCursor.close();
		return result;
	}
	
	public boolean deleteJournalEvent(long journalId){
		return mDb.delete("journalEvents", "journalId" + "=" + journalId, null) > 0;		
	}
		
	public Cursor fetchAllJournalEvents(){
		// Ordered by timestamp so pending journal events are read oldest first.
		return mDb.query("journalEvents", new String[]{ "journalId", "timestamp", "methodName", "arguments" }, null, null, null, null, "timestamp");		
	}
	
	public Cursor fetchJournalEventById(long journalId) throws SQLException{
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
	
	
	
	public boolean insertOrUpdateEntryEvent(long entryId, long localJournalId, String methodName, String arguments){
		ContentValues values = new ContentValues();
				
		values.put("methodName", methodName);
		values.put("localJournalId", localJournalId);
		values.put("arguments", arguments);
		values.put("timestamp", System.currentTimeMillis());
		
		Cursor eventCursor = fetchEntryEventById(entryId);
		boolean result = true; 
		
		// entryId is the primary key, so each entry keeps only its most recent pending method and
		// arguments.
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
		return mDb.delete("entryEvents", "entryId" + "=" + entryId, null) > 0;		
	}
		
	public Cursor fetchAllEntryEvents(){
		// Ordered by timestamp so pending entry events are read oldest first.
		return mDb.query("entryEvents", new String[]{ "entryId", "localJournalId", "timestamp", "methodName", "arguments" }, null, null, null, null, "timestamp");		
	}
	
	/**
	 * Returns every pending entry event for the journal, with the cursor already on the first row
	 * when any exist.
	 */
	public Cursor fetchEntryEventsForJournal(long localJournalId){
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
	
	
	public boolean insertOrUpdatePhotoEvent(long photoId, long localEntryId, String methodName, String arguments){
		ContentValues values = new ContentValues();
				
		values.put("methodName", methodName);
		values.put("localEntryId", localEntryId);
		values.put("arguments", arguments);
		values.put("timestamp", System.currentTimeMillis());
		
		Cursor eventCursor = fetchPhotoEventById(photoId);
		boolean result = true; 
		
		// photoId is the primary key, so a newer event for the same photo replaces the older one.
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
		return mDb.delete("photoEvents", "photoId" + "=" + photoId, null) > 0;		
	}
		
	public Cursor fetchAllPhotoEvents(){
		// Ordered by timestamp so pending photo events are read oldest first.
		return mDb.query("photoEvents", new String[]{ "photoId", "localEntryId", "timestamp", "methodName", "arguments" }, null, null, null, null, "timestamp");		
	}
	
	/**
	 * Returns every pending photo event for the entry, with the cursor already on the first row
	 * when any exist.
	 */
	public Cursor fetchPhotoEventsForEntry(long localEntryId){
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
	 * Synced means all three event queues are empty. Later queues are queried only while every
	 * earlier one was empty.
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
	
	public static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Database name "Talteria" at schema version 8. Raising the version triggers onUpgrade on
			// existing installs.
			super(context, "Talteria", null, 8);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table journals (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, locked BOOL NOT NULL, encrypted BOOL NOT NULL, created REAL NOT NULL, modified REAL NOT NULL, last_update REAL NOT NULL, local_delete BOOL NOT NULL DEFAULT 0, password TEXT, password_hint TEXT DEFAULT '', is_master BOOL NOT NULL DEFAULT FALSE,is_slave BOOL NOT NULL DEFAULT FALSE,name TEXT NOT NULL,status CHARACTER(10) DEFAULT 'ACT', lock_type_id INTEGER NOT NULL DEFAULT 1,is_default BOOL NOT NULL DEFAULT FALSE,total_entries INTEGER NOT NULL DEFAULT 0,journal_email TEXT);");
			db.execSQL("create table entries (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, read_only BOOL NOT NULL, locked BOOL NOT NULL, encrypted BOOL NOT NULL, shared BOOL NOT NULL, publik BOOL NOT NULL, status CHARACTER(10) DEFAULT 'ACT', created REAL NOT NULL, modified REAL NOT NULL, opened REAL NOT NULL, local_delete BOOL NOT NULL DEFAULT 0, password TEXT, password_hint TEXT DEFAULT '', title TEXT NOT NULL, editBody BLOB NOT NULL, journalId INTEGER NOT NULL, localJournalId INTEGER NOT NULL DEFAULT 0, appendIndex INTEGER NOT NULL DEFAULT 0, is_submitted BOOL NOT NULL DEFAULT FALSE, is_received BOOL NOT NULL DEFAULT FALSE);");
			db.execSQL("CREATE TABLE IF NOT EXISTS photos (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, entryId INTEGER NOT NULL DEFAULT 0, localEntryId NOT NULL, caption TEXT, position INTEGER NOT NULL, smallUrl TEXT NOT NULL, largeUrl TEXT, updated REAL NOT NULL, synced BOOL NOT NULL DEFAULT FALSE,status CHARACTER(10) DEFAULT 'ACT',upload_pending BOOL NOT NULL DEFAULT FALSE,created REAL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS journalEvents (journalId INTEGER PRIMARY KEY, timestamp REAL NOT NULL, methodName TEXT NOT NULL, arguments BLOB NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS entryEvents (entryId INTEGER PRIMARY KEY, localJournalId INTEGER NOT NULL, timestamp REAL NOT NULL, methodName TEXT NOT NULL, arguments BLOB NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS photoEvents (photoId INTEGER PRIMARY KEY, localEntryId INTEGER NOT NULL, timestamp REAL NOT NULL, methodName TEXT NOT NULL, arguments BLOB NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE,updated REAL NOT NULL,created REAL NOT NULL);");	
			
			
			//Populate journal cover table with default values
			String insertDefaultCovers = "INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', (select(1000 * (select strftime('%s', 'now') as INTEGER))), (select(1000 * (select strftime('%s', 'now') as INTEGER))) FROM journals";
			
			// Right after creation the journals table is empty, so this inserts nothing. The
			// statement keeps onCreate in step with the upgrade path.
			db.execSQL(insertDefaultCovers);
			
			//Stamp all journals with the current time for last update and modified
			db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");
			
			// Columns are added after the table is created, mirroring the upgrade path, so fresh
			// and upgraded databases end with the same journals schema.
			db.execSQL("ALTER TABLE journals ADD COLUMN auto BOOL NOT NULL DEFAULT FALSE");
			db.execSQL("ALTER TABLE journals ADD COLUMN remember_password BOOL NOT NULL DEFAULT FALSE");
			db.execSQL("ALTER TABLE entries ADD COLUMN public_link TEXT NOT NULL DEFAULT ''");
			db.execSQL("CREATE TABLE IF NOT EXISTS reminders (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, minute INTEGER, hour INTEGER, day INTEGER, weekday INTEGER, send_mobile BOOL NOT NULL DEFAULT FALSE,send_email BOOL NOT NULL DEFAULT TRUE,general_time TEXT,frequency TEXT NOT NULL,status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS tags (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL, status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS entry_tags (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, tagId INTEGER NOT NULL DEFAULT 0, localTagId INTEGER NOT NULL, entryId INTEGER NOT NULL DEFAULT 0, localEntryId INTEGER NOT NULL, localJournalId INTEGER, status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS journal_tags (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, tagId INTEGER NOT NULL DEFAULT 0, localTagId INTEGER NOT NULL, journalId INTEGER NOT NULL DEFAULT 0, localJournalId INTEGER NOT NULL, status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only databases older than version 6 are migrated. Versions 6 and 7 reach 8 without
			// schema changes, so any new change needs its own version check.
			if(oldVersion < 6){
				db.execSQL("CREATE TABLE IF NOT EXISTS journalEvents (journalId INTEGER PRIMARY KEY, timestamp REAL NOT NULL, methodName TEXT NOT NULL, arguments BLOB NULL)");
				db.execSQL("CREATE TABLE IF NOT EXISTS entryEvents (entryId INTEGER PRIMARY KEY, localJournalId INTEGER NOT NULL, timestamp REAL NOT NULL, methodName TEXT NOT NULL, arguments BLOB NULL)");
				db.execSQL("CREATE TABLE IF NOT EXISTS photoEvents (photoId INTEGER PRIMARY KEY, localEntryId INTEGER NOT NULL, timestamp REAL NOT NULL, methodName TEXT NOT NULL, arguments BLOB NULL)");
				db.execSQL("CREATE TABLE IF NOT EXISTS journal_covers (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, name TEXT NOT NULL, start_colour TEXT, end_colour TEXT, normalUrl TEXT, upload_pending BOOL NOT NULL DEFAULT FALSE,updated REAL NOT NULL,created REAL NOT NULL);");				

				//Populate journal cover table with default values
				String insertDefaultCovers = "INSERT INTO journal_covers(localJournalId, journalId, name, start_colour, end_colour, normalUrl, updated, created) SELECT journals._id, journals.remoteId, 'red', '#FF795F', '#DD454A', '', (select(1000 * (select strftime('%s', 'now') as INTEGER))), (select(1000 * (select strftime('%s', 'now') as INTEGER))) FROM journals";
				
				// This copies one default "red" cover per existing journal, linked by both local
				// and remote journal ids. It must run after journal_covers exists.
				db.execSQL(insertDefaultCovers);
				
				//Stamp all journals with the current time for last update and modified
				db.execSQL("UPDATE journals SET last_update = (select(1000 * (select strftime('%s', 'now') as INTEGER))), modified = (select(1000 * (select strftime('%s', 'now') as INTEGER)))");
		
				// SQLite only allows ADD COLUMN with NOT NULL when a non-null default is given.
				// The default also fills every existing row.
				db.execSQL("ALTER TABLE journals ADD COLUMN auto BOOL NOT NULL DEFAULT FALSE");
				db.execSQL("ALTER TABLE journals ADD COLUMN remember_password BOOL NOT NULL DEFAULT FALSE");
				db.execSQL("ALTER TABLE entries ADD COLUMN public_link TEXT NOT NULL DEFAULT ''");
				db.execSQL("CREATE TABLE IF NOT EXISTS reminders (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, journalId INTEGER NOT NULL DEFAULT 0, localJournalId NOT NULL, minute INTEGER, hour INTEGER, day INTEGER, weekday INTEGER, send_mobile BOOL NOT NULL DEFAULT FALSE,send_email BOOL NOT NULL DEFAULT TRUE,general_time TEXT,frequency TEXT NOT NULL,status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
				db.execSQL("CREATE TABLE IF NOT EXISTS tags (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL, status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
				db.execSQL("CREATE TABLE IF NOT EXISTS entry_tags (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, tagId INTEGER NOT NULL DEFAULT 0, localTagId INTEGER NOT NULL, entryId INTEGER NOT NULL DEFAULT 0, localEntryId INTEGER NOT NULL, localJournalId INTEGER, status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");
				db.execSQL("CREATE TABLE IF NOT EXISTS journal_tags (_id integer primary key autoincrement, remoteId INTEGER NOT NULL DEFAULT 0, tagId INTEGER NOT NULL DEFAULT 0, localTagId INTEGER NOT NULL, journalId INTEGER NOT NULL DEFAULT 0, localJournalId INTEGER NOT NULL, status CHARACTER(10) DEFAULT 'ACT', updated REAL NOT NULL,created REAL NOT NULL);");				
				
			}
		}
	}
	
}
